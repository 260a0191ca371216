/*
 * Shows the date header rows of MainActivity's vertical list, mapping each adapter position onto
 * the date list by modulo so the dates repeat. A date that DateUtility reports as today shows the
 * today string in the activity's bold font. Any other date shows DateUtility's main-screen format
 * in the regular font.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateUtility

import java.util.ArrayList
import java.util.Date

class MainVerticalDateRecyclerAdapter(val activity: MainActivity) : RecyclerView.Adapter<MainVerticalDateRecyclerAdapter.ViewHolder>() {
    /**
     * Callers replace this list as a whole. It must hold at least one date before any bind,
     * because an empty list makes the modulo in onBindViewHolder throw ArithmeticException.
     */
    var list: List<Date> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_main_date_header, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example: with seven dates, position 10 binds list[3] and position 7 wraps back to
        // list[0].
        val date = list[position % list.size]
        var exception: Exception? = null
        // Both branches set the text and the typeface, so a recycled holder never keeps today's
        // bold face on another date. A failure while setting the font is caught, and the text
        // already set stays.
        if (DateUtility.isToday(date)) {
            holder.displayDateTextView.text = activity.getString(R.string.today)
            try {
                holder.displayDateTextView.typeface = activity.boldFont
            } catch (e: Exception) {
                exception = e
            }

        } else {
            holder.displayDateTextView.text = DateUtility.dateStringForMain(date)
            try {
                holder.displayDateTextView.typeface = activity.regularFont
            } catch (e: Exception) {
                exception = e
            }

        }

    }

    // Effectively endless; positions wrap around the date list.
    override fun getItemCount(): Int {
        return Integer.MAX_VALUE
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val displayDateTextView: TextView = itemView.findViewById(R.id.displayDateTextView)
    }

}
