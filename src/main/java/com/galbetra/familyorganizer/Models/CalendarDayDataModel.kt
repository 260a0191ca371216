package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.utils.CgUtils
import java.util.Date

/**
 *  CalendarDayDataModel represents the data for one day of the calendar view in rapid mode
 */
class CalendarDayDataModel(val month: Int, val day: Int, val year: Int) : AgendaDateDataInterface {

    // Hold the list of data for the calendar day model, used to display the objects with data if needed
    var dataModelList: ArrayList<DataModelInterface?> = ArrayList(AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR)

    // holds the total length of the items in the list, used to determine the number of ellipsis that we should show
    var actualItemCount = 0

    var forceEllipsis = false

    // date will be used to set the data for the day so we can check if it is in the past or future as well has have a date to find the day of the week and day of the month text
    val date: Date = CgUtils.getDateFrom(year, month, day)

    /**
     * This runs after the property initializers. The capacity given to dataModelList preallocates
     * space only, so its size is zero until these slots are added.
     */
    init {
        // fill the dataModelList to the max so we hold the place for the entry once it is added
        for (i in 0 until AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR)
            // Every slot starts as null, so the size equals MAX_DISPLAY_NUMBER_FOR_CALENDAR.
            // Entries must replace slots by index, because appending would grow the list past the
            // maximum.
            dataModelList.add(null)

    }

    override fun getAgendaDate(): Date? = date

}
