/*
 * Checks the reset flow on SyncForgotPasswordActivity: for an existing account, typing its email
 * and clicking the button shows an alert dialog titled with R.string.sent.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.galbetra.familyorganizer.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncForgotPasswordActivityTest {

    @Test
    fun knownEmailGetsTheResetMail() {
        val email = "forgot${System.nanoTime()}@family.test"
        // The account is created first so the email is known, then signed out so the screen runs
        // with no current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()
        // SyncLoginActivity.startForgotPasswordActivity puts no extras.
        val activity = Robolectric.buildActivity(SyncForgotPasswordActivity::class.java).setup().get()

        activity.findViewById<EditText>(R.id.emailForgotEditText).setText(email)
        activity.findViewById<Button>(R.id.syncForgotButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The result is read from the latest alert dialog's title, compared with the sent string.
        assertEquals(activity.getString(R.string.sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
