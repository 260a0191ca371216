/*
 * Holds export options: the format as an AppConstants.ExportType ordinal (HTML by default), a date
 * range whose ends both start at creation time, and section flags that all start true.
 */
package com.galbetra.familyorganizer.Model2

import com.galbetra.familyorganizer.AppConstants

import java.util.Date

class Exporter {

    var exportType: Int =
        AppConstants.ExportType.HTML.ordinal
    var startDate: Date = Date()
    var endDate: Date = Date()
    var calendarCheck: Boolean = true
    var todoCheck: Boolean = true
    var stickyCheck: Boolean = true
    var journalCheck: Boolean = true
    var walletCheck: Boolean = true
}
