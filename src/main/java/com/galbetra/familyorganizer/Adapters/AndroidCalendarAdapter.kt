/*
 * Shows the device calendars as rows. Each row has the calendar's name, a color swatch tinted with
 * its color, and a check mark when the calendar's ID is in the presenter's local data source's
 * calIDSet. Every row container uses one click listener. The listener maps the clicked view back
 * to its holder and passes the matching model and position to the activity's
 * notifyPresenterOfItemClick.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.AndroidCalendarActivity
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

class AndroidCalendarAdapter(val androidCalendarActivity: AndroidCalendarActivity) : RecyclerView.Adapter<AndroidCalendarAdapter.CalendarViewHolder>() {
    /**
     * Binding, getItemCount and the click listener all index this list by adapter position.
     */
    var androidCalendarModelList: List<AndroidCalendarModel> = ArrayList()

    // Each row container carries its view holder as tag, so the shared listener can find the clicked position
    val userDateClickListener = View.OnClickListener { v ->
        val vh = v.tag
        // A holder that was removed, or not yet laid out, reports NO_POSITION (-1). Skipping it
        // here keeps that -1 from being used as a list index.
        if (vh is CalendarViewHolder && vh.adapterPosition != RecyclerView.NO_POSITION) {
            androidCalendarActivity.notifyPresenterOfItemClick(androidCalendarModelList[vh.adapterPosition],
                    vh.adapterPosition)
        }
    }

    /**
     * Marked inner so that init can attach the adapter's userDateClickListener. All holders share
     * that single listener object.
     */
    inner class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val calendarColorImageView: ImageView
        val calendarTextView: TextView
        val calendarCheckImageView: ImageView
        val calendarItemContainer: RelativeLayout

        init {
            calendarColorImageView = itemView.findViewById(R.id.calendarColorImageView)
            calendarTextView = itemView.findViewById(R.id.calendarTextView)
            calendarCheckImageView = itemView.findViewById(R.id.calendarCheckImageView)
            calendarItemContainer = itemView.findViewById(R.id.calendarItemContainer)
            calendarItemContainer.tag = this
            calendarItemContainer.setOnClickListener(userDateClickListener)
        }
    }

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        val androidCalendarModel: AndroidCalendarModel = androidCalendarModelList[position]
        // The set is re-read on every bind, so each rebound row shows the current membership.
        val calIDSet: Set<Long> = androidCalendarActivity.androidCalendarPresenter.localDataSource.calIDSet
        if (androidCalendarModel.displayName != null) {
            holder.calendarTextView.setText(androidCalendarModel.displayName)
        } else {
            // Clears any name left by the row this recycled holder showed before.
            holder.calendarTextView.setText("")
        }
        if (calIDSet.contains(androidCalendarModel.calID)) {
            holder.calendarCheckImageView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the check mark's space in the layout, unlike GONE.
            holder.calendarCheckImageView.visibility = View.INVISIBLE
        }
        // colorId is used directly as the ARGB color value for the tint.
        holder.calendarColorImageView.backgroundTintList = ColorStateList.valueOf(androidCalendarModel.colorId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view: View = parent.inflate(R.layout.item_android_calendar, false)
        return CalendarViewHolder(view)
    }

    override fun getItemCount(): Int {
        return androidCalendarModelList.size
    }

}
