/*
 * Presenter for the settings screen that keeps the SettingsActivity views in step with stored
 * preferences in LocalDataSource and with the selected family member's record in DBDataSource. The
 * activity forwards each click, pick or result to a notifyPresenterOf method. Most of these write
 * the new value to a store and then rerun an update method, which reads the store again and sets
 * the views, so the stores and not the views hold the real state. Weather location lookups run
 * through GoogleApiManager and come back through a LocationCallback that holds the presenter
 * weakly. Passcode, calendar, music and notification actions launch other activities through
 * intents built here.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.loader.content.CursorLoader

import com.galbetra.familyorganizer.Activities.AndroidCalendarActivity
import com.galbetra.familyorganizer.Activities.PasscodeActivity
import com.galbetra.familyorganizer.Activities.SettingsActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.GoogleApiManager
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp

import java.lang.ref.WeakReference

/**
 * Keeps a strong reference to the activity and reaches views through findViewById and the
 * activity's setters, so every method must run on the main thread while the activity's views
 * exist.
 */
class SettingsPresenter(val settingsActivity: SettingsActivity) {

    /**
     * Both stores are fetched with the application context, so these singletons never hold the
     * activity itself.
     */
    val localDataSource = LocalDataSource.getInstance(settingsActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(settingsActivity.applicationContext)
    val settingsChoices = arrayOf(
        settingsActivity.getString(R.string.settings_units_fahrenheit),
        settingsActivity.getString(R.string.settings_units_celsius)
    )

    /**
     * Each update reads only its own store values and views, so the order of these calls does not
     * change the result.
     */
    private fun populateUI() {
        updateWeatherFeatureAndLocationAndUnitUi()
        updateMusicUi()
        updateNotificationUi()
        updateLocationSharingUI()
        updateLocationHomeScreenUI()
    }

    /**
     * Refreshes every section on each resume, because changes made in other screens or in system
     * settings show up only after this. The passcode switch follows the stored selection, while
     * the change-passcode row depends on whether a passcode exists. These are two separate
     * sources, so they can disagree.
     */
    fun notifyPresenterOfOnResume() {
        populateUI()
        updateLocationSharingUI()
        val isPasscodeStateOn = localDataSource.passcodeSelection
        settingsActivity.setPasscodeSelection(isPasscodeStateOn)
        if (settingsActivity.hasPasscode()) {
            settingsActivity.setPasscodeChangeVisibility(View.VISIBLE)
        } else {
            settingsActivity.setPasscodeChangeVisibility(View.GONE)
        }
    }

    fun notifyPresenterOfOnCreateCompleted() {

    }

    /**
     * Negates the value the view shows now. This assumes the view has not flipped yet when the
     * click arrives. The store is written first, so the refresh below reads the new value.
     */
    fun notifyPresenterOfShowWeatherContainerClick() {
        val isWeatherOn = !settingsActivity.getShowWeatherSelection()
        localDataSource.isWeatherFeatureOn = isWeatherOn
        updateWeatherFeatureAndLocationAndUnitUi()
    }

    /**
     * With weather on, the location and unit rows are shown and filled from the store. With
     * weather off, both rows are hidden and their text is left as it was. For example, turning
     * weather off and then on again shows the stored values once more.
     */
    private fun updateWeatherFeatureAndLocationAndUnitUi() {

        val isWeatherOn = localDataSource.isWeatherFeatureOn
        settingsActivity.setShowWeatherSelection(isWeatherOn)

        if (isWeatherOn) {

            settingsActivity.findViewById<LinearLayout>(R.id.weatherLocationContainer).visibility =
                View.VISIBLE
            settingsActivity.findViewById<LinearLayout>(R.id.unitContainer).visibility =
                View.VISIBLE

            val isWeatherInFahrenheit = localDataSource.isWeatherOnFahrenheit
            val locationWeather = localDataSource.weatherLocation

            // The ordinal is passed as the tag. setUnit compares incoming identifiers against
            // these same ordinals.
            if (isWeatherInFahrenheit) {
                settingsActivity.setUnitTypeEditTextAndTag(
                    AppConstants.UnitType.Fahrenheit.toString(),
                    AppConstants.UnitType.Fahrenheit.ordinal
                )
            } else {
                settingsActivity.setUnitTypeEditTextAndTag(
                    AppConstants.UnitType.Celsius.toString(),
                    AppConstants.UnitType.Celsius.ordinal
                )
            }

            // Covers a location that was never set, and also the empty string written after a
            // failed lookup. Both show the placeholder text.
            if (locationWeather.isBlank() || locationWeather.isEmpty()) {

                settingsActivity.findViewById<TextView>(R.id.weatherLocationSubTextView)
                    .text =
                    settingsActivity.resources.getString(R.string.settings_not_yet_determine_location)
            } else {

                settingsActivity.findViewById<TextView>(R.id.weatherLocationSubTextView)
                    .text = locationWeather
            }
        } else {

            settingsActivity.findViewById<LinearLayout>(R.id.weatherLocationContainer).visibility =
                View.GONE
            settingsActivity.findViewById<LinearLayout>(R.id.unitContainer).visibility =
                View.GONE
        }
    }

    /**
     * The order of this array matters. Index 0 means automatic detection and index 1 means manual
     * entry in notifyPresenterOfWeatherLocationSelection.
     */
    fun notifyPresenterOfWeatherLocationContainerClick() {
        val menuTitle = settingsActivity.resources.getString(R.string.settings_weather_menu_title)
        val menuCancel = settingsActivity.resources.getString(R.string.cancel)
        val menuOption1 =
            settingsActivity.resources.getString(R.string.settings_weather_menu_option1)
        val menuOption2 =
            settingsActivity.resources.getString(R.string.settings_weather_menu_option2)

        val weatherChoices = arrayOf(menuOption1, menuOption2)
        settingsActivity.showWeatherLocationDialog(menuTitle, menuCancel, weatherChoices)
    }

    fun notifyPresenterOfWeatherLocationSelection(selectedIndex: Int) {
        // Any other index, such as one from a cancelled dialog, does nothing.
        when (selectedIndex) {
            0 -> {
                requestLocation()
            }
            1 -> {
                settingsActivity.showEnterLocationForWeatherDialog()
            }
        }
    }

    /**
     * With fine location permission the lookup runs asynchronously and reports to a new
     * LocationCallback. Without it, only the permission request under the weather result code is
     * made, and this call returns without any lookup.
     */
    fun requestLocation() {

        if (PermissionManager.checkFineLocationPermission(settingsActivity.applicationContext)) {
            GoogleApiManager.findUserLocation(
                settingsActivity.applicationContext,
                LocationCallback(
                    this
                )
            )
        } else {
            PermissionManager.requestFineLocationPermission(
                settingsActivity,
                PermissionManager.WEATHER_PERMISSION_RESULT_CODE
            )
        }
    }

    /**
     * The keyboard is hidden right away, without waiting for the asynchronous query to answer.
     */
    fun notifyPresenterOfUserLocationQueryInput(query: String) {
        GoogleApiManager.requestCityAndZipFromQuery(
            settingsActivity.applicationContext,
            query,
            LocationCallback(this)
        )
        settingsActivity.hideKeyboard()
    }

    /**
     * Every cached daily weather model is deleted whenever the location changes, so no forecast
     * for the previous location stays in the database. The location is stored before the refresh
     * so the refresh shows the new value.
     */
    private fun storeZipDeleteWeatherModelsAndUpdateWeatherUi(zipCode: String) {
        localDataSource.weatherLocation = zipCode
        dbDataSource.deleteAllDailyWeatherModels()
        updateWeatherFeatureAndLocationAndUnitUi()
    }

    // Holds the presenter weakly so a pending location lookup does not keep the screen alive
    class LocationCallback(settingsPresenter: SettingsPresenter) : GoogleApiManager.GoogleApiManagerInterface {

        /**
         * If the presenter has been garbage collected before the result arrives, get() returns
         * null and the result is dropped.
         */
        var weakReferencePresenter = WeakReference(settingsPresenter)

        override fun onSuccessfulResult(cityZip: String) {

            weakReferencePresenter.get()?.storeZipDeleteWeatherModelsAndUpdateWeatherUi(cityZip)
        }

        override fun onFailedResult() {
            // A failed lookup clears the stored location and the cached weather models, just as a
            // successful empty result would, and the row then shows the placeholder.
            weakReferencePresenter.get()?.storeZipDeleteWeatherModelsAndUpdateWeatherUi("")
        }
    }

    fun notifyPresenterOfWeatherLocationDialogDismissal() {

    }

    fun notifyPresenterOfShowUnitContainerClick() {
        // Passes back the unit text and tag the activity currently shows. A pick returns through
        // notifyPresenterOfUnitPicked.
        settingsActivity.openUnitDialog(settingsActivity.getUnitTypeEditTextAndTag())
    }

    fun notifyPresenterOfShowCalendarContainerClick() {

        // The calendar screen opens only when permission is already granted. Otherwise this click
        // only requests the permission.
        if (PermissionManager.checkCalendarPermission(settingsActivity.applicationContext)) {
            val intent = Intent(settingsActivity, AndroidCalendarActivity::class.java)
            settingsActivity.openActivity(intent)
        } else {

            PermissionManager.requestCalendarPermission(settingsActivity, PermissionManager.REQUEST_CODE_FOR_CALENDAR)
        }
    }

    fun notifyPresenterOfShowMusicContainerClick() {

        if (PermissionManager.checkMusicPermission(settingsActivity.applicationContext)) {

            // Asks the system picker for an audio item from external media. The picked URI comes
            // back through notifyPresenterOfMusicSelection.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            settingsActivity.openMusicPicker(intent)
        } else {
            PermissionManager.requestMusicPermission(
                settingsActivity,
                PermissionManager.MUSIC_PERMISSION_RESULT_CODE
            )
        }
    }

    /**
     * The "passcode_state" extra carries the enum ordinal, so PasscodeActivity must read it with
     * the same key and enum order. With an existing passcode this opens the turn-off flow, and
     * without one it opens setup.
     */
    fun notifyPresenterOfShowPasscodeContainerClick() {
        val intent = Intent(settingsActivity, PasscodeActivity::class.java)

        if (settingsActivity.hasPasscode())
            intent.putExtra(
                "passcode_state",
                AppConstants.PasscodeStates.TurnOffPasscode.ordinal
            )
        else
            intent.putExtra(
                "passcode_state",
                AppConstants.PasscodeStates.SetPasscode.ordinal
            )
        settingsActivity.openActivity(intent)
    }

    /**
     * Builds the same intent as the container click, so the row and its switch behave the same
     * way.
     */
    fun notifyPresenterOfShowPasscodeSwitchClick() {
        val intent = Intent(settingsActivity, PasscodeActivity::class.java)

        if (settingsActivity.hasPasscode())
            intent.putExtra(
                "passcode_state",
                AppConstants.PasscodeStates.TurnOffPasscode.ordinal
            )
        else
            intent.putExtra(
                "passcode_state",
                AppConstants.PasscodeStates.SetPasscode.ordinal
            )

        settingsActivity.openActivity(intent)
    }

    /**
     * Changing the passcode always starts by asking for the old one.
     */
    fun notifyPresenterOfChangePasscodeContainerClick() {
        val intent = Intent(settingsActivity, PasscodeActivity::class.java)
        intent.putExtra(
            "passcode_state",
            AppConstants.PasscodeStates.EnterOldPasscode.ordinal
        )
        settingsActivity.openActivity(intent)
    }

    fun notifyPresenterOfShowNotificationsContainerClick() {
        // Opens the system settings page for this app's notification channel.
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, settingsActivity.packageName)

        val manager = settingsActivity.getSystemService(NotificationManager::class.java)
        manager?.let {
            // The channel id must match the id the channel was created with elsewhere in the app.
            val channel = it.getNotificationChannel("notification_family_and_reminder_channel_id")
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
        }
        // Returning from system settings should not ask for the passcode again
        StartApp.mustBypassPasscodeActivity = true
        settingsActivity.openActivity(intent)
    }

