/*
 * Builds an AlertDialog from whichever optional fields the caller filled in and reports the user's
 * choice through a SelectionDialogInterface. The companion factory sets title, items and callback.
 * Message, button texts, custom view and customPosOnClick are plain properties that must be set
 * afterwards but before onCreateDialog runs, because they are read only there. A tapped list item
 * goes to onClick with its position. A cancel, whether from the back key, the default positive
 * button or the negative button, goes through onCancel and so to onDismiss.
 */
package com.galbetra.familyorganizer.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment

import java.io.Serializable

class SelectionDialogFragment : DialogFragment() {
    //Model Properties
    var title: String? = null
    var message: String? = null
    var itemSelectionArray: Array<String>? = null
    var positiveButtonText: String? = null
    var negativeButtonText: String? = null

    //Data
    var customView: View? = null

    //Events
    var selectionDialogInterface : SelectionDialogInterface? = null
    /**
     * The default positive action cancels rather than dismisses, so the tap still passes through
     * onCancel and reaches the interface's onDismiss.
     */
    val defaultPosOnClick = DialogInterface.OnClickListener { dialog, _ -> dialog?.cancel() }
    var customPosOnClick : DialogInterface.OnClickListener? = null

    companion object {
        // Use this factory method to create a new instance of
        // this fragment using the provided parameters.

        fun newInstance(title: String?, itemSelectionArray: Array<String>?, selectionDialogInterface: SelectionDialogInterface?) =
            SelectionDialogFragment().apply {
                this.title = title
                this.itemSelectionArray = itemSelectionArray
                this.selectionDialogInterface = selectionDialogInterface
        }
    }

    interface SelectionDialogInterface : Serializable {
        fun onDismiss()
        fun onClick(position: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)

        //Title
        title.let { if(!it.isNullOrEmpty()) builder.setTitle(it) }

        //CustomViewContainer
        customView.let { if(it != null) builder.setView(it) }

        //Message
        message.let { if(!it.isNullOrEmpty()) builder.setMessage(it) }

        //ItemSelectionField
        itemSelectionArray.let {
            // The platform dismisses the dialog after an item tap without cancelling it, so
            // picking an item calls onClick but not onDismiss.
            if(it != null) builder.setItems(it) { _, pos ->
                selectionDialogInterface?.onClick(pos)
            }
        }

        //PositiveButton
        positiveButtonText.let {
            if (!it.isNullOrEmpty()) {
                // customPosOnClick is read only here, so assigning it after the dialog has been
                // built does not change the button.
                if (customPosOnClick == null) {
                    builder.setPositiveButton(it, defaultPosOnClick)
                } else {
                    builder.setPositiveButton(it, customPosOnClick)
                }
            }
        }

        //NegativeButton
        negativeButtonText.let { if(!it.isNullOrEmpty()) builder.setNegativeButton(it) { di: DialogInterface, _: Int -> di.cancel() } }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        selectionDialogInterface?.onDismiss()
    }


}
