/*
 * Shows a small edit dialog for one item, with a name field and a note field. It forwards every
 * user event to SimpleDialogPresenter and exposes setters that the presenter calls back into.
 * onCreate picks a theme from the type of the "base model item" extra, inflates the layout and
 * wires the listeners, then builds the presenter and reports that creation is done. onResume and
 * two one-shot layout listeners report later readiness events. Each edit text keeps a stored value
 * in its tag apart from its live text. Closing goes through finish(), which plays a slide-down
 * animation before actualFinish() really ends the activity.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.galbetra.familyorganizer.BaseActivities.BaseDialogActivity
import com.galbetra.familyorganizer.Model2.RecipeIngredient
import com.galbetra.familyorganizer.Presenter.SimpleDialogPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.setBoldFont
import kotlinx.android.synthetic.main.activity_simple_dialog.*

class SimpleDialogActivity : BaseDialogActivity() {

    var bottomSheet: FittedBottomSheetDialog? = null

    lateinit var presenter: SimpleDialogPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The theme is set before setContentView so the inflated views use it. Any extra that is
        // not a RecipeIngredient, including a missing one, gets the checklist theme.
        if (intent.getParcelableExtra<Parcelable>("base model item") is RecipeIngredient) {
            setTheme(R.style.RecipeIngredientTheme)
        } else {
            setTheme(R.style.CheckListItemTheme)
        }

        setContentView(R.layout.activity_simple_dialog)
        // The listeners registered here use the lateinit presenter only when they fire, and that
        // happens after it is assigned below. A callback firing before that assignment would
        // throw.
        initListeners()
        enableFullscreenMode(this)

        presenter = SimpleDialogPresenter(this)

        //Removes the default activity transition; the dialog runs its own animations.
        overridePendingTransition(0, 0)

        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResume()
    }

    ////Listeners
    private fun initListeners() {
        // The listener removes itself on its first call, so the presenter hears that the root was
        // laid out only once.
        rootRelativeLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Override
            override fun onGlobalLayout() {
                rootRelativeLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfRootLayoutDrawn()
            }
        })

        editTextItem.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, l: Int, l1: Int, l2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, l: Int, l1: Int, l2: Int) {}

            // This also fires for setText calls, so setEditTextItemNameTextAndTag reports a text
            // change to the presenter too.
            override fun afterTextChanged(editable: Editable) {
                presenter.notifyPresenterOfEditTextItemTextChange(editable.toString())
            }
        })

        editTextNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, l: Int, l1: Int, l2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, l: Int, l1: Int, l2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                presenter.notifyPresenterOfEditTextNoteTextChange(editable.toString())
            }
        })

        editTextItem.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Override
            override fun onGlobalLayout() {
                editTextItem.viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfEditTextObserverCompleted()
            }
        })


        // Only back-key events reach the presenter, together with the field and the header view.
        // All other keys are ignored here.
        editTextItem.setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfBackPressedForEditText(editTextItem, dialogHeader)
                }
            }
        })

        editTextItem.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Returning true consumes Done so the default IME handling does not also run. Any
                // other action returns false and keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    presenter.notifyPresenterOfIMEDoneClickForEditText(editTextItem, dialogHeader)
                    return true
                }
                return false
            }
        })

        editTextNote.setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfBackPressedForEditText(editTextNote, dialogHeader)
                }
            }
        })

        editTextNote.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    presenter.notifyPresenterOfIMEDoneClickForEditText(editTextNote, dialogHeader)
                    return true
                }
                return false
            }
        })
    }


    // Reads the tag stored by the setters below. The cast throws if no tag has been set yet, so
    // this must only be read after one of those setters has run.
    val editTextItemTag: String
        get() = editTextItem.tag as String


    val editTextNoteTag: String
        get() = editTextNote.tag as String


    fun setDialogHeaderTitle(text: String) {
        dialogHeader.text = text
    }

    fun setDialogHeaderBoldFont() {
        setBoldFont(dialogHeader, this)
    }

    // Stores the same string as both text and tag. Later typing changes only the text, while the
    // tag keeps this value until a tag setter replaces it.
    fun setEditTextItemNameTextAndTag(text: String) {
        editTextItem.setText(text)
        editTextItem.setTag(text)
    }

    fun setEditTextItemNameTag(text: String) {
        editTextItem.setTag(text)
    }

    fun setEditTextItemNoteTextAndTag(text: String) {
        editTextNote.setText(text)
        editTextNote.setTag(text)
    }

    fun setEditTextItemNoteTag(text: String) {
        editTextNote.setTag(text)
    }

    fun setRemoveTextView(text: String) {
        removeTextView.text = text
    }


    // Takes a View so it can act as a click handler; the view itself is not used.
    fun onTrashPressed(v: View) {
        showDeleteBottomSheet()
    }

    fun submitButtonTapped(v: View) {
        presenter.notifyPresenterOfSubmitButtonClick()
    }

    private fun showDeleteBottomSheet() {

        val fittedBottomSheetDialog = FittedBottomSheetDialog(this)
        // A new sheet is built on each press, and its options come from
        // presenter.bottomSheetArray.
        fittedBottomSheetDialog.show(presenter.bottomSheetArray, getString(R.string.remove_bottom_sheet_header_simple_item), bottomSheetClickListener)
    }

    val bottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(postion: Int) {
            // Only the first option removes the item and closes the dialog; any other position
            // does nothing here.
            if (postion == 0) {
                presenter.notifyPresenterOfRemoveBottomSheetClick()
                finish()
            }
        }
    }

    override fun positiveButtonTapped() {}

    override fun cancelTapped() {}

    fun displayErrorDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Name");
        alertDialog.setMessage("Please give this item a name");
        alertDialog.setButton("OK") { dialog, which -> dialog.cancel() }
        alertDialog.show()

    }

    // Closing is deferred until the slide-down animation ends. Every finish() call, including the
    // one after removal, therefore waits for the animation, and each call starts the animation
    // again.
    override fun finish() {

        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The root is hidden before the real finish so it does not flash back into view
                // once the animation stops.
                rootRelativeLayout.visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        rootRelativeLayout.startAnimation(animation)
    }

    fun actualFinish() {
        // Calls the real Activity.finish, then replaces the transition with no enter animation and
        // a short fade-out on exit.
        super.finish()

        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun hideKeyboard(view: View) {
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }

    fun notifyViewToDisplayDialog(avoidAnimation: Boolean) {
        // With avoidAnimation true, the dim background is shown fully at once and only the dialog
        // bounces. Otherwise the helper fades the dim view in along with the bounce.
        if (avoidAnimation) {
            backgroundDimImageView.alpha = 1f
            SLViewUtils.startDialogWithBounceAnimation(rootRelativeLayout, this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(rootRelativeLayout, backgroundDimImageView, this)
        }
    }
}
