/*
 * Runs the outer list of the calendar pop-up, where each row is one CalendarMonthDataModel drawn
 * by a nested RecyclerView in a grid. Each holder builds its own inner adapter once and keeps it
 * for reuse. On bind, the outer adapter hands that row's month to the inner adapter and asks it to
 * redraw.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.CalendarPopUpActivity
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

import java.util.ArrayList

class PopupCalendarOutterRecyclerAdapter(val activity: CalendarPopUpActivity) : RecyclerView.Adapter<PopupCalendarOutterRecyclerAdapter.ViewHolder>() {
    var calendarMonthDataList: MutableList<CalendarMonthDataModel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupCalendarOutterRecyclerAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.recycler_calendar_popup, false))
    }

    override fun getItemCount(): Int {
        return calendarMonthDataList.size
    }

    override fun onBindViewHolder(holder: PopupCalendarOutterRecyclerAdapter.ViewHolder, position: Int) {
        // The model must be assigned before the notify call, because the inner adapter only
        // rereads its data when told the set has changed.
        holder.innerRecyclerAdapter.calendarMonthDataModel = calendarMonthDataList[position]
        holder.innerRecyclerAdapter.notifyDataSetChanged()
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val innerRecyclerView: RecyclerView = itemView.findViewById(R.id.innerRecycler)
        /**
         * One inner adapter per holder, created with the holder, so rebinding a recycled row
         * reuses it rather than allocating a new one.
         */
        val innerRecyclerAdapter: PopupCalendarInnerRecyclerAdapter = PopupCalendarInnerRecyclerAdapter(activity)

        init {
            innerRecyclerView.adapter = innerRecyclerAdapter
            // Seven columns per row, so the inner items wrap every seven cells. Item index 7
            // starts the second row.
            innerRecyclerView.layoutManager = GridLayoutManager(activity.applicationContext, 7)
        }
    }
}
