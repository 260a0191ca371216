/*
 * Connects the wallet screen to its data. The activity forwards user events here, and the
 * presenter reads from the database singleton and the local-settings singleton, then pushes
 * results or view changes back onto the activity. New transactions are created here and given a
 * date before their dialog opens. Search mode is switched by toggling a fixed set of views and
 * attaching a fragment under the SEARCH_FRAGMENT tag, and query and tag events reach that fragment
 * only while it is attached. The flags for the rating prompt are also written here.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Fragments.WalletCategoryFragment
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import java.util.Calendar
import java.util.Date

/**
 * Every method works on the activity passed in, so that activity must already have its layout
 * inflated before any view-toggling method runs.
 */
class WalletPresenter(private val walletActivity: WalletActivity) {
    private val dbDataSource = DBDataSource.getInstance(walletActivity.applicationContext)
    val localDataSource = LocalDataSource.getInstance(walletActivity.applicationContext)

    companion object {
        // This tag is used both when the search fragment is added and when it is looked up later.
        // If the two ever differ, the lookups find nothing and the type checks turn every search
        // call into a silent no-op.
        val SEARCH_FRAGMENT = "SEARCH_FRAGMENT"
    }

    fun notifyPresenterOfTabSelected(tab: TabLayout.Tab) {
        walletActivity.tabSelected(tab)
    }

    fun notifyPresenterOfTabUnselected(tab: TabLayout.Tab?) {
        // The non-null assertion throws if the tab layout reports a null tab.
        walletActivity.tabUnselected(tab!!)
    }

    fun notifyPresenterOfOnCreateComplete() {
        // The member map is read once, after creation, and cached on the activity for its views to
        // use.
        val familyMemberMap = dbDataSource.allfamilyMembersAndBitmap
        walletActivity.familyMemberMap = familyMemberMap
    }

    fun notifyPresenterOfAddNewWalletTransaction() {
        walletActivity.showWalletBottomSheet()
    }

    fun notifyPresenterOfNewWalletExpenseClick() {
        // The flag passed here is true, while the credit path below passes false. That flag is the
        // only difference between how the two kinds of transaction are created.
        val walletTransaction = dbDataSource.createNewWalletTransaction(true)
        val currentSummaryDate = walletActivity.getCurrentSummaryDate()
        // When the summary shows the current month, the entry gets the exact current time.
        // Otherwise it takes the summary's date, so an entry added in March while February is
        // displayed lands in February.
        walletTransaction.dateGMT =
            if (isCurrentMonth(currentSummaryDate)) Date() else currentSummaryDate
        walletActivity.startWalletExpenseDialog(walletTransaction)
    }

    fun notifyPresenterOfNewWalletCreditClick() {
        val walletTransaction = dbDataSource.createNewWalletTransaction(false)
        val currentSummaryDate = walletActivity.getCurrentSummaryDate()
        walletTransaction.dateGMT =
            if (isCurrentMonth(currentSummaryDate)) Date() else currentSummaryDate
        walletActivity.startWalletCreditDialog(walletTransaction)
    }

    fun notifyPresenterOfOnResume() {
        // The categories are reloaded on every resume, so changes made on other screens show up
        // when the user returns.
        walletActivity.walletCategoryList = dbDataSource.walletCategories
    }

    fun notifyPresenterOfEditWalletClick(walletTransaction: WalletTransaction) {
        walletActivity.startEditWalletTransactionDialog(walletTransaction)
    }


    /**
     * Both month and year must match. The same month a year earlier returns false, so its entries
     * take the summary date rather than now.
     */
    private fun isCurrentMonth(date: Date): Boolean {
        val currentCalendar = Calendar.getInstance()
        val dateCalendar: Calendar = date.getCalendarInstance()
        val currentMonth = currentCalendar.getMonth()
        val dateMonth = dateCalendar.getMonth()
        val currentYear = currentCalendar.getYear()
        val dateYear = dateCalendar.getYear()
        return currentMonth == dateMonth && currentYear == dateYear
    }

    fun removeCategoryFragment() {
        val fragment = walletActivity.supportFragmentManager.findFragmentByTag(
            WalletSummaryPresenter.CATEGORY_FRAGMENT
        )
        // This is a hard cast, so it throws if no category fragment is attached. Call it only
        // while that fragment is on screen.
        val walletCategoryFragment = fragment as WalletCategoryFragment
        walletCategoryFragment.animateAndDestroyFragment()

        val fragments = walletActivity.supportFragmentManager.fragments
        // The first fragment in the manager's list is assumed to be the summary. If it is not, the
        // type check simply skips the refresh.
        val walletSummaryFragment = fragments[0]

        if (walletSummaryFragment is WalletSummaryFragment)
            walletSummaryFragment.walletOutterRecyclerAdapter.notifyDataSetChanged()
    }

