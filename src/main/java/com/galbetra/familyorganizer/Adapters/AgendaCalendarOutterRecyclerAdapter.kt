/*
 * Pages through calendar months, one item per entry of agendaActivity.calendarMonthDataList, and
 * each page holds a seven-column grid drawn by its own inner adapter. The item count is read live
 * from the activity's list. Any change to that list must therefore be followed by a notify call on
 * this adapter.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.AgendaActivity
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

class AgendaCalendarOutterRecyclerAdapter(val agendaActivity: AgendaActivity) : RecyclerView.Adapter<AgendaCalendarOutterRecyclerAdapter.ViewHolder>() {


  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgendaCalendarOutterRecyclerAdapter.ViewHolder {

    return ViewHolder(parent.inflate(R.layout.recycler_calendar_popup, false))
  }

  override fun getItemCount(): Int {

    return agendaActivity.calendarMonthDataList.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    // A recycled holder is pointed at the new month, and the whole inner grid is refreshed.
    holder.innerRecyclerAdapter.calendarMonthDataModel = agendaActivity.calendarMonthDataList[position]

    holder.innerRecyclerAdapter.notifyDataSetChanged()
  }

  inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    val innerRecyclerView = itemView.findViewById(R.id.innerRecycler) as RecyclerView
    val innerRecyclerAdapter : AgendaCalendarInnerRecyclerAdapter

    init {

      // Each holder creates its inner adapter once and keeps it across months, with seven cells
      // per grid row.
      innerRecyclerAdapter = AgendaCalendarInnerRecyclerAdapter(agendaActivity)
      innerRecyclerView.adapter = innerRecyclerAdapter
      innerRecyclerView.layoutManager = GridLayoutManager(agendaActivity.applicationContext, 7)
    }

  }
}
