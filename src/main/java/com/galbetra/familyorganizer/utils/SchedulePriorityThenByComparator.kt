/*
 * Wraps a ranking comparator and breaks its ties by each item's getSortByDate, in ascending order.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Models.DataModelInterface

class SchedulePriorityThenByComparator(private val baseComparator: Comparator<DataModelInterface>) : Comparator<DataModelInterface> {

    override fun compare(o1: DataModelInterface, o2: DataModelInterface): Int {
        //Compare by schedule type first
        val schedulePriorityResult = baseComparator.compare(o1, o2)
        // Dates are compared only when the base comparator reports a tie; any nonzero rank is
        // returned unchanged.
        if(schedulePriorityResult == 0){
            //Compare by date
            return compareValues(o1.getSortByDate(), o2.getSortByDate())
        }
        return schedulePriorityResult
    }
}
