package com.galbetra.familyorganizer.utils.CustomCalendarDialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.util.Calendar

/**
 * Builds a dialog with a month calendar on which days are picked by tapping them. OK hands the
 * picked days to the OnSelectDateListener; Cancel drops them.
 */
class DatePickerBuilder(private val context: Context, private val onSelectDateListener: OnSelectDateListener) {

    companion object {
        /**
         * pickerType value that lets several days be picked; with any other value a tap replaces
         * the picked day.
         */
        const val MANY_DAYS_PICKER = 2
    }

    private var pickerType = MANY_DAYS_PICKER
    private var date: Calendar = Calendar.getInstance()
    private var selectedDays: List<Calendar> = emptyList()

    private var headerColor = Color.DKGRAY
    private var selectionColor = Color.DKGRAY
    private var selectionLabelColor = Color.WHITE
    private var todayLabelColor = Color.RED

    fun pickerType(type: Int) = apply { pickerType = type }

    /**
     * The month of this date is shown first.
     */
    fun date(calendar: Calendar) = apply { date = calendar }

    fun headerColor(@ColorRes color: Int) = apply { headerColor = ContextCompat.getColor(context, color) }

    fun setSelectedDays(days: List<Calendar>) = apply { selectedDays = days }

    fun selectionColor(@ColorRes color: Int) = apply { selectionColor = ContextCompat.getColor(context, color) }

    fun selectionLabelColor(@ColorRes color: Int) = apply { selectionLabelColor = ContextCompat.getColor(context, color) }

    fun todayLabelColor(@ColorRes color: Int) = apply { todayLabelColor = ContextCompat.getColor(context, color) }

    fun build(): AlertDialog {
        lateinit var dialog: AlertDialog

        // OK is only enabled while at least one day is picked
        val selectionChangeListener = object : OnSelectionChangeListener {
            override fun selectionChanged(amount: Int) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = amount > 0
            }
        }

        val pickerView = DaysPickerView(
            context, pickerType == MANY_DAYS_PICKER, date, selectedDays,
            headerColor, selectionColor, selectionLabelColor, todayLabelColor, selectionChangeListener
        )

        dialog = AlertDialog.Builder(context)
            .setView(pickerView)
            .setPositiveButton(android.R.string.ok) { _, _ -> onSelectDateListener.onSelect(pickerView.getSelectedDays()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener { selectionChangeListener.selectionChanged(pickerView.getSelectedDays().size) }
        return dialog
    }
}
