/*
 * Acts as the screen-side half of a journal view driven by JournalPresenter. It builds two
 * horizontal RecyclerViews: a strip of dates and a paged list of journal content. Scrolls,
 * touches, clicks, menu choices, date-picker results and lifecycle events are forwarded to the
 * presenter. The presenter calls back into the public methods to swap adapter data, scroll either
 * list and show dialogs. The presenter must exist before the lists are wired, because their
 * listeners and the end of setup call into it.
 */
package com.galbetra.familyorganizer.Activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.galbetra.familyorganizer.Adapters.JournalDateHorizontalAdapter
import com.galbetra.familyorganizer.Adapters.JournalOutterContentRecyclerAdapter
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Models.JournalDateData
import com.galbetra.familyorganizer.Models.JournalDateDataInterface
import com.galbetra.familyorganizer.Models.JournalOutterContentModel
import com.galbetra.familyorganizer.Presenter.JournalPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

import java.util.Date

class JournalActivity : AppCompatActivity() {
    /**
     * Built during construction, but the lambda only reaches journalPresenter on a click, which
     * comes after onCreate has assigned it.
     */
    var fabClickListener = View.OnClickListener { notifyPresenterOfAddEntry() }
    /**
     * On each scroll step, reports the first visible date index. A value of -1 means no item is
     * laid out yet, so it is not passed on. The RecyclerView is looked up by id on every callback.
     */
    val dateScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val recyclerViewLayoutManager = findViewById<RecyclerView>(R.id.journalDateRecyclerView).layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = recyclerViewLayoutManager.findFirstVisibleItemPosition()
            if (firstVisibleItemPosition != -1) {
                journalPresenter.notifyPresenterOfDateScrollPositionChange(firstVisibleItemPosition)
            }
        }
    }

    var outterPosition: Int = 0
    lateinit var journalPresenter: JournalPresenter
    lateinit var journalDateHorizontalAdapter: JournalDateHorizontalAdapter
    lateinit var journalOutterContentRecyclerAdapter: JournalOutterContentRecyclerAdapter
    lateinit var journalDateHorizontalLayoutManager: LinearLayoutManager
    lateinit var journalOutterContentLayoutManager: LinearLayoutManager
    /**
     * Assigned in onCreate to a Handler bound to the main looper, so anything posted to it runs on
     * the UI thread.
     */
    lateinit var handler: Handler
    lateinit var displayMetrics: DisplayMetrics
    var justInitialized = false

    var scrollToPositionEnabled: Boolean = false
    var outterScrollPosition: Float = 0f
    var outterScrollPosition1: Float = 0f
    var useOutterScroll: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal)
        setSupportActionBar(findViewById<Toolbar>(R.id.journalToolbar))
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.journalTitleTextView).text = title
        setSystemBarTheme(false)
        // getMetrics fills this object in place with the default display's size and density.
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)


        // Created before initRecyclerView because that method registers listeners calling the
        // presenter and ends with recyclerViewsInitialized().
        journalPresenter = JournalPresenter(this)
        initRecyclerView()
        initFAB()
        handler = Handler(Looper.getMainLooper())

        // Sets the slide-in animation for opening this screen; finish() applies the mirrored pair
        // when leaving.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
    }

    override fun onResume() {
        super.onResume()
        journalPresenter.notifyPresenterOfOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        journalPresenter.notifyPresenterOfOnDestroy()
    }

    fun notifyPresenterOfAddEntry() {
        journalPresenter.notifyPresenterOfAddEntry()
    }
    fun notifyPresenterOfEditEntry(entryData: Journal) {
        journalPresenter.notifyPresenterOfEditEntry(entryData)
    }


    fun notifyPresenterOfItemClick(newDateData: JournalDateData?) {
        journalPresenter.notifyPresenterOfItemClick(newDateData)
    }

    private fun initRecyclerView() {
        journalDateHorizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.journalDateRecyclerView).layoutManager = journalDateHorizontalLayoutManager
        journalDateHorizontalAdapter = JournalDateHorizontalAdapter(this)
        (findViewById<RecyclerView>(R.id.journalDateRecyclerView).itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        findViewById<RecyclerView>(R.id.journalDateRecyclerView).adapter = journalDateHorizontalAdapter
        findViewById<RecyclerView>(R.id.journalDateRecyclerView).addOnScrollListener(dateScrollListener)
        // Journal Entry RecyclerView
        journalOutterContentLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).layoutManager = journalOutterContentLayoutManager
        journalOutterContentRecyclerAdapter = JournalOutterContentRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).adapter = journalOutterContentRecyclerAdapter
        // Makes the content list settle on one page per fling, so each swipe lands on a single
        // entry page.
        PagerSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView))
        // The touch listener is a property initialized at construction, before onCreate, so it
        // already exists here. It reads the layout manager only when a touch arrives.
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).setOnTouchListener(outterOnTouchListener)
        journalPresenter.recyclerViewsInitialized()
    }

   val outterOnTouchListener = View.OnTouchListener { _, event: MotionEvent ->
       val firstVisibleItemPositoin = journalOutterContentLayoutManager.findFirstVisibleItemPosition()
       val lastVisibleItemPositoin = journalOutterContentLayoutManager.findLastVisibleItemPosition()
       // During a swipe, first and last visible positions differ (for example 3 and 4). Once
       // snapped onto a full-width page, they are equal.
       journalPresenter.notifyPresenterOfOutterRecyclerOnTouch(event, firstVisibleItemPositoin, lastVisibleItemPositoin)
       // Returning false leaves the event unconsumed, so the RecyclerView still scrolls and the
       // snap helper still works.
       false
   }


    private fun initFAB() {
        findViewById<ImageView>(R.id.addEntryFAB).setOnClickListener(fabClickListener)
    }

    fun journalDateChangeData(newData: List<JournalDateDataInterface>) {
        // Replaces the whole date list and rebinds every row; there is no per-item diff.
        journalDateHorizontalAdapter.dataListJournal = newData
        journalDateHorizontalAdapter.notifyDataSetChanged()
    }

    fun journalDateScrollToCenter(position: Int, offset: Int) {
        (findViewById<RecyclerView>(R.id.journalDateRecyclerView).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset)
    }

    fun journalDateChangeSelectionAndPosition(newDateData: JournalDateData, position: Int) {
        journalDateHorizontalAdapter.changeSelectedDateModelAndPosition(newDateData, position)
    }

    // Journal Content
    fun journalContentChangeData(newData: List<JournalOutterContentModel>) {
        journalOutterContentRecyclerAdapter.setContentModelList(newData)
        journalOutterContentRecyclerAdapter.notifyDataSetChanged()
    }

    fun journalContentChangeDataBefore(newData: List<JournalOutterContentModel>) {
        // Mutates the adapter's own list in place. With 5 items and 3 prepended, the new items
        // take indices 0–2 and the old item 0 moves to 3; the range notification lets RecyclerView
        // keep the current page.
        journalOutterContentRecyclerAdapter.getContentModelList().addAll(0, newData)
        journalOutterContentRecyclerAdapter.notifyItemRangeInserted(0, newData.size)
    }

    fun journalContentChangeDataAfter(newData: List<JournalOutterContentModel>) {
        // The size before addAll is the first new index. With 5 items and 2 appended, the
        // notification is (5, 2).
        val previousLastPosition = journalOutterContentRecyclerAdapter.getContentModelList().size
        journalOutterContentRecyclerAdapter.getContentModelList().addAll(newData)
        journalOutterContentRecyclerAdapter.notifyItemRangeInserted(previousLastPosition, newData.size)
    }

    fun journalContentChangePosition(position: Int) {
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).scrollToPosition(position)
    }

    // Update Date Data Adapter
    fun notifyOfDateDataItemChange(position: Int) {
        journalDateHorizontalAdapter.notifyItemChanged(position)
    }
    fun notifyOfDateDataItemChange(startPos: Int, endPos: Int) {
        journalDateHorizontalAdapter.notifyItemRangeChanged(startPos, endPos)
    }

    /**
     * The View parameter matches the signature a layout onClick attribute needs; the call then
     * goes to the standard back handling.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun getHighlightedDateData(): JournalDateData{
        // The !! throws a NullPointerException if the adapter has no selected date yet.
        return journalDateHorizontalAdapter.selectedDateData!!
    }

    fun getHighlightedDatePosition(): Int{
        return journalDateHorizontalAdapter.selectedDateDataPosition
    }

    fun getListDateData(): List<JournalDateDataInterface>{
        return journalDateHorizontalAdapter.listDateData
    }

    fun getOutterContentData(): List<JournalOutterContentModel>{
        return journalOutterContentRecyclerAdapter.getContentModelList()
    }

    fun setMonthAndYearTextView(string: String) {
        findViewById<TextView>(R.id.monthYearDateSeparatorSide).text = string
    }

    fun startJournalDialogActivity(entryData: Journal) {
        startActivity(Intent(this, JournalDetailActivity::class.java).putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, entryData))
    }

    /**
     * With false (as called from onCreate), sets the light-status-bar flag so icons draw dark.
     * With true, clears only that flag and keeps the other bits.
     */
    private fun setSystemBarTheme(pIsDark: Boolean) {
        // Fetch the current flags.
        val lFlags = window.decorView.systemUiVisibility
        // Update the SystemUiVisibility dependening on whether we want a Light or Dark theme.
        window.decorView.systemUiVisibility = if (pIsDark) lFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else lFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_journal, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the calendar item is handled here; any other item falls through to the default
        // handling.
        return if (item.itemId == R.id.menu_calendar) {
            journalPresenter.notifyPresenterOfCalendarClick()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    }

    /**
     * month is zero-based, as DatePickerDialog expects. The min and max values are epoch
     * milliseconds that limit which days can be picked.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, minDateInMilli: Long, maxDateInMilli: Long) {
        val dialog = DatePickerDialog(this, getOnDateSetListener(), year, month, day)
        dialog.datePicker.minDate = minDateInMilli
        dialog.datePicker.maxDate = maxDateInMilli
        dialog.show()
    }

    private fun getOnDateSetListener(): DatePickerDialog.OnDateSetListener {
        return object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(picker: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                // The picker's month is forwarded unchanged, so the presenter receives it
                // zero-based.
                journalPresenter.notifyPresenterOfDatePickerResult(selectedYear, selectedMonth, selectedDay)
            }
        }
    }

    /**
     * Runs on every finish, including back, so leaving always plays the slide-out pair.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Called after the window's enter transition ends; the presenter uses this moment to begin
        // work that should wait for the animation.
        journalPresenter.notifyPresenterOfEnterAnimationCompleted()
    }

    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        // Non-cancelable, so the dialog only closes through one of the two buttons, and each
        // button first reports the choice to the presenter.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive) { dialog, _ ->
            journalPresenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.rate_negative) { dialog, _ ->
            journalPresenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(this)
    }

    companion object {

        /**
         * A mutable value on the companion, shared by every instance of this activity.
         */
        var JOURNAL_ENTRY_FLICK_DISTANCE = 160
    }

    fun getOutterRecyclerDisplayPositionOfJournalContent(): Int {
        // Returns -1 when no page is fully visible (for example mid-swipe) or when the layout
        // manager is not a LinearLayoutManager.
        return (findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                ?: -1
    }

    fun scrollToPositionForJournalContent(postion: Int) {
        // Animates the scroll, unlike setPositionForJournalContent, which jumps without animation.
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).smoothScrollToPosition(postion)
    }

    fun setPositionForJournalContent(postion: Int) {
        findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).scrollToPosition(postion)
    }

    /**
     * An empty newList is ignored entirely, so the current content stays. Otherwise the work is
     * posted to the list's message queue so it runs after the pending layout pass.
     */
    fun updateJournalContentListDataAndScrollToPosition(newList: List<JournalOutterContentModel>, fromScrollToPosition: Int, toScrollToPosition: Int, targetDate: Date){
       if(newList.isNotEmpty()) {
           findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).post(object : Runnable {
               override fun run() {
                   // Skips the adapter update if the activity is already closing by the time the
                   // posted task runs.
                   if (!isFinishing) {
                       journalOutterContentRecyclerAdapter.setContentModelList(newList)
                       journalOutterContentRecyclerAdapter.notifyDataSetChanged()
                       // Both indices must lie within newList. With 12 items, from 9 and to 10
                       // pass, while from 9 and to 12 updates the data without scrolling or
                       // notifying.
                       if (fromScrollToPosition >= 0 && fromScrollToPosition < newList.size && toScrollToPosition >= 0 && toScrollToPosition < newList.size) {
                           // Cleared before the scroll starts.
                           scrollToPositionEnabled = false
                           // Jumping to the from index first means the smooth scroll only animates
                           // the short distance to the target, for example one page from 9 to 10.
                           setPositionForJournalContent(fromScrollToPosition)
                           scrollToPositionForJournalContent(toScrollToPosition)

                           // Told after the smooth scroll is requested, with the date the scroll
                           // is heading to.
                           journalPresenter.notifyPresenterOfSmoothScrollInitialized(targetDate)
                       }
                   }
               }
           })
       }
    }
}
