package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.utils.CgUtils
import java.util.Date

/**
 *  AgendaDateHeaderModel is the date header row for one day of the agenda recycler view.
 *  month is 0-based, as in java.util.Calendar.
 */
class AgendaDateHeaderModel(val month: Int, val day: Int, val year: Int) : AgendaDateDataInterface {

    // midnight of the day, so headers sort ahead of that day's items
    val date: Date = CgUtils.getDateFrom(year, month, day)

    override fun getAgendaDate(): Date = date
}
