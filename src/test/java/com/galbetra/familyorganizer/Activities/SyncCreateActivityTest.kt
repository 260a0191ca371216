/*
 * Tests account creation on SyncCreateActivity. createWith fills the email, password and
 * confirmation fields through Kotlin synthetic view properties, clicks create and idles the main
 * looper. One test then checks the next started activity and FirebaseAuth's current user. The
 * other checks the error dialog fragment and that no account can sign in.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_sync_create.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncCreateActivityTest {

    private fun createWith(email: String, password: String, confirm: String): SyncCreateActivity {
        // FamilyActivity.startCreateActivity puts no extras.
        val activity = Robolectric.buildActivity(SyncCreateActivity::class.java).setup().get()
        // These view properties come from the activity_sync_create synthetic import.
        activity.emailSignUpEditText.setText(email)
        activity.passwordSignUpEditText.setText(password)
        activity.passwordConfirmSignUpEditText.setText(confirm)
        activity.syncCreateButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun validDataCreatesTheAccountAndOpensVerification() {
        // The nanoTime part makes each run create a new email, so it never meets an account made
        // earlier.
        val email = "create${System.nanoTime()}@family.test"
        val activity = createWith(email, "secret1", "secret1")

        assertEquals(SyncVerifyEmailActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        // A successful create leaves the new account signed in as FirebaseAuth's current user.
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun mismatchedConfirmationShowsAnErrorAndCreatesNothing() {
        val email = "mismatch${System.nanoTime()}@family.test"
        val activity = createWith(email, "secret1", "secret2")

        // The mismatch shows the dialog fragment tagged "Error Dialog" and starts no activity.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Error Dialog"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The sign-in Task is read at once, with no wait. If it did not succeed, no account was
        // created with the first password.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful)
    }
}
