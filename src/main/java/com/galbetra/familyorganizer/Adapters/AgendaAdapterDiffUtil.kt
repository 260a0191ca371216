/*
 * Tells DiffUtil how to match rows of an agenda list that mixes date headers, empty-day headers,
 * show-more rows, schedules, family members and device calendar events. A row only matches a row
 * of the same type, using a per-type key. Content checks assume the identity check already passed.
 * Header-like rows therefore never report a change.
 */
package com.galbetra.familyorganizer.Adapters

import androidx.recyclerview.widget.DiffUtil

import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface
import com.galbetra.familyorganizer.Models.AgendaDateHeaderModel
import com.galbetra.familyorganizer.Models.AgendaEmptyHeaderModel
import com.galbetra.familyorganizer.Models.AgendaShowMoreModel
import com.galbetra.familyorganizer.Models.AndroidSchedule

/**
 * The constructor takes the new list first and the old list second. Swapping the arguments would
 * invert every computed insert and remove.
 */
class AgendaAdapterDiffUtil(internal var newList : List<AgendaDateDataInterface>, internal var oldList : List<AgendaDateDataInterface>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        return areSame(oldList[oldItemPosition], newList[newItemPosition])
    }

    /**
     * Each branch returns only when both items are the same type. Any type mismatch, or a type not
     * listed, falls through to false.
     */
    private fun areSame(item1: AgendaDateDataInterface, item2: AgendaDateDataInterface): Boolean {

        when(item1) {

            is AgendaDateHeaderModel -> {

                when (item2) {

                    is AgendaDateHeaderModel -> {
                        return item1.date == item2.date
                    }
                }
            }

            is Schedule -> {

                when(item2) {

                    is Schedule -> {

                        // A null or empty id never matches, even another null id. Unsaved
                        // schedules are therefore diffed as a remove plus an insert, never as a
                        // change.
                        return !item1._id.isNullOrEmpty() && item1._id == item2._id
                    }
                }
            }

            is AgendaEmptyHeaderModel -> {

                when(item2) {

                    is AgendaEmptyHeaderModel -> {
                        // If item1 has a null dateForDiffUtil, the safe call yields null. Null is
                        // not equal to true, so the rows are different items.
                        return item1.dateForDiffUtil?.equals(item2.dateForDiffUtil) == true
                    }
                }
            }

            is AgendaShowMoreModel -> {

                when(item2) {

                    is AgendaShowMoreModel -> {
                        return item1.date == item2.date
                    }
                }
            }

            is FamilyMember -> {

                when(item2) {

                    is FamilyMember -> {

                        return !item1._id.isNullOrEmpty() && item1._id == item2._id
                    }
                }

            }

            is AndroidSchedule -> {


                when(item2) {

                    is AndroidSchedule -> {

                        // Device events are keyed by the pair of event id and calendar id, so
                        // equal event ids from different calendars stay distinct.
                        return item1.eventID == item2.eventID && item1.calID == item2.calID
                    }
                }
            }
        }

        return false
    }



    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        when(oldItem) {

            is AgendaDateHeaderModel -> {

                // The date is the only identity key, and contents are always reported equal. A
                // header with the same date is never rebound by the diff, even if its other fields
                // change.
                return true
            }

            is Schedule -> {

                when(newItem) {

                    is Schedule -> {

                        // Beyond the id, this delegates the field comparison to Schedule.equal.
                        return oldItem._id == newItem._id && oldItem.equal(newItem)
                    }
                }
            }

            is AgendaEmptyHeaderModel -> {

                return true
            }

            is AgendaShowMoreModel -> {

                return true
            }

            is FamilyMember -> {

                when(newItem) {

                    is FamilyMember -> {

                        return oldItem._id == newItem._id && oldItem.equal(newItem)
                    }
                }
            }

            is AndroidSchedule -> {

                when(newItem) {

                    is AndroidSchedule -> {

                        return oldItem.equal(newItem)
                    }
                }

            }
        }

        // This is reached when the old and new items have different types.
        return false
    }
}
