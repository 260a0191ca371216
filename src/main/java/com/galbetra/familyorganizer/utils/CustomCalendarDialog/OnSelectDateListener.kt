package com.galbetra.familyorganizer.utils.CustomCalendarDialog

import java.util.Calendar

fun interface OnSelectDateListener {
    /**
     * Called when the picker is confirmed, with the picked days in date order (each at midnight).
     */
    fun onSelect(calendar: List<Calendar>)
}
