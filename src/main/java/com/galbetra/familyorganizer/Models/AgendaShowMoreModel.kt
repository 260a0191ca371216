package com.galbetra.familyorganizer.Models

import java.util.Date

/**
 *  AgendaShowMoreModel is used as the show more button for each date in the agenda recycler view
 */
class AgendaShowMoreModel(date: Date?) : AgendaDateDataInterface {
    var date: Date = Date()

    /**
     * A null date keeps the creation time, so getAgendaDate never returns null.
     */
    init {
        if (date != null) {
            this.date = date
        }

    }

    override fun getAgendaDate(): Date = date
}
