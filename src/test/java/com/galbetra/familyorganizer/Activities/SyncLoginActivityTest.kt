/*
 * Covers sign-in on SyncLoginActivity. loginWith fills email and password, clicks login and idles
 * the main looper. Each test first creates the account with FirebaseAuth and signs out, so the
 * activity performs a fresh sign-in. The unverified account opens SyncVerifyEmailActivity and
 * saves mainEmail. A wrong password shows the invalid-login dialog. The verified account is run
 * against TestServers: a document put in before login must reach the local database, and a
 * schedule saved after login must reach the server.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.galbetra.familyorganizer.DB.CouchbaseManager
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.TestServers
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date
import java.util.UUID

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
        // The nanoTime part gives each run a new account, so no earlier account shares this email.
        val email = "login${System.nanoTime()}@family.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()

        val activity = loginWith(email, "secret1")

        assertEquals(SyncVerifyEmailActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
        // A successful sign-in also stores the email as mainEmail in LocalDataSource.
        assertEquals(email, LocalDataSource.getInstance(RuntimeEnvironment.getApplication()).mainEmail)
    }

    @Test
    fun wrongPasswordShowsTheInvalidLoginDialog() {
        val email = "wrongpw${System.nanoTime()}@family.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()

        val activity = loginWith(email, "secret2")

        // The wrong password is reported by an alert dialog titled with the invalid_title string,
        // and no activity is started.
        assertEquals(activity.getString(R.string.invalid_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun verifiedAccountPullsAndPushesTheFamilysDocumentsThroughTheSyncServer() {
        // use closes the servers when the block ends, even if an assertion fails.
        TestServers().use { servers ->
            val email = "sync${System.nanoTime()}@family.test"
            val auth = FirebaseAuth.getInstance()
            auth.createUserWithEmailAndPassword(email, "secret1")
            // The channel is the uid of the account just created, read while it is still signed
            // in.
            val channel = auth.currentUser!!.uid
            auth.markEmailVerified(email)
            auth.signOut()
            // A to-do that another device of the family put in this account's channel.
            val remoteId = "todo-" + UUID.randomUUID()
            // The document's cblChannel lists this account's uid, so it belongs to the channel the
            // login syncs.
            servers.request("PUT", "/family_organizer/$remoteId", """{"type":"DOC_TYPE_TODO","toDoName":"Feed the cat","cblChannel":["$channel"]}""")
            val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
            try {
                val activity = loginWith(email, "secret1")
                // The login must first start its next activity before the pulled document is
                // looked for.
                assertTrue(waitFor(300) { shadowOf(activity).nextStartedActivity != null })
                // The pulled document is read by id from the local Couchbase store.
                assertEquals("Feed the cat", CouchbaseManager.getInstance(activity).getDocumentForId(remoteId).getProperty("toDoName"))

                // An event added on this device reaches the server.
                val schedule = db.createNewSchedule()
                schedule.scheduleName = "Dentist " + UUID.randomUUID()
                schedule.startGMT = Date()
                schedule.endGMT = Date()
                val id = db.saveModel(schedule)
                // The server copy is fetched by the schedule's id and its response text searched
                // for the unique name.
                assertTrue(waitFor(300) { servers.request("GET", "/family_organizer/$id", null).second.contains(schedule.scheduleName) })
            } finally {
                // Sync is stopped and the user signed out in finally, so neither carries past this
                // test when an assertion fails.
                db.stopSync()
                auth.signOut()
            }
        }
    }
}
