/*
 * A Robolectric test of InitialSetupActivity's new-family path. It taps through the welcome,
 * new-family, size and confirmation cards, then expects FamilyDialogActivity to be started for a
 * result in setup mode. It feeds back RESULT_OK as though the first member were saved. It then
 * polls until background photo saving ends, and compares database counts with those taken before.
 * restoreSetupFlag restores the process-wide flag afterwards.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import kotlinx.android.synthetic.main.activity_initial_setup.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InitialSetupActivityTest {

    private val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
    private val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
    private val passedInitialSetup = lds.hasPassedInitialSetup

    // The flag lives in the process-wide LocalDataSource; other tests expect it as it was.
    @After
    fun restoreSetupFlag() {
        lds.hasPassedInitialSetup = passedInitialSetup
    }

    // Each card slides out and the next one in over the main looper's clock.
    private fun tapAndAnimate(activity: InitialSetupActivity, view: android.view.View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun newFamilyOfFourCreatesTheFirstMemberThenThePlaceholdersAndCategories() {
        val controller = Robolectric.buildActivity(InitialSetupActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), InitialSetupActivity::class.java)).setup()
        val activity = controller.get()
        // Gives the entry animation a second before the first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tapAndAnimate(activity, activity.welcomeButton)
        tapAndAnimate(activity, activity.setupNewButton)
        // A single tap on increase. The counts below then expect placeholders up to Member 4 and
        // no Member 5.
        tapAndAnimate(activity, activity.increaseSizeButton)
        tapAndAnimate(activity, activity.confirmMemberSizeButton)
        tapAndAnimate(activity, activity.greatButton)

        // Holds both the intent and the request code that startActivityForResult was called with.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FamilyDialogActivity::class.java.name, dialog.intent.component?.className)
        assertEquals(InitialSetupActivity.FAMILY_DIALOG_RESULT, dialog.requestCode)
        assertTrue(dialog.intent.getBooleanExtra("IS_SETUP", false))
        // With a false default, these pass only if both extras were set to true.
        assertTrue(dialog.intent.getBooleanExtra("ONLY_SUBMIT", false))

        // The first member is saved by FamilyDialogActivity, which then answers OK.
        val defaults = AppConstants.WalletDefaultCategory.values().map { it.toString() }
        // Re-queries the database on each call. In order it returns the counts of Member 2, Member
        // 4 and Member 5, of default wallet categories, and of photo32 photos. Deltas are compared
        // because the shared database may already hold such rows.
        val counts = { listOf(db.getAllfamilyMembersWithoutBitmapInList().count { it.memberName == "Member 2" },
            db.getAllfamilyMembersWithoutBitmapInList().count { it.memberName == "Member 4" },
            db.getAllfamilyMembersWithoutBitmapInList().count { it.memberName == "Member 5" },
            db.walletCategories.count { it.categoryName in defaults },
            db.allBackgroundPhotos.count { it.imageName == "photo32" }) }
        val before = counts()
        // Delivers onActivityResult for the request code recorded with this intent.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent())
        // The stock photos are saved on a background thread, the last one being photo32.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Index 4 is the photo32 count. Its rise marks the end of background saving.
            if (counts()[4] > before[4]) break
            Thread.sleep(100)
        }

        assertTrue(lds.hasPassedInitialSetup)
        // For example, if before is [0, 0, 0, 0, 0] with N defaults, the expected list is [1, 1,
        // 0, N, 1].
        assertEquals(listOf(before[0] + 1, before[1] + 1, before[2], before[3] + defaults.size, before[4] + 1), counts())
    }
}
