/*
 * Handles the screen where the user enters an email address for a sync invitation. On creation it
 * sets the hint from the "name" intent extra and, when an "email" extra is present and non-empty,
 * fills the field with it and puts the cursor at the end. When the keyboard's done action delivers
 * text, empty input or input failing the email pattern shows an error, while a matching address is
 * returned to the caller as RESULT_OK under the "result email" extra and the activity finishes.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Intent
import android.text.Selection
import android.text.Spannable
import android.widget.EditText
import com.galbetra.familyorganizer.Activities.InviteToSyncActivity
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.EditTextBackEvent
import java.util.regex.Pattern

class InviteToSyncPresenter(val activity: InviteToSyncActivity) {

    fun notifyPresenterOfOnCreateCompleted() {
        val senderName = activity.getIntent().getStringExtra("name")
        val editText = activity.findViewById<EditTextBackEvent>(R.id.editText)
        editText.setHint(senderName + "'s email")

        // populate the text field with any previously entered email
        val congratsEmail = activity.getIntent().getStringExtra("email")
        if(congratsEmail != null && congratsEmail != "") {
            activity.setEditText(congratsEmail)
            val editTextInvite = activity.findViewById<EditTextBackEvent>(R.id.editText)
            changeEditTextCursorPosition(editTextInvite)
        }
    }

    fun notifyPresenterOfIMEDone(text: String) {
        // Empty input is rejected before any pattern check.
        if(text == "") {
            activity.displayError()
            return
        }
        val strippedEmail: String = text

        if(isValidEmailAddress(strippedEmail)) {

            // return the email to the calling activity
            val result = Intent()
            result.putExtra("result email", strippedEmail)
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()

        } else {
            activity.displayError()
        }
    }

    private fun changeEditTextCursorPosition(editText: EditText) {
        val e_text_length = editText.getText().toString().length
        // Placing the selection at the text length puts the cursor after the last character, so
        // further typing appends to the prefilled address.
        Selection.setSelection(editText.getEditableText() as Spannable?, e_text_length)
    }

    private fun isValidEmailAddress(email: String): Boolean {
        val ePattern = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$"
        val p = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE)
        val m = p.matcher(email)
        return m.matches()
    }

}
