/*
 * Handles the two buttons of the new-calendar dialog. Cancel just closes it. Create reads the
 * trimmed name from the text field and gets a new calendar model from DBDataSource. It then fills
 * in the owner and account names and picks a palette color from a counter kept in LocalDataSource.
 * It saves the calendar and makes it the selected calendar only when the save returned an id.
 * Every path ends by finishing the dialog activity.
 */
package com.galbetra.familyorganizer.Presenter

import android.widget.EditText
import com.galbetra.familyorganizer.Activities.NewCalendarDialogActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator

class NewCalendarDialogPresenter(val activity: NewCalendarDialogActivity) {
    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfCancelClicked() {
        activity.finish()
    }

    fun notifyPresenterOfCreateClicked() {
        val et = activity.findViewById<EditText>(R.id.newCalendarDialogEditText)

        // A blank or whitespace-only name, such as "   " which trims to "", closes the dialog
        // without creating a calendar.
        if (et.text == null || et.text.toString().trim() == "") {
            activity.finish()
        } else {
            val calendarName = et.text.toString().trim()
            val cal: AndroidCalendarModel = dbDataSource.createNewAndroidCalendar()
            cal.setDisplayName(calendarName)
            cal.setOwnerName("Family Organizer")
            cal.setAccountName("Family Organizer")
            // The palette index is the stored counter modulo the palette size, so colors wrap
            // around: with 8 colors, a counter value of 9 picks index 1.
            val colorStateList = DateDataGenerator.generateFamilyOrganizerColorStateListArray(activity.applicationContext)
            // Each new calendar takes the next color in the palette
            cal.setColorId(colorStateList[localDataSource.getAndIncrementNewAndroidCanendarColorNumber() % colorStateList.size].defaultColor)

            var calId: Long = dbDataSource.saveAndroidCalendar(cal)

            // A result of -1 means the save produced no id, so the previously selected calendar
            // stays selected.
            if (calId != -1L) {
                localDataSource.selectedCalID = calId
            }

            activity.finish()
        }
    }
}