    /**
     * Returns true only when the notification service is available and the channel's importance is
     * anything other than IMPORTANCE_NONE. If there is no manager, the result is false.
     */
    fun isNotificationOnInSystemSettings(): Boolean {

        val manager = settingsActivity.getSystemService(NotificationManager::class.java)
        manager?.let {

            val channel = it.getNotificationChannel("notification_family_and_reminder_channel_id")
            return channel.importance != NotificationManager.IMPORTANCE_NONE
        }
        return false
    }

    fun notifyPresenterOfUnitPicked(unitIdentifier: Int) {

        setUnit(unitIdentifier)
    }

    fun setUnit(unitIdentifier: Int) {

        // Only the Fahrenheit and Celsius ordinals are handled. Any other identifier leaves both
        // the view and the stored unit unchanged.
        if (unitIdentifier == AppConstants.UnitType.Fahrenheit.ordinal) {
            settingsActivity.setUnitTypeEditTextAndTag(
                AppConstants.UnitType.Fahrenheit.toString(),
                unitIdentifier
            )
            localDataSource.isWeatherOnFahrenheit = true
        } else if (unitIdentifier == AppConstants.UnitType.Celsius.ordinal) {
            settingsActivity.setUnitTypeEditTextAndTag(
                AppConstants.UnitType.Celsius.toString(),
                unitIdentifier
            )
            localDataSource.isWeatherOnFahrenheit = false
        }
    }

