/*
 * Fills a month-view calendar grid, one RecyclerView cell per day taken from
 * calendarMonthDataModel, with up to three or four colored event rows and a "more" marker when a
 * day holds more items. onBindViewHolder reads the day's fixed-size dataModelList slots. For each
 * filled slot it calls getName for the label and getColorStateList for the tint, then
 * adjustLayoutForMultiDayScheduleIfNeeded to shape the row. Both Schedule and AndroidSchedule
 * entries that span several days are drawn as a bar running across neighbouring cells. The owner
 * must set calendarMonthDataModel and then refresh the adapter, and a tap on a cell hands that day
 * back to the activity's presenter.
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

import com.galbetra.familyorganizer.Activities.AgendaActivity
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
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils

import java.util.Calendar
import java.util.Date

class AgendaCalendarInnerRecyclerAdapter(val activity: AgendaActivity) : RecyclerView.Adapter<AgendaCalendarInnerRecyclerAdapter.ViewHolder>() {
    /**
     * Month being shown; while null the grid is empty and binding does nothing.
     */
    var calendarMonthDataModel: CalendarMonthDataModel? = null

    /**
     * Taken once when the adapter is built, so "today" (the cell that gets the stroke) stays the
     * construction-time date until a new adapter is made.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * Text color for days that belong to a neighbouring month, which fill the grid's leading and
     * trailing cells.
     */
    private val gray: Int = ResourcesCompat.getColor(activity.applicationContext.resources, R.color.gray3, null)
    private val defaultBlack: Int = ResourcesCompat.getColor(activity.applicationContext.resources, R.color.darkGrayColor, null)
    /**
     * Read once at construction through the getter below, so a later change to the presenter's
     * defaultMonthCellHeight only reaches cells of a newly created adapter.
     */
    private val cellHeight: Int = cellHeightFromPresenter

    /**
     * Fixed per-type tints; if a resource lookup returns null the fallback is
     * ColorStateList.valueOf(0), a fully transparent color, rather than a crash.
     */
    val walletGreen: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.colorPrimaryWallet)
        ?: ColorStateList.valueOf(0)
    val todoBlue: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.colorPrimaryTodo)
        ?: ColorStateList.valueOf(0)
    val journalYellow: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.colorJournalDialog)
        ?: ColorStateList.valueOf(0)
    val stickyYellow: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.colorSticky)
        ?: ColorStateList.valueOf(0)
    val stickyTextBrown: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.gray2)
        ?: ColorStateList.valueOf(0)
    val white: ColorStateList = ContextCompat.getColorStateList(activity.applicationContext, R.color.colorWhite)
        ?: ColorStateList.valueOf(0)

    private val cellHeightFromPresenter: Int
        get() = activity.agendaPresenter.defaultMonthCellHeight

    /**
     * Zero when either the month model or its day list is null, so RecyclerView asks for no cells
     * before data arrives.
     */
    override fun getItemCount(): Int {
        return if (calendarMonthDataModel != null && calendarMonthDataModel!!.calendarDayDataList != null) {
            calendarMonthDataModel!!.calendarDayDataList.size
        } else {
            0
        }
    }

    /**
     * Every property of a recycled holder is set again on both the filled and the empty branch,
     * because values from a previous day would otherwise remain visible.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (calendarMonthDataModel != null) {
            val calendarDayDataModel = calendarMonthDataModel!!.calendarDayDataList[position]
            val monthNumber = calendarMonthDataModel!!.month
            // Forces every cell to the same height; the layout params must be
            // RecyclerView.LayoutParams, which holds because the view is the item root.
            val params = holder.popupCalendarItemContainer.layoutParams as RecyclerView.LayoutParams
            params.height = cellHeight
            holder.popupCalendarItemContainer.layoutParams = params

            holder.dateNumber.text = calendarDayDataModel.day.toString()
            // dataModelList is indexed directly from 0 to 2, and to 3 in four-row mode, so it must
            // always have that many entries; a null entry marks an empty slot.
            var dataModel: DataModelInterface? = calendarDayDataModel.dataModelList[0]

            if (dataModel != null) {
                holder.event1.visibility = View.VISIBLE
                holder.event1.text = getName(dataModel)

                holder.event1Container.backgroundTintList = getColorStateList(dataModel)
                adjustLayoutForMultiDayScheduleIfNeeded(dataModel, calendarDayDataModel.date, holder.event1Container)
                holder.event1Container.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the row's space, so the rows below stay at
                // fixed heights in every cell.
                holder.event1Container.visibility = View.INVISIBLE
            }

            dataModel = calendarDayDataModel.dataModelList[1]

            if (dataModel != null) {
                holder.event2.visibility = View.VISIBLE
                holder.event2.text = getName(dataModel)

                holder.event2Container.backgroundTintList = getColorStateList(dataModel)
                adjustLayoutForMultiDayScheduleIfNeeded(dataModel, calendarDayDataModel.date, holder.event2Container)
                holder.event2Container.visibility = View.VISIBLE
            } else {
                holder.event2Container.visibility = View.INVISIBLE
            }

            // In three-row mode the third row either shows the third item or becomes the "more"
            // marker. For example, with 5 items the cell shows items 0 and 1, then "more".
            if (AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR == 3) {
                dataModel = calendarDayDataModel.dataModelList[2]

                // forceEllipsis shows the marker even when the count alone would not; the marker
                // row gets no tint and its text is hidden.
                if (calendarDayDataModel.forceEllipsis || calendarDayDataModel.actualItemCount > 3) {
                    holder.event3Container.visibility = View.VISIBLE
                    holder.event3Container.backgroundTintList = null
                    holder.calendarEventMoreThree.visibility = View.VISIBLE
                    holder.event3.visibility = View.GONE
                } else {
                    if (dataModel != null) {
                        holder.event3Container.backgroundTintList = getColorStateList(dataModel)
                        holder.event3Container.visibility = View.VISIBLE
                        holder.event3.visibility = View.VISIBLE
                        holder.event3.text = getName(dataModel)
                        holder.calendarEventMoreThree.visibility = View.GONE

                        adjustLayoutForMultiDayScheduleIfNeeded(dataModel, calendarDayDataModel.date, holder.event3Container)
                    } else {
                        holder.event3Container.visibility = View.INVISIBLE
                        holder.event3.visibility = View.INVISIBLE
                        holder.calendarEventMoreThree.visibility = View.GONE
                    }
                }

                // The fourth row only exists in four-row mode, so it is removed from the layout
                // here.
                holder.bottomEventAndMoreContainer.visibility = View.GONE
            } else {
                // Four-row mode: the third row always shows an item or stays blank, and the marker
                // decision moves to the bottom row.
                dataModel = calendarDayDataModel.dataModelList[2]

                if (dataModel != null) {
                    holder.event3.visibility = View.VISIBLE
                    holder.event3.text = getName(dataModel)
                    holder.event3Container.backgroundTintList = getColorStateList(dataModel)

                    adjustLayoutForMultiDayScheduleIfNeeded(dataModel, calendarDayDataModel.date, holder.event3Container)

                    holder.event3Container.visibility = View.VISIBLE
                } else {
                    holder.event3.visibility = View.INVISIBLE
                    holder.event3Container.visibility = View.INVISIBLE
                }
                holder.calendarEventMoreThree.visibility = View.GONE

                dataModel = calendarDayDataModel.dataModelList[3]
                // With more than four items (e.g. 6), rows show items 0 to 2 and the bottom row
                // becomes the "more" marker.
                if (calendarDayDataModel.forceEllipsis || calendarDayDataModel.actualItemCount > 4) {
                    holder.bottomEventAndMoreContainer.backgroundTintList = null
                    holder.bottomEventAndMoreContainer.visibility = View.VISIBLE
                    holder.event4.visibility = View.GONE
                    holder.calendarEventMoreFour.visibility = View.VISIBLE
                } else {
                    if (dataModel != null) {
                        holder.event4.visibility = View.VISIBLE
                        holder.event4.text = getName(dataModel)

                        holder.bottomEventAndMoreContainer.backgroundTintList = getColorStateList(dataModel)
                        adjustLayoutForMultiDayScheduleIfNeeded(dataModel, calendarDayDataModel.date, holder.bottomEventAndMoreContainer)

                        holder.bottomEventAndMoreContainer.visibility = View.VISIBLE
                        holder.calendarEventMoreFour.visibility = View.GONE
                    } else {
                        holder.bottomEventAndMoreContainer.visibility = View.INVISIBLE
                        holder.event4.visibility = View.INVISIBLE
                        holder.calendarEventMoreFour.visibility = View.GONE
                    }
                }
            }

            val day = calendarDayDataModel.day
            val month = calendarDayDataModel.month
            val year = calendarDayDataModel.year
            val date = calendarDayDataModel.date

            // Compares the cell against the captured calendar using Calendar.MONTH, so the model's
            // month is read in that same numbering.
            if (day == calendar.get(Calendar.DAY_OF_MONTH) &&
                month == calendar.get(Calendar.MONTH) &&
                year == calendar.get(Calendar.YEAR)) {
                holder.stroke.visibility = View.VISIBLE
            } else {
                holder.stroke.visibility = View.GONE
            }

            // monthNumber is the month being shown; any other month means a padding day from the
            // month before or after.
            if (month != monthNumber) {
                holder.dateNumber.setTextColor(gray)
                holder.dateMonth.setTextColor(gray)
            } else {
                holder.dateNumber.setTextColor(defaultBlack)
                holder.dateMonth.setTextColor(defaultBlack)
            }

            // The month name is shown only on the first of a month, which marks where a new month
            // starts inside the grid.
            if (day == 1) {
                holder.dateMonth.text = CgUtils.monthFormat.format(date)
                holder.dateMonth.visibility = View.VISIBLE
            } else {
                // Hides the label left behind by a recycled holder that last showed a
                // first-of-month cell.
                if (holder.dateMonth.visibility == View.VISIBLE) {
                    holder.dateMonth.visibility = View.GONE
                }
            }

        }
    }

    /**
     * Shapes one event row so that a multi-day schedule reads as one bar across cells. For a
     * schedule from the 3rd to the 5th, the 3rd gets a 4px left margin and left-rounded ends, the
     * 5th a 4px right margin and right-rounded ends, and the 4th no side margins and square ends,
     * so it meets its neighbours. Same-day schedules and all other types get the default shape.
     * The row's layout params must be LinearLayout.LayoutParams, otherwise the cast throws.
     */
    fun adjustLayoutForMultiDayScheduleIfNeeded(baseModel: DataModelInterface, currentDate: Date, layoutOfTextView: RelativeLayout) {
        if (baseModel is Schedule) {
            val schedule = baseModel
            if (!CgUtils.areSameDay(schedule.startGMT, schedule.endGMT)) { //If multi-day
                if (CgUtils.areSameDay(schedule.startGMT, currentDate)) { //If first day of multi-day schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    // setMargins takes raw pixels, so the 4 does not scale with screen density;
                    // top and bottom margins are kept as they were.
                    layoutParamEvent2.setMargins(4, layoutParamEvent2.topMargin, 0, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_left_rectangle_2dp)
                }

                else if (CgUtils.areSameDay(schedule.endGMT, currentDate)) { //If last day of multi-day schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    layoutParamEvent2.setMargins(0, layoutParamEvent2.topMargin, 4, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_right_rectangle_2dp)
                }

                else { //If the day is somewhere in the middle of the schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    layoutParamEvent2.setMargins(0, layoutParamEvent2.topMargin, 0, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rectangle)
                }
            } else { //If same day
                resetLayoutMargins(layoutOfTextView)
            }
        } else if (baseModel is AndroidSchedule) {
            val schedule = baseModel
            if (!CgUtils.areSameDay(schedule.startGMT, schedule.endGMT)) { //If multi-day
                if (CgUtils.areSameDay(schedule.startGMT, currentDate)) { //If first day of multi-day schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    layoutParamEvent2.setMargins(4, layoutParamEvent2.topMargin, 0, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_left_rectangle_2dp)
                } else if (CgUtils.areSameDay(schedule.endGMT, currentDate)) { //If last day of multi-day schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    layoutParamEvent2.setMargins(0, layoutParamEvent2.topMargin, 4, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_right_rectangle_2dp)
                } else { //If the day is somewhere in the middle of the schedule
                    val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
                    layoutParamEvent2.setMargins(0, layoutParamEvent2.topMargin, 0, layoutParamEvent2.bottomMargin)
                    layoutOfTextView.layoutParams = layoutParamEvent2
                    layoutOfTextView.background = activity.getDrawable(R.drawable.rectangle)
                }
            } else { //If same day
                resetLayoutMargins(layoutOfTextView)
            }
        } else { //If not a schedule
            resetLayoutMargins(layoutOfTextView)
        }
    }

    /**
     * Default shape: 4px on both sides and fully rounded. It is needed so a recycled row that last
     * drew part of a multi-day bar loses that shape.
     */
    fun resetLayoutMargins(layoutOfTextView: RelativeLayout) {
        val layoutParamEvent2 = layoutOfTextView.layoutParams as LinearLayout.LayoutParams
        layoutParamEvent2.setMargins(4, layoutParamEvent2.topMargin, 4, layoutParamEvent2.bottomMargin)
        layoutOfTextView.layoutParams = layoutParamEvent2
        layoutOfTextView.background = activity.getDrawable(R.drawable.rounded_rectangle_2dp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching to the parent; RecyclerView adds the view itself.
        return ViewHolder(parent.inflate(R.layout.item_calendar, false))
    }

    /**
     * Inner so the click handler can read the adapter's current month model and activity.
     */
    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val popupCalendarItemContainer: RelativeLayout = itemView.findViewById<View>(R.id.popupCalendarItemContainer) as RelativeLayout
        val stroke: ImageView = itemView.findViewById<View>(R.id.stroke) as ImageView
        val dateMonth: TextView = itemView.findViewById<View>(R.id.dateMonth) as TextView
        val dateNumber: TextView = itemView.findViewById<View>(R.id.dateNumber) as TextView

        val event1: TextView = itemView.findViewById<View>(R.id.event1) as TextView
        val event2: TextView = itemView.findViewById<View>(R.id.event2) as TextView
        val event3: TextView = itemView.findViewById<View>(R.id.event3) as TextView
        val event4: TextView = itemView.findViewById<View>(R.id.event4) as TextView

        val dateContainer: RelativeLayout = itemView.findViewById<View>(R.id.dateContainer) as RelativeLayout
        val event1Container: RelativeLayout = itemView.findViewById<View>(R.id.event1Container) as RelativeLayout
        val event2Container: RelativeLayout = itemView.findViewById<View>(R.id.event2Container) as RelativeLayout
        val event3Container: RelativeLayout = itemView.findViewById<View>(R.id.event3Container) as RelativeLayout
        val bottomEventAndMoreContainer: RelativeLayout = itemView.findViewById<View>(R.id.event4AndMoreContainer) as RelativeLayout

        val calendarEventMoreThree: LinearLayout = itemView.findViewById<View>(R.id.calendarEventMoreThree) as LinearLayout
        val calendarEventMoreFour: LinearLayout = itemView.findViewById<View>(R.id.calendarEventMoreFour) as LinearLayout

        init {
            popupCalendarItemContainer.setOnClickListener {
                // The month model and position are read at click time rather than bind time;
                // NO_POSITION occurs while the holder is being removed or the data is changing,
                // and such clicks are ignored.
                if (calendarMonthDataModel != null && adapterPosition != RecyclerView.NO_POSITION) {
                    activity.agendaPresenter.notifyPresenterOfCalendarDayClick(calendarMonthDataModel!!.calendarDayDataList[adapterPosition])
                }
            }
        }
    }

    /**
     * Label for one row: each known type supplies its own text field, WalletTransaction takes its
     * name from SortedDataModel.getSortedName, and any other type shows an empty string.
     */
    private fun getName(dataModel: DataModelInterface): String {
        return when (dataModel) {
            is Schedule -> dataModel.scheduleName
            is Todo -> dataModel.toDoName
            is Journal -> dataModel.journalContent
            is Sticky -> dataModel.note
            is WalletTransaction -> (dataModel as SortedDataModel).getSortedName()
            is AndroidSchedule -> dataModel.scheduleName
            else -> ""
        }
    }

    /**
     * Tint for one row: a Schedule indexes the presenter's schedule palette by its colorScheme,
     * which must not be null because of the !! assertion. An AndroidSchedule uses its own color
     * code as given, and unknown types take the palette's first entry.
     */
    private fun getColorStateList(dataModel: DataModelInterface): ColorStateList {
        return when (dataModel) {
            is Schedule -> getScheduleColorStateList(dataModel.colorScheme!!.toInt())
            is Todo -> return todoBlue
            is Journal -> return journalYellow
            is Sticky -> return stickyYellow
            is WalletTransaction -> return walletGreen
            is AndroidSchedule -> return ColorStateList.valueOf(dataModel.colorCode)
            else -> activity.agendaPresenter.scheduleColorStateList[0]
        }
    }

    /**
     * Indexes the presenter's palette, falling back to entry 0 when the value is out of range.
     * With 5 entries, 2 picks entry 2, while 7 or -1 pick entry 0. The palette must hold at least
     * one entry.
     */
    private fun getScheduleColorStateList(value: Int): ColorStateList {
        val colorStateList = activity.agendaPresenter.scheduleColorStateList

        return if (value >= 0 && value < colorStateList.size) {
            colorStateList[value]
        } else {
            colorStateList[0]
        }
    }
}
