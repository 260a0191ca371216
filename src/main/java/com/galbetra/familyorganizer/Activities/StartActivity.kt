/*
 * Entry screen that shows a fade-in splash and leaves the choice of the next screen to
 * StartPresenter. It offers start methods for the main, initial setup, member creation and
 * passcode screens. The presenter is created in onCreate and notified on every onResume. The
 * passcode screen is launched for a result, and onActivityResult maps its OK and CANCELED results
 * back to presenter calls.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Presenter.StartPresenter
import com.galbetra.familyorganizer.R
import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : AppCompatActivity() {

    lateinit var startPresenter: StartPresenter
    var bypassPasscode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        startPresenter = StartPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        startPresenter.notifyPresenterOfOnResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are ignored. A result code other than OK or CANCELED
        // reaches no presenter call.
        if (requestCode == PASSCODE_ACTIVITY_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                startPresenter.notifyPresenterOfSuccessfulPasscode()
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                startPresenter.notifyPresenterOfCanceledPasscode()
            }
        }
    }

    fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    fun startActivityWithIntent(intent: Intent) {
        startActivity(intent)
    }

    fun startInitialSetupActivity() {
        val intent = Intent(this, InitialSetupActivity::class.java)
        startActivity(intent)
    }

    fun startInitialCreateMemberActivity() {
        val intent = Intent(this, InitialCreateMemberActivity::class.java)
        startActivity(intent)
    }

    fun startPasscodeActivity() {
        val intent = Intent(applicationContext, PasscodeActivity::class.java)
        // The state is sent as the ordinal of EnterPasscode, so the receiving screen depends on
        // the enum order. Reordering PasscodeStates would change what this int means.
        intent.putExtra("passcode_state", AppConstants.PasscodeStates.EnterPasscode.ordinal)


        startActivityForResult(intent, PASSCODE_ACTIVITY_RESULT)
    }

    fun displaySplashScreen(listener: Animation.AnimationListener) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_short)
        animation.setAnimationListener(listener)
        // The animation starts before the layout is made visible. The caller's listener receives
        // the start and end events, which lets it act once the splash has faded in.
        familyOrganizerLayout.startAnimation(animation)
        ///Show the layout so the fade-in animation can be seen.
        familyOrganizerLayout.visibility = View.VISIBLE
    }

    companion object {
        /**
         * This is the request code passed to startActivityForResult and checked in
         * onActivityResult.
         */
        val PASSCODE_ACTIVITY_RESULT = 0
    }
}
