/*
 * Orders purchases by ascending purchase date; a missing date is replaced by the current time, so
 * undated purchases sort after past-dated ones.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Models.PurchaseModel

import java.util.Date

class PurchaseDateComparator : Comparator<PurchaseModel> {

    override fun compare(o1: PurchaseModel, o2: PurchaseModel): Int {
        val date0 = when(o1.purchaseDate){
            null -> Date()
            else -> o1.purchaseDate
        }
        val date1 = when(o2.purchaseDate){
            null -> Date()
            else -> o2.purchaseDate
        }

        return compareValues(date0, date1)
    }
}
