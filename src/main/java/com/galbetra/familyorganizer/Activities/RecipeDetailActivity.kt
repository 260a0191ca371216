/*
 * Shows one recipe and lets the user edit it: its name, web link, instructions, photo, a five-star
 * rating and a list of ingredients. The activity is a passive view. Every listener forwards the
 * user's action to RecipeDetailPresenter, and the presenter calls back into the public setters,
 * getters and dialog methods here. Screen state lives in view tags. Each edit field's tag holds
 * its committed text, the photo view's keyed tags hold the chosen Uri and a changed flag, and each
 * star's tag holds a RecipeRatingType ordinal. Child activities for ingredients, the camera and
 * the gallery report back through onActivityResult, which routes each result to the matching
 * presenter call by request code.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Adapters.IngredientRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.RecipeIngredient
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Presenter.RecipeDetailPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog

class RecipeDetailActivity : AppCompatActivity() {
    /**
     * Declared lateinit and not assigned anywhere in this class. Reading it before something
     * assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var recipe: Recipe
    /**
     * Created in onCreate before any listener is registered, because every listener and most
     * callbacks call straight into it.
     */
    lateinit var recipeDetailPresenter: RecipeDetailPresenter
    /**
     * Assigned only in initRecycler. changeListForIngredients and notifyAdapterOfChange need it,
     * so they can run only after initRecycler.
     */
    lateinit var ingredientRecyclerAdapter: IngredientRecyclerAdapter
    /**
     * Holds the Uri that a camera capture is expected to write to. The camera branch of
     * onActivityResult passes this value to the presenter instead of reading the result intent. It
     * is not set in this class.
     */
    var tempPhotoUri: Uri? = null
    /**
     * Read only in onCreateOptionsMenu. While false, the first menu item is hidden.
     */
    var optionsMenuVisible = false

    /**
     * Saves the pending camera Uri so it survives the activity being recreated while the camera
     * app is in front. The key must match the one read in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null on a fresh start. After recreation it restores the Uri saved in
        // onSaveInstanceState, so a camera result that arrives later still finds it.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.activity_recipe_detail)

        val toolbar = findViewById<Toolbar>(R.id.recipeDetailToolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        // Its own title is turned off because the title is shown in recipeTitleTextView instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.recipeTitleTextView).text = title

        // The order matters. The presenter must exist before initListeners, and the recycler
        // adapter is created only after the presenter has been told onCreate finished.
        recipeDetailPresenter = RecipeDetailPresenter(this)
        initListeners()
        recipeDetailPresenter.notifyPresenterOfOnCreateCompleted()
        initRecycler()
    }

    override fun onResume() {
        super.onResume()
        // Forwards every resume, including the first one after onCreate, so the presenter can
        // refresh on each return to this screen.
        recipeDetailPresenter.notifyPresenterOfOnResumeCompleted()
    }

    /**
     * Sets up a vertical list and keeps the adapter in a field, so later list swaps and refreshes
     * reach the same instance.
     */
    private fun initRecycler() {
        findViewById<RecyclerView>(R.id.ingredientRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@RecipeDetailActivity)
            ingredientRecyclerAdapter = IngredientRecyclerAdapter(this@RecipeDetailActivity)
            adapter = ingredientRecyclerAdapter
        }
    }

    /**
     * Wires the three edit fields, the paste link, the edit icon and the five stars. Each handler
     * only passes the event, and sometimes the current text or the next field, to the presenter.
     * The watchers also fire when text is set from code, so the setText calls in the
     * setTextFor...AndTag methods report back to the presenter as well.
     */
    private fun initListeners() {
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only the name is trimmed before reporting: typing "  Soup " reports "Soup". The link
            // and instruction watchers pass their text unchanged.
            override fun afterTextChanged(s: Editable) = recipeDetailPresenter.notifyPresenterOfRecipeNameEditTextChange(s.toString().trim())
        })
        // Returning true for IME_ACTION_DONE marks the action handled, so the editor's default
        // done handling is skipped. Any other action returns false and keeps the default
        // behaviour.
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val view = findViewById<ExtendedEditText>(R.id.recipeNameEditText)
                    recipeDetailPresenter.notifyPresenterOfIMEDoneClickForNameEditText(view)
                    true
                }
                else -> false
            }
        }
        // The listener checks only the key code, not the event action, so every back key event
        // that ExtendedEditText passes in reaches the presenter.
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    recipeDetailPresenter.notifyPresenterOfBackPressedForNameEditText()
                }
            }
        })
        // post runs the block later on the main thread, after the rest of onCreate, including
        // initRecycler, has completed.
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).post {
            recipeDetailPresenter.notifyPresenterOfEditTextObserverCompleted()
        }
        // Only gaining focus is reported for the name field. The link field below also reports
        // losing focus.
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) recipeDetailPresenter.notifyPresenterOfRecipeNameFocusGained()
        }
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = recipeDetailPresenter.notifyPresenterOfRecipeLinkEditTextChange(s.toString())
        })
        // Along with the typed text, the instruction field is passed so the presenter can move
        // focus there after done is pressed on the link.
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).setOnEditorActionListener { view, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val text = view.text.toString()
                    val nextView = findViewById<ExtendedEditText>(R.id.recipeInstructionEditText)
                    recipeDetailPresenter.notifyPresenterOfIMEDoneClickForLinkEditText(text, nextView)
                    true
                }
                else -> false
            }
        }
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) recipeDetailPresenter.notifyPresenterOfRecipeLinkFocusGained()
            else recipeDetailPresenter.notifyPresenterOfRecipeLinkFocusLost()
        }
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    // Passes the link field's tag, the last committed link, rather than the text
                    // currently in the field.
                    recipeDetailPresenter.notifyPresenterOfBackPressedForLinkEditText(getTextFromRecipeLinkEditText())
                }
            }
        })
        findViewById<TextView>(R.id.recipeLinkPasteTextView).setOnClickListener { recipeDetailPresenter.notifyPresenterOfRecipeLinkPasteClick() }
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Instruction text is reported untrimmed on every edit, including edits made by
            // setTextForRecipeInstructionsEditTextAndTag.
            override fun afterTextChanged(s: Editable) = recipeDetailPresenter.notifyPresenterOfRecipeInstructionsEditTextChange(s.toString())
        })
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    recipeDetailPresenter.notifyPresenterOnBackPressedForRecipeInstructionEditText()
                }
            }
        })
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) recipeDetailPresenter.notifyPresenterOfRecipeInstructionFocusGained()
        }
        findViewById<ImageView>(R.id.recipeEditImageView).setOnClickListener { recipeDetailPresenter.notifyPresenterOfEditButtonClick() }
        // Each star has its own presenter entry. The presenter is expected to call the matching
        // setRatingForStarN, which toggles the star state.
        findViewById<ImageView>(R.id.recipeStar1).setOnClickListener { recipeDetailPresenter.notifyPresenterOfStarOneClick() }
        findViewById<ImageView>(R.id.recipeStar2).setOnClickListener { recipeDetailPresenter.notifyPresenterOfStarTwoClick() }
        findViewById<ImageView>(R.id.recipeStar3).setOnClickListener { recipeDetailPresenter.notifyPresenterOfStarThreeClick() }
        findViewById<ImageView>(R.id.recipeStar4).setOnClickListener { recipeDetailPresenter.notifyPresenterOfStarFourClick() }
        findViewById<ImageView>(R.id.recipeStar5).setOnClickListener { recipeDetailPresenter.notifyPresenterOfStarFiveClick() }
    }

    /**
     * Returns the committed value kept in the tag, not the live text. An unset tag gives "". The
     * cast throws if the tag was ever set to a non-String. The two getters below follow the same
     * rule.
     */
    fun getTextFromRecipeNameEditText(): String {
        return if(findViewById<ExtendedEditText>(R.id.recipeNameEditText).tag == null) ""
        else findViewById<ExtendedEditText>(R.id.recipeNameEditText).tag as String
    }
    fun getTextFromRecipeLinkEditText(): String {
        return if(findViewById<ExtendedEditText>(R.id.recipeLinkEditText).tag == null) ""
        else findViewById<ExtendedEditText>(R.id.recipeLinkEditText).tag as String
    }
    fun getTextFromRecipeInstructionEditText(): String {
        return if(findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).tag == null) ""
        else findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).tag as String
    }

    /**
     * The safe cast yields null when no Uri tag has been stored or when
     * clearRecipeImageViewAndBitmapTagAndUriTag has reset it.
     */
    fun getRecipeImageViewUri(): Uri? {
        return findViewById<ImageView>(R.id.recipeImageView).getTag(R.string.image_view_uri) as? Uri
    }
    /**
     * An unset tag or a non-Boolean tag counts as unchanged.
     */
    fun getRecipeImageViewChangedBoolean(): Boolean {
        val tag = findViewById<ImageView>(R.id.recipeImageView).getTag(R.string.image_view_uri_changed_boolean)
        if(tag is Boolean)
            return tag
        return false
    }
    fun setRecipeImageViewChangedBoolean(hasChanged: Boolean) {
        findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri_changed_boolean, hasChanged)
    }

    /**
     * Returns the number of the first star whose tag equals On, or 0 if none does. A tag holding
     * OnWithStarNotSelected does not count. After a tap on star 3 through setRatingForStarThree,
     * only star 3 is On, so the result is 3. After initStarTags alone, no star is On and the
     * result is 0.
     */
    fun getStarRating(): Int {
        return when {
            findViewById<ImageView>(R.id.recipeStar1).tag == AppConstants.RecipeRatingType.On.ordinal -> 1
            findViewById<ImageView>(R.id.recipeStar2).tag == AppConstants.RecipeRatingType.On.ordinal -> 2
            findViewById<ImageView>(R.id.recipeStar3).tag == AppConstants.RecipeRatingType.On.ordinal -> 3
            findViewById<ImageView>(R.id.recipeStar4).tag == AppConstants.RecipeRatingType.On.ordinal -> 4
            findViewById<ImageView>(R.id.recipeStar5).tag == AppConstants.RecipeRatingType.On.ordinal -> 5
            else -> 0
        }
    }

    /**
     * setText runs the text watcher before the tag is updated, so the presenter's change handler
     * still sees the previous tag. The tag then records the new text as committed.
     */
    fun setTextForRecipeNameEditTextAndTag(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).setText(text)
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).tag = text
    }
    /**
     * Commits a value without touching the visible text, so the next read of the tag returns it
     * even if the field shows something else.
     */
    fun setTagForRecipeNameEditText(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeNameEditText).tag = text
    }
    fun setTextForRecipeInstructionsEditTextAndTag(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).setText(text)
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).tag = text
    }
    fun setTagForRecipeInstructionsEditText(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeInstructionEditText).tag = text
    }

    /**
     * Marks the photo as unchanged, so a photo that came from storage is not treated as a new
     * choice. A null photo leaves the layout's image in place. The Uri tag is not touched.
     */
    fun setInitialRecipeImageViewFromDB(photo: Bitmap?) {
        findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri_changed_boolean, false)
        if (photo != null)
            findViewById<ImageView>(R.id.recipeImageView).setImageDrawable(getCircularDrawable(photo, this))
    }

    /**
     * With a null bitmap nothing changes: not the image, not the Uri, not the flag. With a bitmap,
     * the view shows it as a circle and records both the Uri and the changed flag.
     */
    fun setRecipeImageViewAndBitmapTagAndUriTag(photo: Bitmap?, uri: Uri) {
        if(photo != null) {
            findViewById<ImageView>(R.id.recipeImageView).setImageDrawable(getCircularDrawable(photo, this))
            findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri_changed_boolean, true)
            findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri, uri)
        }
    }
    /**
     * Restores the placeholder and drops the Uri. The changed flag is set to true so a removed
     * photo is reported as a change, just like a new one.
     */
    fun clearRecipeImageViewAndBitmapTagAndUriTag() {
        findViewById<ImageView>(R.id.recipeImageView).setImageResource(R.drawable.recipe_photo)
        findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri, null)
        findViewById<ImageView>(R.id.recipeImageView).setTag(R.string.image_view_uri_changed_boolean, true)
    }

    /**
     * Acts as a toggle keyed on star 1's tag. On means star 1 is the selected star, so a second
     * tap clears the whole rating. Off or OnWithStarNotSelected selects one star: star 1 becomes
     * On and the others Off. The cast throws if the tag is null, so initStarTags must run first.
     * An Int that matches none of the three ordinals changes nothing.
     */
    fun setRatingForStarOne() {
        when (findViewById<ImageView>(R.id.recipeStar1).tag as Int) {
            AppConstants.RecipeRatingType.On.ordinal -> setRatingForNoStars()
            AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal,
            AppConstants.RecipeRatingType.Off.ordinal -> {
                findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.On.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
        }
    }

    /**
     * Follows the same toggle as star one. For example, from 3 stars (stars 1 and 2
     * OnWithStarNotSelected, star 3 On), tapping star 2 lights stars 1 and 2, tags star 1
     * OnWithStarNotSelected and star 2 On, and turns stars 3 to 5 Off. Tapping star 2 again finds
     * On and clears every star.
     */
    fun setRatingForStarTwo() {
        when (findViewById<ImageView>(R.id.recipeStar2).tag as Int) {
            AppConstants.RecipeRatingType.On.ordinal -> setRatingForNoStars()
            AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal,
            AppConstants.RecipeRatingType.Off.ordinal -> {
                findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.On.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
        }
    }

    /**
     * Same toggle for star 3: stars 1 to 3 are drawn lit, only star 3 is tagged On, and stars 4
     * and 5 are Off.
     */
    fun setRatingForStarThree() {
        when (findViewById<ImageView>(R.id.recipeStar3).tag as Int) {
            AppConstants.RecipeRatingType.On.ordinal -> setRatingForNoStars()
            AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal,
            AppConstants.RecipeRatingType.Off.ordinal -> {
                findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.On.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
        }
    }

    /**
     * Same toggle for star 4: stars 1 to 4 are drawn lit, only star 4 is tagged On, and star 5 is
     * Off.
     */
    fun setRatingForStarFour() {
        when (findViewById<ImageView>(R.id.recipeStar4).tag as Int) {
            AppConstants.RecipeRatingType.On.ordinal -> setRatingForNoStars()
            AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal,
            AppConstants.RecipeRatingType.Off.ordinal -> {
                findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOffDrawable)
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.On.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
        }
    }

    /**
     * Same toggle for star 5: all five are drawn lit, stars 1 to 4 are tagged
     * OnWithStarNotSelected and star 5 is tagged On.
     */
    fun setRatingForStarFive() {
        when (findViewById<ImageView>(R.id.recipeStar5).tag as Int) {
            AppConstants.RecipeRatingType.On.ordinal -> setRatingForNoStars()
            AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal,
            AppConstants.RecipeRatingType.Off.ordinal -> {
                findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOnDrawable)
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.On.ordinal
            }
        }
    }

    /**
     * Clears the rating by drawing every star off and tagging every star Off, so getStarRating
     * then returns 0.
     */
    private fun setRatingForNoStars() {
        findViewById<ImageView>(R.id.recipeStar1).setImageDrawable(recipeDetailPresenter.starOffDrawable)
        findViewById<ImageView>(R.id.recipeStar2).setImageDrawable(recipeDetailPresenter.starOffDrawable)
        findViewById<ImageView>(R.id.recipeStar3).setImageDrawable(recipeDetailPresenter.starOffDrawable)
        findViewById<ImageView>(R.id.recipeStar4).setImageDrawable(recipeDetailPresenter.starOffDrawable)
        findViewById<ImageView>(R.id.recipeStar5).setImageDrawable(recipeDetailPresenter.starOffDrawable)
        findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.Off.ordinal
        findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.Off.ordinal
        findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
        findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
        findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
    }

    /**
     * Sets tags only, not drawables, so the presenter must draw the stars separately. Lit stars
     * get OnWithStarNotSelected and none gets On. As a result, after initializing with 4, a first
     * tap on star 4 takes the select branch and marks it On instead of clearing. Values outside 0
     * to 5, such as -1 or 6, are treated the same as 0.
     */
    fun initStarTags(rating: Int) {
        when (rating) {
            0 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
            1 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
            2 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
            3 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
            4 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
            5 -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.OnWithStarNotSelected.ordinal
            }
            else -> {
                findViewById<ImageView>(R.id.recipeStar1).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar2).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar3).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar4).tag = AppConstants.RecipeRatingType.Off.ordinal
                findViewById<ImageView>(R.id.recipeStar5).tag = AppConstants.RecipeRatingType.Off.ordinal
            }
        }
    }

    /**
     * Same order as the name setter: the link watcher sees the new text before the tag is updated.
     */
    fun setTextForRecipeLinkEditTextAndTag(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).setText(text)
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).tag = text
    }
    /**
     * Sets only the read-only link display. The link edit field and its tag stay as they were.
     */
    fun setTextForRecipeWebTextView(text: String) {
        findViewById<TextView>(R.id.webLinkTextView).text = text
    }
    fun setTagForRecipeLinkEditText(text: String) {
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).tag = text
    }

    /**
     * Requests focus on the root layout, which takes focus away from whichever edit field had it.
     */
    fun setDefaultFocus() {
        findViewById<RelativeLayout>(R.id.layout).requestFocus()
    }

    /**
     * Swaps the link display for the editable field. INVISIBLE keeps the text view's space in the
     * layout. Then it focuses the field, shows the cursor and asks for the soft keyboard.
     * SHOW_IMPLICIT is only a request, so the system may decline it.
     */
    fun startLinkEditTextFromClick() {
        findViewById<TextView>(R.id.webLinkTextView).visibility = View.INVISIBLE
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).visibility = View.VISIBLE
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).requestFocus()
        findViewById<ExtendedEditText>(R.id.recipeLinkEditText).isCursorVisible = true
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<ExtendedEditText>(R.id.recipeLinkEditText), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The View parameter is unused. It matches the signature android:onClick expects.
     */
    fun onPhotoAddPressed(v: View) {
        recipeDetailPresenter.notifyPresenterOfImageClick()
    }

    /**
     * Offers only the first two actions, so the shared listener receives position 0 or 1 from this
     * menu. These labels are fixed strings, while the four-item menu uses string resources.
     */
    fun displayImageOptions() {
        val items = arrayOf("Take Photo", "Choose from Library")
        FittedBottomSheetDialog(this).show(items, null, displayImageBottomSheetClickListener)
    }

    // Handles taps on the photo options bottom sheet.
    val displayImageBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Positions follow the order of the items arrays: take photo, choose from library, view
        // and delete. Positions 2 and 3 can come only from displayImageOptionsWithViewOption. Any
        // other position is ignored.
        override fun onClick(postion: Int) {
            when(postion) {
                0 -> recipeDetailPresenter.notifyPresenterOfTakePhoto()
                1 -> recipeDetailPresenter.notifyPresenterOfChooseFromLibrary()
                2 -> recipeDetailPresenter.notifyPresenterOfViewPhoto()
                3 -> recipeDetailPresenter.notifyPresenterOfDeletePhoto()
            }
        }
    }

    /**
     * Offers the full menu, including view and delete, which fits a recipe that already has a
     * photo.
     */
    fun displayImageOptionsWithViewOption() {
        val items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.view_photo), getString(R.string.delete))
        FittedBottomSheetDialog(this).show(items, null, displayImageBottomSheetClickListener)
    }

    /**
     * Routes by request code. The two ingredient codes are handled first, and anything else is
     * treated as a photo request. Cancelled results and unknown codes fall through without any
     * call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            INGREDIENT_NEW -> {
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK the result intent is asserted non-null, and the new
                    // ingredient is read under the key "new ingredient".
                    val newIngredient = data!!.getParcelableExtra<RecipeIngredient>("new ingredient")
                    recipeDetailPresenter.notifyPresenterOfNewIngredientReceived(newIngredient)
                }
            }
            INGREDIENT_EDIT -> {
                // RESULT_FIRST_USER signals removal. It differs from RESULT_OK, so at most one of
                // these two branches runs. A missing position falls back to 0.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    val position = data!!.getIntExtra("result position", 0)
                    recipeDetailPresenter.notifyPresenterOfRemoveIngredientReceived(position)
                }
                // An edited ingredient comes back with its list position, so the presenter can
                // replace that entry. For example, a result with position 2 updates the third
                // item.
                if (resultCode == Activity.RESULT_OK) {
                    val newIngredient = data!!.getParcelableExtra<RecipeIngredient>("new ingredient")
                    val position = data.getIntExtra("result position", 0)
                    recipeDetailPresenter.notifyPresenterOfEditIngredientReceived(newIngredient, position)
                }
            }
            else -> {
                // Photo results are acted on only for RESULT_OK. A cancelled camera or gallery
                // screen leaves the current photo in place.
                if (resultCode == Activity.RESULT_OK) {
                    when (requestCode) {
                        // The camera branch uses tempPhotoUri, not the result intent. If the
                        // activity was recreated meanwhile, the value restored in onCreate is
                        // used.
                        PermissionManager.REQUEST_CODE_FOR_CAMERA -> recipeDetailPresenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
                        PermissionManager.REQUEST_CODE_FOR_GALLERY -> {
                            // The gallery returns its pick as the intent's data. A missing Uri
                            // shows a toast and makes no presenter call.
                            val uri = data?.data
                            if (uri == null) {
                                Toast.makeText(this, getString(R.string.unable_to_load_photo), Toast.LENGTH_SHORT).show()
                            } else {
                                recipeDetailPresenter.notifyPresenterOfPhotoReceived(uri)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After a grant, the same presenter action is repeated so the flow continues. A denial, or an
     * empty result array when the request was interrupted, makes firstOrNull return something
     * other than PERMISSION_GRANTED, and nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PermissionManager.PERMISSION_REQUEST_CODE_CAMERA -> {
                when(grantResults.firstOrNull()) {
                    PackageManager.PERMISSION_GRANTED -> recipeDetailPresenter.notifyPresenterOfTakePhoto()
                }
            }
            PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY -> {
                when(grantResults.firstOrNull()) {
                    PackageManager.PERMISSION_GRANTED -> recipeDetailPresenter.notifyPresenterOfChooseFromLibrary()
                }
            }
        }
    }

    /**
     * toMutableList makes a new list, so the adapter never shares the caller's list. A full
     * refresh follows.
     */
    fun changeListForIngredients(newList: List<RecipeIngredient>) {
        ingredientRecyclerAdapter.list = newList.toMutableList()
        notifyAdapterOfChange()
    }
    /**
     * Redraws every row, then switches between the list and the blank message. The checklist icon
     * is shown only when there is at least one ingredient. With an empty list, the list and icon
     * are gone and the blank text is visible.
     */
    fun notifyAdapterOfChange() {
        ingredientRecyclerAdapter.notifyDataSetChanged()
        if (ingredientRecyclerAdapter.list.size > 0) {
            findViewById<RecyclerView>(R.id.ingredientRecyclerView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ingredientBlankTextView).visibility = View.GONE
            findViewById<ImageView>(R.id.recipeCheckListImageView).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.ingredientRecyclerView).visibility = View.GONE
            findViewById<TextView>(R.id.ingredientBlankTextView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.recipeCheckListImageView).visibility = View.GONE
        }
    }

    /**
     * The View parameter is unused. It fits an android:onClick handler.
     */
    fun onAddIngredientPressed(v: View) {
        recipeDetailPresenter.notifyPresenterOfNewIngredientButtonPressed()
    }

    /**
     * Opens SimpleDialogActivity in edit mode with the ingredient, its recipe type and its
     * position. The result comes back under INGREDIENT_EDIT, where the position is read from
     * "result position".
     */
    fun startEditIngredientActivity(recipeIngredient: RecipeIngredient, recipeType: Int, position: Int) {
        val intent = Intent(this, SimpleDialogActivity::class.java)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        intent.putExtra("recipetype", recipeType)
        intent.putExtra("base model item", recipeIngredient)
        intent.putExtra("position", position)
        this@RecipeDetailActivity.startActivityForResult(intent, INGREDIENT_EDIT)
    }

    /**
     * Request code for editing. It must differ from INGREDIENT_NEW and from the PermissionManager
     * photo codes, or onActivityResult would route results to the wrong branch.
     */
    private val INGREDIENT_EDIT = 2
    /**
     * Opens the same dialog activity in new-item mode with no position. A RESULT_OK result returns
     * under INGREDIENT_NEW.
     */
    fun startNewIngredientActivity(ingredient: RecipeIngredient, recipeType: Int) {
        val intent = Intent(this, SimpleDialogActivity::class.java)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        intent.putExtra("recipetype", recipeType)
        intent.putExtra("base model item", ingredient)
        this@RecipeDetailActivity.startActivityForResult(intent, INGREDIENT_NEW)
    }
    /**
     * Request code for adding an ingredient, matched in onActivityResult.
     */
    private val INGREDIENT_NEW = 3

    /**
     * ACTION_SENDTO with a bare "mailto:" Uri limits the chooser to email apps. The HTML body from
     * the presenter becomes styled text through Html.fromHtml. StartApp.mustBypassPasscodeActivity
     * is set to true before another app takes the foreground.
     */
    fun sendEmail() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_SUBJECT, recipeDetailPresenter.getEmailTitle())
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(recipeDetailPresenter.getEmailBody()))
        StartApp.mustBypassPasscodeActivity = true
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    /**
     * The View parameter is unused. It fits an android:onClick handler.
     */
    fun onRecipeCheckListClicked(v: View) {
        recipeDetailPresenter.notifyPresenterOfCheckListClick()
    }

    /**
     * Shows a dismiss-only dialog. It has no presenter callback, so closing it changes nothing.
     */
    fun displayInvalidCheckListDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Name?")
        builder.setMessage("A name is needed for this recipe before a checklist can be created.")
        val dialog = builder.create()
        dialog.setButton("Ok") { di, _ -> di.cancel() }
        dialog.show()
    }

    /**
     * The message reads the committed name tag, not the live field text. Only "Ok" reaches the
     * presenter. "Cancel" just closes the dialog.
     */
    fun displayCreateListDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Create shopping list?")
        builder.setMessage("Would you like to create a shopping list for ${getTextFromRecipeNameEditText()}?")
        builder.setPositiveButton("Ok") { di, _ ->
            di.cancel()
            recipeDetailPresenter.notifyPresenterOfRequestToAddCheckList()
        }
        builder.setNegativeButton("Cancel") { di, _ -> di.cancel() }
        builder.create().show()
    }

    /**
     * "Ok" passes the new shopping list to the presenter so it can open the list. "Later" only
     * closes the dialog.
     */
    fun displayListAddedDialog(shoppingList: ShoppingList) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Created!")
        builder.setMessage("${getTextFromRecipeNameEditText()} has been created.\nWould you like to see the checklist?")
        builder.setPositiveButton("Ok") { di, _ ->
            di.cancel()
            recipeDetailPresenter.notifyPresenterOfRequestToOpenCheckListActivity(shoppingList)
        }
        builder.setNegativeButton("Later") { di, _ -> di.cancel() }
        builder.create().show()
    }

    /**
     * The presenter is notified of access before the checklist screen starts. The list is sent as
     * a parcelable under the key "SHOPPINGLIST".
     */
    fun startCheckListItemActivity(shoppingList: ShoppingList) {
        recipeDetailPresenter.notifyPresenterOfListItemAccess(shoppingList)
        val intent = Intent(this, CheckListItemActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("SHOPPINGLIST", shoppingList)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Runs when the menu is built. A later change to optionsMenuVisible appears only after the
     * menu is rebuilt, for example through invalidateOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_checklist_item, menu)
        if (!optionsMenuVisible) {
            menu.getItem(0).isVisible = false
        }
        return true
    }

    /**
     * Share is consumed here. Any other item, such as home, goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_share -> {
                recipeDetailPresenter.notifyPresenterOfShareClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends a layout click through the overridden onBackPressed, so the presenter still decides
     * whether to leave.
     */
    fun onBackPressed(v: View) {
        this.onBackPressed()
    }

    /**
     * The View parameter is unused. Saving and validation are left to the presenter.
     */
    fun onDonePressed(v: View) {
        recipeDetailPresenter.notifyPresenterOfDoneClick()
    }

    /**
     * A dismiss-only alert for a missing recipe name. It makes no presenter call.
     */
    fun displayError() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Error")
        alertDialog.setMessage("Please give this recipe a name")
        alertDialog.setButton("OK") { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }
    /**
     * Takes the same path as onBackPressed(View): the click goes through the presenter-guarded
     * override.
     */
    fun onBackMenuPressed(v: View) {
        onBackPressed()
    }


    /**
     * The presenter's return value decides whether to leave. true lets the normal back handling
     * finish the activity, and false keeps the screen open.
     */
    override fun onBackPressed() {
        if (recipeDetailPresenter.notifyPresenterOfBackPressed()) super.onBackPressed()
    }

    /**
     * Calls finish on the superclass first, then notifies the presenter. This covers every finish
     * call, including the one made by the default back handling.
     */
    override fun finish() {
        super.finish()
        recipeDetailPresenter.notifyPresenterOfActivityFinishing()
    }
}