    /**
     * Plays whatever URI is stored after the lookup. If the lookup threw an exception, that is the
     * previously stored URI, and if nothing is stored, nothing plays and the play-on-start row
     * stays as it was.
     */
    fun notifyPresenterOfMusicSelection(uri: Uri) {

        storeMusicDataUriAndTitle(uri)
        localDataSource.selectedMusicUri?.let {
            settingsActivity.playMusic(it)
            settingsActivity.findViewById<RelativeLayout>(R.id.playOnStartContainer).visibility =
                View.VISIBLE
        }
    }

    /**
     * Clears all three music preferences and stops playback, but does not refresh the music views
     * itself.
     */
    fun notifyPresenterOfMusicCancel() {
        localDataSource.selectedMusicUri = null
        localDataSource.selectedMusicTitle = ""
        localDataSource.isPlayOnStartOn = false
        settingsActivity.stopMusic()
    }

    /**
     * Runs after the user returns from the app settings page. With fine location granted, the
     * selected member gets locationStatus 3, shareLocation 1 and backgroundRefreshStatus 2, and
     * the home-screen switch turns on. Without it, the member gets 2, 0 and 1, and the switch
     * turns off. If no member is selected, nothing changes.
     */
    fun notifyPresenterOfApplicationSettingsActivityResult() {

        if (PermissionManager.checkFineLocationPermission(settingsActivity.applicationContext)) {

            dbDataSource.getSelectedFamilyMemberWithoutBitmap()?.let {

                it.locationStatus = 3
                it.shareLocation = 1
                it.backgroundRefreshStatus = 2
                dbDataSource.saveModel(it)
                settingsActivity.setMembersLocationSelection(true)
            }
        } else {

            dbDataSource.getSelectedFamilyMemberWithoutBitmap()?.let {

                it.locationStatus = 2
                it.shareLocation = 0
                it.backgroundRefreshStatus = 1
                dbDataSource.saveModel(it)
                settingsActivity.setMembersLocationSelection(false)
            }
        }
    }

