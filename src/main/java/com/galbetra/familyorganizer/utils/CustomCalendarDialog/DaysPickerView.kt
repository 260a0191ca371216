/*
 * Lays out a header, a weekday row and 42 day cells once, then redraws only the cells as the state
 * changes. The shared state is shownMonth (the month on screen) and selected (the picked days,
 * each at midnight). The arrows move shownMonth, and a tap on a cell toggles its day in selected.
 * Either change is followed by showMonth, which refills the cells from that state.
 */
package com.galbetra.familyorganizer.utils.CustomCalendarDialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One month of days in a grid under a header with the month's name and arrows to the months
 * before and after it. Tapping a day picks it, tapping it again drops it; each change is reported
 * to the OnSelectionChangeListener with the number of picked days.
 */
class DaysPickerView(
    context: Context,
    private val manyDays: Boolean,
    date: Calendar,
    selectedDays: List<Calendar>,
    headerColor: Int,
    private val selectionColor: Int,
    private val selectionLabelColor: Int,
    private val todayLabelColor: Int,
    private val onSelectionChangeListener: OnSelectionChangeListener
) : LinearLayout(context) {

    /**
     * Kept at midnight on the first of the month, so days built from it by dayOf start at
     * midnight. Because it sits on the 1st, adding months never clamps the day.
     */
    private val shownMonth: Calendar = midnight(date).apply { set(Calendar.DAY_OF_MONTH, 1) }
    /**
     * Clones of the given days, so the caller's Calendars are not changed. In single-day mode,
     * several given days stay picked until a tap on an unpicked day clears them.
     */
    private val selected: MutableList<Calendar> = selectedDays.map { midnight(it) }.toMutableList()
    /**
     * Taken once at construction, so the highlighted day does not move while the view stays open.
     */
    private val today: Calendar = midnight(Calendar.getInstance())
    /**
     * Used by both the weekday row and the leading-cell count, so the column headers line up with
     * the days under them.
     */
    private val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek

    private val monthTitle = TextView(context)
    private val dayCells = ArrayList<TextView>()
    /**
     * Set inside the cell loop before showMonth first runs, which is what styleDay needs before it
     * reads it.
     */
    private lateinit var defaultLabelColors: ColorStateList

    init {
        orientation = VERTICAL

        addView(createHeader(headerColor), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(createWeekdayRow(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Six weeks cover every month however its first day falls
        for (week in 0 until 6) {
            val row = LinearLayout(context)
            for (weekday in 0 until 7) {
                val cell = FrameLayout(context)
                val label = TextView(context).apply {
                    gravity = Gravity.CENTER
                    // setOnClickListener makes every label clickable. showMonth then switches
                    // blank cells off and clears their tags, so only cells holding an Int tag
                    // reach this cast.
                    setOnClickListener { toggleDay(tag as Int) }
                }
                defaultLabelColors = label.textColors
                cell.addView(label, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
                row.addView(cell, LayoutParams(0, dp(44), 1f))
                // Cells are added row by row, so index = week * 7 + column, the order showMonth
                // counts days in.
                dayCells.add(label)
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        // Must come after the loop, since it fills dayCells and reads defaultLabelColors.
        showMonth()
    }

    /**
     * The picked days in date order.
     */
    fun getSelectedDays(): List<Calendar> {
        // Clones are returned so the caller cannot change the view's picked days.
        return selected.sortedBy { it.timeInMillis }.map { it.clone() as Calendar }
    }

    private fun createHeader(headerColor: Int): LinearLayout {
        val header = LinearLayout(context).apply {
            setBackgroundColor(headerColor)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(12), dp(8), dp(12))
        }

        val previous = createArrow("\u2039") { changeMonth(-1) }
        val next = createArrow("\u203A") { changeMonth(1) }

        monthTitle.apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
        }

        header.addView(previous, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
        header.addView(monthTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(next, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
        return header
    }

    private fun createArrow(arrow: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            text = arrow
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            setOnClickListener { onClick() }
        }
    }

    private fun createWeekdayRow(): LinearLayout {
        val row = LinearLayout(context).apply { setPadding(0, dp(8), 0, dp(4)) }
        // Indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
        val weekdayNames = DateFormatSymbols.getInstance().shortWeekdays
        for (i in 0 until 7) {
            // Maps a column to a Calendar weekday. With Monday first (2), column 0 gives (1 + 0) %
            // 7 + 1 = 2, Monday, and column 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            val weekday = (firstDayOfWeek - 1 + i) % 7 + 1
            val label = TextView(context).apply {
                text = weekdayNames[weekday]
                gravity = Gravity.CENTER
                setTextColor(Color.GRAY)
            }
            row.addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    private fun changeMonth(amount: Int) {
        // Calendar rolls the year as well, so December plus one month is January of the next year.
        shownMonth.add(Calendar.MONTH, amount)
        showMonth()
    }

    private fun showMonth() {
        monthTitle.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.time)

        // Cells before the first of the month stay empty
        val leadingCells = (shownMonth.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
        val daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)

        for ((index, label) in dayCells.withIndex()) {
            // With 3 leading cells, index 3 becomes day 1. Indexes past the month's last day fall
            // outside the range and are blanked.
            val dayOfMonth = index - leadingCells + 1
            if (dayOfMonth in 1..daysInMonth) {
                label.tag = dayOfMonth
                label.text = dayOfMonth.toString()
                label.isClickable = true
                styleDay(label, dayOfMonth)
            } else {
                label.tag = null
                label.text = ""
                label.isClickable = false
                label.background = null
            }
        }
    }

    private fun styleDay(label: TextView, dayOfMonth: Int) {
        val day = dayOf(dayOfMonth)
        when {
            // Picked styling is checked first, so a picked today shows the selection colours, not
            // the today colour.
            selected.any { isSameDay(it, day) } -> {
                label.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(selectionColor)
                }
                label.setTextColor(selectionLabelColor)
            }
            isSameDay(day, today) -> {
                label.background = null
                label.setTextColor(todayLabelColor)
            }
            else -> {
                label.background = null
                // The reset is needed because cells are reused across months and would otherwise
                // keep an earlier month's colour.
                label.setTextColor(defaultLabelColors)
            }
        }
    }

    private fun toggleDay(dayOfMonth: Int) {
        val day = dayOf(dayOfMonth)
        // Every matching entry is collected, so duplicates from the initial days are all dropped
        // by one tap.
        val picked = selected.filter { isSameDay(it, day) }
        if (picked.isNotEmpty()) {
            selected.removeAll(picked)
        } else {
            // In single-day mode the list is emptied first, so it holds at most one day after the
            // add.
            if (!manyDays) {
                selected.clear()
            }
            selected.add(day)
        }
        showMonth()
        onSelectionChangeListener.selectionChanged(selected.size)
    }

    private fun dayOf(dayOfMonth: Int): Calendar {
        // Works on a clone so shownMonth is not moved. The result keeps shownMonth's midnight
        // time.
        return (shownMonth.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, dayOfMonth) }
    }

    private fun midnight(calendar: Calendar): Calendar {
        return (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    private fun isSameDay(first: Calendar, second: Calendar): Boolean {
        // Compares calendar days rather than milliseconds, so the time of day does not affect the
        // match.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    private fun dp(value: Int): Int {
        // The result is truncated: 36 dp at a density of 2.625 is 94.5 pixels, which becomes 94.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }
}
