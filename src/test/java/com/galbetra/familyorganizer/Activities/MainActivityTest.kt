package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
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
}
