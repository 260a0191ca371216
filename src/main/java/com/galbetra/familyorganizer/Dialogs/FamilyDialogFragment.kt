/*
 * Shows the family detail layout in a platform DialogFragment that tapping outside won't dismiss,
 * on a rounded transparent background. onCreateView supplies the content, the inherited
 * onCreateDialog builds a plain Dialog, and onViewCreated then styles that dialog. The companion
 * factory takes no arguments.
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

class FamilyDialogFragment : DialogFragment()
{
    override fun onCreateView(inflater : LayoutInflater?, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.activity_family_detail_2, container, false)
    }

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog
    {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)

        // The dialog exists by the time onViewCreated runs; the !! throws if it has no window.
        val window : Window = dialog.window!!

        window.setBackgroundDrawable(activity.getDrawable(R.drawable.rounded_view_transparent))
    }

    companion object
    {
        fun newInstance() : FamilyDialogFragment
        {
            return FamilyDialogFragment()
        }
    }
}
