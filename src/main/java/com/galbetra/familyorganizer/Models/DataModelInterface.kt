package com.galbetra.familyorganizer.Models

import java.util.Date

/**
 *  Interface for organizing the data for the chronologically based displays
 */
interface DataModelInterface {

    // holds the date for the sorting
    fun getSortByDate(): Date
}
