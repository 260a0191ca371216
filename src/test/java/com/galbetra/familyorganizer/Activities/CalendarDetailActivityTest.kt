/*
 * Exercises CalendarDetailActivity for new and edited events against the shared DBDataSource.
 * New-event screens are reached the way Main reaches them: MainAddButtonActivity is built with a
 * day, and the intent its calendar tile starts is captured. Edited events get a saved schedule in
 * the intent instead. Every test uses its own random name and a random day, and reads results back
 * through schedulesNamed, which only looks at the 400 days from that day. Work done on background
 * threads is awaited with waitFor, which alternately advances the main looper and sleeps.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.TestServers
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CalendarDetailActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
    private val name = "Event " + UUID.randomUUID()
    // A day of its own for each test, so the schedules found there are this test's.
    private val day = GregorianCalendar(2030 + (0..60).random(), (0..11).random(), (1..28).random()).time

    /**
     * Saves a new member with a random name and a fixed birthday, and returns the id from
     * saveModel, which tickMember then looks up in the adapter's member list.
     */
    private fun saveMember(): String {
        val member = dbDataSource.createNewFamilyMember()
        member.memberName = "0 " + UUID.randomUUID()
        member.birthday = GregorianCalendar(1990, Calendar.MAY, 17).time
        return dbDataSource.saveModel(member)
    }

    // As Main's add button does: MainAddButtonActivity with the shown day, then its calendar tile.
    private fun startNewEventScreen(): CalendarDetailActivity {
        // The day is passed as epoch milliseconds under "date".
        val addIntent = Intent(RuntimeEnvironment.getApplication(), MainAddButtonActivity::class.java).putExtra("date", day.time)
        val addActivity = Robolectric.buildActivity(MainAddButtonActivity::class.java, addIntent).setup().get()
        addActivity.onCalendarTapped(addActivity.window.decorView)
        // The intent that MainAddButtonActivity started is reused as it is, so the detail screen
        // gets exactly what the tile put in it.
        return Robolectric.buildActivity(CalendarDetailActivity::class.java, shadowOf(addActivity).nextStartedActivity).setup().get()
    }

    private fun tickMember(activity: CalendarDetailActivity, memberId: String) {
        val recyclerView = activity.findViewById<RecyclerView>(R.id.horizontalCalendarRecyclerView)
        val position = activity.horizontalDetailRecyclerAdapter.familyMemberList.indexOfFirst { it._id == memberId }
        // Scrolling and then idling lay the row out. Without this,
        // findViewHolderForAdapterPosition returns null for an off-screen member and the !!
        // throws.
        recyclerView.scrollToPosition(position)
        idle()
        recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.horizontalRecyclerCheckBox).performClick()
    }

    // A new event with this test's name, for a member saved for it and ticked on the screen.
    private fun startNamedEventForANewMember(): Pair<String, CalendarDetailActivity> {
        val memberId = saveMember()
        val activity = startNewEventScreen()
        tickMember(activity, memberId)
        activity.findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setText(name)
        return Pair(memberId, activity)
    }

    /**
     * Advances the main looper's clock by 500 ms and runs whatever falls due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun schedulesNamed(scheduleName: String): List<Schedule> {
        // 24L makes the product a Long: 24 * 3600 * 1000 * 400 is 34,560,000,000 ms, which would
        // overflow an Int. The window covers 400 days from the test's day.
        val end = Date(day.time + 24L * 3600 * 1000 * 400)
        return dbDataSource.getScheduleBetweenDates(day, end).filter { it.scheduleName == scheduleName }
    }

    /**
     * Polls up to 30 times. Each attempt advances the main looper 500 ms, then sleeps 100 ms of
     * real time so background threads can finish. It returns true as soon as the condition holds
     * and false after the last attempt.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        for (attempt in 0 until 30) {
            idle()
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test
    fun newEventWithAMemberAndANameIsSaved() {
        val (memberId, activity) = startNamedEventForANewMember()
        activity.onConfirmClicked(activity.window.decorView)
        idle()

        // single() also fails if the event was saved more than once.
        val saved = schedulesNamed(name).single()
        assertEquals(listOf(memberId), saved.memberIds)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notifyFamilySendsTheNewEventToEachOtherMembersDevices() {
        // This device's member and another member with two devices.
        val tokens = listOf("self", "phone", "tablet").map { it + UUID.randomUUID() }
        // Each token base gets a UUID suffix, so only this test's messages pass the filter below,
        // even if other tests reach the same server.
        val me = dbDataSource.createNewFamilyMember()
        me.memberName = "Sam " + UUID.randomUUID()
        me.firebaseTokens = mutableListOf(tokens[0])
        val meId = dbDataSource.saveModel(me)
        val other = dbDataSource.createNewFamilyMember()
        other.memberName = "Alex"
        other.birthday = GregorianCalendar(2012, Calendar.MARCH, 3).time
        other.firebaseTokens = mutableListOf(tokens[1], tokens[2])
        val otherId = dbDataSource.saveModel(other)
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        // The selected member is this device's member. It is set back to null in finally, so later
        // tests don't run as this member.
        lds.selectedFamilyMemberId = meId

        try {
            // use closes TestServers when the block ends, whether the assertions pass or throw.
            TestServers().use { servers ->
                val activity = startNewEventScreen()
                tickMember(activity, otherId)
                activity.findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setText(name)
                activity.findViewById<CheckBox>(R.id.notifyFamilyCalendarCheckBox).isChecked = true
                activity.onConfirmClicked(activity.window.decorView)

                // One message per token of the other member, naming the event and its sender.
                val sent = { JSONObject(servers.request("GET", "/received", null).second).getJSONArray("fcm").let { fcm ->
                    (0 until fcm.length()).map { fcm.getJSONObject(it).getJSONObject("message") }.filter { it.getString("to") in tokens } } }
                // The test first waits for at least two matching messages. The exact comparison
                // after it then fails if the self token received one too.
                assertTrue(waitFor { sent().size >= 2 })
                assertEquals(tokens.drop(1).sorted(), sent().map { it.getString("to") }.sorted())
                // Every message body must begin with the sender's name, then "added", then the
                // event name.
                assertTrue(sent().all { it.getJSONObject("notification").getString("body").startsWith("${me.memberName} added $name") })
            }
        } finally {
            lds.selectedFamilyMemberId = null
        }
    }

    @Test
    fun newEventWithoutAMemberShowsTheErrorDialogAndSavesNothing() {
        // No member is ticked before confirming, which is the case under test.
        val activity = startNewEventScreen()
        activity.findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setText(name)
        activity.onConfirmClicked(activity.window.decorView)
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's title is read through the AppCompat alertTitle id and compared with the
        // string resource.
        assertEquals(activity.getString(R.string.schedule_member_title_dialog_error), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(schedulesNamed(name).isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun newDailyEventSavesEveryOccurrenceOfTheSeries() {
        val (_, activity) = startNamedEventForANewMember()
        activity.findViewById<Spinner>(R.id.repeatSpinner).setSelection(AppConstants.RepeatType.Daily.ordinal)
        idle()
        activity.onConfirmClicked(activity.window.decorView)

        // The series is written on a background thread; three months of days by default.
        assertTrue(waitFor { schedulesNamed(name).size > 80 })
        // Every occurrence must share one scheduleRepeat id, and the repeat record stored under it
        // must be of the daily type. The earlier check uses a lower bound of more than 80 rows
        // instead of an exact count.
        val repeatIds = schedulesNamed(name).map { it.scheduleRepeat }.toSet()
        assertEquals(1, repeatIds.size)
        assertEquals(AppConstants.ScheduleRepeatType.daily.ordinal, dbDataSource.getSchedulesRepeatFromDB(repeatIds.single()).repeatType.toInt())
    }

    @Test
    fun aNewEventForAnAfternoonPageOfAnotherDayStartsAtNine() {
        // Main's day pages carry the time of day the app was opened at.
        val addIntent = Intent(RuntimeEnvironment.getApplication(), MainAddButtonActivity::class.java)
            .putExtra("date", day.time + 15 * 3600 * 1000L)
        // The page time is the day plus 15 hours, so 15:00 local. The event built from it must run
        // from 09:00 to 10:00 on that same day, not start at 15:00.
        val addActivity = Robolectric.buildActivity(MainAddButtonActivity::class.java, addIntent).setup().get()
        addActivity.onCalendarTapped(addActivity.window.decorView)

        val schedule = shadowOf(addActivity).nextStartedActivity.getParcelableExtra<Schedule>("schedule")!!
        assertEquals(Date(day.time + 9 * 3600 * 1000L), schedule.startGMT)
        assertEquals(Date(day.time + 10 * 3600 * 1000L), schedule.endGMT)
    }

    @Test
    fun aDailyEventRepeatingUntilADayHasItsOccurrenceOnThatDay() {
        val (_, activity) = startNamedEventForANewMember()
        // Starting at 23:30 puts the last occurrence late on the until day itself, and the
        // expected count of 4 includes it.
        activity.presenter.notifyPresenterOfTimePickerResult(23, 30, AppConstants.EditTextType.startTime)
        activity.findViewById<Spinner>(R.id.repeatSpinner).setSelection(AppConstants.RepeatType.Daily.ordinal)
        idle()
        // The series ends three days after the test's day; for day 20 the until date is day 23 of
        // the same month.
        val until = GregorianCalendar().apply { time = day; add(Calendar.DAY_OF_MONTH, 3) }
        activity.presenter.notifyPresenterOfDatePickerResult(until.get(Calendar.YEAR), until.get(Calendar.MONTH),
            until.get(Calendar.DAY_OF_MONTH), AppConstants.EditTextType.repeatUntil)
        activity.onConfirmClicked(activity.window.decorView)

        // The series is written on a background thread: the first day and the three after it.
        assertTrue(waitFor { schedulesNamed(name).size == 4 })
    }

    // As Main does for a tapped event (startEditScheduleDialog).
    private fun startSavedEventScreen(): Pair<String, CalendarDetailActivity> {
        val schedule = dbDataSource.createNewSchedule()
        schedule.scheduleName = name
        schedule.startGMT = Date(day.time + 9 * 3600 * 1000)
        schedule.endGMT = Date(day.time + 10 * 3600 * 1000)
        schedule.setMemberIds(arrayListOf(saveMember()))
        // The id returned by saveModel is set on the schedule before it goes into the intent, so
        // the edit screen works on that saved row. The event runs 09:00 to 10:00 for one new
        // member.
        schedule._id = dbDataSource.saveModel(schedule)
        val intent = Intent(RuntimeEnvironment.getApplication(), CalendarDetailActivity::class.java)
            .putExtra("schedule", schedule)
            .putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        return Pair(schedule._id, Robolectric.buildActivity(CalendarDetailActivity::class.java, intent).setup().get())
    }

    @Test
    fun editedEventIsSavedUnderItsId() {
        val (id, activity) = startSavedEventScreen()
        activity.findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setText("$name renamed")
        activity.onConfirmClicked(activity.window.decorView)
        idle()

        assertEquals("$name renamed", dbDataSource.getScheduleWithId(id).scheduleName)
        // No schedule in the window keeps the old name, so the edit changed the row and did not
        // add a renamed copy beside it.
        assertTrue(schedulesNamed(name).isEmpty())
    }

    @Test
    fun trashThenRemoveDeletesTheEventAndItsReminder() {
        val (id, activity) = startSavedEventScreen()
        // Its reminder, as CalendarDetailPresenter sets one when an event is saved with it.
        DateDataGenerator.setReminderNotification(activity.applicationContext, id.hashCode(), day.time + 8 * 3600 * 1000,
            "notification_family_and_reminder_schedule_key", id)
        // The alarm count is checked before deleting, so the later empty check shows that the
        // reminder was cancelled, not that none was ever set.
        val alarmManager = shadowOf(activity.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarmManager.scheduledAlarms.size)
        activity.onTrashPressed(activity.window.decorView)
        idle()
        // Row 0 of the bottom sheet that the trash button opens is the one clicked to remove the
        // event.
        val sheetList = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView_item_list)
        sheetList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()

        // After removal, the event must be gone from the window, its alarm cancelled and the
        // screen finishing.
        assertTrue(schedulesNamed(name).none { it._id == id })
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(activity.isFinishing)
    }
}
