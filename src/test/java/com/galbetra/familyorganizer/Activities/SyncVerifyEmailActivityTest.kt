/*
 * Drives the email-verification screen under Robolectric. A new account is created through the
 * Firebase Auth client, and the screen is built with no extras. The test checks three things: the
 * screen shows that account's address, a verify tap on an unverified address brings up the
 * not-verified dialog, and no other screen is started.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.galbetra.familyorganizer.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncVerifyEmailActivityTest {

    // Once verified, the screen goes on to the server sync; that part is not run here.
    @Test
    fun unverifiedEmailShowsNotVerifiedAndStays() {
        // The nanoTime suffix makes the address different on every run, so the account creation
        // never meets an address already in use.
        val email = "verify${System.nanoTime()}@family.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        // SyncCreateActivity.startVerifyActivity puts no extras.
        val activity = Robolectric.buildActivity(SyncVerifyEmailActivity::class.java).setup().get()
        assertEquals(email, activity.findViewById<TextView>(R.id.emailAddressTextView).text.toString())

        activity.findViewById<Button>(R.id.syncVerifyButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.not_verified_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
