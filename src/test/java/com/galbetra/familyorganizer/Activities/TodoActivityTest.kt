package com.galbetra.familyorganizer.Activities

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.SLUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TodoActivityTest {

    /**
     * idleFor moves the looper clock 200 ms forward, so delayed posts that fall in that window run
     * too, not only the ones already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun db() = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    private fun savedTodo(name: String): Todo {
        val todo = db().createNewToDo()
        todo.toDoName = name
        // Due one day ahead: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        todo.dueGMT = Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
        // saveModel returns the new id, which the tests later use both to find the row and to read
        // the stored to-do back.
        todo._id = db().saveModel(todo)
        return todo
    }

    /**
     * Depth-first search of the view tree for the RecyclerView bound to this exact adapter
     * instance, compared by identity. It returns the first match, or null when no view matches.
     */
    private fun recyclerOf(view: View, adapter: RecyclerView.Adapter<*>): RecyclerView? {
        if (view is RecyclerView && view.adapter === adapter) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) recyclerOf(view.getChildAt(i), adapter)?.let { return it }
        return null
    }

    /** The open-tab row of the to-do with this id, scrolled into view and laid out. */
    private fun rowOf(activity: TodoActivity, id: String): View {
        val recyclerView = recyclerOf(activity.window.decorView, activity.todoAdapter)!!
        // A missing id gives -1 here, so no holder is found below and the !! ends the test with an
        // exception.
        val position = activity.todoAdapter.list.indexOfFirst { it._id == id }
        // Off-screen rows have no view holder. The list is scrolled first and the looper idled so
        // a layout pass runs before the holder is looked up.
        recyclerView.scrollToPosition(position)
        idle()
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theRowCheckboxCompletesAndUncompletesTheTodo() {
        val todo = savedTodo("Complete me " + UUID.randomUUID())
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        idle()
        val checkBox = rowOf(activity, todo._id).findViewById<CheckBox>(R.id.todoCheckBox)

        // The first click must stamp completedGMT and the second must clear it. Both results are
        // read from the database, not from the check box.
        checkBox.performClick()
        assertNotNull(db().getTodoWithId(todo._id).completedGMT)
        checkBox.performClick()
        assertNull(db().getTodoWithId(todo._id).completedGMT)
    }

    @Test
    fun pinningMovesTheTodoIntoThePinnedRowsAtTheTop() {
        val todo = savedTodo("Pin me " + UUID.randomUUID())
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        idle()
        // The row's pin check box. The idle after it lets the adapter list settle in its new order
        // before the position is read.
        rowOf(activity, todo._id).findViewById<CheckBox>(R.id.pin).performClick()
        idle()

        assertNotNull(db().getTodoWithId(todo._id).pinnedGMT)
        val position = activity.todoAdapter.list.indexOfFirst { it._id == todo._id }
        // take(position + 1) covers every row up to and including the pinned to-do, so all of them
        // must be pinned. For example, at position 2, rows 0, 1 and 2 all need a pinnedGMT.
        assertTrue(activity.todoAdapter.list.take(position + 1).all { it.pinnedGMT != null })
    }

    /**
     * Builds an unsaved repeating to-do. Callers pass a weekday bit mask as repeatInterval for the
     * weekly and biweekly types, and 0 for daily. repeatUntil is 365 days after the due date, so
     * the series cannot end during the test.
     */
    private fun repeatingTodo(name: String, due: Date, repeatType: AppConstants.ScheduleRepeatType, repeatInterval: Int): Todo {
        val todo = db().createNewToDo()
        todo.toDoName = name + " " + UUID.randomUUID()
        todo.dueGMT = due
        todo.repeatType = repeatType.ordinal
        todo.repeatInterval = repeatInterval
        todo.repeatUntil = CgUtils.addDaysToDate(due, 365)
        return todo
    }

    @Test
    fun aWeeklyTodoOnThursdayAndFridayCompletedOnThursdayMovesToFriday() {
        val thursday = GregorianCalendar()
        // Starting two days ahead and then stepping to the next Thursday keeps the due date at
        // least two days in the future. For example, on a Wednesday the start is Friday and the
        // loop stops six days later, on Thursday.
        thursday.add(Calendar.DAY_OF_MONTH, 2)
        while (thursday.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) thursday.add(Calendar.DAY_OF_MONTH, 1)
        val todo = repeatingTodo("Swim", thursday.time, AppConstants.ScheduleRepeatType.weekly,
            AppConstants.ScheduleRepeatWeekdays.thursday.value or AppConstants.ScheduleRepeatWeekdays.friday.value)
        todo._id = db().saveModel(todo)
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        idle()
        rowOf(activity, todo._id).findViewById<CheckBox>(R.id.todoCheckBox).performClick()

        assertEquals(CgUtils.addDaysToDate(thursday.time, 1), db().getTodoWithId(todo._id).dueGMT)
    }

    @Test
    fun aBiweeklySundayTodoCompletedAtTheEndOfA53WeekYearMovesTwoWeeksOn() {
        // A fixed date in the local time zone. 18 December 2033 is a Sunday, and fourteen days on
        // is 1 January 2034, across the year end named in the test.
        val due = GregorianCalendar(2033, Calendar.DECEMBER, 18, 9, 0).time
        val todo = repeatingTodo("Bins", due, AppConstants.ScheduleRepeatType.biweekly, AppConstants.ScheduleRepeatWeekdays.sunday.value)
        todo._id = db().saveModel(todo)
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        idle()
        rowOf(activity, todo._id).findViewById<CheckBox>(R.id.todoCheckBox).performClick()

        assertEquals(GregorianCalendar(2034, Calendar.JANUARY, 1, 9, 0).time, db().getTodoWithId(todo._id).dueGMT)
    }

    @Test
    fun completingADailyTodoMovesItsReminderToTheNextDay() {
        // Due two hours from now with a daily repeat. The interval is 0, as daily to-dos take no
        // weekday mask here.
        val todo = repeatingTodo("Gym", Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L), AppConstants.ScheduleRepeatType.daily, 0)
        todo.reminderType = AppConstants.ReminderType.minutes.ordinal
        todo.reminderValue = 15
        todo._id = db().saveModel(todo)
        // The alarm as the to-do dialog set it when the to-do was saved.
        SLUtils.processTodoReminderNotificationIfNeeded(todo, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        idle()
        rowOf(activity, todo._id).findViewById<CheckBox>(R.id.todoCheckBox).performClick()

        val nextDue = db().getTodoWithId(todo._id).dueGMT
        // Exactly one day later: a to-do due at 10:00 today must next be due at 10:00 tomorrow.
        assertEquals(CgUtils.addDaysToDate(todo.dueGMT, 1), nextDue)
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The list must hold only one alarm, 15 minutes (900,000 ms) before the new due date. The
        // alarm for the completed occurrence must therefore no longer be scheduled.
        assertEquals(listOf(nextDue.time - 15 * 60 * 1000L), alarms.map { it.triggerAtMs })
    }

    @Test
    fun theReminderOfATodoForAMemberWithoutAPictureIsPosted() {
        val app = RuntimeEnvironment.getApplication()
        val member = db().createNewFamilyMember()
        // The member gets a name and a birthday but no picture, which is the case the test name
        // covers.
        member.memberName = "0 " + UUID.randomUUID()
        member.birthday = GregorianCalendar(1990, Calendar.MAY, 17).time
        val todo = savedTodo("Feed the cat " + UUID.randomUUID())
        // saveModel returns the member's id, which goes straight into the to-do's member list. The
        // to-do is then saved again with the member and the 15-minute reminder.
        todo.setFamilyMembers(listOf(db().saveModel(member)))
        todo.reminderType = AppConstants.ReminderType.minutes.ordinal
        todo.reminderValue = 15
        db().saveModel(todo)
        SLUtils.processTodoReminderNotificationIfNeeded(todo, app)

        // The alarm goes off.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The single scheduled alarm has just been fired by sending its PendingIntent. This loop
        // allows up to 30 rounds of a looper idle plus a 100 ms real sleep, and stops as soon as a
        // notification appears. Exactly one notification must then exist.
        for (i in 0 until 30) {
            idle()
            if (notifications.allNotifications.isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals(1, notifications.allNotifications.size)
    }
}
