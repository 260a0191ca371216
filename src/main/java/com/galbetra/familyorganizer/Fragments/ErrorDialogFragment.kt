/*
 * Shows an alert dialog with an optional title and message and a single OK button. newInstance
 * packs both strings into the argument Bundle, and onCreateDialog reads them back when the dialog
 * is built.
 */
package com.galbetra.familyorganizer.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.galbetra.familyorganizer.R

class ErrorDialogFragment : DialogFragment() {

    //region Override methods

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(TITLE)
        val message = arguments?.getString(MESSAGE)
        val dialogBuilder = AlertDialog.Builder(activity)
        // Null or empty strings are skipped, so the dialog may show only a title, only a message,
        // or just the button.
        if (title?.isNotEmpty() == true)
            dialogBuilder.setTitle(title)
        if (message?.isNotEmpty() == true)
            dialogBuilder.setMessage(message)
        // OK simply cancels the dialog; nothing is reported back to the caller.
        dialogBuilder.setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
        return dialogBuilder.create()
    }

    //endregion

    //region Companion methods

    companion object {
        val TITLE = "title"
        val MESSAGE = "message"

        fun newInstance(title: String?, message: String?): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val args = Bundle()

            args.putString(TITLE, title)
            args.putString(MESSAGE, message)

            fragment.arguments = args
            return fragment
        }
    }

    //endregion
}
