/*
 * Tests CheckListActivity and the CheckListDialogActivity it opens for a name, all against the
 * shared DBDataSource. The tests cover creating a list from the FAB, rejecting a blank name,
 * renaming and deleting through the long-press action mode, checking off every item, and the
 * prompt shown for an empty list. Robolectric only records started activities, so each test builds
 * the dialog from the captured intent and, where needed, hands its result back by hand. Names
 * carry a UUID so rows left by other tests never match.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CheckListActivityTest {

    /**
     * Advances the main looper 200 ms so posted and delayed UI work runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun db() = DBDataSource.getInstance(org.robolectric.RuntimeEnvironment.getApplication())

    /**
     * Saves a list, stores the id from saveModel on it, and then saves itemCount items that point
     * at that id. With 2 items, they are named "<name> item 0" and "<name> item 1".
     */
    private fun savedList(name: String, itemCount: Int): ShoppingList {
        val list = db().createNewShoppingList()
        list.shoppingListName = name
        list._id = db().saveModel(list)
        repeat(itemCount) {
            val item = db().createNewShoppingListItem()
            item.itemName = "$name item $it"
            item.shoppingList = list._id
            db().saveModel(item)
        }
        return list
    }

    /** The row of the list with this name, scrolled into view and laid out. */
    private fun rowOf(activity: CheckListActivity, name: String): View {
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val position = activity.adapter.list.indexOfFirst { it.shoppingListName == name }
        // The row is scrolled to and laid out first, since a row with no view has no view holder
        // and the !! below would throw.
        recyclerView.scrollToPosition(position)
        idle()
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Searches the view tree depth-first for the first shown TextView whose text is exactly title,
     * and returns null when none matches. It is used to reach action mode menu items by their
     * label.
     */
    private fun actionModeButton(view: View, title: String): View? {
        if (view is TextView && view.text.toString() == title && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) actionModeButton(view.getChildAt(i), title)?.let { return it }
        return null
    }

    private fun nameAndDone(dialog: CheckListDialogActivity, name: String) {
        val editText = dialog.findViewById<EditText>(R.id.editText)
        editText.setText(name)
        // The Done editor action is what submits the name, and idle then lets the dialog's
        // response run.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun fabAndANameCreateTheListAndOpenIt() {
        val controller = Robolectric.buildActivity(CheckListActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.fabCheckList).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(CheckListDialogActivity::class.java, request.intent).setup().get()
        val name = "List " + UUID.randomUUID()
        nameAndDone(dialog, name)

        val saved = db().allShoppingLists.single { it.shoppingListName == name }
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        // The dialog's result code and intent are delivered to the list screen by hand. A pause
        // and resume then run before the started item screen is read.
        shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        controller.pause().resume()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CheckListItemActivity::class.java.name, opened.component?.className)
        // The opened item screen gets the new list under "SHOPPINGLIST", and its id must match the
        // saved list's id.
        assertEquals(saved._id, opened.getParcelableExtra<ShoppingList>("SHOPPINGLIST")?._id)
    }

    @Test
    fun aBlankNameShowsTheErrorAndSavesNothing() {
        val activity = Robolectric.buildActivity(CheckListActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.fabCheckList).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(CheckListDialogActivity::class.java, request.intent).setup().get()
        val countBefore = db().allShoppingLists.size
        // A name of only spaces counts as blank: an alert is shown, no list is added and the
        // dialog stays open.
        nameAndDone(dialog, "   ")

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(countBefore, db().allShoppingLists.size)
        assertFalse(dialog.isFinishing)
    }

    @Test
    fun contextModeRenamesAndDeletesALists() {
        val name = "Rename me " + UUID.randomUUID()
        val list = savedList(name, 0)
        val activity = Robolectric.buildActivity(CheckListActivity::class.java).setup().get()
        idle()
        rowOf(activity, name).performLongClick()
        idle()
        actionModeButton(activity.window.decorView, "Rename")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(CheckListDialogActivity::class.java, request.intent).setup().get()
        val newName = "Renamed " + UUID.randomUUID()
        nameAndDone(dialog, newName)
        assertEquals(newName, db().getShoppingListFromId(list._id)?.shoppingListName)

        // A new CheckListActivity is built, and its row is looked up by the new name, which the
        // activity can only get from the database.
        val controller = Robolectric.buildActivity(CheckListActivity::class.java).setup()
        idle()
        rowOf(controller.get(), newName).performLongClick()
        idle()
        actionModeButton(controller.get().window.decorView, "Delete")!!.performClick()
        idle()
        // After Delete, no list with the saved id may remain in the database.
        assertNull(db().allShoppingLists.firstOrNull { it._id == list._id })
    }

    @Test
    fun confirmingCheckAllCompletesEveryItem() {
        val name = "Check all " + UUID.randomUUID()
        val list = savedList(name, 2)
        val activity = Robolectric.buildActivity(CheckListActivity::class.java).setup().get()
        idle()
        rowOf(activity, name).findViewById<View>(R.id.checkMark).performClick()
        // Tapping the row's check mark asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val items = db().getAllShoppingListItemsForShoppingList(list)
        assertEquals(2, items.size)
        // Both saved items must have a completion time set.
        items.forEach { assertNotNull(it.completedGMT) }
    }

    @Test
    fun anEmptyListAsksForItemsInsteadOfChecking() {
        val name = "Empty " + UUID.randomUUID()
        savedList(name, 0)
        val activity = Robolectric.buildActivity(CheckListActivity::class.java).setup().get()
        idle()
        // With no items on the list, the check mark shows an alert titled "Add Something!" instead
        // of asking to check items off.
        rowOf(activity, name).findViewById<View>(R.id.checkMark).performClick()

        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Add Something!", dialog.title)
    }
}
