/*
 * Represents one day in a list: its date normalised through CgUtils.midnight, its data items and a
 * background photo, with helpers for a display label and weekday.
 */
package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateUtility
import java.util.Calendar
import java.util.Date

class MainDayModel(date: Date, backgroundPhoto: BackgroundPhoto) {
    /**
     * Variables
     */
    var date: Date
    var dataModelItemList: ArrayList<DataModelInterface> = ArrayList<DataModelInterface>()
    var dataModelPositionOfNewSticky = -1
    var backgroundPhoto: BackgroundPhoto

    /**
     * Constructor
     */
    init {
        this.date = CgUtils.midnight(date)
        this.backgroundPhoto = backgroundPhoto
    }

    /**
     * Functions
     */
    fun getDateString(): String {
        // Checks run in this order: today, then yesterday, then tomorrow. Any other date falls
        // through to a pattern with the abbreviated weekday, the short month and the day number.
        if (DateUtility.isToday(date)){
            return "Today"
        }else if (DateUtility.isYesterday(date)){
            return "Yesterday"
        }else if (DateUtility.isTomorrow(date)) {
            return "Tomorrow"
        }else{
            return DateUtility.dateString(date, "EEE, MMM d")
        }
    }

    fun getDayOfWeek(): Int {
        // Calendar.getInstance uses the default time zone and locale. DAY_OF_WEEK runs from 1 for
        // Sunday to 7 for Saturday.
        val c = Calendar.getInstance()
        c.time = date
        return c.get(Calendar.DAY_OF_WEEK)
    }

    override fun toString(): String = "MainDayModel[$date]"
}
