/*
 * Ranks items by event kind. Multi-day events come first, then all-day events, then timed events,
 * and then anything that is neither a Schedule nor an AndroidSchedule.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.DataModelInterface

class SchedulePriorityComparator : Comparator<DataModelInterface> {

    override fun compare(o1: DataModelInterface, o2: DataModelInterface): Int {
        // Rank 1 is checked before allDay, so an all-day event spanning two days ranks 1, not 2.
        // For example, an all-day Schedule (2) against a timed AndroidSchedule (3) returns a
        // negative value.
        val eventAttrs1 = when(o1){
            is Schedule -> {
                when {
                    CgUtils.areSameDay(o1.startGMT, o1.endGMT).not() ->  1 //Multi days
                    o1.allDay == 1 -> 2 //All day
                    else -> 3
                }
            }
            is AndroidSchedule -> {
                when {
                    CgUtils.areSameDay(o1.startGMT, o1.endGMT).not() ->  1 //Multi days
                    o1.allDay == 1 -> 2 //All day
                    else -> 3
                }
            }
            else -> 4
        }
        val eventAttrs2 = when(o2){
            is Schedule -> {
                when {
                    CgUtils.areSameDay(o2.startGMT, o2.endGMT).not() ->  1 //Multi days
                    o2.allDay == 1 -> 2 //All day
                    else -> 3
                }
            }
            is AndroidSchedule -> {
                when {
                    CgUtils.areSameDay(o2.startGMT, o2.endGMT).not() ->  1 //Multi days
                    o2.allDay == 1 -> 2 //All day
                    else -> 3
                }
            }
            else -> 4
        }
        // Equal ranks give 0; SchedulePriorityThenByComparator breaks such ties by date.
        return compareValues(eventAttrs1, eventAttrs2)
    }
}
