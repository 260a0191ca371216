/*
 * Drives SettingsActivity rows with clicks and checks what they write to the LocalDataSource and
 * DBDataSource singletons, or which activity they start. Permissions are granted through the
 * application shadow before the activity is built. With fine location granted, the location row
 * turns sharing on directly; without it, a dialog leads to the app-details settings screen. Tests
 * that change selectedFamilyMemberId restore the earlier value in finally, so other tests in the
 * same JVM keep their selection.
 */
package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val localDataSource = LocalDataSource.getInstance(app)

    @Test
    fun weatherIsTurnedOnAndSwitchedToCelsius() {
        // Both preferences start from known values, so each click below has a single expected
        // result.
        localDataSource.isWeatherFeatureOn = false
        localDataSource.isWeatherOnFahrenheit = true
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.showWeatherContainer).performClick()
        assertTrue(localDataSource.isWeatherFeatureOn)
        // Turning weather on also reveals the unit row, which the next step clicks.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.unitContainer).visibility)

        activity.findViewById<View>(R.id.unitContainer).performClick()
        // The latest dialog is cast to the androidx AlertDialog, so the test fails with a cast
        // error if a platform dialog is shown instead.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The Celsius ordinal is used as the list position, so the choices must appear in UnitType
        // order.
        dialog.listView.performItemClick(null, AppConstants.UnitType.Celsius.ordinal, 0)
        // The choice is applied only when the positive button is clicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(localDataSource.isWeatherOnFahrenheit)
    }

    @Test
    fun musicRowOpensTheAudioPicker() {
        // The audio read permission is granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // Registers an activity that answers the pick intent, so the package manager can resolve
        // it.
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.music"; name = "Picker" }
        })
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.selectMusicContainer).performClick()

        // nextStartedActivityForResult returns both the intent and its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The static flag is shared by every test in the JVM, so it is put back to false here.
        StartApp.mustBypassPasscodeActivity = false
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, started.intent.data)
        assertEquals(SettingsActivity.MUSIC_PICKER_RESULT_CODE, started.requestCode)
    }

    @Test
    fun locationSharingAndMembersOnTodayAreTurnedOnForTheSelectedMember() {
        val db = DBDataSource.getInstance(app)
        val member = db.createNewFamilyMember()
        member.memberName = "Settings location ${System.nanoTime()}"
        // Each new member is saved with a birthday of the epoch, Date(0).
        member.birthday = Date(0)
        val id = db.saveModel(member)
        val previousSelected = localDataSource.selectedFamilyMemberId
        localDataSource.selectedFamilyMemberId = id
        localDataSource.showMembersLocation = false
        // Fine location is granted, so the location row can turn sharing on without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        try {
            val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

            activity.findViewById<View>(R.id.locationSharingContainer).performClick()
            activity.findViewById<View>(R.id.membersLocationContainer).performClick()

            // shareLocation is stored as a number, and 1 means sharing is on for the selected
            // member.
            assertEquals(1, db.getFamilyMemberFromDocumentId(id).shareLocation.toInt())
            assertTrue(activity.findViewById<Switch>(R.id.locationSharingSwitch).isChecked)
            // The members-location row sets its preference independently of the sharing row.
            assertTrue(localDataSource.showMembersLocation)
        } finally {
            localDataSource.selectedFamilyMemberId = previousSelected
        }
    }

    @Test
    fun locationSharingWithoutPermissionSendsTheUserToAppSettings() {
        val db = DBDataSource.getInstance(app)
        val member = db.createNewFamilyMember()
        member.memberName = "Settings no permission ${System.nanoTime()}"
        member.birthday = Date(0)
        val id = db.saveModel(member)
        val previousSelected = localDataSource.selectedFamilyMemberId
        localDataSource.selectedFamilyMemberId = id
        try {
            val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

            activity.findViewById<View>(R.id.locationSharingContainer).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // Without permission the switch stays off, and the user is sent to the system screen
            // instead.
            assertFalse(activity.findViewById<Switch>(R.id.locationSharingSwitch).isChecked)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
            // The request code marks the return from the settings screen as the location-sharing
            // one.
            assertEquals(SettingsActivity.LOCATION_SHARING_RESULT_CODE, started.requestCode)
        } finally {
            localDataSource.selectedFamilyMemberId = previousSelected
        }
    }
}
