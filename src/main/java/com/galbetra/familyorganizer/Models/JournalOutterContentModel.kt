/*
 * Holds journal entries for one date and keeps month, day and year in step with date through its
 * setter. The initializer writes the backing field directly, so those three fields stay 1/1/2000
 * until date is assigned.
 */
package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import java.util.Date

class JournalOutterContentModel {
    /**
     * Variables
     */
    var month: Int = 1
    var day: Int = 1
    var year: Int = 2000
    var date: Date = Date()
        set(value) { //If this date is changed, then these other variables change too
            field = value
            val calendar = getCalendarInstance(value)
            month = getMonth(calendar)
            day = getDay(calendar)
            year = getYear(calendar)
        }
    var list: MutableList<JournalEntryDataInterface> = ArrayList()
}
