package com.galbetra.familyorganizer.Activities

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TodoDialogActivityTest {

    /**
     * A getter, so every read asks RuntimeEnvironment for the application of the test that is
     * running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun db() = DBDataSource.getInstance(context)

    private fun newTodoDialog(): TodoDialogActivity {
        val todoActivity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        todoActivity.findViewById<View>(R.id.fabToDo).performClick()
        // The intent recorded by the FAB click is reused, so the editor gets exactly the extras
        // the list screen gives it.
        val intent = shadowOf(todoActivity).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(TodoDialogActivity::class.java, intent).setup().get()
    }

    @Test
    fun aNamedTodoIsSavedWithItsReminder() {
        val dialog = newTodoDialog()
        val name = "Todo " + UUID.randomUUID()
        dialog.findViewById<EditText>(R.id.todoNameEditText).setText(name)
        // The confirm handler is called directly, with a new view that is not part of the layout
        // as its argument.
        dialog.onConfirmClicked(View(dialog))
        idle()

        // single fails on zero or on several matches. The random UUID in the name means only this
        // test's to-do can match.
        val saved = db().getAllToDos(false).single { it.toDoName == name }
        assertTrue(LocalDataSource.getInstance(context).pendingReminders.contains(saved._id))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // No reminder was chosen in the dialog, yet an alarm at the due time itself is expected,
        // along with the id in the pending reminders.
        assertTrue(alarms.any { it.triggerAtTime == saved.dueGMT.time })
    }

    @Test
    fun aBlankNameShowsTheErrorAndSavesNothing() {
        val dialog = newTodoDialog()
        val countBefore = db().getAllToDos(false).size
        // A name of only spaces must count as blank. The error dialog shows, the to-do count is
        // unchanged and the screen stays open.
        dialog.findViewById<EditText>(R.id.todoNameEditText).setText("  ")
        dialog.onConfirmClicked(View(dialog))
        idle()

        val error = ShadowDialog.getLatestDialog()
        assertTrue(error.isShowing)
        // android.R.id.message is the platform id of the dialog's message text.
        assertEquals(context.getString(R.string.todo_name_body_dialog_error), error.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(countBefore, db().getAllToDos(false).size)
        assertFalse(dialog.isFinishing)
    }

    @Test
    fun theTrashSheetDeletesTheTodoAndItsReminder() {
        val todo = db().createNewToDo()
        todo.toDoName = "Delete me " + UUID.randomUUID()
        todo._id = db().saveModel(todo)
        // A pending reminder is registered first, so the test can show that deleting the to-do
        // also removes it from that list.
        LocalDataSource.getInstance(context).addSinglePendingReminder(todo._id)
        val intent = android.content.Intent(context, TodoDialogActivity::class.java)
            .putExtra("todo", todo).putExtra("eventtype", AppConstants.EventType.editEvent.value)
        val dialog = Robolectric.buildActivity(TodoDialogActivity::class.java, intent).setup().get()

        dialog.onTrashPressed(View(dialog))
        idle()
        val sheetList = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView_item_list)
        // Row 0 of the trash bottom sheet's list is clicked as the delete choice.
        sheetList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()

        assertNull(db().getTodoWithId(todo._id))
        assertFalse(LocalDataSource.getInstance(context).pendingReminders.contains(todo._id))
    }

    /**
     * Finds the picker DialogFragment by its tag and gathers every NumberPicker in its AlertDialog
     * window, depth first, so the list follows layout order. The casts fail if the picker is not
     * showing.
     */
    private fun reminderPicker(dialog: TodoDialogActivity): Pair<AlertDialog, List<NumberPicker>> {
        val picker = dialog.supportFragmentManager.findFragmentByTag("fragment_number_picker") as DialogFragment
        val alert = picker.dialog as AlertDialog
        val wheels = ArrayList<NumberPicker>()
        fun collect(view: View) {
            if (view is NumberPicker) wheels.add(view) else if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(alert.window!!.decorView)
        return Pair(alert, wheels)
    }

    /**
     * Setting value in code does not run the change listener. The listener the shadow recorded is
     * therefore called by hand with the old and new values, as a user's turn would call it.
     */
    private fun turn(wheel: NumberPicker, value: Int) {
        val old = wheel.value
        wheel.value = value
        shadowOf(wheel).onValueChangeListener?.onValueChange(wheel, old, value)
    }

    @Test
    fun theReminderPickerStillAnswersAfterTheScreenIsRecreated() {
        val todoActivity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        todoActivity.findViewById<View>(R.id.fabToDo).performClick()
        val controller = Robolectric.buildActivity(TodoDialogActivity::class.java, shadowOf(todoActivity).nextStartedActivityForResult.intent).setup()
        controller.get().findViewById<View>(R.id.reminderEditText).performClick()
        idle()
        val (alert, wheels) = reminderPicker(controller.get())
        // Wheel 1 is set to 4 and wheel 0 to 2. The final asserts read 4 back as the reminder type
        // and 2 as the reminder value, so wheel 0 holds the value and wheel 1 the type.
        turn(wheels[1], 4)
        turn(wheels[0], 2)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The picker is opened a second time so that it is showing when the activity is recreated.
        controller.get().findViewById<View>(R.id.reminderEditText).performClick()
        idle()

        // As a rotation does, with the picker open.
        controller.recreate()
        idle()
        // After recreation the picker fragment is found again through the new activity's fragment
        // manager. Its wheels must come back as 2 and 4, and its positive button must still
        // deliver them to the new activity.
        val (restored, restoredWheels) = reminderPicker(controller.get())
        assertEquals(listOf(2, 4), restoredWheels.map { it.value })
        restored.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val reminder = controller.get().findViewById<View>(R.id.reminderEditText)
        // The picked pair comes back as tags on the reminder field: type 4, value 2.
        assertEquals(4, reminder.getTag(R.string.reminderType_Int))
        assertEquals(2, reminder.getTag(R.string.reminderValue_Int))
    }
}
