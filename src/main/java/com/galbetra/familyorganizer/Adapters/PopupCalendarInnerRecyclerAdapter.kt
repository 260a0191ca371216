/*
 * Binds each day of one month grid in the calendar pop-up to a cell showing the date number, a
 * month label on the first of a month, a ring on today's date and up to three or four coloured
 * event chips with an overflow marker. Set calendarMonthDataModel and then notify the adapter.
 * Each bind reads that model's day list, where every day carries a fixed-slot list whose null
 * entries mean empty chips. Chip text, tint and shape come from the event's type through getName,
 * getColorStateList and adjustLayoutForMultiDayScheduleIfNeeded. Taps go back to the activity's
 * presenter.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.CalendarPopUpActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils

import java.util.Calendar
import java.util.Date

/**
 * The activity's calendarPopUpPresenter must already exist when this adapter is built, because the
 * cell height is read from it during construction.
 */
class PopupCalendarInnerRecyclerAdapter(val activity: CalendarPopUpActivity) : RecyclerView.Adapter<PopupCalendarInnerRecyclerAdapter.ViewHolder>() {
    /**
     * Captured once at construction, so "today" for the ring marker is the moment the adapter was
     * created, not the moment a cell is bound.
     */
    private var calendar = Calendar.getInstance()
    /**
     * Colours are resolved once here so each bind only assigns ints instead of looking up
     * resources.
     */
    private val gray: Int =
        ResourcesCompat.getColor(activity.applicationContext.resources, R.color.gray3, null)
    private val defaultBlack: Int =
        ResourcesCompat.getColor(activity.applicationContext.resources, R.color.darkGrayColor, null)

    /**
     * Holds the month being shown; while it is null the adapter reports zero items and binds
     * nothing.
     */
    var calendarMonthDataModel: CalendarMonthDataModel? = null

    /**
     * Computed once, so a later change to the presenter's defaultMonthCellHeight reaches only
     * adapters created afterwards.
     */
    private val cellHeight = getCellHeight()

    /**
     * Each chip tint falls back to a colour list of value 0, fully transparent, if the resource
     * lookup returns null.
     */
    private val walletGreen =
        ContextCompat.getColorStateList(activity.applicationContext, R.color.colorPrimaryWallet)
            ?: ColorStateList.valueOf(0)
    private val todoBlue =
        ContextCompat.getColorStateList(activity.applicationContext, R.color.colorPrimaryTodo)
            ?: ColorStateList.valueOf(0)
    private val journalYellow =
        ContextCompat.getColorStateList(activity.applicationContext, R.color.colorJournalDialog)
            ?: ColorStateList.valueOf(0)
    private val stickyYellow =
        ContextCompat.getColorStateList(activity.applicationContext, R.color.colorSticky)
            ?: ColorStateList.valueOf(0)
    private val stickyTextBrown =
        ContextCompat.getColorStateList(activity.applicationContext, R.color.gray2)
            ?: ColorStateList.valueOf(0)

    /**
     * Holds one day cell; the fixed slots are event1–event3 plus a bottom row that shows either
     * event4 or the overflow marker.
     */
    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val popupCalendarItemContainer: RelativeLayout =
            itemView.findViewById(R.id.popupCalendarItemContainer)
        val stroke: ImageView = itemView.findViewById(R.id.stroke)
        val dateMonth: TextView = itemView.findViewById(R.id.dateMonth)
        val dateNumber: TextView = itemView.findViewById(R.id.dateNumber)

        val event1: TextView = itemView.findViewById(R.id.event1)
        val event2: TextView = itemView.findViewById(R.id.event2)
        val event3: TextView = itemView.findViewById(R.id.event3)
        val event4: TextView = itemView.findViewById(R.id.event4)
        // Snapshot of each slot's text colours as first inflated; onBindViewHolder restores these
        // so a brown Sticky colour from an earlier bind does not stay on a recycled view.
        val eventTextColors: List<ColorStateList> =
            listOf(event1, event2, event3, event4).map { it.textColors }

