/*
 * Holds a month label plus seven dates and seven SortedDataModel lists, both arrays filled on
 * construction.
 */
package com.galbetra.familyorganizer.Models

import java.util.Date

class WeekLandscapeModel
{
    var month = ""
    var dateArray: Array<Date> = Array(7) { Date() }
    var arrayOfSingleDayLists: Array<MutableList<SortedDataModel>> = Array(7) { mutableListOf() }
}