    private fun updateNotificationUi() {

        settingsActivity.setNotificationSelection(isNotificationOnInSystemSettings())
    }

    /**
     * The play and stop icons are always set as a pair, one visible and one invisible, depending
     * on whether music is playing. The play-on-start row is only hidden here. Only a music
     * selection makes it visible again. The switch is set from the store in every case.
     */
    private fun updateMusicUi() {

        val musicUri = localDataSource.selectedMusicUri
        val musicTitle = localDataSource.selectedMusicTitle
        val isPlayOnStart = localDataSource.isPlayOnStartOn

        if (musicUri != null) {

            settingsActivity.findViewById<TextView>(R.id.musicSubTextView).text = musicTitle
            settingsActivity.findViewById<ImageView>(R.id.playMusicImageView).visibility =
                View.VISIBLE

            if (settingsActivity.isMusicPlaying()) {
                settingsActivity.findViewById<ImageView>(R.id.stopMusicImageView).visibility =
                    View.VISIBLE
                settingsActivity.findViewById<ImageView>(R.id.playMusicImageView).visibility =
                    View.INVISIBLE
            } else {
                settingsActivity.findViewById<ImageView>(R.id.stopMusicImageView).visibility =
                    View.INVISIBLE
                settingsActivity.findViewById<ImageView>(R.id.playMusicImageView).visibility =
                    View.VISIBLE
            }
        } else {

            settingsActivity.findViewById<TextView>(R.id.musicSubTextView).text =
                settingsActivity.resources.getString(R.string.settings_select_music)
            settingsActivity.findViewById<RelativeLayout>(R.id.playOnStartContainer).visibility =
                View.GONE
            settingsActivity.findViewById<ImageView>(R.id.playMusicImageView).visibility =
                View.INVISIBLE
            settingsActivity.findViewById<ImageView>(R.id.stopMusicImageView).visibility =
                View.INVISIBLE
        }
        settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isChecked = isPlayOnStart
    }

