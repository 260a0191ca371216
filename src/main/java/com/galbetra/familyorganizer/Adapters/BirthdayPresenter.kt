package com.galbetra.familyorganizer.Adapters

import android.widget.TextView

import com.galbetra.familyorganizer.Activities.BirthdayActivity
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.utils.DateUtility

import java.util.Calendar

/**
 * Interface between the UI and "Business logic" for the Birthday Activity
 */
class BirthdayPresenter internal constructor(private val birthdayActivity: BirthdayActivity) {

    /**
     * Method called when the Birthday Activity's onCreate method is finished
     * The method sets the text of the layout's TextView, using data passed into the Activity by an intent
     */
    fun notifyPresenterOfOnCreateCompleted() {
        // The "family_member" extra is optional. If it or its dobYear is missing, the TextView
        // keeps its layout text.
        val familyMember: FamilyMember? = birthdayActivity.intent.getParcelableExtra("family_member")
        if (familyMember != null && familyMember.dobYear != null) {
            val currentTime = Calendar.getInstance()
            // Age is the difference of calendar years only, so the birth month and day do not
            // change it. dobYear is checked for null just above.
            val age = currentTime.getYear() - familyMember.dobYear!!.toInt()
            // The suffix from DateUtility follows the number directly, with no space.
            val birthdayMessage = "Happy " + age + DateUtility.getDateSuffix(age) + " Birthday " + familyMember.memberName + "!"
            birthdayActivity.findViewById<TextView>(R.id.birthdayTextView).text = birthdayMessage
        }
    }

    /**
     * Method called when the user clicks the dialog's Confirm button
     * The dialog is dismissed
     */
    fun notifyPresenterOfConfirmButtonClick() {
        // Cause the dialog to be dismissed
        birthdayActivity.finish()
    }

    /**
     * Method called when the layout reports that it is finished being drawn to screen
     * This method checks if the Activity is being created from the add button
     * If so, a dialog is shown
     */
    fun notifyPresenterOfRootLayoutDrawn() {
        // Get a boolean extra and store in a constant for readability
        val fromAddButtonActivity: Boolean = birthdayActivity.intent.getBooleanExtra("FROM_ADD_BUTTON_ACTIVITY",
                false)
        // Notify the view whether or not a dialog should be shown
        birthdayActivity.notifyViewToDisplayDialog(fromAddButtonActivity)
    }
}
