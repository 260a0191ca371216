package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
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
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TodoActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun db() = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    private fun savedTodo(name: String): Todo {
        val todo = db().createNewToDo()
        todo.toDoName = name
        todo.dueGMT = Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
        todo._id = db().saveModel(todo)
        return todo
    }

    private fun recyclerOf(view: View, adapter: RecyclerView.Adapter<*>): RecyclerView? {
        if (view is RecyclerView && view.adapter === adapter) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) recyclerOf(view.getChildAt(i), adapter)?.let { return it }
        return null
    }

    /** The open-tab row of the to-do with this id, scrolled into view and laid out. */
    private fun rowOf(activity: TodoActivity, id: String): View {
        val recyclerView = recyclerOf(activity.window.decorView, activity.todoAdapter)!!
        val position = activity.todoAdapter.list.indexOfFirst { it._id == id }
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
        rowOf(activity, todo._id).findViewById<CheckBox>(R.id.pin).performClick()
        idle()

        assertNotNull(db().getTodoWithId(todo._id).pinnedGMT)
        val position = activity.todoAdapter.list.indexOfFirst { it._id == todo._id }
        assertTrue(activity.todoAdapter.list.take(position + 1).all { it.pinnedGMT != null })
    }
}