        val event1Container: RelativeLayout = itemView.findViewById(R.id.event1Container)
        val event2Container: RelativeLayout = itemView.findViewById(R.id.event2Container)
        val event3Container: RelativeLayout = itemView.findViewById(R.id.event3Container)
        val bottomEventAndMoreContainer: RelativeLayout =
            itemView.findViewById(R.id.event4AndMoreContainer)

        val calendarEventMoreThree: LinearLayout = itemView.findViewById(R.id.calendarEventMoreThree)

        val calendarEventMoreFour: LinearLayout = itemView.findViewById(R.id.calendarEventMoreFour)

        init {
            popupCalendarItemContainer.setOnClickListener {
                // The NO_POSITION check skips taps that land while the holder is unbound or being
                // removed, so the list is not read with an index of -1.
                if (calendarMonthDataModel != null && adapterPosition != RecyclerView.NO_POSITION) {
                    activity.notifyPresenterOfCalendarDayClick(calendarMonthDataModel!!.calendarDayDataList[adapterPosition])
                }
            }
        }
    }

    /**
     * Returns zero when either the month model or its day list is null, so RecyclerView binds
     * nothing before data arrives.
     */
    override fun getItemCount(): Int {
        return if (calendarMonthDataModel != null && calendarMonthDataModel!!.calendarDayDataList != null) calendarMonthDataModel!!.calendarDayDataList!!.size else 0
    }

    /**
     * Cells are recycled, so every visibility, colour and text that any branch sets is set again
     * on each bind; dropping one of the resets lets a previous day's state show through.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (calendarMonthDataModel != null) {
            // Throws if the day list or the day at this position is null, since getItemCount only
            // guards the list itself.
            val calendarDayDataModel = calendarMonthDataModel!!.calendarDayDataList!![position]
            val month = calendarMonthDataModel!!.month

            //set cell height
            val params = holder.popupCalendarItemContainer.layoutParams as RecyclerView.LayoutParams
            // Every cell gets the same height from the presenter, which keeps the grid rows even
            // however many chips a day has.
            params.height = cellHeight
            holder.popupCalendarItemContainer.layoutParams = params

            // The ring is hidden first and only shown again below when this cell is today's date.
            holder.stroke.visibility = View.GONE
            listOf(holder.event1, holder.event2, holder.event3, holder.event4)
                .forEachIndexed { i, tv -> tv.setTextColor(holder.eventTextColors[i]) }
            holder.dateNumber.text = calendarDayDataModel!!.day.toString()

            // The day's dataModelList must have at least three entries, or four in the non-three
            // branch, because slots are read by index and only null entries count as empty.
            val event1Model = calendarDayDataModel.dataModelList!![0]
            if (event1Model != null) {
                setEventLayout(holder.event1, event1Model, holder.event1Container)
                adjustLayoutForMultiDayScheduleIfNeeded(event1Model, calendarDayDataModel.date, holder.event1Container)
                holder.event1Container.visibility = View.VISIBLE
            } else {
                holder.event1Container.visibility = View.INVISIBLE
            }

            val event2Model = calendarDayDataModel.dataModelList!![1]
            if (event2Model != null) {
                setEventLayout(holder.event2, event2Model, holder.event2Container)
                adjustLayoutForMultiDayScheduleIfNeeded(event2Model, calendarDayDataModel.date, holder.event2Container)
                holder.event2Container.visibility = View.VISIBLE
            } else {
                holder.event2Container.visibility = View.INVISIBLE
            }

            // Picks the layout from the per-day limit. With 3, the third slot becomes the overflow
            // marker. Any other value uses three chips and puts the overflow in the bottom row.
            when (AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR) {
                3 -> {
                    val event3Model = calendarDayDataModel.dataModelList!![2]
                    // Example with the limit of 3: a day with actualItemCount 5 shows chips 1 and
                    // 2 and the "more" marker in slot 3. A day with exactly 3 shows all three
                    // chips.
                    if (calendarDayDataModel.forceEllipsis || calendarDayDataModel.actualItemCount > 3) {
                        //display the view which tells the users there are more than so many events on this date
                        holder.event3Container.visibility = View.VISIBLE
                        // The tint is cleared so the marker is not coloured like the event that
                        // last used this recycled container.
                        holder.event3Container.backgroundTintList = null

                        holder.calendarEventMoreThree.visibility = View.VISIBLE

                        // The text is hidden so only the marker occupies the third container;
                        // setEventLayout makes it visible again when a later bind shows an event
                        // here.
                        holder.event3.visibility = View.GONE
                    }
                    else if (event3Model != null) {
                        setEventLayout(holder.event3, event3Model, holder.event3Container)
                        adjustLayoutForMultiDayScheduleIfNeeded(event3Model, calendarDayDataModel.date, holder.event3Container)
                        holder.event3Container.visibility = View.VISIBLE

                        holder.calendarEventMoreThree.visibility = View.GONE
                    }
                    else {
                        holder.event3Container.visibility = View.INVISIBLE

                        // INVISIBLE rather than GONE keeps the empty slot's space, so chips stay
                        // on the same rows across cells.
                        holder.event3.visibility = View.INVISIBLE

                        holder.calendarEventMoreThree.visibility = View.GONE
                    }
                    //always hide 2nd line for 3 per day
                    holder.bottomEventAndMoreContainer.visibility = View.GONE
                }
                else -> {
                    // This branch never shows the overflow in slot 3, so calendarEventMoreThree is
                    // always hidden below.
                    val event3Model = calendarDayDataModel.dataModelList!![2]
                    if (event3Model != null) {
                        setEventLayout(holder.event3, event3Model, holder.event3Container)
                        adjustLayoutForMultiDayScheduleIfNeeded(event3Model, calendarDayDataModel.date, holder.event3Container)
                        holder.event3Container.visibility = View.VISIBLE
                    } else {
                        holder.event3.visibility = View.INVISIBLE
                        holder.event3Container.visibility = View.INVISIBLE
                    }

                    holder.calendarEventMoreThree.visibility = View.GONE

                    val event4Model = calendarDayDataModel.dataModelList!![3]
                    // Example with the limit of 4: actualItemCount 5 shows three chips and the
                    // marker in the bottom row. Exactly 4 shows the fourth event there instead.
                    if (calendarDayDataModel.forceEllipsis || calendarDayDataModel.actualItemCount > 4) {
                        //display the view which tells the users there are more than so many events on this date
                        holder.bottomEventAndMoreContainer.backgroundTintList = null

                        holder.bottomEventAndMoreContainer.visibility = View.VISIBLE
                        holder.event4.visibility = View.GONE

                        holder.calendarEventMoreFour.visibility = View.VISIBLE
                    }
                    else if (event4Model != null) {
                        holder.event4.visibility = View.VISIBLE
                        // The fourth event is bound by hand rather than through setEventLayout,
                        // because its tint goes on bottomEventAndMoreContainer, which wraps both
                        // event4 and the marker.
                        holder.event4.text = getName(event4Model)
                        if (event4Model is Sticky) {
                            holder.event4.setTextColor(stickyTextBrown)
                        }

                        // Same colour choice as setEventLayout: a Schedule palette entry, a fixed
                        // type colour, or an AndroidSchedule's own colour code.
                        holder.bottomEventAndMoreContainer.backgroundTintList = getColorStateList(event4Model)

                        adjustLayoutForMultiDayScheduleIfNeeded(event4Model, calendarDayDataModel.date, holder.bottomEventAndMoreContainer)

                        holder.bottomEventAndMoreContainer.visibility = View.VISIBLE
                        holder.calendarEventMoreFour.visibility = View.GONE
                    }
                    else {
                        holder.bottomEventAndMoreContainer.visibility = View.INVISIBLE
                        holder.event4.visibility = View.INVISIBLE

                        holder.calendarEventMoreFour.visibility = View.GONE
                    }
                }
            }

            val day = calendarDayDataModel.day
            val dayMonth = calendarDayDataModel.month
            val year = calendarDayDataModel.year
            val date = calendarDayDataModel.date

            //mark today's date
            if (day == calendar.get(Calendar.DAY_OF_MONTH) && dayMonth == calendar.get(Calendar.MONTH) && year == calendar.get(Calendar.YEAR)) {
                // Day, month and year must all match the captured calendar, so the same day number
                // in a neighbouring month is not ringed.
                holder.stroke.visibility = View.VISIBLE
            }

            // Days from the previous or next month that fill out the grid are drawn in gray. Days
            // of the shown month use the dark default.
            if (dayMonth != month) {
                holder.dateNumber.setTextColor(gray)
                holder.dateMonth.setTextColor(gray)
            } else {
                holder.dateNumber.setTextColor(defaultBlack)
                holder.dateMonth.setTextColor(defaultBlack)
            }

            // Only the first of a month shows the month name, which marks where a new month starts
            // inside the grid.
            if (day == 1) {
                holder.dateMonth.text = CgUtils.monthFormat.format(date)
                holder.dateMonth.visibility = View.VISIBLE
            } else if (holder.dateMonth.visibility == View.VISIBLE) {
                // A recycled cell that showed a month label for day 1 must hide it when bound to
                // any other day.
                holder.dateMonth.visibility = View.GONE
            }
        }
    }

    /**
     * Shapes a chip so a schedule spanning several days reads as one bar across cells. Example: an
     * event running the 3rd to the 5th gets a left margin and a left-rounded shape on the 3rd. On
     * the 4th it gets no margins and a square shape. On the 5th it gets a right margin and a
     * right-rounded shape. Single-day schedules and all other types get the default rounded chip.
     */
    private fun adjustLayoutForMultiDayScheduleIfNeeded(baseModel: DataModelInterface, currentDate: Date, layoutOfTextView: RelativeLayout) {
        // Schedule and AndroidSchedule are separate types that both expose startGMT and endGMT, so
        // the same logic is repeated for each.
        if (baseModel is Schedule) {
            if (!CgUtils.areSameDay(baseModel.startGMT, baseModel.endGMT)) {
                if (CgUtils.areSameDay(baseModel.startGMT, currentDate)) {
                    //start date
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    // The container's parent must lay it out with LinearLayout.LayoutParams,
                    // otherwise this cast throws. Top and bottom margins are carried over
                    // unchanged.
                    params.setMargins(MARGIN_SIZE, params.topMargin, 0, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    // Replacing the background drawable keeps the tint already set on the view by
                    // setEventLayout or the bottom-row code, which run before this method.
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_left_rectangle_2dp)
                }
                else if (CgUtils.areSameDay(baseModel.endGMT, currentDate)) {
                    //end date
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, params.topMargin, MARGIN_SIZE, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_right_rectangle_2dp)
                }
                else {
                    //in between
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    // With both side margins at zero, middle days touch their neighbours so the
                    // bar looks continuous.
                    params.setMargins(0, params.topMargin, 0, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    layoutOfTextView.background = activity.getDrawable(R.drawable.rectangle)
                }
            }
            else {
                resetLayoutMargins(layoutOfTextView)
            }
        }
        else if (baseModel is AndroidSchedule) {
            if (!CgUtils.areSameDay(baseModel.startGMT, baseModel.endGMT)) {
                if (CgUtils.areSameDay(baseModel.startGMT, currentDate)) {
                    //start date
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(MARGIN_SIZE, params.topMargin, 0, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_left_rectangle_2dp)
                }
                else if (CgUtils.areSameDay(baseModel.endGMT, currentDate)) {
                    //end date
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, params.topMargin, MARGIN_SIZE, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_right_rectangle_2dp)
                }
                else {
                    //in between
                    var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, params.topMargin, 0, params.bottomMargin)
                    layoutOfTextView.layoutParams = params

                    layoutOfTextView.background = activity.getDrawable(R.drawable.rectangle)
                }
            }
            else {
                resetLayoutMargins(layoutOfTextView)
            }
        }
        else {
            // Every chip that is not a multi-day schedule goes back to the default margins and
            // shape, so a recycled container does not keep a bar shape from an earlier bind.
            resetLayoutMargins(layoutOfTextView)
        }
    }

    private fun resetLayoutMargins(layoutOfTextView: RelativeLayout) {
        var params: LinearLayout.LayoutParams = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
        // MARGIN_SIZE goes straight to setMargins, which takes pixels, so the inset is 4 pixels on
        // each side.
        params.setMargins(MARGIN_SIZE, params.topMargin, MARGIN_SIZE, params.bottomMargin)
        layoutOfTextView.layoutParams = params

        layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_rectangle_2dp)
    }

    /**
     * Makes the slot's text visible, sets its label and applies the type's tint to the surrounding
     * container. Callers make the container visible themselves.
     */
    private fun setEventLayout(textView: TextView, dataModel: DataModelInterface, layoutOfTextView: RelativeLayout) {
        textView.visibility = View.VISIBLE
        textView.text = getName(dataModel)
        // Only Sticky chips change text colour. Every other type keeps the colour restored from
        // eventTextColors at the start of the bind.
        if (dataModel is Sticky) {
            textView.setTextColor(stickyTextBrown)
        }

        layoutOfTextView.backgroundTintList = getColorStateList(dataModel)
    }

    private fun getCellHeight(): Int {
        return activity.calendarPopUpPresenter.defaultMonthCellHeight
    }

    /**
     * Every cell uses the item_calendar layout, and this adapter has a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_calendar, false))
    }

    /**
     * Returns the chip label for each known model type; any other type gets an empty label.
     */
    private fun getName(dataModel: DataModelInterface): String {
        return when (dataModel) {
            is Schedule -> {
                dataModel.scheduleName
            }
            is Todo -> {
                dataModel.toDoName
            }
            is Journal -> {
                // A journal entry with no text, null or empty, is labelled "Photo".
                if (dataModel.journalContent.isNullOrEmpty()) {
                    "Photo"
                } else {
                    dataModel.journalContent
                }
            }
            is Sticky -> {
                dataModel.note
            }
            is WalletTransaction -> {
                dataModel.getSortedName()
            }
            is AndroidSchedule -> {
                dataModel.getScheduleName()
            }
            else -> {
                ""
            }
        }
    }

    private fun getColorStateList(dataModel: DataModelInterface): ColorStateList {
        return when (dataModel) {
            is Schedule -> {
                getScheduleColorStateList(dataModel.colorScheme.toInt())
            }
            is Todo -> {
                todoBlue
            }
            is Journal -> {
                journalYellow
            }
            is Sticky -> {
                stickyYellow
            }
            is WalletTransaction -> {
                walletGreen
            }
            is AndroidSchedule -> {
                // An AndroidSchedule uses its own colour int as a single-colour list rather than
                // an entry from the palette.
                ColorStateList.valueOf(dataModel.colorCode)
            }
            else -> {
                return activity.calendarPopUpPresenter.scheduleColorStateList[0]
            }
        }
    }

    private fun getScheduleColorStateList(value: Int): ColorStateList {
        val calendarColorArray = activity.calendarPopUpPresenter.scheduleColorStateList
        // Out-of-range indices fall back to entry 0. For example, with 10 palette colours a
        // colorScheme of 12 or -1 gives palette[0].
        return if (value in 0 until calendarColorArray.size) {
            calendarColorArray[value]
        } else {
            calendarColorArray[0]
        }
    }

    companion object {
        /**
         * Side inset in pixels for chip containers, used by resetLayoutMargins and on the outer
         * edge of multi-day bars.
         */
        const val MARGIN_SIZE: Int = 4
    }
}
