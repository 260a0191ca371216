/*
 * Feeds a horizontal RecyclerView with journal dates mixed with month/year separator rows, and
 * picks each row's layout from the runtime type of its list element. A date row gets one of three
 * looks: selected (yellow background, white text), today (yellow text) or plain (gray). Binding
 * picks the look from the model. clearAllViewHolderSelection and
 * highlightViewHolderIfDateDataVisible restyle rows already on screen without rebinding them. A
 * click on a date row is passed to the JournalActivity. The list and the highlight are public
 * state set from outside, and nothing here notifies the RecyclerView when dataListJournal is
 * replaced.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.JournalActivity
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.Models.JournalDateData
import com.galbetra.familyorganizer.Models.JournalDateDataInterface
import com.galbetra.familyorganizer.Models.JournalDateDataSeparator
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils

import java.util.Date

class JournalDateHorizontalAdapter(val journalActivity: JournalActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set while binding a model whose currentlySelected is true, and by
     * changeSelectedDateModelAndPosition; the position below is set only by the latter.
     */
    var highlightedDateData: JournalDateData? = null
    var highlightedDateDataPosition = 0
    /**
     * Kept so the restyle methods can walk the attached child views; while it is null those
     * methods do nothing.
     */
    var recyclerView: RecyclerView? = null
    var dataListJournal: List<JournalDateDataInterface> = ArrayList()
    /**
     * Resolved once at construction and shared by the three styling methods.
     */
    private val yellow: ColorStateList? = ContextCompat.getColorStateList(journalActivity, R.color.colorJournalDialog)
    private val white: ColorStateList? = ContextCompat.getColorStateList(journalActivity, R.color.colorWhite)
    private val gray: ColorStateList? = ContextCompat.getColorStateList(journalActivity, R.color.gray2)
    /**
     * Captured once, so the today style keeps marking the day the adapter was created, even after
     * midnight.
     */
    private val today: Date

    init {
        today = Date()
    }

    /**
     * An element that is neither type also maps to the separator type, so it gets a separator
     * layout whose bind then does nothing.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataListJournal[position]) {
            is JournalDateData -> {
                VIEW_TYPE_DATE_DATA
            }
            is JournalDateDataSeparator -> {
                VIEW_TYPE_DATE_DATA_SEPARATOR_ENTRY
            }
            else -> {
                VIEW_TYPE_DATE_DATA_SEPARATOR_ENTRY
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Dispatches on the type the holder was created with, not on a fresh lookup of the list
     * element.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItemType = holder.itemViewType
        if (listItemType == VIEW_TYPE_DATE_DATA) {
            onBindDateDataViewHolder(holder, position)
        } else if (listItemType == VIEW_TYPE_DATE_DATA_SEPARATOR_ENTRY) {
            onBindSeparatorViewHolder(holder, position)
        }
    }

    /**
     * Selected takes precedence over today, so a selected today shows the yellow background.
     * Holders are recycled, and each styling method sets all four tints, which wipes any look left
     * from a previous date.
     */
    fun onBindDateDataViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mainEntity = dataListJournal[position]
        if (holder is DateDataViewHolder && mainEntity is JournalDateData) {
            holder.dayTV.text = java.lang.String.valueOf(mainEntity.day)
            holder.dayOfWeekTV.text = mainEntity.getDayOfWeek
            if (mainEntity.containsEntry) {
                holder.journalEntryIndicatorIV.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the indicator's space, so rows with and without entries stay the
                // same size.
                holder.journalEntryIndicatorIV.visibility = View.INVISIBLE
            }
            // Stored on the holder so the click listener and the restyle loops can read the model
            // back from the view.
            holder.dateData = mainEntity
            if (mainEntity.currentlySelected) {
                setDateResourceSelected(holder)
                highlightedDateData = holder.dateData
            } else if (CgUtils.areSameDay(today, mainEntity.date)) {
                setTodayDateResource(holder)
            } else {
                setDateResourceUnselected(holder)
            }
        }
    }

    fun onBindSeparatorViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mainEntity = dataListJournal[position]
        if (holder is SeparatorViewHolder && mainEntity is JournalDateDataSeparator) {
            holder.monthYearDateSeparator.text = mainEntity.getMonthYearString
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_DATE_DATA) {
            val view =
                parent.inflate(R.layout.item_date_journal, false)
            return DateDataViewHolder(view)
        } else if (viewType == VIEW_TYPE_DATE_DATA_SEPARATOR_ENTRY) {
            val view = parent.inflate(
                R.layout.item_date_separator_journal,
                false
            )
            return SeparatorViewHolder(view)
        }
        // Reached only for a viewType other than the two constants; it gives a separator holder.
        val view =
            parent.inflate(R.layout.item_date_separator_journal, false)
        return SeparatorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataListJournal.size
    }

    // Each date item view carries its view holder as its tag
    val userDateClickListener = View.OnClickListener { view ->
        val clickedViewHolder = view.tag
        if (clickedViewHolder is DateDataViewHolder) {
            journalActivity.notifyPresenterOfItemClick(clickedViewHolder.dateData)
        }
    }

    fun clearAllViewHolderSelection() {
        if (recyclerView != null) {
            // Only attached children are touched; rows that are off screen get their style back
            // from onBindDateDataViewHolder when they are rebound.
            for (i in recyclerView!!.childCount - 1 downTo 0) {
                val view = recyclerView!!.getChildAt(i)
                val holder = recyclerView!!.getChildViewHolder(view)
                if (holder is DateDataViewHolder) {
                    val holderDateData = holder.dateData
                    // A holder with no dateData yet gets the plain style.
                    if (holderDateData != null && CgUtils.areSameDay(today, holderDateData.date)) {
                        setTodayDateResource(holder)
                    } else {
                        setDateResourceUnselected(holder)
                    }
                }
            }
        }
    }

    /**
     * Compares day, month and year rather than object identity, so a different model instance for
     * the same date still matches. It only adds the selected look; other rows keep theirs.
     */
    fun highlightViewHolderIfDateDataVisible(newDateData: JournalDateData) {
        if (recyclerView != null) {
            for (i in recyclerView!!.childCount - 1 downTo 0) {
                val view = recyclerView!!.getChildAt(i)
                val viewHolder = recyclerView!!.getChildViewHolder(view)
                if (viewHolder is DateDataViewHolder) {
                    val chosenViewDateData =
                        viewHolder.dateData
                    if (chosenViewDateData != null
                        && chosenViewDateData.day == newDateData.day
                        && chosenViewDateData.month == newDateData.month
                        && chosenViewDateData.year == newDateData.year
                    ) {
                        setDateResourceSelected(viewHolder)
                    }
                }
            }
        }
    }

    /**
     * Inner so that its init can reach the adapter's userDateClickListener.
     */
    inner class DateDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayOfWeekTV: TextView = itemView.findViewById(R.id.dayOfWeek)
        val dayTV: TextView = itemView.findViewById(R.id.day)
        val journalEntryIndicatorIV: View = itemView.findViewById(R.id.journalEntryIndicator)
        val journalOutterRL: LinearLayout = itemView.findViewById(R.id.journalOutterRL)
        var dateData: JournalDateData? = null

        init {
            // The tag lets the one shared listener recover this holder from the clicked view.
            itemView.tag = this
            itemView.setOnClickListener(userDateClickListener)
        }
    }

    inner class SeparatorViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val monthYearDateSeparator: TextView = itemView.findViewById(R.id.monthYearDateSeparator)
    }

    val selectedDateData: JournalDateData?
        get() = highlightedDateData
    val selectedDateDataPosition: Int
        get() = highlightedDateDataPosition

    /**
     * Only records the new selection; no view is restyled and no change is notified here.
     */
    fun changeSelectedDateModelAndPosition(newDateData: JournalDateData, position: Int) {
        highlightedDateData = newDateData
        highlightedDateDataPosition = position
    }

    /**
     * The selected look is a yellow background tint with white text and indicator.
     */
    fun setDateResourceSelected(viewHolder: DateDataViewHolder) {
        viewHolder.journalOutterRL.setBackgroundTintList(yellow)
        viewHolder.dayOfWeekTV.setTextColor(white)
        viewHolder.dayTV.setTextColor(white)
        viewHolder.journalEntryIndicatorIV.setBackgroundTintList(white)
    }

    fun setDateResourceUnselected(viewHolder: DateDataViewHolder) {
        // A null tint list removes any yellow background left on a recycled view.
        viewHolder.journalOutterRL.setBackgroundTintList(null)
        viewHolder.dayOfWeekTV.setTextColor(gray)
        viewHolder.dayTV.setTextColor(gray)
        viewHolder.journalEntryIndicatorIV.setBackgroundTintList(gray)
    }

    fun setTodayDateResource(viewHolder: DateDataViewHolder) {
        viewHolder.journalOutterRL.setBackgroundTintList(null)
        viewHolder.dayOfWeekTV.setTextColor(yellow)
        viewHolder.dayTV.setTextColor(yellow)
        viewHolder.journalEntryIndicatorIV.setBackgroundTintList(yellow)
    }

    val listDateData: List<JournalDateDataInterface>
        get() = dataListJournal

    companion object {
        /**
         * These are the values getItemViewType returns and onCreateViewHolder switches on.
         */
        val VIEW_TYPE_DATE_DATA = 0
        val VIEW_TYPE_DATE_DATA_SEPARATOR_ENTRY = 1
    }
}
