/*
 * Drives a recipe detail screen for a `RecipeDetailActivity`. It reads the intent's "eventtype"
 * extra to choose between editing an existing recipe and creating a new one. It moves data between
 * the activity's fields, the `DBDataSource` singleton, the photo helpers and the clipboard. The
 * activity calls the `notifyPresenterOf...` methods from its lifecycle and UI events. In edit
 * mode, most field, star, link and share events save at once through `saveCurrentRecipe`, while a
 * new recipe is written only when Done is pressed.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Activities.RecipeDetailActivity
import com.galbetra.familyorganizer.AppConstants.EventType
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.RecipeIngredient
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.DB.DBDataSource

import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Holds a strong reference to the activity for its whole life, and every method reads and writes
 * views through it. The activity's `recipe` property is the shared state that the save methods
 * copy the UI into.
 */
class RecipeDetailPresenter(val activity: RecipeDetailActivity) {
    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    /**
     * Resolved once from the activity's resources and applied to both the link text view and the
     * link edit text when a saved link is shown.
     */
    val linkColor: Int = ContextCompat.getColor(activity, R.color.colorFamilyLightBlue)
    val starOnDrawable: Drawable? = activity.getDrawable(R.drawable.recipe_star_on)
    val starOffDrawable: Drawable? = activity.getDrawable(R.drawable.recipe_star_off)

