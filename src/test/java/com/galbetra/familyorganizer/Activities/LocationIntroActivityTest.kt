/*
 * Checks that a signed-in user with a verified e-mail who taps the intro's button turns on
 * location sharing for the selected family member and is sent on to LocationMapActivity with the
 * permission request flag set. The test saves a new member and makes it LocalDataSource's selected
 * member. It then creates, verifies and signs in an account through FirebaseAuth before starting
 * the activity. The finally block signs out and restores the intro flag and the earlier selection,
 * since the singleton keeps them for later tests.
 */
package com.galbetra.familyorganizer.Activities

import android.view.View
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LocationIntroActivityTest {

    @Test
    fun verifiedUserStartsSharingAndGoesToTheMap() {
        val app = RuntimeEnvironment.getApplication()
        val localDataSource = LocalDataSource.getInstance(app)
        val db = DBDataSource.getInstance(app)
        val member = db.createNewFamilyMember()
        member.memberName = "Intro member ${System.nanoTime()}"
        member.birthday = Date(0)
        // saveModel returns the document id that the activity later reads back through
        // selectedFamilyMemberId.
        val id = db.saveModel(member)
        val previousSelected = localDataSource.selectedFamilyMemberId
        localDataSource.selectedFamilyMemberId = id
        // The account is created and its e-mail verified outside the app, as the stand-in allows.
        val email = "intro${System.nanoTime()}@example.com"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret123")
        auth.markEmailVerified(email)
        auth.signInWithEmailAndPassword(email, "secret123")
        try {
            val activity = Robolectric.buildActivity(LocationIntroActivity::class.java).setup().get()

            activity.findViewById<View>(R.id.createFamilyButton).performClick()

            assertTrue(localDataSource.hasShownLocationIntroView)
            // shareLocation is stored as a number; after the tap it must be 1.
            assertEquals(1, db.getFamilyMemberFromDocumentId(id).shareLocation.toInt())
            // nextStartedActivity takes the intent the activity tried to start, since Robolectric
            // does not launch it.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(LocationMapActivity::class.java.name, next.component?.className)
            assertTrue(next.getBooleanExtra(LocationMapActivity.SHOULD_REQUEST_PERMISSION, false))
            assertTrue(activity.isFinishing)
        } finally {
            auth.signOut()
            localDataSource.hasShownLocationIntroView = false
            localDataSource.selectedFamilyMemberId = previousSelected
        }
    }
}
