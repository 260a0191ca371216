/*
 * Runs a PIN screen as a state machine whose current state is a PasscodeStates ordinal stored on
 * the activity, so both classes read and write it. The starting state comes from the launching
 * intent, and each completed PIN is dispatched on that state. Setting or changing a passcode takes
 * two entries that are compared through activity.temporaryPasscode. Unlocking, checking the old
 * passcode and turning the passcode off compare against the value read once at construction. Back,
 * pause and cancel behave differently in EnterPasscode: back is ignored, pausing does not fail the
 * screen, and cancel opens a dialog that closes the app.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.andrognito.pinlockview.IndicatorDots
import com.galbetra.familyorganizer.Activities.PasscodeActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R

class PasscodePresenter(val activity: PasscodeActivity) {
    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    /**
     * Read once when the presenter is built, so this value does not follow later writes to
     * passcodeString.
     */
    val currentPasscode = localDataSource.passcodeString
    /**
     * Loaded once and replayed on the indicator dots after each wrong or mismatched PIN.
     */
    val animationShake: Animation = AnimationUtils.loadAnimation(activity, R.anim.shake)

    fun notifyPresenterOfOnCreateCompleted() {
        // A missing extra defaults to EnterPasscode, the unlock state.
        activity.state = activity.intent.getIntExtra("passcode_state", AppConstants.PasscodeStates.EnterPasscode.ordinal)

        changeTitle(activity.state)
    }

    fun notifyPresenterOfPinCompleted(pin: String) {
        // The cancel button is shown again after every completed PIN, whatever the outcome.
        activity.setCancelButtonVisibility(View.VISIBLE)
        activity.startFadeInCancelButton()
        // SetPasscode keeps the first entry only in memory and moves on to the confirmation step.
        if (activity.state == AppConstants.PasscodeStates.SetPasscode.ordinal) {
            activity.temporaryPasscode = pin
            activity.setTitleImageView(activity.getDrawable(R.drawable.reenter_passcode)!!)
            activity.clearPin()
            activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
            activity.state = AppConstants.PasscodeStates.ReEnterPasscode.ordinal
        } else if (activity.state == AppConstants.PasscodeStates.ReEnterPasscode.ordinal) {
            // A match saves the PIN and turns the passcode on. A mismatch, such as 1234 then 1243,
            // drops back to SetPasscode, so both entries must be made again.
            if (pin == activity.temporaryPasscode) {
                localDataSource.passcodeSelection = true
                localDataSource.passcodeString = pin
                activity.completeActivityWithSuccessfulResults()
            } else {
                activity.setTitleImageView(activity.getDrawable(R.drawable.set_passcode)!!)
                activity.clearPin()
                (activity.findViewById(R.id.indicator_dots) as IndicatorDots).startAnimation(animationShake)
                activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)

                activity.state = AppConstants.PasscodeStates.SetPasscode.ordinal
            }
        } else if (activity.state == AppConstants.PasscodeStates.EnterPasscode.ordinal) {
            // A wrong PIN leaves the state at EnterPasscode, so the user just tries again.
            if (pin == currentPasscode) {
                activity.completeActivityWithSuccessfulResults()
            } else {
                activity.clearPin()
                (activity.findViewById(R.id.indicator_dots) as IndicatorDots).startAnimation(animationShake)
                activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            }
        } else if (activity.state == AppConstants.PasscodeStates.EnterOldPasscode.ordinal) {
            // The old passcode must match before a new one can be entered. On failure the state
            // stays at EnterOldPasscode.
            if (pin == currentPasscode) {
                activity.setTitleImageView(activity.getDrawable(R.drawable.enter_new_passcode)!!)
                activity.clearPin()
                activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
                activity.state = AppConstants.PasscodeStates.EnterNewPasscode.ordinal
            } else {
                activity.clearPin()
                (activity.findViewById(R.id.indicator_dots) as IndicatorDots).startAnimation(animationShake)
                activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            }
        } else if (activity.state == AppConstants.PasscodeStates.EnterNewPasscode.ordinal) {
            // The first entry of the new passcode is held in memory until it is confirmed.
            activity.temporaryPasscode = pin
            activity.setTitleImageView(activity.getDrawable(R.drawable.reenter_new_passcode)!!)
            activity.clearPin()
            activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
            activity.state = AppConstants.PasscodeStates.ReEnterNewPasscode.ordinal
        } else if (activity.state == AppConstants.PasscodeStates.ReEnterNewPasscode.ordinal) {
            // On a match only the stored string is replaced and passcodeSelection is left
            // untouched. A mismatch returns to EnterNewPasscode, not EnterOldPasscode, so the old
            // passcode isn't asked for again.
            if (pin == activity.temporaryPasscode) {
                localDataSource.passcodeString = pin
                activity.completeActivityWithSuccessfulResults()
            } else {
                activity.setTitleImageView(activity.getDrawable(R.drawable.enter_new_passcode)!!)
                activity.clearPin()
                (activity.findViewById(R.id.indicator_dots) as IndicatorDots).startAnimation(animationShake)
                activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
                activity.state = AppConstants.PasscodeStates.EnterNewPasscode.ordinal
            }
        } else if (activity.state == AppConstants.PasscodeStates.TurnOffPasscode.ordinal) {
            // Turning the passcode off clears both the on/off flag and the stored string.
            if (pin == currentPasscode) {
                localDataSource.passcodeSelection = false
                localDataSource.passcodeString = ""
                activity.completeActivityWithSuccessfulResults()
            } else {
                activity.clearPin()
                (activity.findViewById(R.id.indicator_dots) as IndicatorDots).startAnimation(animationShake)
                activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            }
        }
    }

    /**
     * Maps a state to its title image, and TurnOffPasscode reuses the enter_passcode image. It is
     * called only from notifyPresenterOfOnCreateCompleted, because transitions in
     * notifyPresenterOfPinCompleted set their titles directly.
     */
    private fun changeTitle(state: Int) {
        if (state == AppConstants.PasscodeStates.SetPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.set_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.ReEnterPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.reenter_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.EnterPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.enter_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.EnterOldPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.enter_old_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.EnterNewPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.enter_new_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.ReEnterNewPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.reenter_new_passcode)!!)
        } else if (state == AppConstants.PasscodeStates.TurnOffPasscode.ordinal) {
            activity.setTitleImageView(activity.getDrawable(R.drawable.enter_passcode)!!)
        }
    }

    fun notifyPresenterOfOnBackPressed() {
        // In EnterPasscode the back press is swallowed, so the activity's default back handling
        // never runs.
        if (activity.state != AppConstants.PasscodeStates.EnterPasscode.ordinal) {
            activity.onSuperBackPressed()
        }
    }

    fun notifyPresenterOfOnPause() {
        // Pausing during any other flow ends the screen with a failure result. In EnterPasscode
        // the screen stays open.
        if (activity.state != AppConstants.PasscodeStates.EnterPasscode.ordinal) {
            activity.completeActivityWithFailResults()
        }
    }

    fun notifyPresenterOfPinChanged(pinLength: Int) {
        // The cancel button is shown only while no digits are entered: a length of 0 shows it and
        // fades it in, and 1 or more hides it.
        if (pinLength <= 0) {
            activity.setCancelButtonVisibility(View.VISIBLE)
            activity.startFadeInCancelButton()
        } else {
            activity.setCancelButtonVisibility(View.GONE)
        }
    }

    fun notifyPresenterOfPinRemoved() {
        activity.startFadeInCancelButton()
        activity.setCancelButtonVisibility(View.VISIBLE)
    }

    fun notifyPresenterOfCancelButtonClick() {
        // In EnterPasscode, cancel opens a dialog instead of finishing. Every other state simply
        // finishes.
        if (activity.state == AppConstants.PasscodeStates.EnterPasscode.ordinal) {
            activity.startRemoveDialog()
        } else {
            activity.finish()
        }
    }

    fun notifyPresenterOfDialogConfirmClicked() {
        // Ends with a failure result and also asks the activity to close the app, rather than just
        // finishing the screen.
        activity.completeActivityWithFailResultsAndCloseApp()
    }
}
