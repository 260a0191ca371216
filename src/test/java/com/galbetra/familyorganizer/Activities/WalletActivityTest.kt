/*
 * Tests the wallet screen's summary, history and search against the shared database. saveExpense
 * stores an expense in a freshly named category of its own with random notes, and start builds
 * WalletActivity from a plain intent. Each test finds its fragment through the fragment manager,
 * by type or by the presenters' tag constants, and polls the adapter data with waitFor because the
 * lists fill only after setup. Rows inside nested RecyclerViews are reached by scrolling to an
 * adapter position and idling so the holder exists before it is clicked.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Fragments.WalletCategoryFragment
import com.galbetra.familyorganizer.Fragments.WalletHistoryFragment
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Presenter.WalletPresenter
import com.galbetra.familyorganizer.Presenter.WalletSummaryPresenter
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {
    /**
     * JUnit 4 creates a new test-class instance for every test method, so this lookup runs once
     * per test.
     */
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    private fun saveExpense(amount: Double, date: Date): WalletTransaction {
        val category = dbDataSource.createNewWalletCategory()
        category.categoryName = "Fuel " + UUID.randomUUID()
        // Every expense in these tests is created with true. The detail tests create the same kind
        // and read isExpense back as true.
        val transaction = dbDataSource.createNewWalletTransaction(true)
        // The category is saved first and its returned id is stored on the transaction, so each
        // expense sits alone in its own category.
        transaction.category = dbDataSource.saveModel(category)
        transaction.amount = amount
        transaction.notes = "Tank " + UUID.randomUUID()
        transaction.dateGMT = date
        transaction._id = dbDataSource.saveModel(transaction)
        return transaction
    }

    // The drawer starts the wallet with a plain intent.
    private fun start(): WalletActivity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()

    @Test
    fun monthSummaryGroupsByCategoryAndACategoryTapListsItsTransactions() {
        val transaction = saveExpense(42.0, Date())
        val activity = start()
        val summary = activity.supportFragmentManager.fragments.filterIsInstance<WalletSummaryFragment>().single()
        val months = summary.walletOutterRecyclerAdapter.walletMonthModelList
        // A lambda, not a value, so each call searches the month list again as it fills. It
        // returns -1 while no month holds the category yet.
        val monthOf = { months.indexOfFirst { month -> month.getWalletCategoryModelList().any { it.walletCategoryId == transaction.category } } }
        assertTrue(waitFor { monthOf() != -1 })
        val month = months[monthOf()]
        val categoryModel = month.getWalletCategoryModelList().single { it.walletCategoryId == transaction.category }
        // Math.abs accepts the total whether an expense is kept as a positive or a negative
        // amount. The tolerance is 0.001.
        assertEquals(42.0, Math.abs(categoryModel.totalValue), 0.001)
        // Only the month is compared, and it must be the current one, since the expense is dated
        // now.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().apply { time = month.date }.get(Calendar.MONTH))

        // The outer list has one row per month. That row's holder contains an inner RecyclerView
        // of category rows.
        val outer = summary.outterSummaryRecyclerView.findViewHolderForAdapterPosition(monthOf())!!
        val inner = outer.itemView.findViewById<RecyclerView>(R.id.walletMonthInnerRecyclerView)
        val position = month.getWalletCategoryModelList().indexOf(categoryModel)
        // Scrolling the inner list and idling lays out the category row, so its holder can be
        // found.
        inner.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        inner.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.categoryContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The category tap must have added WalletCategoryFragment under the summary presenter's
        // tag. The cast fails if it was not added.
        val category = activity.supportFragmentManager.findFragmentByTag(WalletSummaryPresenter.CATEGORY_FRAGMENT) as WalletCategoryFragment
        // Exactly one category item may be open, and it must list this expense and nothing else.
        val open = category.categoryRecyclerAdapter.list.single { it.isOpen }
        assertEquals(listOf(transaction._id), open.walletTransactionItemList.map { it._id })
    }

    @Test
    fun historyListsPastTransactionsNewestFirst() {
        // 86,400,000 ms is one day, so the two expenses are three days old and one day old.
        val older = saveExpense(5.0, Date(System.currentTimeMillis() - 3 * 86_400_000L))
        val newer = saveExpense(6.0, Date(System.currentTimeMillis() - 86_400_000L))
        val activity = start()
        val history = activity.supportFragmentManager.fragments.filterIsInstance<WalletHistoryFragment>().single()
        val ids = { history.historyRecyclerAdapter.list.map { it._id } }

        assertTrue(waitFor { ids().contains(older._id) && ids().contains(newer._id) })
        // Newest first: the one-day-old expense must sit at a lower index than the three-day-old
        // one.
        assertTrue(ids().indexOf(newer._id) < ids().indexOf(older._id))
    }

    @Test
    fun searchByTextListsOnlyMatchingTransactions() {
        val match = saveExpense(7.0, Date())
        saveExpense(8.0, Date())
        val activity = start()
        val searchView = activity.findViewById<SearchView>(R.id.searchView)
        // Clicking the SearchView's search icon opens the search fragment, which is then found by
        // WalletPresenter's tag.
        searchView.findViewById<ImageView>(R.id.search_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.supportFragmentManager.findFragmentByTag(WalletPresenter.SEARCH_FRAGMENT) as WalletSearchFragment
        // The test waits for completeList to hold the expense before typing, so the search runs
        // over loaded data.
        assertTrue(waitFor { search.completeList.any { it._id == match._id } })
        val text = activity.getSearchViewEditText()
        text.setText(match.notes)
        // IME_ACTION_SEARCH stands in for the keyboard's search key and submits the typed text.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()

        // Only the expense with the matching random notes may remain. The second expense, with
        // different notes, must be filtered out.
        assertEquals(listOf(match._id), search.recyclerAdapter.list.map { it._id })
    }

    @Test
    fun searchByTwoMembersListsTheirSharedTransactionOnce() {
        // Two members with random names are created. saveModel returns their ids, which become the
        // list.
        val memberIds = (1..2).map {
            val member = dbDataSource.createNewFamilyMember()
            member.memberName = "0 " + UUID.randomUUID()
            member.birthday = GregorianCalendar(1990, Calendar.MAY, 17).time
            dbDataSource.saveModel(member)
        }
        val shared = saveExpense(9.0, Date())
        // The member ids are set on the expense, and it is saved a second time with them.
        shared.setMemberIds(ArrayList(memberIds))
        dbDataSource.saveModel(shared)
        val activity = start()
        activity.findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.supportFragmentManager.findFragmentByTag(WalletPresenter.SEARCH_FRAGMENT) as WalletSearchFragment
        assertTrue(waitFor { search.completeList.any { it._id == shared._id } })

        // Both members' check boxes, then the text search.
        val members = search.view!!.findViewById<RecyclerView>(R.id.familyTagRecycler)
        // Each member row is scrolled into view and idled before its check box is clicked, because
        // off-screen rows have no holder.
        for (id in memberIds) {
            val position = search.familyTagRecyclerAdapter.familyMemberList.indexOfFirst { it._id == id }
            members.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            members.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.familyCheckBox).performClick()
        }
        val text = activity.getSearchViewEditText()
        text.setText(shared.notes)
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()

        // A single entry, even though two selected members both match it: the shared transaction
        // must not appear twice.
        assertEquals(listOf(shared._id), search.recyclerAdapter.list.map { it._id })
    }
}
