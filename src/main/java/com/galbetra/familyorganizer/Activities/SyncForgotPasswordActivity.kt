/*
 * Screen where the user enters an email address to request a password reset. The activity only
 * wires views to SyncForgotPasswordPresenter: onCreate builds the layout and creates the presenter
 * with this activity, then attaches the edit-text and button listeners, and each listener forwards
 * its event to the presenter. The dialog, loading-dim and keyboard methods are not called inside
 * this class and are there for callers such as the presenter. The dim overlay's current visibility
 * is the shared state that keeps repeated enable or disable calls from replaying their animations.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Presenter.SyncForgotPasswordPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.SLViewUtils

class SyncForgotPasswordActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; listeners read it only when they fire, which is after onCreate, but
     * any access before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var syncForgotPasswordPresenter: SyncForgotPasswordPresenter

    /**
     * Sets up the view, the presenter and the listeners
     *
     * @param savedInstanceState    Contains data of previous instance
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_forgot)
        setSupportActionBar(findViewById(R.id.syncForgotToolbar))

        // The action bar title is blanked and the activity title is copied into the layout's own
        // title view, so it is shown only once.
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.ssyncForgotPasswordTitleTextView).text = title
        // Fade-in for this screen as it enters; 0 means the screen underneath gets no exit
        // animation.
        overridePendingTransition(R.anim.fade_in_short, 0)
        syncForgotPasswordPresenter = SyncForgotPasswordPresenter(this)
        initListeners()
        initButton()
    }

    /**
     * Notifies the presenter when it is resumed
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one straight after onCreate.
        syncForgotPasswordPresenter.notifyPresenterOfOnResume()
    }

    /**
     * Sets up listeners for custom editText
     */
    fun initListeners() {
        findViewById<ExtendedEditText>(R.id.emailForgotEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Tests event.keyCode rather than the keyCode parameter; only the back key is
                // forwarded, and every other IME key is ignored here.
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    // The edit text is passed together with its label view,
                    // forgotPasswordTextView, so the presenter receives both views.
                    syncForgotPasswordPresenter.notifyPresenterOfBackPressedForEditText(
                        findViewById(R.id.emailForgotEditText),
                        findViewById(R.id.forgotPasswordTextView)
                    )
                }
            }
        })

        findViewById<ExtendedEditText>(R.id.emailForgotEditText).setOnEditorActionListener(
            TextView.OnEditorActionListener { view: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    syncForgotPasswordPresenter.notifyPresenterOfIMEDoneClickForEditText(
                        findViewById(R.id.emailForgotEditText),
                        findViewById(R.id.forgotPasswordTextView)
                    )
                    // Returning true consumes the Done action, so the editor's default handling
                    // does not run; other actions return false and keep their default behaviour.
                    return@OnEditorActionListener true
                }
                false
            }
        )
    }

    /**
     * Sets on click listener for the fetching information
     */
    fun initButton() {
        findViewById<Button>(R.id.syncForgotButton).setOnClickListener(syncForgotListener)
    }

    /**
     * Kept as a field instead of an inline lambda; initButton attaches whatever listener this
     * holds at the time it runs.
     */
    internal var syncForgotListener = View.OnClickListener {
        syncForgotPasswordPresenter.notifyPresenterOfSyncForgotButtonClicked()
    }

    /**
     * Goes back when the given view is clicked
     */
    fun onBackPressed(v: View) {
        // The View parameter matches the shape of a click callback; v is ignored and the normal
        // back navigation runs.
        super.onBackPressed()
    }

    /**
     * Shows an alert dialog when necessary
     */
    fun displayInvalidEmailDialog() {
        // A new dialog is built on every call; its positive button only cancels the dialog.
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.oops_title)
        alertDialog.setMessage(getString(R.string.oops_message))

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
            { dialog, which -> dialog.cancel() })
        alertDialog.show()
    }

    /**
     * Shows an alert dialog when necessary
     */
    fun displaySuccessForgotDialog() {
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.sent)
        alertDialog.setMessage(getString(R.string.password_reset_message))

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
            { dialog, which -> dialog.cancel() })
        alertDialog.show()
    }

    /**
     * Enables the loading over it. Sets the title
     *
     * @param loadingText   Text for loading
     */
    fun enableLoadingDim(loadingText: String) {
        // The text is updated even when the overlay is already showing, so the message can change
        // mid-load without replaying the fade.
        findViewById<TextView>(R.id.dimmedLoadingTextView).text = loadingText
        if (!(findViewById<RelativeLayout>(R.id.dimmedLoading).getVisibility() == View.VISIBLE)) {
            val dimStatusBarColor = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimarySync)
            // 300 ms fade. The two status-bar colours are passed in the reverse order of
            // disableLoadingDim, so the fade-in and fade-out mirror each other.
            val animatorSet = SLViewUtils
                .generateAnimationSetForDimFadeIn(
                    findViewById<RelativeLayout>(R.id.dimmedLoading),
                    primaryDarkColor,
                    dimStatusBarColor,
                    300L,
                    window
                )
            animatorSet.start()
        }
    }

    /**
     * Disables the loading
     */
    fun disableLoadingDim() {
        // Unlike the login screen's version, this does not post to the UI thread, so callers must
        // already be on it because views may only be touched there.
        if (findViewById<RelativeLayout>(R.id.dimmedLoading).getVisibility() == View.VISIBLE) {
            val dimStatusBarColor = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimarySync)
            val animatorSet = SLViewUtils
                .generateAnimationSetForDimFadeOut(
                    findViewById<RelativeLayout>(R.id.dimmedLoading),
                    dimStatusBarColor,
                    primaryDarkColor,
                    300L,
                    window
                )
            animatorSet.start()
        }
    }

    /**
     * Custom animation for finish
     */
    override fun finish() {
        super.finish()
        // Called after super.finish() so the closing transition is this screen fading out, with no
        // enter animation for the screen below.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * Notify views to close keyboard if it is needed
     */
    fun notifyViewToCloseKeyboard() {
        // A focused view has its focus cleared and is then used for its window token. With no
        // focus, a new View is created only so hideKeyboard gets a non-null argument.
        var view: View? = this.getCurrentFocus()
        if (view != null) {
            view.clearFocus()
        } else {
            view = View(this)
        }
        hideKeyboard(view)
    }

    /**
     * Hides the soft keyboard from the window of the given view
     *
     * @param view  View to get the window token
     */
    fun hideKeyboard(view: View) {
        // The flags value 0 requests no special hide behaviour.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