    fun notifyPresenterOfSearchViewShown() {
        // Showing search reveals the search container, icon and tag row, and hides the normal
        // header controls. The close method reverses exactly this set of changes.
        walletActivity.findViewById<FrameLayout>(R.id.walletSearchFrameLayout).visibility =
            View.VISIBLE
        walletActivity.findViewById<ImageView>(R.id.searchIcon).visibility = View.VISIBLE
        walletActivity.findViewById<RecyclerView>(R.id.searchViewTagRecycler).visibility =
            View.VISIBLE

        walletActivity.findViewById<ImageView>(R.id.fabWallet).visibility = View.GONE
        walletActivity.findViewById<TabLayout>(R.id.walletTabs).visibility = View.GONE
        walletActivity.findViewById<TextView>(R.id.walletTitleTextView).visibility = View.GONE
        walletActivity.findViewById<ImageView>(R.id.walletBackButtonImageView).visibility =
            View.GONE
        walletActivity.findViewById<View>(R.id.searchBackground).backgroundTintList =
            ContextCompat.getColorStateList(walletActivity, R.color.colorWhite)

        // The search view's parent must be a RelativeLayout, or this cast throws. The params are
        // assigned back so that the new width takes effect in layout.
        val layoutParams =
            walletActivity.findViewById<SearchView>(R.id.searchView).layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        walletActivity.findViewById<SearchView>(R.id.searchView).layoutParams = layoutParams

        // The fragment is added under SEARCH_FRAGMENT so that the query, change and close methods
        // can find it later.
        val fragmentTransaction = walletActivity.supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            R.id.walletSearchFrameLayout,
            WalletSearchFragment(),
            SEARCH_FRAGMENT
        )
        fragmentTransaction.commit()
    }

    fun notifyPresenterOfSearchViewClosed() {
        walletActivity.findViewById<ImageView>(R.id.fabWallet).visibility = View.VISIBLE
        walletActivity.findViewById<TabLayout>(R.id.walletTabs).visibility = View.VISIBLE
        walletActivity.findViewById<TextView>(R.id.walletTitleTextView).visibility = View.VISIBLE
        walletActivity.findViewById<ImageView>(R.id.walletBackButtonImageView).visibility =
            View.VISIBLE
        walletActivity.findViewById<FrameLayout>(R.id.walletSearchFrameLayout).visibility =
            View.GONE
        // A null tint removes the white tint applied when search opened and restores the view's
        // own background.
        walletActivity.findViewById<View>(R.id.searchBackground).backgroundTintList = null

        walletActivity.findViewById<ImageView>(R.id.searchIcon).visibility = View.GONE
        walletActivity.findViewById<RecyclerView>(R.id.searchViewTagRecycler).visibility =
            View.GONE
        val layoutParams =
            walletActivity.findViewById<SearchView>(R.id.searchView).layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        walletActivity.findViewById<SearchView>(R.id.searchView).layoutParams = layoutParams

        val fragment = walletActivity.supportFragmentManager.findFragmentByTag(SEARCH_FRAGMENT)

        // If no search fragment is attached, only the view changes above take effect.
        if (fragment is WalletSearchFragment)
            fragment.animateAndDestroyFragment()
    }

    fun notifyPresenterOfQueryReceived(query: String) {
        val fragment = walletActivity.supportFragmentManager.findFragmentByTag(SEARCH_FRAGMENT)

        if (fragment is WalletSearchFragment)
            // A submitted query starts a search, while the next method only records the text as it
            // is typed.
            fragment.startSearch(query)
    }

    fun notifyPresenterOfQueryChanged(currentQuery: String) {
        val fragment = walletActivity.supportFragmentManager.findFragmentByTag(
            SEARCH_FRAGMENT
        )

        if (fragment is WalletSearchFragment)
            fragment.setCurrentQuery(currentQuery)
    }


    /**
     * Tags are single-select. Tapping the selected tag deselects it, and tapping any other tag
     * first clears all selections. For example, with A selected, tapping B leaves only B selected.
     */
    fun notifyPresenterOfTagClick(adapterPosition: Int) {
        val token = walletActivity.searchViewTagAdapter.list[adapterPosition] as TagToken

        if (token.isSelected)
            token.isSelected = false
        else {
            clearAllTags()
            token.isSelected = true
        }

        walletActivity.searchViewTagAdapter.notifyDataSetChanged()

    }

    private fun clearAllTags() {
        val list = walletActivity.searchViewTagAdapter.list
        // The selected indices are collected first and then cleared in a separate pass.
        val selectedIndices = list.indices.filter { list[it].isSelected }
        selectedIndices.forEach { list[it].isSelected = false }
        walletActivity.searchViewTagAdapter.notifyDataSetChanged()
    }

    fun notifyPresenterOfOnDestroy() {
        // The cached wallet transactions are released when the activity is destroyed.
        dbDataSource.clearCacheWalletTransaction()
    }

    fun notifyPresenterOfRatePositive() {
        // A positive answer records both that the user rated and that the prompt was shown this
        // session, then opens the rating page.
        localDataSource.hasRated = true
        localDataSource.hasShownRateDuringThisSession = true
        walletActivity.startGoogleRateActivity()
    }

    fun notifyPresenterOfRateNegative() {
        // A negative answer sets only the session flag, leaving hasRated unchanged.
        localDataSource.hasShownRateDuringThisSession = true
    }

    fun notifyPresenterOfEnterAnimationCompleted() {
        // Whether the prompt appears is decided by DateDataGenerator using the wallet's own key.
        // The check runs only after the entry animation, so the dialog does not interrupt it.
        if (DateDataGenerator.shouldShowRateAppDialog(walletActivity.applicationContext, R.string.rate_wallet_key))
            walletActivity.showRateDialog()
    }
}
