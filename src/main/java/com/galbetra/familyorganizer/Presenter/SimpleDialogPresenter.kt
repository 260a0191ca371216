/*
 * Drives a small edit dialog for one shopping-list item or recipe ingredient, which arrives in the
 * launching intent as a parcelable under "base model item". SimpleDialogActivity forwards
 * lifecycle and input events to the notifyPresenterOf methods, and the presenter calls back into
 * it to set titles, tints, texts and focus. The name and note the user types are mirrored into the
 * activity's tags, and submit reads those tags rather than the views. Depending on the
 * "recipetype" and "eventtype" extras, results go either straight to DBDataSource or back to the
 * caller through setResult.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Activities.SimpleDialogActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.RecipeIngredient
import com.galbetra.familyorganizer.Model2.ShoppingListItem
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText

class SimpleDialogPresenter(val activity: SimpleDialogActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)
    val bottomSheetArray = arrayOf(activity.getString(R.string.todo_remove_text))

    fun notifyPresenterOfOnCreateCompleted() {
        initContent()
    }

    private fun initContent() {
        // Only ShoppingListItem and RecipeIngredient are configured below; any other type, or a
        // missing extra, leaves the header, name, note and remove text as empty strings.
        val baseModel = activity.intent.getParcelableExtra<BaseModel>("base model item")
        val eventType = activity.intent.getIntExtra("eventtype", 0)

        var itemName = ""
        var itemNote = ""
        var dialogHeader = ""
        var removeText = ""

        if(baseModel is ShoppingListItem){
            itemName = baseModel.itemName
            itemNote = baseModel.itemDescription
            val tintList = ContextCompat.getColorStateList(activity, R.color.colorPrimaryShopping)
            activity.findViewById<TextView>(R.id.dialogHeader).backgroundTintList = tintList
            activity.findViewById<ImageButton>(R.id.positiveButton).backgroundTintList = tintList

            // An eventtype matching neither the new nor the edit value leaves the header empty,
            // and only the edit case reveals the trash container and sets the remove text.
            if(eventType == AppConstants.EventType.newEvent.value){
                dialogHeader = activity.resources.getString(R.string.new_checklist_item_title)
            } else if (eventType == AppConstants.EventType.editEvent.value){
                dialogHeader = activity.resources.getString(R.string.edit_checklist_item_title)
                activity.findViewById<RelativeLayout>(R.id.trashContainer).visibility = View.VISIBLE
                removeText = activity.resources.getString(R.string.remove_checklist_item_title)
            }
        }

        if(baseModel is RecipeIngredient){
            itemName = baseModel.ingredientName
            itemNote = baseModel.notes
            val tintList = ContextCompat.getColorStateList(activity, R.color.colorPrimaryRecipe)
            activity.findViewById<TextView>(R.id.dialogHeader).backgroundTintList = tintList
            activity.findViewById<ImageButton>(R.id.positiveButton).backgroundTintList = tintList

            if (eventType == AppConstants.EventType.newEvent.value){
                dialogHeader = activity.resources.getString(R.string.new_ingredient_item_title)
            } else if (eventType == AppConstants.EventType.editEvent.value){
                dialogHeader = activity.resources.getString(R.string.edit_ingredient_item_title)
                activity.findViewById<RelativeLayout>(R.id.trashContainer).visibility = View.VISIBLE
                removeText = activity.resources.getString(R.string.remove_ingredient_item_title)
            }
        }

        // These view updates run after both type checks, so they happen even when neither branch
        // matched.
        activity.setDialogHeaderTitle(dialogHeader)
        activity.setDialogHeaderBoldFont()
        activity.setEditTextItemNameTextAndTag(itemName)
        activity.setEditTextItemNoteTextAndTag(itemNote)
        activity.setRemoveTextView(removeText)
    }

    /**
     * Keeps the activity's name tag equal to the typed text, because submit reads the tag rather
     * than the field.
     */
    fun notifyPresenterOfEditTextItemTextChange(text: String) {
        activity.setEditTextItemNameTag(text)
    }

    /**
     * Mirrors the note field into the tag that submit reads as editTextNoteTag.
     */
    fun notifyPresenterOfEditTextNoteTextChange(text: String) {
        activity.setEditTextItemNoteTag(text)
    }

    fun notifyPresenterOfOnResume() {

    }

    fun notifyPresenterOfSubmitButtonClick() {
        // The name is required: a name that is blank after trimming, such as three spaces, shows
        // the error dialog and nothing is saved or returned, while the note may be empty.
        if (activity.editTextItemTag.trim().toString() != "") {
            val baseModel = activity.intent.getParcelableExtra<BaseModel>("base model item")
            // Shopping items are written to the database here with their trimmed name and
            // description, whatever the event type.
            if(baseModel is ShoppingListItem){
                baseModel.itemName = activity.editTextItemTag.trim().toString()
                baseModel.itemDescription = activity.editTextNoteTag.trim().toString()
                dbDataSource.saveModel(baseModel)
            }

            if(baseModel is RecipeIngredient){
                baseModel.ingredientName = activity.editTextItemTag.trim().toString()
                baseModel.notes = activity.editTextNoteTag.trim().toString()

                // recipetype says whether the surrounding recipe is new or already saved; an
                // ingredient of a new recipe goes back to the caller instead of the database.
                val recipieType = activity.intent.getIntExtra("recipetype", 0)
                if(recipieType == AppConstants.EventType.newEvent.value){

                    //if new event -> send data BACK to recipe presenter to save data when recipe is saved (set result)
                    val eventType = activity.intent.getIntExtra("eventtype", 0)
                    if(eventType == AppConstants.EventType.newEvent.value){
                        val returnIntent = Intent()
                        returnIntent.putExtra("new ingredient", baseModel)
                        activity.setResult(RESULT_OK, returnIntent)
                        activity.finish()
                    }else if(eventType == AppConstants.EventType.editEvent.value){
                        // Example: editing the ingredient at position 2 of an unsaved recipe
                        // returns the updated ingredient plus "result position" 2, so the caller
                        // can replace that entry; a missing position extra yields 0.
                        val prevPos = activity.intent.getIntExtra("position", 0)

                        val returnIntent = Intent()
                        returnIntent.putExtra("new ingredient", baseModel)
                        returnIntent.putExtra("result position", prevPos)
                        activity.setResult(RESULT_OK, returnIntent)
                        activity.finish()
                    }

                }else if(recipieType == AppConstants.EventType.editEvent.value){

                    //if editing event -> save that now
                    dbDataSource.saveModel(baseModel)
                }

            }
            activity.finish()
        } else {
            activity.displayErrorDialog()
        }
    }

    fun notifyPresenterOfRemoveBottomSheetClick() {

        val baseModel = activity.intent.getParcelableExtra<BaseModel>("base model item")

        // Shopping items and ingredients of saved recipes are deleted from the database, while
        // ingredients of an unsaved recipe only report their position back.
        if(baseModel is RecipeIngredient && activity.intent.getIntExtra("recipetype", 0) == AppConstants.EventType.newEvent.value){

            //if new recipe -> no saved ingredient to remove, but need to tell presenter which one to remove when recipe IS saved
            val prevPos = activity.intent.getIntExtra("position", 0)
            val returnIntent = Intent()
            returnIntent.putExtra("result position", prevPos)
            // RESULT_FIRST_USER differs from RESULT_OK, which lets the caller tell a removal from
            // an add or edit. This path does not finish the activity.
            activity.setResult(Activity.RESULT_FIRST_USER, returnIntent)
        }else{
            dbDataSource.deleteModel(baseModel)
        }
    }

    fun notifyPresenterOfEditTextObserverCompleted() {
        // post queues the focus and keyboard request on the field's UI message queue instead of
        // running it inside the observer callback.
        activity.findViewById<ExtendedTextInputEditText>(R.id.editTextItem).post {
            // Only new items open the keyboard automatically; editing an existing item leaves it
            // closed until the user taps a field.
            if (activity.intent.getIntExtra("eventtype", 0)
                == AppConstants.EventType.newEvent.value){
                activity.findViewById<ExtendedTextInputEditText>(R.id.editTextItem).requestFocus()
                val imgr = activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imgr!!.showSoftInput(activity.findViewById<ExtendedTextInputEditText>(R.id.editTextItem),
                    InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun notifyPresenterOfRootLayoutDrawn() {
        // A missing extra defaults to false, so the dim animation plays unless the caller opts
        // out.
        val avoidDimAniamtion = activity.intent.getBooleanExtra("AVOID_DIM_ANIMATION", false)
        activity.notifyViewToDisplayDialog(avoidDimAniamtion)
    }

    /**
     * Back only moves focus to focusedView; unlike the IME done path it does not call
     * hideKeyboard.
     */
    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        focusedView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        activity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

}
