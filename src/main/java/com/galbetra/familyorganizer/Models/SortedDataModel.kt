package com.galbetra.familyorganizer.Models

import java.util.Date

//Any object being sorted by the search DataModel must implement this class so it can be sorted. The dates also must be GMT dates
interface SortedDataModel: SearchDataInterface {
    fun getSortedName(): String
    fun getSortedDate(): Date//The Date object here must be GMT
    /**
     * Implementations also act as search list entries through SearchDataInterface.
     */
    fun getSearchOrder(): Int
}
