/*
 * Checks that NewCalendarDialogActivity turns the typed name into a calendar insert. The test
 * fills the EditText and clicks create. It then reads the last insert that the shadow content
 * resolver recorded for the Calendars URI, and checks the display name, the account name and that
 * the activity finishes.
 */
package com.galbetra.familyorganizer.Activities

import android.provider.CalendarContract
import android.widget.EditText
import android.widget.TextView
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NewCalendarDialogActivityTest {

    @Test
    fun namedCalendarIsInsertedAsALocalCalendar() {
        // A random UUID keeps the display name distinct from any calendar inserted by another
        // test.
        val name = "Calendar " + UUID.randomUUID()
        // AndroidCalendarActivity starts it with no extras.
        val activity = Robolectric.buildActivity(NewCalendarDialogActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.newCalendarDialogEditText).setText(name)
        activity.findViewById<TextView>(R.id.createButton).performClick()

        // Robolectric has no calendar provider: the insert is recorded by the content resolver.
        val insert = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements
            .last { it.uri.path == CalendarContract.Calendars.CONTENT_URI.path }
        // The insert is matched on the URI path alone, so query parameters added to the URI do not
        // affect the match. The last match is the one this click produced.
        assertEquals(name, insert.contentValues.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME))
        // The account name is a fixed string, whatever the calendar is called.
        assertEquals("Family Organizer", insert.contentValues.getAsString(CalendarContract.Calendars.ACCOUNT_NAME))
        // After the insert, the dialog activity finishes itself.
        assertTrue(activity.isFinishing)
    }
}
