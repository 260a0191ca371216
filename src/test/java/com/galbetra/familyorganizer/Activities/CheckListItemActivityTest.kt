/*
 * Robolectric tests for CheckListItemActivity that check their results in the shared DBDataSource.
 * openNewList saves a fresh list and starts the activity with it. newItemDialog clicks the add
 * button and builds the SimpleDialogActivity that the click asked to start. The tests type into
 * that dialog and press its positive button. Items are always read back for the list the test
 * created, so rows left by other tests in the same database do not affect the counts.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CheckListItemActivityTest {

    /**
     * Advances the main looper's clock by 200 ms and runs every task due in that window, so work
     * posted with a short delay has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun db() = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    /** A saved list, opened the way CheckListActivity opens it. */
    private fun openNewList(): Pair<ShoppingList, org.robolectric.android.controller.ActivityController<CheckListItemActivity>> {
        val list = db().createNewShoppingList()
        list.shoppingListName = "Items " + UUID.randomUUID()
        // The id returned by saveModel is written back before the list is parcelled, so the
        // activity and the item queries below refer to the saved record.
        list._id = db().saveModel(list)
        val intent = Intent(RuntimeEnvironment.getApplication(), CheckListItemActivity::class.java)
        intent.putExtras(Bundle().apply { putParcelable("SHOPPINGLIST", list) })
        // setup() takes the activity through create, start and resume. The controller is returned
        // alongside the list so a test can drive later lifecycle steps such as pause and resume.
        return list to Robolectric.buildActivity(CheckListItemActivity::class.java, intent).setup()
    }

    private fun newItemDialog(activity: CheckListItemActivity): SimpleDialogActivity {
        activity.findViewById<View>(R.id.fabCheckListItem).performClick()
        // nextStartedActivity removes the recorded intent as it returns it. If the click started
        // nothing it is null, and building the dialog then fails the test.
        val next = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(SimpleDialogActivity::class.java, next).setup().get()
    }

    @Test
    fun anItemIsAddedAndItsCheckIsSavedOnLeaving() {
        val (list, controller) = openNewList()
        val dialog = newItemDialog(controller.get())
        dialog.findViewById<EditText>(R.id.editTextItem).setText("Milk")
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertEquals(listOf("Milk"), db().getAllShoppingListItemsForShoppingList(list).map { it.itemName })

        // The row is read only after a pause and resume cycle, which lets the activity show the
        // item just added before position 0 is looked up.
        controller.pause().resume()
        idle()
        // The !! fails the test if no view holder is laid out at position 0.
        val row = controller.get().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<CheckBox>(R.id.checkbox).performClick()
        // Right after the click completedGMT is still null. The next assertion shows that it is
        // written only when the screen is left with back.
        assertNull(db().getAllShoppingListItemsForShoppingList(list).single().completedGMT)
        controller.get().onBackPressed()
        assertNotNull(db().getAllShoppingListItemsForShoppingList(list).single().completedGMT)
    }

    @Test
    fun aBlankItemNameShowsTheErrorAndSavesNothing() {
        val (list, controller) = openNewList()
        val dialog = newItemDialog(controller.get())
        // A name made only of spaces counts as blank.
        dialog.findViewById<EditText>(R.id.editTextItem).setText("   ")
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        idle()

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(db().getAllShoppingListItemsForShoppingList(list).isEmpty())
        // The dialog must stay open after the error so the name can be corrected.
        assertFalse(dialog.isFinishing)
    }
}
