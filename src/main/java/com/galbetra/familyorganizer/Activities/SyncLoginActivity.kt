/*
 * Login screen where the user enters an email and a shared family password. Input events are
 * forwarded to SyncLoginPresenter, and the presenter is given this activity. The navigation
 * methods start the verify-email and member-selection screens for a result. onActivityResult
 * routes those results: a verified email goes back to the presenter, a confirmed selection closes
 * this screen with RESULT_OK, and any other outcome just closes it. Several display methods wrap
 * their work in runOnUiThread, so callers may invoke them from a background thread.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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

import com.galbetra.familyorganizer.Presenter.SyncLoginPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.SLViewUtils

class SyncLoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener can fire; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var syncLoginPresenter: SyncLoginPresenter

    /**
     * Sets up the view, the presenter and the listeners
     *
     * @param savedInstanceState    Contains older data
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_login)

        setSupportActionBar(findViewById(R.id.syncLoginToolbar))
        supportActionBar?.title = ""
        // The toolbar title is blanked and the activity title is shown in the layout's own title
        // view instead.
        findViewById<TextView>(R.id.syncLoginTitleTextView).text = title

        syncLoginPresenter = SyncLoginPresenter(this)
        // This screen slides up over the previous one, which holds still underneath; finish()
        // reverses this with a slide-down.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)

        initSyncButton()
        initListeners()
    }

    /**
     * Notifies the presenter when the view is resumed
     */
    override fun onResume() {
        super.onResume()
        syncLoginPresenter.notifyPresenterOfOnResume()
    }

    /**
     * Sets up the button for fetching information
     */
    fun initSyncButton() {
        findViewById<Button>(R.id.syncLoginButton).setOnClickListener(syncLoginClickListener)
        // The "forgot password" text acts as a second button and reaches the presenter through its
        // own listener.
        findViewById<TextView>(R.id.forgotPasswordTextView).setOnClickListener(syncForgotClickListener)
    }

    /**
     * Sets up listeners for custom editText
     */
    fun initListeners() {

        findViewById<ExtendedEditText>(R.id.passwordLoginEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Tests event.keyCode; the password field reports itself together with its label,
                // sharedFamilyPasswordTextView.
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    syncLoginPresenter.notifyPresenterOfBackPressedForEditText(
                        findViewById(R.id.passwordLoginEditText),
                        findViewById(R.id.sharedFamilyPasswordTextView)
                    )
                }
            }
        })

        findViewById<ExtendedEditText>(R.id.passwordLoginEditText).setOnEditorActionListener(
            TextView.OnEditorActionListener { view: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    syncLoginPresenter.notifyPresenterOfIMEDoneClickForEditText(
                        findViewById(R.id.passwordLoginEditText),
                        findViewById(R.id.sharedFamilyPasswordTextView)
                    )
                    // Consuming Done stops the editor's default action; other actions return false
                    // and are left to the system.
                    return@OnEditorActionListener true
                }
                false
            }
        )

        // Mirrors the password-field wiring, but pairs the email field with emailTextView.
        findViewById<ExtendedEditText>(R.id.emailLoginEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    syncLoginPresenter.notifyPresenterOfBackPressedForEditText(
                        findViewById(R.id.emailLoginEditText),
                        findViewById(R.id.emailTextView)
                    )
                }
            }
        })

        findViewById<ExtendedEditText>(R.id.emailLoginEditText).setOnEditorActionListener(
            TextView.OnEditorActionListener { view: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    syncLoginPresenter.notifyPresenterOfIMEDoneClickForEditText(
                        findViewById(R.id.emailLoginEditText),
                        findViewById(R.id.emailTextView)
                    )
                    return@OnEditorActionListener true
                }
                false
            }
        )
    }

    /**
     * Click listeners kept as fields; initSyncButton attaches whatever they hold when it runs.
     */
    internal var syncLoginClickListener = View.OnClickListener {
        syncLoginPresenter.notifyPresenterOfSyncLoginButtonClick()
    }

    internal var syncForgotClickListener = View.OnClickListener {
        syncLoginPresenter.notifyPresenterOfSyncForgotButtonClick()
    }


    /**
     * Goes back when the given view is clicked
     */
    fun onBackPressed(v: View) {
        // The View parameter matches the shape of a click callback and is ignored; the normal back
        // navigation runs.
        super.onBackPressed()
    }

    /**
     * Enables the loading over it. Sets the title
     *
     * @param loadingText   Text for loading
     */
    fun enableLoadingDim(loadingText: String) {
        // Not wrapped in runOnUiThread, unlike disableLoadingDim, so this must be called on the UI
        // thread. The text is refreshed even if the overlay is already visible.
        findViewById<TextView>(R.id.dimmedLoadingTextView).text = loadingText
        if (!(findViewById<RelativeLayout>(R.id.dimmedLoading).getVisibility() == View.VISIBLE)) {
            val dimStatusBarColor = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimarySync)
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
     * Disables the loading over the view
     */
    fun disableLoadingDim() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. The visibility check sits inside the block, so it sees the state at the
        // moment the block runs.
        runOnUiThread( Runnable {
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
        })

    }

    fun startMemberSelectionActivity() {
        // Opens SelectMemberActivity with MEMBER_SELECTION_BYPASS set
        val intent: Intent = Intent(this, SelectMemberActivity::class.java)
        intent.putExtra("MEMBER_SELECTION_BYPASS", true)
        // Request code SELECTION_ACTIVITY_RESULT (1) makes the outcome arrive in the second branch
        // of onActivityResult.
        startActivityForResult(intent, SELECTION_ACTIVITY_RESULT)
    }

    fun startVerifyActivity() {
        // Request code VERIFY_ACTIVITY_RESULT (0) sends the outcome to the first branch of
        // onActivityResult.
        startActivityForResult(Intent(this, SyncVerifyEmailActivity::class.java),
            VERIFY_ACTIVITY_RESULT)
    }

    fun startForgotPasswordActivity() {
        // Started without a request code, so returning from the forgot-password screen leaves this
        // screen as it was.
        startActivity(Intent(this, SyncForgotPasswordActivity::class.java))
    }

    fun displayInvalidLoginDialog() {
        runOnUiThread( Runnable {
            // Checks isFinishing because showing a dialog on a finishing activity can fail with a
            // bad window token; in that case the dialog is skipped.
            if (!isFinishing()) {
                val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle(R.string.invalid_title)
                alertDialog.setMessage(getString(R.string.invalid_message))

                alertDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE, "OK",
                    { dialog, which -> dialog.cancel() })
                alertDialog.show()
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Two independent checks. The codes 0 and 1 differ, so at most one branch runs, and other
        // request codes are ignored. For example, verify returning RESULT_CANCELED closes this
        // screen, while RESULT_OK hands control back to the presenter.
        if (requestCode == VERIFY_ACTIVITY_RESULT) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                syncLoginPresenter.notifyPresenterOfVerifyActivityResultOK()
            } else {
                finish()
            }
        }
        if (requestCode == SELECTION_ACTIVITY_RESULT) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // A confirmed member selection ends login successfully. Any other result code
                // closes the screen without a result.
                finishWithResultOK()
            } else {
                finish()
            }
        }
    }

    /**
     * Animations for finish
     */
    override fun finish() {
        super.finish()
        // Hold for the screen being revealed, slide-down for this one, reversing the opening
        // transition.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    /**
     * Finishes the login process
     */
    fun finishWithResultOK() {
        // The result must be set before finish() so the activity that started this one receives
        // RESULT_OK.
        setResult(AppCompatActivity.RESULT_OK)
        finish()
    }

    /**
     * Notify views to close keyboard if it is needed
     */
    fun notifyViewToCloseKeyboard() {
        var view: View? = this.getCurrentFocus()
        if (view != null) {
            view.clearFocus()
        } else {
            // Fallback view used only for its window token. findViewById can return null, which is
            // why the second null check guards hideKeyboard.
            view = findViewById<TextView>(R.id.loginTextView)
        }
        if (view != null) {
            hideKeyboard(view)
        }
    }

    /**
     * Hides the soft keyboard from the window of the given view
     *
     * @param view  View to get the window token
     */
    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The flags value 0 requests no special hide behaviour.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /**
         * Distinct request codes; onActivityResult relies on them differing to tell the two child
         * screens apart.
         */
        val VERIFY_ACTIVITY_RESULT = 0
        val SELECTION_ACTIVITY_RESULT = 1
    }
}