    /**
     * Runs the query synchronously on the calling thread. It rebuilds the URI from the row id on
     * EXTERNAL_CONTENT_URI, so the stored URI has the form of the external media table plus the
     * id, for example id 42 gives that URI ending in /42. Any exception is swallowed, and the
     * previously stored values remain.
     */
    private fun storeMusicDataUriAndTitle(uri: Uri) {
        try {

            val projection =
                arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST)
            val cursorLoader = CursorLoader(settingsActivity.applicationContext, uri, projection, null, null, null)
            cursorLoader.loadInBackground()?.use {
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                // Only the first row of the result is read.
                it.moveToFirst()
                val id = it.getLong(idIndex)
                val musicUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                val title = it.getString(titleIndex)
                // A null title leaves the previous title in place, while the URI is still
                // replaced.
                title?.let { localDataSource.selectedMusicTitle = it }
                localDataSource.selectedMusicUri = musicUri
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Toggles playback, then refreshes so the play and stop icons match the new state.
     */
    fun notifyPresenterOfStopPlayMusicClick() {

        if (settingsActivity.isMusicPlaying())
            settingsActivity.stopMusic()
        else
            localDataSource.selectedMusicUri?.let { settingsActivity.playMusic(it) }
        updateMusicUi()
    }

    fun notifyPresenterOfPlayOnStartClick() {
        // Negates the switch state, on the assumption that the switch has not toggled yet when
        // this handler runs.
        val isPlayOnStartSwitchOn = !settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isChecked
        localDataSource.isPlayOnStartOn = isPlayOnStartSwitchOn
        updateMusicUi()
    }

    /**
     * Turning sharing on writes it to the member record before the permission is checked. Without
     * permission a dialog offers the app settings page, the switch is left off, and the final
     * state is settled in notifyPresenterOfApplicationSettingsActivityResult. Turning sharing off
     * updates the switch and the record straight away.
     */
    fun notifyPresenterOfLocationSharingContainerClick() {

        val isLocationSharingSwitchOn = settingsActivity.findViewById<Switch>(R.id.locationSharingSwitch).isChecked

        if (!isLocationSharingSwitchOn) {

            updateLocationSharingForCurrentMember(true)

            if (!PermissionManager.checkFineLocationPermission(settingsActivity)) {

                val builder = AlertDialog.Builder(settingsActivity)
                builder.setTitle("Settings")
                builder.setMessage("You need to go to settings to enable Location Sharing")
                builder.setCancelable(false)
                builder.setNegativeButton("Cancel", null)
                builder.setPositiveButton("Settings") { _, _ -> settingsActivity.startApplicationSettingsActivityForResult() }
                builder.create().show()
            } else {
                settingsActivity.setLocationSharingSelection(true)
            }
        } else {

            settingsActivity.setLocationSharingSelection(false)
            updateLocationSharingForCurrentMember(false)
        }
    }

    fun notifyPresenterOfMembersLocationContainerClick() {
        // This preference lives in LocalDataSource and not in the member record.
        val isSwitchOn = !settingsActivity.findViewById<Switch>(R.id.membersLocationSwitch).isChecked
        settingsActivity.setMembersLocationSelection(isSwitchOn)
        updateLocationHomeScreenForCurrentMember(isSwitchOn)
    }

    /**
     * Location settings are shown only when a selected member exists. The sharing switch follows
     * that member's locationSharingAllowed(), and it is false when there is no member.
     */
    private fun updateLocationSharingUI() {

        if (dbDataSource.getSelectedFamilyMemberWithoutBitmap() != null)
            settingsActivity.showLocationSettings(true)
        else
            settingsActivity.showLocationSettings(false)

        dbDataSource.getSelectedFamilyMemberWithoutBitmap()?.let {
            settingsActivity.setLocationSharingSelection(it.locationSharingAllowed())
        } ?: settingsActivity.setLocationSharingSelection(false)
    }

    /**
     * Writes the same shareLocation and backgroundRefreshStatus pairs as the activity-result
     * handler (1 and 2 for on, 0 and 1 for off) and leaves locationStatus untouched. If no member
     * is selected, nothing is saved.
     */
    private fun updateLocationSharingForCurrentMember(isLocationSharingSwitchOn: Boolean) {

        dbDataSource.getSelectedFamilyMemberWithBitmap()?.let {

            it.shareLocation = if (isLocationSharingSwitchOn) 1 else 0
            it.backgroundRefreshStatus =
                if (isLocationSharingSwitchOn) 2 else 1
            dbDataSource.saveModel(it)
        }
    }

    /**
     * Reflects the stored home-screen preference, which
     * notifyPresenterOfMembersLocationContainerClick writes through the method below.
     */
    private fun updateLocationHomeScreenUI() {
        settingsActivity.setMembersLocationSelection(localDataSource.showMembersLocation)
    }

    private fun updateLocationHomeScreenForCurrentMember(showLocationOn: Boolean) {

        localDataSource.showMembersLocation = showLocationOn
    }
}
