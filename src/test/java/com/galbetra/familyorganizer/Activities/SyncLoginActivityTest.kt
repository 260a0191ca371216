package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncLoginActivityTest {

    private fun loginWith(email: String, password: String): SyncLoginActivity {
        // FamilyActivity.startLoginActivity puts no extras.
        val activity = Robolectric.buildActivity(SyncLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailLoginEditText).setText(email)
        activity.findViewById<EditText>(R.id.passwordLoginEditText).setText(password)
        activity.findViewById<Button>(R.id.syncLoginButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    // A verified account goes on to the server sync; the unverified one stays local.
    @Test
    fun unverifiedAccountSignsInAndGoesToVerification() {
        val email = "login${System.nanoTime()}@family.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()

        val activity = loginWith(email, "secret1")

        assertEquals(SyncVerifyEmailActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
        assertEquals(email, LocalDataSource.getInstance(RuntimeEnvironment.getApplication()).mainEmail)
    }

    @Test
    fun wrongPasswordShowsTheInvalidLoginDialog() {
        val email = "wrongpw${System.nanoTime()}@family.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()

        val activity = loginWith(email, "secret2")

        assertEquals(activity.getString(R.string.invalid_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
