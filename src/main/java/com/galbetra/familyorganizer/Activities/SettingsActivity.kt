/*
 * Acts as the view for the settings screen, and every click listener it installs forwards the tap
 * to a SettingsPresenter. It also exposes getters, setters and dialogs that the presenter calls
 * back into to read and update switches, labels and pickers. Permission results and activity
 * results come back through the Android callbacks and are turned into presenter notifications too.
 * The presenter must exist before any listener fires, so onCreate builds the layout, creates the
 * presenter and wires listeners, and only then reports completion. Music playback goes through the
 * single MediaPlayer held by the StartApp application object.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.galbetra.familyorganizer.Fragments.SelectionDialogFragment
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Presenter.SettingsPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; any access before that throws UninitializedPropertyAccessException,
     * and every listener and callback below reads it.
     */
    lateinit var settingsPresenter: SettingsPresenter

    /**
     * Of these request codes, only MUSIC_PICKER_RESULT_CODE and LOCATION_SHARING_RESULT_CODE are
     * passed to startActivityForResult here; permission results are matched against
     * PermissionManager's constants instead.
     */
    companion object {
        val WEATHER_PERMISSION_RESULT_CODE = 0
        val MUSIC_PICKER_RESULT_CODE = 1
        val MUSIC_PERMISSION_RESULT_CODE = 2
        val LOCATION_SHARING_RESULT_CODE = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.settingsToolbar))
        // The action bar title is blanked because the activity title is shown in the layout's own
        // TextView on the next line.
        supportActionBar?.setTitle("")
        findViewById<TextView>(R.id.settingsTitleTextView).text = title

        settingsPresenter = SettingsPresenter(this)
        initListeners()

        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)

        // Called last so the presenter can safely call back into the view setters, since the
        // layout and listeners already exist.
        settingsPresenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the music picker or the system settings
        // page.
        settingsPresenter.notifyPresenterOfOnResume()
    }

    private fun initListeners() {

        findViewById<RelativeLayout>(R.id.showWeatherContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowWeatherContainerClick()
        }
        // The switch ignores direct taps, so a tap lands on the container and the presenter sets
        // the switch state through setShowWeatherSelection.
        findViewById<Switch>(R.id.weatherSwitch).isClickable = false
        findViewById<LinearLayout>(R.id.weatherLocationContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfWeatherLocationContainerClick()
        }

        findViewById<LinearLayout>(R.id.unitContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowUnitContainerClick()
        }

        findViewById<RelativeLayout>(R.id.calendarContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowCalendarContainerClick()
        }

        findViewById<RelativeLayout>(R.id.selectMusicContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowMusicContainerClick()
        }

        findViewById<RelativeLayout>(R.id.passcodeContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowPasscodeContainerClick()
        }
        findViewById<Switch>(R.id.passcodeSwitch).isClickable = false
        // A View keeps one click listener, so this replaces the listener set on the same container
        // above; taps reach only notifyPresenterOfShowPasscodeSwitchClick.
        findViewById<RelativeLayout>(R.id.passcodeContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowPasscodeSwitchClick()
        }
        findViewById<TextView>(R.id.changePasscodeTextView).setOnClickListener {
            settingsPresenter.notifyPresenterOfChangePasscodeContainerClick()
        }

        findViewById<RelativeLayout>(R.id.notificationsContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfShowNotificationsContainerClick()
        }

        // Both the stop and play icons send the same notification, so the presenter alone decides
        // whether to start or stop.
        findViewById<ImageView>(R.id.stopMusicImageView).setOnClickListener {
            settingsPresenter.notifyPresenterOfStopPlayMusicClick()
        }

        findViewById<ImageView>(R.id.playMusicImageView).setOnClickListener {
            settingsPresenter.notifyPresenterOfStopPlayMusicClick()
        }

        findViewById<RelativeLayout>(R.id.playOnStartContainer).setOnClickListener {
            settingsPresenter.notifyPresenterOfPlayOnStartClick()
        }
        findViewById<Switch>(R.id.playOnStartSwitch).isClickable = false
    }

    /**
     * Listeners are attached only while the rows are visible and cleared with null when hidden, so
     * GONE rows carry no click handlers.
     */
    fun showLocationSettings(show: Boolean) {
        if (show) {
            findViewById<RelativeLayout>(R.id.locationSharingContainer).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.membersLocationContainer).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.locationSharingContainer).setOnClickListener {
                settingsPresenter.notifyPresenterOfLocationSharingContainerClick()
            }
            findViewById<RelativeLayout>(R.id.membersLocationContainer).setOnClickListener {
                settingsPresenter.notifyPresenterOfMembersLocationContainerClick()
            }

        } else {
            findViewById<RelativeLayout>(R.id.locationSharingContainer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.membersLocationContainer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.locationSharingContainer).setOnClickListener(null)
            findViewById<RelativeLayout>(R.id.membersLocationContainer).setOnClickListener(null)
        }
    }


    /**
     * exportType is the index preselected in the presenter's choices. For example, with exportType
     * 1, tapping item 0 and then OK sends 0, while OK with no tap sends 1. Cancel sends nothing.
     */
    fun openUnitDialog(exportType: Int) {

        // setup the alert builder
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.setting_select_unit))

        // add a radio button list
        val settingsChoices = settingsPresenter.settingsChoices

        var selectedUnit = exportType

        // Each radio tap only updates the local selectedUnit; the presenter hears about it only
        // when OK is pressed.
        builder.setSingleChoiceItems(settingsChoices, exportType) { dialog, which -> selectedUnit = which }

        // add OK and Cancel buttons
        builder.setPositiveButton("OK") { _, _ ->
            settingsPresenter.notifyPresenterOfUnitPicked(selectedUnit)
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        // create and show the alert dialog
        val dialog = builder.create()

        dialog.show()

    }

    /*
    getters and setters
     */
    fun getUnitTypeEditTextAndTag(): Int {
        // The tag is written together with the label in setUnitTypeEditTextAndTag; if it was never
        // set or is not an Int, the method returns 0.
        return findViewById<TextView>(R.id.unitSubTextView).tag as? Int ?: 0
    }
    fun getShowWeatherSelection(): Boolean {
        return findViewById<Switch>(R.id.weatherSwitch).isChecked
    }

    fun hasPasscode(): Boolean {
        return findViewById<Switch>(R.id.passcodeSwitch).isChecked
    }

    /**
     * Text and tag are always set together, so the getter returns the unit that matches the
     * displayed label.
     */
    fun setUnitTypeEditTextAndTag(text: String, unitType: Int) {
        findViewById<TextView>(R.id.unitSubTextView).text = text
        findViewById<TextView>(R.id.unitSubTextView).tag = unitType
    }

    fun setShowWeatherSelection(isChecked: Boolean) {
        findViewById<Switch>(R.id.weatherSwitch).isChecked = isChecked
    }

    fun setPasscodeSelection(isChecked: Boolean) {
        findViewById<Switch>(R.id.passcodeSwitch).isChecked = isChecked
    }

    fun setPasscodeChangeVisibility(visibility: Int) {
        findViewById<TextView>(R.id.changePasscodeTextView).visibility = visibility
    }

    fun openActivity(intent: Intent) {
        startActivity(intent)
    }

    /**
     * Opens the system details page for this app's package. On return, onActivityResult notifies
     * the presenter whatever the result code. If the launch throws, the exception is swallowed and
     * no notification follows.
     */
    fun startApplicationSettingsActivityForResult() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", applicationContext.packageName, null)
        intent.data = uri
        try {
            startActivityForResult(intent, LOCATION_SHARING_RESULT_CODE)
        } catch (e: Exception) {
            // ignore
        }

    }

    fun openMusicPicker(intent: Intent) {

        // The shared StartApp flag is set before leaving for the picker, even when no activity
        // resolves and nothing is started.
        StartApp.mustBypassPasscodeActivity = true

        // A null resolveActivity means no installed app handles the intent; then nothing starts
        // and no result callback arrives.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, MUSIC_PICKER_RESULT_CODE)
        }
    }

    fun setNotificationSelection(isEnabled: Boolean) {

        if (isEnabled)
            findViewById<TextView>(R.id.notificationsEnableDisableTextView).text = getString(R.string.settings_notifications_enabled)
        else
            findViewById<TextView>(R.id.notificationsEnableDisableTextView).text = getString(R.string.settings_notifications_disabled)
    }

    fun setLocationSharingSelection(isChecked: Boolean) {
        findViewById<Switch>(R.id.locationSharingSwitch).isChecked = isChecked
    }

    fun setMembersLocationSelection(isChecked: Boolean) {
        findViewById<Switch>(R.id.membersLocationSwitch).isChecked = isChecked
    }

    /**
     * Takes a View so it can serve as a click handler, and delegates to the default back handling,
     * which normally ends in finish() below.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    /**
     * The tapped position and the dismissal reach the presenter as separate notifications.
     */
    fun showWeatherLocationDialog(title: String, positiveButtonText: String, itemArray: Array<String>) {
        val selectionDialogFragment = SelectionDialogFragment.newInstance(title, itemArray, object : SelectionDialogFragment.SelectionDialogInterface {
            override fun onClick(position: Int) {
                settingsPresenter.notifyPresenterOfWeatherLocationSelection(position)
            }

            override fun onDismiss() {
                settingsPresenter.notifyPresenterOfWeatherLocationDialogDismissal()
            }
        })
        selectionDialogFragment.positiveButtonText = positiveButtonText
        selectionDialogFragment.show(supportFragmentManager, "Weather Dialog")
    }

    /**
     * Each branch acts only when the first grant result exists and is PERMISSION_GRANTED, and then
     * repeats the action that asked for the permission. An empty result array or a denial does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PermissionManager.WEATHER_PERMISSION_RESULT_CODE) {
            if (grantResults.firstOrNull() != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // After a weather permission grant, position 0 is submitted as if the first
                    // list item had been chosen.
                    settingsPresenter.notifyPresenterOfWeatherLocationSelection(0)
                }
            }
        } else if (requestCode == PermissionManager.MUSIC_PERMISSION_RESULT_CODE) {
            if (grantResults.firstOrNull() != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    settingsPresenter.notifyPresenterOfShowMusicContainerClick()
                }
            }
        } else if (requestCode == PermissionManager.REQUEST_CODE_FOR_CALENDAR) {
            if (grantResults.firstOrNull() != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    settingsPresenter.notifyPresenterOfShowCalendarContainerClick()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MUSIC_PICKER_RESULT_CODE) {
            // Any outcome other than RESULT_OK with a non-null Uri counts as a cancel, including
            // an OK result that carries no data.
            if (resultCode == RESULT_OK && data != null && data.data != null) {
                // data.data was checked for null in the condition just above.
                val uri = data.data!!
                settingsPresenter.notifyPresenterOfMusicSelection(uri)
            } else { // cancelled or nothing picked
                settingsPresenter.notifyPresenterOfMusicCancel()
            }
        } else if (requestCode == LOCATION_SHARING_RESULT_CODE) {
            // The presenter is notified whatever the resultCode, so it must re-read the state
            // itself.
            settingsPresenter.notifyPresenterOfApplicationSettingsActivityResult()
        }
    }

    /**
     * The dialog has no title or list, only the inflated input view. OK forwards the raw text,
     * which may be empty, and then closes the dialog. The soft keyboard is forced open as the
     * dialog is shown.
     */
    fun showEnterLocationForWeatherDialog() {
        val selectionDialogFragment = SelectionDialogFragment.newInstance(null, null, null)
        selectionDialogFragment.positiveButtonText = "OK"
        val enterLocationView = layoutInflater.inflate(R.layout.user_zipcode_input, null, false)
        val userLocationInput = enterLocationView.findViewById<EditText>(R.id.userLocationZipcodeInput)
        selectionDialogFragment.customView = enterLocationView

        selectionDialogFragment.customPosOnClick = DialogInterface.OnClickListener { dialog, whichButton ->
            settingsPresenter.notifyPresenterOfUserLocationQueryInput(userLocationInput.text.toString())
            dialog?.cancel()
        }
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        selectionDialogFragment.show(supportFragmentManager, "Weather Custom Location")
    }

    /**
     * reset() returns the shared player to its idle state from any state, so setDataSource is
     * allowed even after an earlier stop. prepare() blocks until the source is ready, and playback
     * loops. Any failure, such as an unreadable Uri, is swallowed, leaving the player silent with
     * no report to the caller.
     */
    fun playMusic(uri: Uri) {
        try {
            val app = application
            if (app is StartApp) {
                val mediaPlayer = app.mediaPlayer
                mediaPlayer.reset()
                mediaPlayer.setDataSource(applicationContext!!, uri)
                mediaPlayer.isLooping = true
                mediaPlayer.prepare()
                mediaPlayer.start()
            }

        } catch (e: Exception) {
            // ignore
        }

    }

    /**
     * After stop() the player cannot restart without a new prepare; playMusic handles this through
     * reset. Exceptions such as an illegal state are swallowed.
     */
    fun stopMusic() {
        try {
            val app = application
            if (app is StartApp) {
                val mediaPlayer = app.mediaPlayer
                mediaPlayer.stop()
            }
        } catch (e: Exception) {
            // ignore
        }

    }

    /**
     * Returns false when the application object is not StartApp.
     */
    fun isMusicPlaying(): Boolean {
        val app = application
        if (app is StartApp) {
            val mediaPlayer = app.mediaPlayer
            return mediaPlayer.isPlaying
        }
        return false
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish() so the exit uses the mirror of the slide animation set in
        // onCreate.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    /**
     * When nothing has focus, a new View that is not attached to any window is created so there is
     * still a view to pass. Otherwise focus is cleared before the keyboard is hidden through that
     * view's window token.
     */
    fun hideKeyboard() {
        var view = currentFocus
        if (view == null) {
            view = View(this)
        } else {
            view.clearFocus()
        }

        (getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                view.windowToken, 0)
    }

}
