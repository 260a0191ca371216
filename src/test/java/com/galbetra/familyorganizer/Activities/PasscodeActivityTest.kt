/*
 * Exercises the passcode screen along the path a user takes. Each flow starts SettingsActivity,
 * clicks a row, and launches PasscodeActivity with the intent Settings started. It then types
 * digits by clicking the PinLockView's key views. Results are read from the LocalDataSource
 * singleton and the static StartApp.mustBypassPasscodeActivity flag, which both outlive a single
 * test; clearPasscode resets them after every test. The activity's state is compared with
 * PasscodeStates ordinals to show which step the screen is on.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.andrognito.pinlockview.PinLockView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasscodeActivityTest {
    /**
     * This is the same singleton the activities write to, so the assertions read what the screens
     * stored.
     */
    private val localDataSource = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun clearPasscode() {
        // @After runs even when a test fails, so a stored passcode never carries into the next
        // test.
        localDataSource.passcodeSelection = false
        localDataSource.passcodeString = ""
        StartApp.mustBypassPasscodeActivity = false
    }

    /** Taps the digit keys of the PinLockView, as a user would. */
    private fun PasscodeActivity.type(pin: String) {
        // The PinLockView's children are treated as rows, each a ViewGroup of key views. For each
        // digit, all keys are flattened and the first TextView whose text equals that digit is
        // clicked. first throws if no key shows the digit, and the cast throws if a child is not a
        // ViewGroup.
        val rows = findViewById<PinLockView>(R.id.pinLockView)
        for (digit in pin) {
            (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }
                .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
                .first { it is TextView && it.text.toString() == digit.toString() }
                .performClick()
        }
    }

    /** Clicks the Settings row and starts the passcode screen with the intent Settings sent. */
    private fun openPasscodeFromSettings(rowId: Int): PasscodeActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(rowId).performClick()
        // Declaring the type as Intent, not Intent?, makes the test fail right here if the click
        // started no activity. nextStartedActivity also removes the intent from the shadow's
        // queue.
        val intent: Intent = shadowOf(settings).nextStartedActivity
        return Robolectric.buildActivity(PasscodeActivity::class.java, intent).setup().get()
    }

    @Test
    fun passcodeIsSetChangedAndTurnedOffFromSettings() {
        val setScreen = openPasscodeFromSettings(R.id.passcodeContainer)
        // With no passcode stored, the passcodeContainer row opens the screen in the SetPasscode
        // state.
        assertEquals(AppConstants.PasscodeStates.SetPasscode.ordinal, setScreen.state)
        // The code is entered twice: once to choose it and once to confirm. Only after the
        // matching second entry are the flag and the string stored.
        setScreen.type("1234")
        setScreen.type("1234")
        assertTrue(localDataSource.passcodeSelection)
        assertEquals("1234", localDataSource.passcodeString)
        assertEquals(Activity.RESULT_OK, shadowOf(setScreen).resultCode)

        // Changing takes three entries: first the current code 1234, then the new code 5678 twice.
        val changeScreen = openPasscodeFromSettings(R.id.changePasscodeTextView)
        changeScreen.type("1234")
        changeScreen.type("5678")
        changeScreen.type("5678")
        assertEquals("5678", localDataSource.passcodeString)

        val offScreen = openPasscodeFromSettings(R.id.passcodeContainer)
        // With a passcode on, the same row opens the screen in the TurnOffPasscode state. A single
        // correct entry turns it off.
        assertEquals(AppConstants.PasscodeStates.TurnOffPasscode.ordinal, offScreen.state)
        offScreen.type("5678")
        assertFalse(localDataSource.passcodeSelection)
        // Turning the passcode off clears the stored string as well as the flag.
        assertEquals("", localDataSource.passcodeString)
        assertTrue(offScreen.isFinishing)
    }

    @Test
    fun mismatchedReEntryStoresNothingAndStartsOver() {
        val screen = openPasscodeFromSettings(R.id.passcodeContainer)
        screen.type("1234")
        // The second entry differs from the first, so this is a failed confirmation rather than a
        // new code.
        screen.type("4321")

        assertFalse(localDataSource.passcodeSelection)
        assertFalse(screen.isFinishing)
        // After the mismatch the screen returns to SetPasscode and stays open, ready for a fresh
        // first entry.
        assertEquals(AppConstants.PasscodeStates.SetPasscode.ordinal, screen.state)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.passcodeDoesNotMatchTextView).visibility)
    }

    @Test
    fun aTripOutsideTheAppSkipsOnlyTheNextLock() {
        // The app comes back from a photo picked in the gallery, which set the flag: no lock.
        localDataSource.passcodeSelection = true
        localDataSource.passcodeString = "1234"
        StartApp.mustBypassPasscodeActivity = true
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // With the bypass flag set, the first resume of Settings starts no lock screen.
        assertNull(shadowOf(settings.get()).nextStartedActivity)
        // The next time it comes back, it locks.
        settings.pause().stop().restart().resume()
        // This second resume does lock, so the first resume must have used up the bypass flag.
        assertEquals(PasscodeActivity::class.java.name, shadowOf(settings.get()).nextStartedActivity?.component?.className)
        settings.pause().stop()

        // With no passcode, the flag left by the trip does not close the set screen.
        localDataSource.passcodeSelection = false
        // The flag is set again, but with no passcode on, the next screen opened is the set flow.
        StartApp.mustBypassPasscodeActivity = true
        val setScreen = openPasscodeFromSettings(R.id.passcodeContainer)
        assertFalse(setScreen.isFinishing)
        setScreen.type("4321")
        setScreen.type("4321")
        // The set flow still completes and stores the new code, even though the flag was set.
        assertEquals("4321", localDataSource.passcodeString)
    }
}
