package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.utils.CgUtils
import java.util.Date

/**
 *  CalendarMonthDataModel represents the data for one month of the calendar view in rapid mode
 */
class CalendarMonthDataModel(var month: Int, var year: Int) : AgendaDateDataInterface {
    var calendarDayDataList: MutableList<CalendarDayDataModel> = ArrayList()
    /**
     * This is computed once at construction, so later changes to month or year leave date stale.
     */
    val date = CgUtils.getDateFrom(year, month, 1)

    override fun getAgendaDate(): Date = date
}
