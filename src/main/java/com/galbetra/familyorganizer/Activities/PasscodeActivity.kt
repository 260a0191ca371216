/*
 * Runs a PIN entry screen that passes PinLockView input, the cancel button, back presses, pause
 * and a confirmation dialog to a PasscodePresenter, which drives the screen back through the
 * public view methods. The activity ends in one of three ways: with RESULT_OK, with
 * RESULT_CANCELED, or with RESULT_CANCELED plus finishAffinity. Back handling is split so that the
 * presenter decides whether onSuperBackPressed runs the default behaviour.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Presenter.PasscodePresenter
import com.galbetra.familyorganizer.R

class PasscodeActivity : AppCompatActivity() {

    lateinit var presenter : PasscodePresenter

    /**
     * Holds an AppConstants.PasscodeStates ordinal as an Int, starting at EnterNewPasscode, so
     * comparisons have to use ordinal values.
     */
    var state = AppConstants.PasscodeStates.EnterNewPasscode.ordinal
    var temporaryPasscode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)
        presenter = PasscodePresenter(this)
        findViewById<TextView>(R.id.cancelButton).setOnClickListener { presenter.notifyPresenterOfCancelButtonClick() }
        // Linking the dots makes them fill as digits are entered.
        findViewById<PinLockView>(R.id.pinLockView).attachIndicatorDots(findViewById<IndicatorDots>(R.id.indicator_dots))
        findViewById<PinLockView>(R.id.pinLockView).setPinLockListener(object: PinLockListener {
            override fun onPinChange(pinLength: Int, intermediatePin: String) {
                // Only the length is passed on, and the partial PIN is dropped.
                presenter.notifyPresenterOfPinChanged(pinLength)
            }

            override fun onComplete(pin: String) {
                presenter.notifyPresenterOfPinCompleted(pin)
            }

            override fun onEmpty() {
                // Called when the entered PIN is cleared back to empty.
                presenter.notifyPresenterOfPinRemoved()
            }
        })

        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onPause() {
        super.onPause()
        presenter.notifyPresenterOfOnPause()
    }

    fun setTitleImageView(drawable: Drawable) {
        findViewById<ImageView>(R.id.titleImage).setImageDrawable(drawable)
    }

    fun clearPin() {
        findViewById<PinLockView>(R.id.pinLockView).resetPinLockView()
    }

    fun setVisibilityForWrongPasscodeTextView(visibilty: Int) {
        findViewById<TextView>(R.id.passcodeDoesNotMatchTextView).visibility = visibilty
    }

    override fun onBackPressed() {
        // Replaces the default back handling, which happens only if the presenter calls
        // onSuperBackPressed.
        presenter.notifyPresenterOfOnBackPressed()
    }

    fun onSuperBackPressed() {
        super.onBackPressed()
    }

    fun completeActivityWithSuccessfulResults() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun completeActivityWithFailResults() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun completeActivityWithFailResultsAndCloseApp() {
        setResult(Activity.RESULT_CANCELED)
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity.
        finishAffinity()
    }

    fun setCancelButtonVisibility(visibility: Int) {
        findViewById<TextView>(R.id.cancelButton).visibility = visibility
    }

    fun startFadeInCancelButton() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_short)
        // Delays the fade-in by 300 ms after the animation starts.
        animation.startOffset = 300
        findViewById<TextView>(R.id.cancelButton).startAnimation(animation)
    }

    fun startRemoveDialog() {
        val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.passcode_dialog_message))
        builder.setPositiveButton("Yes", DialogInterface.OnClickListener {
            di, which ->
            presenter.notifyPresenterOfDialogConfirmClicked()
            di.cancel()
        })
        builder.setNegativeButton("No", DialogInterface.OnClickListener {
            di, which ->
            di.cancel()
        })
        builder.create().show()
    }
}
