/*
 * Runs the screen that asks the user to confirm their email address. Each button tap and each
 * resume is passed to a presenter, which calls back into the public methods here to show dialogs,
 * dim the screen while loading, open member selection or finish. onCreate must assign the
 * presenter before any of those events arrive. The screen slides up on entry and slides down in
 * finish, and it always finishes once member selection returns.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Presenter.SyncVerifyEmailPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

class SyncVerifyEmailActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. onResume and all three click listeners read it, so none of them may
     * run before onCreate.
     */
    lateinit var syncVerifyEmailPresenter: SyncVerifyEmailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sync_verify)
        setSupportActionBar(findViewById(R.id.syncVerifyToolbar))
        supportActionBar?.title = ""
        // The action bar title is blanked above, so the activity's title is shown in this layout
        // text view instead.
        findViewById<TextView>(R.id.syncVerifyTitleTextView).text = title

        syncVerifyEmailPresenter = SyncVerifyEmailPresenter(this)
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
        initButton()
    }

    override fun onResume() {
        super.onResume()
        syncVerifyEmailPresenter.notifyPresenterOfOnResume()
    }

    fun initButton() {
        findViewById<Button>(R.id.syncVerifyButton).setOnClickListener(syncVerifyClickListener)
        findViewById<Button>(R.id.syncSendAgainButton).setOnClickListener(syncSendAgainClickListener)
        findViewById<TextView>(R.id.logoutTextView).setOnClickListener(syncLogoutClickListener)
    }


    /**
     * The listeners are built when the activity is constructed, before the presenter exists. This
     * works because each lambda reads the field only when a click happens.
     */
    internal var syncVerifyClickListener = View.OnClickListener { syncVerifyEmailPresenter.notifyPresenterOfSyncVerifyButtonClick() }

    internal var syncSendAgainClickListener = View.OnClickListener { syncVerifyEmailPresenter.notifyPresenterOfSyncSendAgainButtonClick() }

    internal var syncLogoutClickListener = View.OnClickListener { syncVerifyEmailPresenter.notifyPresenterOfSyncLogoutButtonClick() }

    /**
     * The View argument is ignored; the call goes straight to the activity's normal back handling.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun displayResendSuccessDialog() {
        val b = AlertDialog.Builder(this).create()
        b.setTitle(R.string.sent)
        // The two strings are joined with one space into a single message. OK only cancels the
        // dialog.
        b.setMessage(getString(R.string.confirmation_message) + " " + getString(R.string.please_check_message))
        b.setButton(DialogInterface.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        })
        b.show()
    }

    fun displayNotVerifiedDialog() {
        val b = AlertDialog.Builder(this).create()
        b.setTitle(R.string.not_verified_title)
        b.setMessage(getString(R.string.not_verified_message))
        b.setButton(DialogInterface.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        })
        b.show()
    }

    /**
     * The text is updated on every call, but the fade-in starts only when the overlay is not
     * already visible, so repeated calls do not restart it. It runs for 300 ms and moves the
     * status bar from colorPrimarySync to dimStatusBarSync.
     */
    fun enableLoadingDim(loadingText: String) {
        findViewById<TextView>(R.id.dimmedLoadingTextView).text = loadingText
        if (findViewById<RelativeLayout>(R.id.dimmedLoading).visibility != View.VISIBLE) {
            SLViewUtils.generateAnimationSetForDimFadeIn(findViewById(R.id.dimmedLoading), ContextCompat.getColor(this, R.color.colorPrimarySync), ContextCompat.getColor(this, R.color.dimStatusBarSync), 300, window).start()
        }
    }

    /**
     * Mirror of enableLoadingDim, with the two colors reversed; it does nothing when the overlay
     * is already hidden.
     */
    fun disableLoadingDim() {
        if (findViewById<RelativeLayout>(R.id.dimmedLoading).visibility == View.VISIBLE) {
            SLViewUtils.generateAnimationSetForDimFadeOut(findViewById(R.id.dimmedLoading), ContextCompat.getColor(this, R.color.dimStatusBarSync), ContextCompat.getColor(this, R.color.colorPrimarySync), 300, window).start()
        }
    }

    fun startMemberSelectionActivity() {
        val intent = Intent(this@SyncVerifyEmailActivity, SelectMemberActivity::class.java)
        intent.putExtra("MEMBER_SELECTION_BYPASS", true)
        // The result comes back to onActivityResult under request code 0.
        startActivityForResult(intent, SELECT_MEMBER_ACTIVITY_RESULT)
    }

    /**
     * Lets the presenter end the screen with any result code and data. finish still plays the
     * slide-down.
     */
    fun completeActivityWithResult(result: Int, intent: Intent) {
        setResult(result, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored and the screen stays open.
        if (requestCode == SELECT_MEMBER_ACTIVITY_RESULT) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else -> {
                    finish()
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Placed after super.finish so that every exit path, including completeActivityWithResult
        // and onActivityResult, uses the slide-down transition.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    companion object {
        val SELECT_MEMBER_ACTIVITY_RESULT = 0
    }
}
