/*
 * Backs a dialog for naming a shopping list. On create it reads a ShoppingList from the
 * "SHOPPINGLIST" extra, shows its name and puts the cursor at the end. On IME done it rejects
 * blank text, otherwise saves the list, keeps the id returned by saveModel, returns the list under
 * "result position" with RESULT_OK for new entries and RESULT_CANCELED for edits, and finishes.
 * Layout completion is forwarded so the activity can display the dialog.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.Selection
import android.text.Spannable
import android.widget.EditText
import com.galbetra.familyorganizer.Activities.CheckListDialogActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.EditTextBackEvent

class CheckListDialogPresenter(val activity: CheckListDialogActivity) {

    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfOnCreateCompleted() {
        // The safe cast yields null when the extra is missing or not a ShoppingList, leaving
        // activity.shoppingList as it was.
        val shoppingList = activity.intent.getParcelableExtra<Parcelable>("SHOPPINGLIST") as? ShoppingList

        if (shoppingList != null ) {
            activity.shoppingList = shoppingList
            if (activity.shoppingList.shoppingListName != "") {

                activity.setEditText(activity.shoppingList.shoppingListName)

                val editText = activity.findViewById<EditTextBackEvent>(R.id.editText)
                changeEditTextCursorPosition(editText)
            }
        }
    }

    fun notifyPresenterOfIMEDone(text: String) {
        // Trimming makes input such as "   " count as blank, which triggers displayError instead
        // of saving.
        val newListItemName = text.trim().toString()

        if (newListItemName == "") {

            activity.displayError()
        } else {

            val intentShoppingList = Intent()

            val isNewItem = activity.intent.getBooleanExtra("IS_NEW_ENTRY", false)
            activity.shoppingList.shoppingListName = newListItemName
            // The id returned by saveModel is stored before the list is put into the intent, so
            // the caller receives it.
            activity.shoppingList._id = dbDataSource.saveModel(activity.shoppingList)
            intentShoppingList.putExtra("result position", activity.shoppingList as Parcelable)

            // IS_NEW_ENTRY defaults to false, giving RESULT_CANCELED, yet the intent still carries
            // the saved list.
            if (isNewItem) {

                activity.setResult(Activity.RESULT_OK, intentShoppingList)

            } else {
                activity.setResult(Activity.RESULT_CANCELED, intentShoppingList)
            }
            activity.finish()
        }
    }

    private fun changeEditTextCursorPosition(editText: EditText){
        // For "Milk" the position is 4, placing the cursor after the last character.
        val position = editText.text.toString().length
        Selection.setSelection(editText.editableText as Spannable,position)
    }

    fun notifyPresenterOfRootLayoutDrawn() {
        activity.notifyViewToDisplayDialog()
    }
}
