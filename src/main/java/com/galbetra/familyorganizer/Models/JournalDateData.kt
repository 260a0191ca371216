/*
 * Builds the date for one journal button from day, month and year, formats it once into
 * dateString, and gives the short weekday name each time it is asked.
 */
package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.utils.CgUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * JournalDateData holds the data needed to display each button on the journal button layout
 */
class JournalDateData(internal var day: Int, internal var month: Int, internal var year: Int) : JournalDateDataInterface {
    var date = Date()
    var dateString = ""
    var currentlySelected = false
    var containsEntry = false

    init {
        val cal = Calendar.getInstance()
        // Calendar months count from zero. The time of day is kept from the current moment, so
        // date is not set to midnight.
        cal.set(year, month, day)
        date = cal.time
        dateString = CgUtils.dateFormat.format(date)
    }

    val getDayOfWeek: String
        get() {
            val sdf = SimpleDateFormat("E")

            return sdf.format(date)
        }
}
