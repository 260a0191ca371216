package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.utils.CgUtils
import java.util.Date

/**
 * A date row among search results, above that day's matches. month is 0-based, as in
 * java.util.Calendar.
 */
class SearchDateHeaderModel(month: Int, day: Int, year: Int) : SearchDataInterface {
    val date: Date = CgUtils.getDateFrom(year, month, day)
}
