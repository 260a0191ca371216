/*
 * Wraps a ranking comparator and breaks its ties by each item's getSortedDate, in ascending order.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Models.SortedDataModel

class SchedulePrioritySortedThenByComparator(
        private val baseComparator: Comparator<SortedDataModel>) : Comparator<SortedDataModel> {

    override fun compare(o1: SortedDataModel, o2: SortedDataModel): Int {
        //Compare by schedule type first
        val schedulePriorityResult = baseComparator.compare(o1, o2)
        // A nonzero rank wins, so dates only order items within one rank.
        if(schedulePriorityResult == 0){
            //Compare by date
            return compareValues(o1.getSortedDate(), o2.getSortedDate())
        }
        return schedulePriorityResult
    }
}
