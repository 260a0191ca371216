/*
 * Runs the wallet screen, which has a two-tab view pager, a search view with a horizontal tag
 * list, a floating add button and a bottom sheet for choosing expense or credit. Nearly every
 * lifecycle event and user action is passed to WalletPresenter. The presenter then calls the
 * public methods here to show dialogs, start WalletDetailActivity, recolour tabs or ask for a
 * rating. The presenter is created in onCreate before initTabs because the pager adapter and the
 * tab listener both use it. Slide transitions are set on entry in onCreate and on exit in finish.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Adapters.TagRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.WalletViewPagerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Presenter.WalletPresenter
import com.galbetra.familyorganizer.Presenter.WalletSummaryPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils
import com.galbetra.familyorganizer.utils.WalletSearchViewListener
import kotlinx.android.synthetic.main.activity_wallet.*
import java.util.Date

class WalletActivity : AppCompatActivity() {

    private lateinit var walletViewPagerAdapter: WalletViewPagerAdapter
    lateinit var walletPresenter: WalletPresenter
    /**
     * Starts empty and can only be replaced as a whole, because the declared type is the read-only
     * Map.
     */
    var familyMemberMap: Map<String, FamilyMember> = HashMap()
    var walletCategoryList: List<WalletCategory> = ArrayList()
    lateinit var searchViewTagAdapter: TagRecyclerAdapter
    /**
     * Stays null until something assigns it, and while it is null the search view's focus changes
     * are dropped.
     */
    var walletSearchListener: WalletSearchViewListener? = null

    /**
     * Loaded in onCreate, so it must not be read before that point.
     */
    private lateinit var slideUp: Animation
    private lateinit var slideDown: Animation


    /**
     * Positions follow the order of entries built in showWalletBottomSheet: 0 is expense and 1 is
     * credit, and any other position does nothing.
     */
    private val bottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface {

        override fun onClick(postion: Int) {
            when (postion) {
                0 -> walletPresenter.notifyPresenterOfNewWalletExpenseClick()

                1 -> walletPresenter.notifyPresenterOfNewWalletCreditClick()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        // Initialise toolbar
        setSupportActionBar(walletToolBar)
        // An empty action bar title keeps the default title from showing, and the activity title
        // goes into the custom toolbar text view instead.
        supportActionBar?.setTitle("")
        walletTitleTextView.text = title

        // Initialise presenter
        walletPresenter = WalletPresenter(this)

        // Load animations
        slideUp = AnimationUtils.loadAnimation(this, R.anim.animator_slide_up)
        slideDown = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)

        // Init tab layout
        initTabs()

        // Init search view
        initSearchView()

        // Called right after setContentView to set the enter transition; finish sets the matching
        // exit transition.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)

        // Runs last, so the tabs, pager and search view already exist if the presenter calls back
        // into the activity.
        walletPresenter.notifyPresenterOfOnCreateComplete()

    }

    override fun onResume() {
        super.onResume()

        // Show fab
        fabWallet.startAnimation(slideUp)

        // The fab slide-up animation plays on every return to the foreground, including the first
        // one after onCreate.
        walletPresenter.notifyPresenterOfOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        walletPresenter.notifyPresenterOfOnDestroy()
    }

    private fun initTabs() {
        // First init view pager
        walletViewPagerAdapter = WalletViewPagerAdapter(this, walletPresenter, supportFragmentManager)
        walletViewPager.adapter = walletViewPagerAdapter
        // Returning false does not consume the event, so the pager still handles its own touches
        // and swipes.
        walletViewPager.setOnTouchListener { _, _ -> false }

        // Then init tab layout
        walletTabs.setupWithViewPager(walletViewPager)

        // Init tab 1
        var tab1TextView = LayoutInflater.from(this).inflate(R.layout.item_tab_wallet, null) as TextView
        tab1TextView.text = getString(R.string.wallet_tab_summary)

        // setupWithViewPager builds one tab per adapter page, and the !! throws if the adapter has
        // fewer than two pages.
        walletTabs.getTabAt(0)!!.setCustomView(tab1TextView)

        // Init tab 2
        var tab2TextView = LayoutInflater.from(this).inflate(R.layout.item_tab_wallet, null) as TextView
        tab2TextView.text = getString(R.string.wallet_tab_history)

        walletTabs.getTabAt(1)!!.setCustomView(tab2TextView)

        walletTabs.addOnTabSelectedListener(object: TabLayout.ViewPagerOnTabSelectedListener(walletViewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The superclass call switches the pager to the tapped tab before the presenter is
                // told.
                super.onTabSelected(tab)
                walletPresenter.notifyPresenterOfTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                super.onTabUnselected(tab)
                walletPresenter.notifyPresenterOfTabUnselected(tab)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The !! throws if TabLayout ever passes a null tab here.
                super.onTabReselected(tab!!)
            }
        })

        // If tab 0 is already selected, select() only fires onTabReselected. Switching to tab 1
        // and back makes the listener deliver onTabSelected for tab 0 and onTabUnselected for tab
        // 1, so the presenter sees both states.
        walletTabs.getTabAt(0)!!.select()

        // Select the second tab and then the first one again
        walletTabs.getTabAt(1)!!.select()
        walletTabs.getTabAt(0)!!.select()
    }

    private fun initSearchView() {
        // Recycler
        searchViewTagRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        searchViewTagAdapter = TagRecyclerAdapter(this)
        searchViewTagRecycler.adapter = searchViewTagAdapter

        // Change colour of magnifying glass in search view on press
        var searchMagImageView = searchView.findViewById(R.id.search_button) as ImageView
        searchMagImageView.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorWhite)

        // Set up functionality
        searchView.setIconifiedByDefault(true)
        val searchTextView = searchView.findViewById(R.id.search_src_text) as TextView

        // createFromAsset throws if the font file is not in the assets folder.
        val typeface = Typeface.createFromAsset(this.assets,"fonts/quicksand_bold.ttf")

        val closeButton = searchView.findViewById(R.id.search_close_btn) as ImageView
        closeButton.imageTintList = ContextCompat.getColorStateList(this, R.color.darkGrayColor)


        // This is the same view as searchTextView, fetched again as an EditText.
        val searchInputText = searchView.findViewById(R.id.search_src_text) as EditText
        searchInputText.setHint("")

        searchTextView.setTypeface(typeface)

        // Add listeners
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                walletPresenter.notifyPresenterOfQueryReceived(query)
                // Returning false lets the SearchView also run its default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                walletPresenter.notifyPresenterOfQueryChanged(newText)
                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                walletSearchListener?.onSearchViewFocus()
            } else {
                walletSearchListener?.onSearchViewLostFocus()
            }
        }

        searchView.setOnSearchClickListener {
            walletPresenter.notifyPresenterOfSearchViewShown()
        }

        searchView.setOnCloseListener {
            walletPresenter.notifyPresenterOfSearchViewClosed()
            // Returning false lets the SearchView clear its query and collapse itself as usual.
            false
        }
    }

    /**
     * Handles the back click from the layout and calls the superclass directly, skipping the
     * checks for the search view and the category fragment in the override below.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun onFabPressed(v: View) {
        walletPresenter.notifyPresenterOfAddNewWalletTransaction()
    }

    fun showWalletBottomSheet() {
        // The entry order must match the positions handled by bottomSheetClickListener.
        val entries = arrayOf(getString(R.string.bottom_sheet_expense), getString(R.string.bottom_sheet_credit))
        val dialog = FittedBottomSheetDialog(this)
        dialog.show(entries, null, bottomSheetClickListener)
    }

    /**
     * Identical to startWalletCreditDialog: both open the detail screen in new-event mode. The
     * extra keys must match the ones WalletDetailActivity reads.
     */
    fun startWalletExpenseDialog(transaction: WalletTransaction) {
        val walletDetailIntent = Intent(this, WalletDetailActivity::class.java)
        walletDetailIntent.putExtra("WALLET_TRANSACTION", transaction)
        walletDetailIntent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(walletDetailIntent)
    }

    fun startWalletCreditDialog(transaction: WalletTransaction) {
        val walletDetailIntent = Intent(this, WalletDetailActivity::class.java)
        walletDetailIntent.putExtra("WALLET_TRANSACTION", transaction)
        walletDetailIntent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(walletDetailIntent)
    }

    /**
     * Back is handled in priority order: an open search view collapses first, then the presenter
     * removes an open category fragment, and only then does the activity close.
     */
    override fun onBackPressed() {
        // Activity can only be popped if category fragment and search view are not open
        val categoryFrag = supportFragmentManager.findFragmentByTag(WalletSummaryPresenter.CATEGORY_FRAGMENT)
        // The !! throws if searchView is null.
        val searchViewOpen = !searchView?.isIconified!!

        if (!searchViewOpen) {
            if (categoryFrag != null) {
                walletPresenter.removeCategoryFragment()
            } else {
                super.onBackPressed()
            }
        } else {
            searchView.setIconified(true)
        }
    }

    fun getSearchViewEditText(): EditText {
        return searchView.findViewById(R.id.search_src_text)

    }

    fun getSearchView(): SearchView {
        return searchView
    }

    /**
     * Assumes the custom view is the TextView set in initTabs, and the cast fails otherwise.
     */
    fun tabSelected(tab: TabLayout.Tab) {
        if (tab.customView != null) {
            val selectedTextView = tab.customView as TextView
            selectedTextView.setTextColor(Color.WHITE)
        }
    }

    fun tabUnselected(tab: TabLayout.Tab) {
        if (tab.customView != null) {
            val selectedTextView = tab.customView as TextView
            selectedTextView.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorTabOffWhite))
        }
    }

    fun notifyPresenterOfEditWalletClick(walletTransaction: WalletTransaction) {
        walletPresenter.notifyPresenterOfEditWalletClick(walletTransaction)
    }

    fun startEditWalletTransactionDialog(transaction: WalletTransaction) {
        val walletDetailIntent = Intent(this, WalletDetailActivity::class.java)
        walletDetailIntent.putExtra("WALLET_TRANSACTION", transaction)
        // Differs from the new-transaction launchers only in the event type, which marks this as
        // an edit.
        walletDetailIntent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        startActivity(walletDetailIntent)
    }

    fun getCurrentSummaryDate() : Date {
        // Takes the first fragment in the manager's list, which is not necessarily the visible
        // tab, and it throws if no fragment is attached yet.
        val selectedFragment = supportFragmentManager.fragments[0]
        return if (selectedFragment is WalletSummaryFragment) {
            // Falls back to the current time when the summary fragment has no date or the first
            // fragment is some other type.
            selectedFragment.getCurrentSummaryDate() ?: Date()
        } else {
            Date()
        }
    }

    override fun finish() {
        super.finish()
        // Set after super.finish() so the slide-out transition replaces the default exit
        // animation.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()

        // Called once the enter transition from onCreate has finished, so the presenter can act
        // after the screen has settled.
        walletPresenter.notifyPresenterOfEnterAnimationCompleted()
    }

    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        // The dialog cannot be cancelled, so the user must pick a button; each button tells the
        // presenter before dismissing.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive, { dialog, _->
            walletPresenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        })
        builder.setNegativeButton(R.string.rate_negative, { dialog, _ ->
            walletPresenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        })
        val alert = builder.create()
        alert.show()
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(this)
    }
}
