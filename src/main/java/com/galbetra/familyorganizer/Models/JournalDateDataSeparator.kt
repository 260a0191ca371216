package com.galbetra.familyorganizer.Models

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * JournalDateDataSeparator is the interface object for when we need to change months in the journal buttons layout
 * and the name of the month as a title
 */
class JournalDateDataSeparator(internal var month: Int, internal var year: Int) : JournalDateDataInterface {

    val getMonthYearString: String
        get() {
            val cal = Calendar.getInstance()
            // The month is zero-based, and the day is fixed at 1 so every month is valid.
            cal.set(year, month, 1)
            val date = cal.time
            val sdf = SimpleDateFormat("MMM")

            // The result is the locale's abbreviated month name, a space, then the year.
            return sdf.format(date) + " " + year
        }
}
