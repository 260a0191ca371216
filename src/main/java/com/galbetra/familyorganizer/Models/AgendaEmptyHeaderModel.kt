package com.galbetra.familyorganizer.Models

import java.util.Date

/**
 *  AgendaEmptyHeaderModel is used as an empty item for the agenda recycler view
 */
class AgendaEmptyHeaderModel(val dateForDiffUtil: Date?) : AgendaDateDataInterface {
    /**
     * This is always null; dateForDiffUtil holds the date apart from agenda sorting.
     */
    override fun getAgendaDate(): Date? = null
}
