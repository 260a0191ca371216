package com.galbetra.familyorganizer.Models

import java.util.Date

/**
 *  Interface for organizing the data for the agenda display mode
 */
interface AgendaDateDataInterface {

    // holds the date for the agenda mode sorting
    fun getAgendaDate(): Date?
}
