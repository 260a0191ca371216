package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.R
import kotlinx.android.synthetic.main.drawer_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun db() = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    /** Main as the first-run screen starts it; its page loads run on background threads. */
    private fun startMain(until: (MainActivity) -> Boolean): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(main)) break
            Thread.sleep(100)
        }
        return main
    }

    @Test
    fun anOverdueTodoShowsInTheBadgeAndTheDrawer() {
        val todo = db().createNewToDo()
        todo.toDoName = "Overdue " + UUID.randomUUID()
        todo.dueGMT = Date(System.currentTimeMillis() - 60 * 60 * 1000L)
        db().saveModel(todo)
        val count = db().countOfOverdueToDos.toString()

        val main = startMain { it.findViewById<TextView>(R.id.todosRemainingTextView).text.toString() == count }
        assertEquals(count, main.findViewById<TextView>(R.id.todosRemainingTextView).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.todoMenuItemSubTextView).text.startsWith("$count "))
    }

    @Test
    fun theChecklistBarOpensTheLastAccessedOpenList() {
        val list = db().createNewShoppingList()
        list.shoppingListName = "Current " + UUID.randomUUID()
        list.listLastAccessed = Date(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L)
        list._id = db().saveModel(list)
        val item = db().createNewShoppingListItem()
        item.itemName = "Bread"
        item.shoppingList = list._id
        db().saveModel(item)

        val main = startMain { it.findViewById<TextView>(R.id.checkListItemTextView).text == list.shoppingListName }
        assertEquals(list.shoppingListName, main.findViewById<TextView>(R.id.checkListItemTextView).text.toString())
        main.findViewById<View>(R.id.checkListContainer).performClick()

        val opened = shadowOf(main).nextStartedActivity
        assertEquals(CheckListItemActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("IS_FROM_MAIN", false))
        assertEquals(list._id, opened.getParcelableExtra<ShoppingList>("SHOPPINGLIST")?._id)
        assertTrue(db().getShoppingListFromId(list._id).listLastAccessed!!.before(list.listLastAccessed))
    }

    @Test
    fun tappingTheDateUnderTheCalendarTutorialOpensTheCalendarAndHidesIt() {
        // Every fifth start shows the next unseen tutorial; here the calendar one.
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        lds.mainActivityCreateCount = 5
        lds.tutorialAllSet = true
        lds.tutorialRotation = true
        lds.tutorialCalendar = false
        val main = startMain { false }
        assertEquals(View.VISIBLE, main.tutorialCalendar.visibility)

        // A finger on the date, through whatever lies above it.
        val location = IntArray(2)
        main.displayDateTextView.getLocationInWindow(location)
        val x = location[0] + main.displayDateTextView.width / 2f
        val y = location[1] + main.displayDateTextView.height / 2f
        val time = SystemClock.uptimeMillis()
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(CalendarPopUpActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertEquals(View.GONE, main.tutorialCalendar.visibility)
    }

    // The view holder of the new (unsaved) sticky in a day page, scrolled into view.
    private fun newStickyHolder(view: View): MainInnerRecyclerAdapter.ViewHolderSticky? {
        if (view is RecyclerView && view.adapter is MainInnerRecyclerAdapter) {
            val position = (view.adapter as MainInnerRecyclerAdapter).dataModelList
                .indexOfFirst { it is StickyMainModel && it.sticky._id.isNullOrEmpty() }
            if (position >= 0) {
                view.scrollToPosition(position)
                shadowOf(Looper.getMainLooper()).idle()
                return view.findViewHolderForAdapterPosition(position) as? MainInnerRecyclerAdapter.ViewHolderSticky
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) newStickyHolder(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun aStickyAddedFromTheAddButtonIsSavedOnItsDay() {
        // The add button takes the shown page's date, so wait until the first page and its loads are done
        // (the page loader is shared with work that earlier tests left on the background threads).
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        val main = controller.get()
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (main.displayDateTextView.tag is Date && !main.mainPresenter.loadingAtomicBoolean.get()) break
            Thread.sleep(100)
        }
        // The day pager fills the space between the header and the bottom bar, the add button on it.
        val pager = main.mainOutterRecyclerView
        assertTrue(pager.height > 0)
        assertTrue(main.addButtonLayout.top >= pager.top && main.addButtonLayout.bottom <= pager.bottom)

        // The add button (layout onClick), then "Sticky" on the add screen; Main is stopped meanwhile.
        main.onAddClick(main.addButtonLayout)
        val addIntent = shadowOf(main).nextStartedActivityForResult
        controller.pause().stop()
        val add = Robolectric.buildActivity(MainAddButtonActivity::class.java, addIntent.intent).setup().get()
        add.onStickyTapped(add.window.decorView)
        shadowOf(main).receiveResult(addIntent.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        controller.restart().resume()
        var holder: MainInnerRecyclerAdapter.ViewHolderSticky? = null
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            holder = newStickyHolder(main.window.decorView)
            if (holder != null) break
            Thread.sleep(100)
        }

        // Typed into the new, expanded sticky and confirmed with the keyboard's Done.
        val note = "Sticky " + UUID.randomUUID()
        holder!!.editText.setText(note)
        holder.editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        val day = Date(addIntent.intent.getLongExtra("date", 0L))
        assertTrue(db().getStickyOn(day).any { it.note == note })
    }
}
