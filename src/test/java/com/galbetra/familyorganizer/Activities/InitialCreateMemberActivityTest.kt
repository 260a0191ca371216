/*
 * A Robolectric test of InitialCreateMemberActivity. It saves a member without a birthday and
 * opens the screen. It then presses complete, confirm and not now, idling a second after each
 * press. Finally it checks that the setup flag is set and that MainActivity was started without
 * animation while this screen finishes. restoreSetupFlag puts the flag back after each test.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import kotlinx.android.synthetic.main.activity_initial_create_member.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class InitialCreateMemberActivityTest {

    private val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
    /**
     * Read when the test instance is built, before the test runs, so restoreSetupFlag can put back
     * the value from before the test.
     */
    private val passedCreateMember = lds.hasPassedInitialCreateMember

    // The flag lives in the process-wide LocalDataSource; other tests expect it as it was.
    @After
    fun restoreSetupFlag() {
        lds.hasPassedInitialCreateMember = passedCreateMember
    }

    @Test
    fun skippingIncompleteMembersAndNotNowOpensMain() {
        // A placeholder member without a birthday, as the first-run setup leaves them.
        val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
        val member = db.createNewFamilyMember()
        member.memberName = "Placeholder " + UUID.randomUUID()
        db.saveModel(member)
        val activity = Robolectric.buildActivity(InitialCreateMemberActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), InitialCreateMemberActivity::class.java)).setup().get()
        // Lets the activity finish loading members before the first click.
        shadowOf(Looper.getMainLooper()).idle()

        activity.completeButton.performClick()
        // Each press is followed by a second of looper time so the card transitions complete
        // before the next button is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.completeConfirmButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.notNowButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(lds.hasPassedInitialCreateMember)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The default is true, so this passes only if ANIMATION_NEEDED was put in the intent as
        // false.
        assertFalse(main.getBooleanExtra("ANIMATION_NEEDED", true))
        assertTrue(activity.isFinishing)
    }
}
