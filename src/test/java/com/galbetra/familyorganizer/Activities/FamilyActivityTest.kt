/*
 * A Robolectric test of FamilyActivity's stop syncing path. It signs in a new user and saves a
 * member that holds this device's token. It then marks that member as the one selected locally,
 * triggers stop syncing through the presenter and confirms the dialog. Afterwards the user must be
 * signed out, no member may be selected, and the token must be gone from the stored member.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FamilyActivityTest {

    @Test
    fun stopSyncingLogsOutAndFreesThisDevice() {
        val app = RuntimeEnvironment.getApplication()
        val db = DBDataSource.getInstance(app)
        val lds = LocalDataSource.getInstance(app)
        // nanoTime keeps the address unique, because the auth instance and the database are shared
        // across tests.
        val email = "stop${System.nanoTime()}@family.test"
        val auth = FirebaseAuth.getInstance()
        // The auth calls' results are not awaited. The test relies on them having taken effect
        // before the activity is built.
        auth.createUserWithEmailAndPassword(email, "secret1")
        auth.markEmailVerified(email)
        auth.signInWithEmailAndPassword(email, "secret1")
        val member = db.createNewFamilyMember()
        member.memberName = "Member Test Stop"
        member.setBirthday(Calendar.getInstance().apply { add(Calendar.YEAR, -30) }.time)
        member.firebaseTokens.add("token-stop")
        val memberId = db.saveModel(member)
        // The same token is set locally and stored on the member. This ties the device to that
        // member, and the last assertion checks that exactly this token was removed.
        lds.currentFirebaseToken = "token-stop"
        lds.selectedFamilyMemberId = memberId
        val activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()

        // "Stop syncing" in the logged-in bottom sheet, then the confirmation.
        activity.familyPresenter.notifyPresenterOfStopSyncing()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the confirmation finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(auth.currentUser)
        assertNull(lds.selectedFamilyMemberId)
        assertFalse(db.getFamilyMemberFromDocumentId(memberId).firebaseTokens.contains("token-stop"))
    }
}