    /**
     * Called after the activity's onCreate. It sets the open animation and toolbar state for the
     * mode, then takes the recipe from the extras. Only the star tags and the photo load happen
     * here; the text fields and ingredients are filled in `notifyPresenterOfResumeCompleted`.
     */
    fun notifyPresenterOfOnCreateCompleted() {

        val intent = activity.intent
        var eventType: Int? = null
        // The value stays null when there are no extras, and getInt gives 0 when the key is
        // missing. In both cases neither branch below runs.
        if (intent.extras != null) {
            eventType = intent.extras!!.getInt("eventtype", 0)
        }

        if (eventType == EventType.editEvent.value) {
            //editing
            activity.overridePendingTransition(R.anim.animator_slide_from_right,R.anim.animator_slide_left)
            //set option menu visibility
            activity.findViewById<ImageView>(R.id.backButtonMenu).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.recipeDone).visibility = View.GONE
            activity.findViewById<TextView>(R.id.recipeCancel).visibility = View.GONE
            activity.optionsMenuVisible = true
        } else if (eventType == EventType.newEvent.value) {
            //creating
            activity.overridePendingTransition(R.anim.animator_slide_up,R.anim.animator_hold)
            // When creating a recipe, the toolbar menu is emptied and closed, so only the layout's
            // own done/cancel views remain.
            activity.findViewById<Toolbar>(R.id.recipeDetailToolbar).menu.clear()
            activity.closeOptionsMenu()
        }
        val intent2 = activity.intent
        val recipe = intent2.extras?.getParcelable<Recipe>("recipe")
        // With no "recipe" extra, `activity.recipe` is left as the activity set it.
        if (recipe != null) {
            activity.recipe = recipe
            activity.initStarTags(recipe.starRating.toInt())

            setPhotoUIData(recipe)
        }
    }

    /**
     * Fills the name, link and instruction fields from the recipe and puts the caret at the end of
     * each one. It is reached only from the edit branch of `notifyPresenterOfResumeCompleted`.
     */
    private fun setupRecipeUIData(recipe: Recipe) {
        activity.setTextForRecipeNameEditTextAndTag(recipe.recipeName)
        changeEditTextCursorPosition(activity.findViewById(R.id.recipeNameEditText))

        //initial setup of star view and tags
        activity.initStarTags(recipe.starRating.toInt())
        // `initStarTags` sets up the star views, and `setRating` then lights the stored count; a
        // rating outside 1..5 leaves all stars as initialised.
        setRating(recipe.starRating.toInt())

        // A saved link is shown as the tappable web text view with the edit icon, and the edit
        // text is only made INVISIBLE, so it keeps its place in the layout for later editing.
        if (recipe.recipeLink != "") {
            activity.setTextForRecipeLinkEditTextAndTag(recipe.recipeLink)
            activity.setTextForRecipeWebTextView(recipe.recipeLink)

            activity.findViewById<ImageView>(R.id.recipeEditImageView).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.webLinkTextView).setLinkTextColor(linkColor)
            activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).setLinkTextColor(linkColor)
            changeEditTextCursorPosition(activity.findViewById(R.id.recipeLinkEditText))

            activity.findViewById<TextView>(R.id.webLinkTextView).visibility = View.VISIBLE
            activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).visibility = View.INVISIBLE
        }

        activity.setTextForRecipeInstructionsEditTextAndTag(recipe.instructions)
        changeEditTextCursorPosition(activity.findViewById(R.id.recipeInstructionEditText))
    }

    /**
     * Loads the stored image in the background when the recipe names one. The image view is hidden
     * behind a progress bar until the listener reports success or failure.
     */
    private fun setPhotoUIData(recipe: Recipe) {
        val attachmentExists = !recipe.recipeImageName.isNullOrBlank()
        if (attachmentExists) {
            activity.findViewById<ImageView>(R.id.recipeImageView).visibility = View.GONE
            activity.findViewById<ProgressBar>(R.id.recipeImageProgressBar).visibility = View.VISIBLE

            // The listener holds only a weak reference, so a finished activity can be collected;
            // if it is gone when the load ends, the UI update is skipped.
            val reference = WeakReference(activity)
            dbDataSource.getRecipeAttachment(recipe, object : BitmapLoadListener {
                override fun onCompleted(bitmap: Bitmap?) {
                    val activity = reference.get()
                    // View changes are posted to the UI thread, so the listener may be called from
                    // any thread.
                    activity?.runOnUiThread {
                        this@RecipeDetailPresenter.activity.findViewById<ProgressBar>(R.id.recipeImageProgressBar).visibility = View.GONE
                        (activity as RecipeDetailActivity).setInitialRecipeImageViewFromDB(bitmap)
                        this@RecipeDetailPresenter.activity.findViewById<ImageView>(R.id.recipeImageView).visibility = View.VISIBLE
                    }

                }

                // On failure the progress bar is hidden and the image view is shown again.
                override fun onFailure(error: String?) {
                    val activity = reference.get()
                    activity?.runOnUiThread {
                        activity.findViewById<ProgressBar>(R.id.recipeImageProgressBar).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.recipeImageView).visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Maps the star count to the matching activity setter; any other value, such as 0, changes
     * nothing.
     */
    private fun setRating(starNumber: Int) {

        when (starNumber) {
            1 -> activity.setRatingForStarOne()
            2 -> activity.setRatingForStarTwo()
            3 -> activity.setRatingForStarThree()
            4 -> activity.setRatingForStarFour()
            5 -> activity.setRatingForStarFive()
        }
    }

    /**
     * In edit mode, this runs on every resume and rebuilds the ingredient list and text fields
     * from the database and the current `activity.recipe`.
     */
    fun notifyPresenterOfOnResumeCompleted() {
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null

        if (eventType == EventType.editEvent.value) {
            val recipe = activity.recipe
            val recipeIngredientList = dbDataSource.getRecipeIngredientsForRecipe(recipe)
            // Sorts by the numeric `ordering`, so stored orderings 3, 1, 2 are shown as 1, 2, 3; a
            // list with fewer than two items is left as it is.
            if (recipeIngredientList.size > 1) {
                recipeIngredientList.sortBy{it.ordering.toInt()}
            }

            setupRecipeUIData(recipe)
            activity.changeListForIngredients(recipeIngredientList)
        }
    }

    fun notifyPresenterOfRecipeNameEditTextChange(text: String) {
        activity.setTagForRecipeNameEditText(text)
    }

    /**
     * The edit icon next to the link is shown only while the link field has text. The recipe is
     * then saved in edit mode, and the keyboard is closed last.
     */
    fun notifyPresenterOfIMEDoneClickForNameEditText(editText: EditText) {
        activity.findViewById<ImageView>(R.id.recipeEditImageView).visibility = if (activity.getTextFromRecipeLinkEditText().isEmpty()) View.GONE else View.VISIBLE

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        // This guard is repeated by every auto-save in this class: save only when editing and the
        // trimmed name is not empty, so a blank name is never written.
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {

            saveCurrentRecipe()
        }
        handleKeyboardClose(editText)
    }

    /**
     * The edit icon's visibility follows the text of the link field, the same way as in the
     * IME-done handler. Afterwards, focus goes back to the activity's default view instead of
     * closing the keyboard.
     */
    fun notifyPresenterOfBackPressedForNameEditText() {
        val editText = activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText)
        val nameOfRecipe = editText.text.toString()
        activity.findViewById<ImageView>(R.id.recipeEditImageView).visibility = if (nameOfRecipe.isEmpty()) View.GONE else View.VISIBLE

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }

        activity.findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).isCursorVisible = false
        activity.setDefaultFocus()
    }

    fun notifyPresenterOfRecipeNameFocusGained() {
        val recipeNameEditText = activity.findViewById<ExtendedEditText>(R.id.recipeNameEditText)
        recipeNameEditText.isCursorVisible = true
    }

    fun notifyPresenterOfRecipeLinkEditTextChange(text: String) {
        activity.setTagForRecipeLinkEditText(text)
    }

    /**
     * Finishing link entry hides the paste prompt. A non-empty link then swaps the edit text for
     * the web text view showing it; an empty link leaves the edit text in place.
     */
    fun notifyPresenterOfIMEDoneClickForLinkEditText(text: String, editText: EditText) {
        val pasteTextView = activity.findViewById<TextView>(R.id.recipeLinkPasteTextView)
        pasteTextView.visibility = View.INVISIBLE  //hide

        if (!text.isEmpty()) {
            val linkEditText = activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText)
            linkEditText.visibility = View.INVISIBLE

            val linkTextView = activity.findViewById<TextView>(R.id.webLinkTextView)
            linkTextView.text = text
            linkTextView.visibility = View.VISIBLE
        }

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
        handleKeyboardClose(editText)
    }

    /**
     * Same view swap and auto-save as `notifyPresenterOfIMEDoneClickForLinkEditText`, but for the
     * back key. It ends by resetting focus instead of hiding the keyboard through a window token.
     */
    fun notifyPresenterOfBackPressedForLinkEditText(text: String) {
        val pasteTextView = activity.findViewById<TextView>(R.id.recipeLinkPasteTextView)
        pasteTextView.visibility = View.INVISIBLE  //hide

        if (!text.isEmpty()) {
            val linkEditText = activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText)
            linkEditText.visibility = View.INVISIBLE

            val linkTextView = activity.findViewById<TextView>(R.id.webLinkTextView)
            linkTextView.text = text
            linkTextView.visibility = View.VISIBLE
        }

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
        activity.findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).isCursorVisible = false
        activity.setDefaultFocus()
    }

    /**
     * Switches the link row into editing mode. The edit text is shown with the keyboard, and the
     * web text view and edit icon are hidden. The hint is cleared while the field has focus;
     * `notifyPresenterOfRecipeLinkFocusLost` restores it.
     */
    fun notifyPresenterOfRecipeLinkFocusGained() {
        val inputMgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.showSoftInput(activity.findViewById(R.id.recipeLinkEditText), InputMethodManager.SHOW_IMPLICIT)
        activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).isCursorVisible = true
        activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).visibility = View.VISIBLE

        activity.findViewById<TextView>(R.id.webLinkTextView).visibility = View.GONE  //hide
        activity.findViewById<ImageView>(R.id.recipeEditImageView).visibility = View.GONE //hide
        activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).hint = ""

        //show paste if clip has text
        val clipMgr = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The paste prompt appears only when the clipboard holds a clip described as plain text.
        // `hasPrimaryClip` is checked first, before the description is dereferenced.
        if (clipMgr.hasPrimaryClip() && clipMgr.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            activity.findViewById<TextView>(R.id.recipeLinkPasteTextView).visibility = View.VISIBLE
        }
    }

    /**
     * Copies the first item of the plain-text clip into both the link edit text and the web text
     * view, then moves the caret to the end. Nothing is saved here; saving happens when editing
     * ends.
     */
    fun notifyPresenterOfRecipeLinkPasteClick() {

        val clipMgr = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (clipMgr.hasPrimaryClip() && clipMgr.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

            val clip = clipMgr.primaryClip
            val item = clip?.getItemAt(0)

            val linkString = item?.text.toString()

            activity.setTextForRecipeLinkEditTextAndTag(linkString)
            activity.setTextForRecipeWebTextView(linkString)
            changeEditTextCursorPosition(activity.findViewById(R.id.recipeLinkEditText))
        }
    }

    /**
     * The edit icon is shown only for a non-empty link, the hint is put back, and the paste prompt
     * is hidden.
     */
    fun notifyPresenterOfRecipeLinkFocusLost() {
        val recipeLinkEditText = activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText)
        val link = recipeLinkEditText.text.toString()
        activity.findViewById<ImageView>(R.id.recipeEditImageView).visibility = if (link.isEmpty()) View.GONE else View.VISIBLE
        activity.findViewById<ExtendedEditText>(R.id.recipeLinkEditText).hint = activity.getString(R.string.add_recipe_link)

        activity.findViewById<TextView>(R.id.recipeLinkPasteTextView).visibility = View.INVISIBLE //hide

    }

    fun notifyPresenterOfRecipeInstructionsEditTextChange(text: String) {
        activity.setTagForRecipeInstructionsEditText(text)
    }

    /**
     * In edit mode, saves the recipe, then hides the instruction caret and moves focus to the
     * default view.
     */
    fun notifyPresenterOnBackPressedForRecipeInstructionEditText() {
        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
        activity.findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).isCursorVisible = false
        activity.setDefaultFocus()
    }

    fun notifyPresenterOfRecipeInstructionFocusGained() {
        val recipeInstructionEditText = activity.findViewById<ExtendedEditText>(R.id.recipeInstructionEditText)
        recipeInstructionEditText.isCursorVisible = true
    }

    /**
     * Hides the soft keyboard for the field's window, removes its caret and moves focus to the
     * activity's default view.
     */
    private fun handleKeyboardClose(editText: EditText) {
        val inputMgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.hideSoftInputFromWindow(editText.windowToken, 0)
        editText.isCursorVisible = false
        activity.setDefaultFocus()
    }

    fun notifyPresenterOfEditButtonClick() {
        activity.startLinkEditTextFromClick()
    }

    /**
     * Each star handler updates the stars through the activity first, so the `getStarRating()`
     * value read by `saveCurrentRecipe` already includes the new rating.
     */
    fun notifyPresenterOfStarOneClick() {
        activity.setRatingForStarOne()

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
    }

    fun notifyPresenterOfStarTwoClick() {
        activity.setRatingForStarTwo()

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
    }

    fun notifyPresenterOfStarThreeClick() {
        activity.setRatingForStarThree()

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
    }

    fun notifyPresenterOfStarFourClick() {
        activity.setRatingForStarFour()

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
    }

    fun notifyPresenterOfStarFiveClick() {
        activity.setRatingForStarFive()

        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }
    }

    /**
     * Picks the image menu. If the image was changed and now has no URI (it was cleared), only the
     * basic options appear. If the image is unchanged and the recipe names no stored image, only
     * the basic options appear. In every other case, such as a new URI or an unchanged stored
     * image, the menu also offers viewing.
     */
    fun notifyPresenterOfImageClick() {
        val currentRecipeImageViewUri = activity.getRecipeImageViewUri()
        val recipeImageChangedBoolean = activity.getRecipeImageViewChangedBoolean()
        val recipe = activity.recipe

        if (!recipeImageChangedBoolean || currentRecipeImageViewUri == null) {
            if (recipeImageChangedBoolean) {
                activity.displayImageOptions()
                return
            }
            if (recipe.recipeImageName.isNullOrBlank()) {
                activity.displayImageOptions()
                return
            }
        }

        activity.displayImageOptionsWithViewOption()
    }

    /**
     * Without camera permission, this only asks for it and no photo is taken. With permission, the
     * camera is started and the returned URI is kept on the activity for when the result comes
     * back.
     */
    fun notifyPresenterOfTakePhoto() {
        //check permissions
        val hasCamPermission = PermissionManager.checkCameraPermission(activity.applicationContext)
        if (!hasCamPermission) {
            PermissionManager.requestCameraPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            val photoUri = PhotoMgr.takePictureWithCamera(activity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
            activity.tempPhotoUri = photoUri
        }
    }

    /**
     * Without read permission, this only requests it. With permission, the gallery picker is
     * opened with the gallery request code.
     */
    fun notifyPresenterOfChooseFromLibrary() {
        val hasPermission = PermissionManager.checkReadDataPermission(activity.applicationContext)
        if (!hasPermission) {
            PermissionManager.requestReadDataPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        } else {
            PhotoMgr.selectPhotoFromGallery(activity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    /**
     * A null view URI means the shown image, if any, is the stored one, so the viewer opens it by
     * the recipe's `_id`. Otherwise, the viewer opens the freshly picked or captured URI.
     */
    fun notifyPresenterOfViewPhoto() {
        val uri = activity.getRecipeImageViewUri()
        if (uri == null) {
            val recipe = activity.recipe
            val guid = recipe._id
            PhotoMgr.showViewImageActivity(activity, guid, "Recipe")
        } else {
            PhotoMgr.showViewImageActivity(activity, uri, "Recipe", true)
        }
    }

    /**
     * Clears the view and its tags, then goes through `saveImageAttachmentIfNeeded`, which removes
     * a stored attachment when the changed flag is set. This path has no edit-mode check.
     */
    fun notifyPresenterOfDeletePhoto() {
        activity.clearRecipeImageViewAndBitmapTagAndUriTag()

        //save
        val recipe = activity.recipe
        saveImageAttachmentIfNeeded(recipe)
    }

    /**
     * A null bitmap from `rotateImage` ends the method with nothing changed. In edit mode, the new
     * image is stored right away. For a new recipe, it stays on the view until Done runs
     * `saveCurrentRecipe`.
     */
    fun notifyPresenterOfPhotoReceived(uri: Uri?) {
        val bitmap = PhotoMgr.rotateImage(activity, uri) ?: return
        if (uri != null) {
            activity.setRecipeImageViewAndBitmapTagAndUriTag(bitmap, uri)

            //check for edit
            val intent = activity.intent
            val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
            val recipe = activity.recipe
            if (eventType == EventType.editEvent.value) {
                //save
                saveImageAttachmentIfNeeded(recipe)
            }
        }
    }

    fun notifyPresenterOfIngredientClick(ingredient: RecipeIngredient, adapterPosition: Int) {
        val intent = activity.intent
        // Falls back to 0 when there are no extras, so the ingredient editor always gets an Int.
        val eventType = intent.extras?.getInt("eventtype", 0) ?: 0
        activity.startEditIngredientActivity(ingredient, eventType, adapterPosition)
    }

    /**
     * Creates a recipe ingredient linked to the recipe's `_id` and hands it to the ingredient
     * editor; nothing is added to the list here.
     */
    fun notifyPresenterOfNewIngredientButtonPressed() {
        val recipe = activity.recipe
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else 0

        val recipeIngredient = dbDataSource.createNewRecipeIngredients(recipe)
        recipeIngredient.ingredientRecipe = recipe._id


        // The new ingredient is placed after the last one in the list, so a last ordering of 3
        // gives 4. With an empty list, the ordering is left as `createNewRecipeIngredients` set
        // it.
        if (activity.ingredientRecyclerAdapter.list.size > 0) {
            val lastIngredientOrderingPosition = activity.ingredientRecyclerAdapter.list.last().ordering
            recipeIngredient.ordering = lastIngredientOrderingPosition.toInt() + 1
        }

        activity.startNewIngredientActivity(recipeIngredient, eventType)
    }

    /**
     * Only the adapter list changes here, and a null result is ignored. The ingredients are
     * written to the database in `notifyPresenterOfDoneClick`.
     */
    fun notifyPresenterOfNewIngredientReceived(ingredient: RecipeIngredient?) {
        if (ingredient != null) {
            //add to adapter list and notify adapter
            activity.ingredientRecyclerAdapter.list.add(ingredient)
            activity.notifyAdapterOfChange()
        }
    }

    fun notifyPresenterOfEditIngredientReceived(ingredient: RecipeIngredient?, position: Int) {
        if (ingredient != null) {
            //replace in adapter list and notify adapter
            activity.ingredientRecyclerAdapter.list[position] = ingredient
            activity.notifyAdapterOfChange()
        }
    }

    /**
     * Removes the row at `position` from the adapter list only, so the index must be in range.
     */
    fun notifyPresenterOfRemoveIngredientReceived(position: Int) {
        //remove from adapter list and notify adapter
        activity.ingredientRecyclerAdapter.list.removeAt(position)
        activity.notifyAdapterOfChange()
    }

    /**
     * In edit mode, saves the recipe first, so the shared content matches what is stored, and then
     * starts the email.
     */
    fun notifyPresenterOfShareClick() {
        //save recipe if editing
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null
        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText().trim() != "") {
            saveCurrentRecipe()
        }

        activity.sendEmail()
    }

    fun getEmailTitle(): String {
        return activity.getTextFromRecipeNameEditText()
    }

    /**
     * Builds an HTML email body in three optional sections: link, instructions, then ingredients.
     * Each section is left out when it is empty.
     */
    fun getEmailBody(): String {
        val recipeLink = activity.getTextFromRecipeLinkEditText()
        // The instructions are HTML-encoded before newlines are replaced with <br>, so the
        // inserted tags survive. For example, "Mix & stir\nBake" becomes "Mix &amp; stir<br>Bake".
        val instructions = TextUtils.htmlEncode(activity.getTextFromRecipeInstructionEditText()).replace("\n", "<br>")
        val ingredientList = activity.ingredientRecyclerAdapter.list
        val body: String

        val sb = StringBuilder()

        //set recipe link
        if (recipeLink != "") {
            sb.append("<b><p>Recipe Link : <a href=\"" + recipeLink + "\">" + recipeLink + "</a></p></b>")
        }

        //set instructions
        if (instructions != "") {
            sb.append("<b><u>Instructions</u></b><br>")
            sb.append(instructions + "<br><br>")
        }

        //set ingredients
        if (ingredientList.size > 0) {
            sb.append("<b><u>Ingredients</u></b><br>")

            // Each ingredient becomes a bold line, with its notes in brackets when present. For
            // example, Flour with notes "sifted" gives "<b>- Flour</b> [sifted]<br>".
            for (i in ingredientList.indices) {
                if (ingredientList[i].notes != "") {
                    sb.append("<b>- " + TextUtils.htmlEncode(ingredientList[i].ingredientName) + "</b> " + "[" + TextUtils.htmlEncode(ingredientList[i].notes) + "]<br>")
                } else {
                    sb.append("<b>- " + TextUtils.htmlEncode(ingredientList[i].ingredientName) + "</b><br>")
                }
            }
        }

        body = sb.toString()
        return body
    }

    /**
     * A checklist needs a recipe name for its title, so an exactly empty name field shows the
     * invalid-list dialog instead of the create dialog.
     */
    fun notifyPresenterOfCheckListClick() {
        if (activity.getTextFromRecipeNameEditText() == "") {
            activity.displayInvalidCheckListDialog()
        } else {
            activity.displayCreateListDialog()
        }
    }

    /**
     * Creates a shopping list named after the recipe and places it after all existing lists: a
     * highest ordering of 5 gives 6. It then copies each ingredient into a list item.
     */
    fun notifyPresenterOfRequestToAddCheckList() {
        val shoppingList = dbDataSource.createNewShoppingList()
        val orderingNumber = dbDataSource.highestShoppingListOrderingNumber
        val recipeIngredientList = activity.ingredientRecyclerAdapter.list
        val listName = activity.getTextFromRecipeNameEditText()

        shoppingList.shoppingListName = listName
        shoppingList.ordering = orderingNumber + 1

        // The list is saved first and reloaded by the returned id, so each item can point to the
        // stored list's `_id`.
        val guid = dbDataSource.saveModel(shoppingList)

        val newList = dbDataSource.getShoppingListFromId(guid)

        //create list items
        for (i in recipeIngredientList.indices) {
            val item = dbDataSource.createNewShoppingListItem()
            item.itemName = recipeIngredientList[i].ingredientName
            // Item orderings follow the adapter list's current order and start at 1, whatever the
            // ingredients' own ordering values are.
            item.ordering = i + 1
            item.itemDescription = recipeIngredientList[i].notes
            item.shoppingList = newList._id
            dbDataSource.saveModel(item)
        }

        activity.displayListAddedDialog(newList)
    }

    fun notifyPresenterOfRequestToOpenCheckListActivity(shoppingList: ShoppingList) {
        activity.startCheckListItemActivity(shoppingList)
    }

    /**
     * Stamps the list with the current time and saves it.
     */
    fun notifyPresenterOfListItemAccess(shoppingList: ShoppingList) {
        shoppingList.listLastAccessed = Calendar.getInstance().time
        dbDataSource.saveModel(shoppingList)
    }

    /**
     * Done saves the recipe and every ingredient and then closes the screen. An empty trimmed name
     * shows an error and saves nothing.
     */
    fun notifyPresenterOfDoneClick() {
        if (activity.getTextFromRecipeNameEditText().trim() == "") {
            activity.displayError()
        } else {

            // The recipe is saved first so that its id is known before the ingredients are linked
            // to it.
            val recipeGuid = saveCurrentRecipe()
            activity.recipe._id = recipeGuid
            val recipe = activity.recipe

            val ingredientList = activity.ingredientRecyclerAdapter.list

            //save ingredients
            for (i in ingredientList.indices) {
                // Orderings are rewritten from list positions, so a list [a, b, c] is stored as 1,
                // 2, 3. This is the order that `notifyPresenterOfResumeCompleted` sorts by.
                ingredientList[i].ordering = (i + 1)
                ingredientList[i].ingredientRecipe = recipe._id
                dbDataSource.saveModel(ingredientList[i])
            }

            activity.finish()
        }
    }

    /**
     * Does nothing unless the activity's image-changed flag is set. When the flag is set, it first
     * removes any stored attachment, then stores the image from the current view URI if one
     * exists.
     */
    private fun saveImageAttachmentIfNeeded(recipe: Recipe) {
        if (activity.getRecipeImageViewChangedBoolean()) {
            //delete image if exists
            if (recipe.recipeImageName != null) {
                dbDataSource.deleteRecipeAttachment(recipe)

                //re-save
                dbDataSource.saveModel(recipe)
            }

            //save current image if exists
            val imageUri = activity.getRecipeImageViewUri()
            // The flag is reset only after an image has been stored. When the URI is null, as
            // after a delete, or the bitmap cannot be read, the flag stays set.
            if (imageUri != null) {
                val snippetBitmap = PhotoMgr.rotateImage(activity.applicationContext, imageUri)
                snippetBitmap?.let {
                    // The rotated bitmap goes through `rescaleBitmapIfNeeded` before it is stored
                    // as the recipe's attachment.
                    val rescaledImage = DateDataGenerator.rescaleBitmapIfNeeded(activity, it)
                    dbDataSource.saveAttachmentForRecipe(recipe, rescaledImage)

                    activity.setRecipeImageViewChangedBoolean(false)
                    dbDataSource.saveModel(recipe)
                }
            }
        }
    }

    /**
     * Copies the UI into `activity.recipe`, saves it, stores the returned id back on the recipe,
     * and then handles the image. Only the name is trimmed; the link and instructions are saved as
     * typed.
     */
    private fun saveCurrentRecipe(): String {
        val recipe = activity.recipe

        recipe.recipeName = activity.getTextFromRecipeNameEditText().trim()
        recipe.recipeLink = activity.getTextFromRecipeLinkEditText()
        recipe.instructions = activity.getTextFromRecipeInstructionEditText()
        recipe.starRating = activity.getStarRating()

        // The returned id is written back before the image step, so the attachment code works with
        // a recipe that already has its stored id.
        recipe._id = dbDataSource.saveModel(recipe)

        saveImageAttachmentIfNeeded(recipe)

        return recipe._id
    }

    /**
     * Returns false, and shows the error, only when editing with an exactly empty name field; in
     * every other case, the activity may go back.
     */
    fun notifyPresenterOfBackPressed(): Boolean {
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null

        if (eventType == EventType.editEvent.value && activity.getTextFromRecipeNameEditText() == "") {
            activity.displayError()
            return false
        }

        return true
    }

    /**
     * Runs the closing animation that matches the mode, reversing the transition chosen in
     * `notifyPresenterOfOnCreateCompleted`.
     */
    fun notifyPresenterOfActivityFinishing() {
        val intent = activity.intent
        val eventType = if (intent.extras != null) intent.extras!!.getInt("eventtype", 0) else null

        if (eventType == EventType.editEvent.value) {
            activity.overridePendingTransition(R.anim.animator_slide_from_left,R.anim.animator_slide_right)
        } else if (eventType == EventType.newEvent.value) {
            activity.overridePendingTransition(R.anim.animator_hold,R.anim.animator_slide_down)
        }
    }

    /**
     * Gives the name field focus and asks for the soft keyboard so typing can start at once.
     */
    fun notifyPresenterOfEditTextObserverCompleted() {
        activity.findViewById<ExtendedEditText>(R.id.recipeNameEditText).requestFocus()
        val inputMgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.showSoftInput(activity.findViewById(R.id.recipeNameEditText), InputMethodManager.SHOW_IMPLICIT)
    }

    companion object {

        /**
         * Puts the caret after the last character. For example, with the text "Soup" of length 4,
         * the selection is set to index 4.
         */
        fun changeEditTextCursorPosition(editText: EditText) {
            val index = editText.text.toString().length
            Selection.setSelection(editText.editableText as Spannable, index)
        }
    }
}
