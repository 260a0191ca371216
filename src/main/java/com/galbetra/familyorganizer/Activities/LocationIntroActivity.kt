/*
 * Shows an introduction to location sharing whose subtitle and two buttons depend on sign-in
 * state. Each onResume reads the sign-in and email-verification status, picks one of three view
 * states and rebuilds the layout for it, so returning from the create, login or verify screens
 * refreshes the buttons. In the final state the button marks the intro as seen, turns on location
 * sharing for the selected family member, opens the map screen with a permission-request extra,
 * and closes this screen with a reverse slide.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R

class LocationIntroActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Obtained when the activity object is constructed, before onCreate runs; it stores whether
     * this intro has already been shown.
     */
    val localDataSource = LocalDataSource.getInstance(this)

    val dbDataSource: DBDataSource = DBDataSource.getInstance(this)

    /**
     * Starts as MAIN and is overwritten on every onResume before buildLayout reads it.
     */
    private var currentState = ViewState.MAIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_intro)
        setSupportActionBar(findViewById<Toolbar>(R.id.locationToolbar))
        supportActionBar?.title = ""
        // Slides this screen in from the right; finish plays the opposite slide on the way out.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
    }

    override fun onResume() {
        super.onResume()

        // If the user is logged in and email is confirmed, just show begin button
        if (AuthSource.getInstance().isLoggedIn && AuthSource.getInstance().getIsEmailVerified()) {
            currentState = ViewState.BEGIN
        }
        // If the user is logged in and email is not confirmed, show the confirm email button
        else if (AuthSource.getInstance().isLoggedIn && !AuthSource.getInstance().getIsEmailVerified()) {
            currentState = ViewState.CONFIRM_EMAIL
        }
        // If the user is not logged in, show the create/signin button
        else {
            currentState = ViewState.MAIN
        }

        // Ghetto state machine
        buildLayout()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    /**
     * The View argument is ignored; it only gives the method a click-handler signature before it
     * delegates to the normal back behaviour.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    private enum class ViewState {
        MAIN,
        CONFIRM_EMAIL,
        BEGIN
    }

    /**
     * Every branch sets both buttons' visibility and click listener, clearing a listener with null
     * where that button is unused, so no listener from the previous state stays wired after a
     * state change.
     */
    private fun buildLayout() {
        val tvLocationSubtitle = findViewById<TextView>(R.id.text_view_locations_subtitle)
        val createButton = findViewById<Button>(R.id.createFamilyButton)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val contentTextView = findViewById<TextView>(R.id.text_view_location_content)

        when (currentState) {
            ViewState.MAIN -> {
                tvLocationSubtitle?.text = "Create a family account to use location tracking"
                createButton?.visibility = View.VISIBLE
                loginButton?.visibility = View.VISIBLE
                contentTextView.visibility = View.GONE
                createButton?.text = resources.getText(R.string.create_family_account)
                loginButton?.text = resources.getText(R.string.log_into_existing)
                createButton?.setOnClickListener {
                    startActivity(Intent(this, SyncCreateActivity::class.java))
                }

                loginButton?.setOnClickListener {
                    startActivity(Intent(this, SyncLoginActivity::class.java))
                }
            }
            // Display a Confirm your email button
            ViewState.CONFIRM_EMAIL -> {
                tvLocationSubtitle?.text = "Create a family account to use location tracking"
                // INVISIBLE keeps the create button's space in the layout, unlike the GONE used
                // for the login button in BEGIN.
                createButton?.visibility = View.INVISIBLE
                loginButton?.visibility = View.VISIBLE
                loginButton?.text = resources.getText(R.string.confirm_email)
                contentTextView.visibility = View.GONE
                createButton?.setOnClickListener(null)
                loginButton?.setOnClickListener {
                    startActivity(Intent(this@LocationIntroActivity, SyncVerifyEmailActivity::class.java))
                }
            }
            // Display a Begin button to share location
            ViewState.BEGIN -> {
                tvLocationSubtitle?.text = "Where's my family?\nAlways keep in touch with location"
                createButton?.visibility = View.VISIBLE
                loginButton?.visibility = View.GONE
                contentTextView.visibility = View.VISIBLE
                createButton?.text = "Share My Location"
                createButton?.setOnClickListener {
                    startMapActivityAndDismiss()
                }
                loginButton?.setOnClickListener(null)
            }
        }
    }

    /**
     * Sets the shown flag first, then, only if a family member is selected, writes the fixed
     * shareLocation and backgroundRefreshStatus values and saves the model; with no selection the
     * map still opens.
     */
    private fun startMapActivityAndDismiss() {
        localDataSource.hasShownLocationIntroView = true
        val selectedFamilyMember = dbDataSource.selectedFamilyMemberWithoutBitmap
        selectedFamilyMember?.let {
            it.shareLocation = 1
            it.backgroundRefreshStatus = 2
            dbDataSource.saveModel(it)
        }
        val intent = Intent(this@LocationIntroActivity, LocationMapActivity::class.java)
        intent.putExtra("SHOULD_REQUEST_PERMISSION", true)
        startActivity(intent)
        // Calls the overridden finish, so the slide-right exit animation plays.
        finish()
    }
}
