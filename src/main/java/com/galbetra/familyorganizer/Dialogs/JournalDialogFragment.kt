/*
 * Shows the journal detail layout in a platform DialogFragment that tapping outside won't dismiss,
 * on a rounded transparent background. The inherited onCreateDialog builds the Dialog,
 * onCreateView fills it, and onViewCreated then styles it. newInstance takes no arguments.
 */
package com.galbetra.familyorganizer.Dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.galbetra.familyorganizer.R

class JournalDialogFragment : DialogFragment()
{
    override fun onCreateView(
        inflater : LayoutInflater?, container : ViewGroup?,
        savedInstanceState : Bundle?) : View?
    {
        return inflater!!.inflate(R.layout.activity_journal_detail, container, false)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)

        // The !! throws if the dialog built by onCreateDialog has no window.
        val window : Window = dialog.window!!

        window.setBackgroundDrawable(activity.getDrawable(R.drawable.rounded_view_transparent))
    }

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog
    {
        return super.onCreateDialog(savedInstanceState)
    }

    companion object
    {
        fun newInstance() : JournalDialogFragment
        {
            return JournalDialogFragment()
        }
    }
}
