/*
 * Tests the wallet transaction detail screen, started with the transaction and an event type as
 * intent extras. Each test prepares an expense in a fresh category and drives the screen through
 * its confirm or trash handler. It then advances the main looper and reads allWallets back from
 * the database. The cases are saving a new expense, deleting a single expense through the bottom
 * sheet, and turning a saved single expense into a daily series.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class WalletDetailActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    private fun newExpenseInOwnCategory(): WalletTransaction {
        val category = dbDataSource.createNewWalletCategory()
        category.categoryName = "Groceries " + UUID.randomUUID()
        val transaction = dbDataSource.createNewWalletTransaction(true)
        transaction.category = dbDataSource.saveModel(category)
        // The expense is not saved here. The new-expense test passes it unsaved, while the other
        // tests save it before opening the screen.
        transaction.dateGMT = Date()
        return transaction
    }

    private fun start(transaction: WalletTransaction, eventType: Int): WalletDetailActivity {
        // As WalletActivity.startWalletExpenseDialog / the edit opener put them.
        val intent = Intent(RuntimeEnvironment.getApplication(), WalletDetailActivity::class.java)
            .putExtra("WALLET_TRANSACTION", transaction).putExtra("eventtype", eventType)
        return Robolectric.buildActivity(WalletDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun confirmRecordsANewExpense() {
        val notes = "Milk " + UUID.randomUUID()
        val activity = start(newExpenseInOwnCategory(), AppConstants.EventType.newEvent.value)
        activity.findViewById<EditText>(R.id.walletAmountEditText).setText("12.5")
        activity.findViewById<EditText>(R.id.notesEditText).setText(notes)
        activity.onConfirmClicked(View(activity))
        // Two seconds of looper clock let the save and the finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val saved = dbDataSource.allWallets.single { it.notes == notes }
        assertEquals(12.5, saved.amount.toDouble(), 0.001)
        assertTrue(saved.isExpense)
        // An empty transactionRepeat marks a one-off expense. The repeat test below expects every
        // row of a series to share one non-empty value.
        assertEquals("", saved.transactionRepeat)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trashDeletesASingleTransaction() {
        val transaction = newExpenseInOwnCategory()
        transaction.notes = "Bus " + UUID.randomUUID()
        transaction._id = dbDataSource.saveModel(transaction)
        val activity = start(transaction, AppConstants.EventType.editEvent.value)
        activity.onTrashPressed(View(activity))
        shadowOf(Looper.getMainLooper()).idle()
        clickBottomSheetRow(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertFalse(dbDataSource.allWallets.any { it._id == transaction._id })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSingleExpenseGivenADailyRepeatStartsItsSeries() {
        val transaction = newExpenseInOwnCategory()
        transaction.amount = 3.0
        transaction.notes = "Coffee " + UUID.randomUUID()
        transaction._id = dbDataSource.saveModel(transaction)
        val activity = start(transaction, AppConstants.EventType.editEvent.value)
        // This relies on the spinner's entries following RepeatType order, so that Daily.ordinal
        // selects the daily entry.
        activity.findViewById<Spinner>(R.id.repeatSpinner).setSelection(AppConstants.RepeatType.Daily.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        activity.onConfirmClicked(View(activity))

        val series = { dbDataSource.allWallets.filter { it.notes == transaction.notes } }
        // The occurrences are created after confirm, so the test polls until more than one row
        // carries these notes.
        assertTrue(waitFor { series().size > 1 })
        // Every row of the series must share exactly one transactionRepeat value, and that value
        // must not be empty.
        assertEquals(1, series().map { it.transactionRepeat }.toSet().size)
        assertTrue(series().first().transactionRepeat != "")
    }
}
