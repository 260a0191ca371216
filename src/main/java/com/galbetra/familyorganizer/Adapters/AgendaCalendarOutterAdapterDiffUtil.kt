/*
 * Tells DiffUtil when a month page of the agenda calendar can be kept. Months are identified by
 * their date. A month's contents are equal only when it has the same number of days, and each day
 * has the same chips in the same order with equal name, color, start and end. Private extension
 * functions turn each data model type into comparable values. Types without a property fall back
 * to "" or -1.
 */
package com.galbetra.familyorganizer.Adapters

import androidx.recyclerview.widget.DiffUtil

import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.SortedDataModel

/**
 * New list comes first, old list second.
 */
class AgendaCalendarOutterAdapterDiffUtil(
    internal var newList: MutableList<CalendarMonthDataModel>,
    internal var oldList: MutableList<CalendarMonthDataModel>
) : DiffUtil.Callback() {

  override fun getOldListSize(): Int {

    return oldList.size
  }

  override fun getNewListSize(): Int {
    return newList.size
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

    val oldMonth = oldList[oldItemPosition]
    val newMonth = newList[newItemPosition]

    return oldMonth.date == newMonth.date
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    val  oldMonth = oldList[oldItemPosition]
    val newMonth = newList[newItemPosition]

    val oldCalendarDays = oldMonth.calendarDayDataList
    val newCalendarDays = newMonth.calendarDayDataList


    // Differing day counts end the comparison at once, before any index could run past the shorter
    // list.
    if(oldCalendarDays.size != newCalendarDays.size) return  false

    for(i in 0 until oldCalendarDays.size) {

      val oldChips = oldCalendarDays[i].dataModelList
      val newChips = newCalendarDays[i].dataModelList

      if(oldChips.size != newChips.size) return false

      for(j in 0 until oldChips.size) {

        val oc = oldChips[j]
        val nc = newChips[j]

        // Chips may be null. Two nulls compare equal, and a null against a real chip compares
        // unequal.
        if(oc?.getName() != nc?.getName())
          return false

        if(oc?.getColorInt() != nc?.getColorInt())
          return false

        // Compare the start and end times of each chip
        if(oc?.getStartTime() != nc?.getStartTime() || oc?.getEndTime() != nc?.getEndTime())
          return false
      }
    }


    return true
  }

  /**
   * Only schedules and device events have times. Every other type gives -1, so for those the times
   * always match and only name and color can differ.
   */
  private fun DataModelInterface.getStartTime(): Long {

    return when(this) {

      is Schedule -> {

        return this.startGMT.time
      }

      is AndroidSchedule -> {

        return this.startGMT.time
      }

      else -> -1
    }
  }

  private fun DataModelInterface.getEndTime(): Long {

    return when(this) {

      is Schedule -> {

        return this.endGMT.time
      }

      is AndroidSchedule -> {

        return this.endGMT.time
      }

      else -> -1
    }
  }

  private fun DataModelInterface.getName(): String {

    return when(this) {

      is Schedule -> {

        return this.scheduleName
      }

      is Todo -> {

        return this.toDoName
      }

      is Journal -> {

        // Journals are compared by their content text.
        this.journalContent
      }

      is Sticky -> {

        return this.note
      }

      is WalletTransaction -> {

        // The cast throws if a WalletTransaction is not a SortedDataModel.
        return (this as SortedDataModel).getSortedName()
      }

      is AndroidSchedule -> {

        this.scheduleName
      }

      else -> ""
    }
  }


  /**
   * Only schedules and device events carry a color. Other types give -1 here.
   */
  private fun DataModelInterface.getColorInt(): Int {

    return when(this) {

      is Schedule -> {

        return this.colorScheme.toInt()
      }

      is AndroidSchedule -> {

        return this.colorCode
      }

      else -> -1
    }
  }
}
