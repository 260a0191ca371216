/*
 * Drives a wallet summary screen: a horizontally paged list of month models, each holding that
 * month's transactions grouped by category, with a header that animates the month label and total
 * when the page changes. On resume, a background task builds seven month shells around the display
 * date, fills them from the database and posts the result to the fragment's recycler view. When
 * paging nears either end, another background task fills one more month and inserts it at the
 * front or back of the adapter list. The atomic loading flag allows one load at a time. Category
 * clicks open a child fragment inside a row, and page changes and arrow clicks remove it.
 */
package com.galbetra.familyorganizer.Presenter

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction

import com.galbetra.familyorganizer.Adapters.WalletOutterRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants.Direction
import com.galbetra.familyorganizer.AppConstants.TextViewPosition
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.Fragments.WalletCategoryFragment
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.WalletCategoryModel
import com.galbetra.familyorganizer.Models.WalletMonthModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Holds the fragment strongly, and the background runnables reach back through a weak reference to
 * this presenter. Every lookup of month models reads the fragment's adapter list,
 * `walletMonthModelList`, so that list is the shared source of truth.
 */
class WalletSummaryPresenter(val walletSummaryFragment: WalletSummaryFragment) {

    /**
     * Obtained from the activity's application context at construction, so the fragment must
     * already be attached when the presenter is created.
     */
    val dbDataSource: DBDataSource = DBDataSource.getInstance(walletSummaryFragment.activity?.applicationContext)
    var recyclerInitialized: Boolean = false


    /**
     * Maximum number of pages the arrow click lets the recycler animate through. A longer jump
     * first snaps to within this distance of the target.
     */
    val ARROW_CLICK_SCROLL_DISTANCE = 4

    /**
     * Gate shared by initial, left and right loads: callers start a load only if
     * `compareAndSet(false, true)` succeeds, so a second request while one is running is dropped,
     * not queued.
     */
    val loadingAtomicBoolean: AtomicBoolean = AtomicBoolean(false)

    companion object {
        // How close, in pages, the first visible item may get to either end of the list before
        // another month is loaded on that side.
        val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 2
        // Months added per side on each incremental load. It also sets how far the load date is
        // offset from the current first or last model.
        val MONTHS_TO_RETRIEVE_PER_SIDE = 1
        // Months built on each side of the display month on the initial load, giving 3 * 2 + 1 = 7
        // models.
        val INITIAL_MONTHS_TO_RETRIEVE_PER_SIDE = 3

        // Tag used both to add the category fragment and to find it again when it must be removed.
        val CATEGORY_FRAGMENT: String = "CATEGORY_FRAGMENT"
    }

    fun getMonthString (date: Date): String
    {
        return DateUtility.monthYearString(date)
    }

    /**
     * Reads all family members with their bitmaps from the database on the calling thread and
     * hands the whole map to the fragment.
     */
    fun notifyPresenterOfOnCreateComplete () {

          var familyMemberImages: Map<String, FamilyMember>
        = dbDataSource.allfamilyMembersAndBitmap

        walletSummaryFragment.familyMemberMap = familyMemberImages
    }

    /**
     * Called when the user pages toward later months. The header animation runs first, then a load
     * is started if the position is near the end of the list.
     */
    fun notifyPresenterOfSummaryPageChangeRight(position: Int) {
        //Probably just remove any category fragments if in edit mode

        removeCategoryFragmentIfNeeded(position)

        notifyPresenterOfSummaryPageChange(position, Direction.RIGHT)

        //Retrieve appropriate next value for center

        val rightSideDataLoadNeeded = isRightSideDataLoadNeeded(position)

        // If a load is already running, this page change starts none. A later page change near the
        // end will try again.
        if (rightSideDataLoadNeeded)
        {
            //Load new data asynchronously
            if (loadingAtomicBoolean.compareAndSet(false, true))
            {
                // The newest month currently in the list. The new month is one step after it.
                val loadDate = walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList.last().date

                // Offsets by +1 month, so the runnable builds the month after the current last
                // one.
                val loadDateWithOffest = CgUtils.addMonthsToDate(loadDate, MONTHS_TO_RETRIEVE_PER_SIDE)

                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                .execute(DataLoaderRightRunnable(WeakReference(this), loadDateWithOffest))
            }


        }

    }

    /**
     * Mirror of the right-side handler for paging toward earlier months. It prepends a month
     * before the first model when the position is near the start.
     */
    fun notifyPresenterOfSummaryPageChangeLeft(position: Int) {
        //Probably just remove any category fragments if in edit mode
        removeCategoryFragmentIfNeeded(position)

        notifyPresenterOfSummaryPageChange(position, Direction.LEFT)

        //Retrieve appropriate previous value for center

        val leftSideDataLoadNeeded = isLeftSideDataLoadNeeded(position)

        if (leftSideDataLoadNeeded)
        {
            //Load new data asynchronously
            if (loadingAtomicBoolean.compareAndSet(false, true))
            {
                // The oldest month in the list. Subtracting MONTHS_TO_RETRIEVE_PER_SIDE gives the
                // month before it.
                val loadDate = walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList.first().date

                val loadDateWithOffest = CgUtils.addMonthsToDate(loadDate, -MONTHS_TO_RETRIEVE_PER_SIDE)

                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderLeftRunnable(WeakReference(this), loadDateWithOffest))
            }

        }

    }

    /**
     * Removes the open category fragment only if it was opened for a different row than
     * `position`. Passing -1 removes it whenever one is open for any row, because rows are never
     * -1.
     */
    private fun removeCategoryFragmentIfNeeded(position: Int, deletingDate: Date? = null) {
        val categoryFragment = walletSummaryFragment.fragmentManager?.findFragmentByTag(CATEGORY_FRAGMENT)

        // The `is` check also smart-casts, so `animateAndDestroyFragment` can be called on it. The
        // adapter refresh after removal redraws the rows.
        if (categoryFragment != null && categoryFragment is WalletCategoryFragment
            && walletSummaryFragment.currentOutterPosition != position)
        {
            categoryFragment.animateAndDestroyFragment()

            walletSummaryFragment.walletOutterRecyclerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Linear search that matches by the month-year string, so any day within the same month
     * matches. Returns the first match, or -1 if none.
     */
    private fun findPositionOfMonthModels(date: Date, monthModelList: List<WalletMonthModel>): Int {
        val size = monthModelList.size
        for (i in 0..size-1)
        {
            val walletMonthModel = monthModelList.get(i)

            if (DateUtility.monthYearString(walletMonthModel.date) == DateUtility.monthYearString(date))
            {
                return i
            }

        }

        return -1
    }

    /**
     * Normalises `date` to the first of its month at midnight, then returns the index of the
     * adapter model whose date is that same day, or -1. It matches only models whose dates are
     * stored as first-of-month.
     */
    private fun findPositionOfDateInCalendarMonthModelList(date: Date): Int {
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date
        dateCalendar.set(Calendar.DAY_OF_MONTH, 1)
        dateCalendar.set(Calendar.HOUR_OF_DAY, 0)
        dateCalendar.set(Calendar.MINUTE, 0)
        dateCalendar.set(Calendar.SECOND, 0)
        dateCalendar.set(Calendar.MILLISECOND, 0)

        val firstDateOfMonth: Date = dateCalendar.time

        val size = walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList.size
        for (i in 0..size - 1) {
            val walletMonthModel = walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList.get(i)
            val startDateOfMonth = walletMonthModel.date

            CgUtils.getFirstDateOfMonthFrom(startDateOfMonth)

            // The null check keeps a model without a date from reaching the comparison.
            if (startDateOfMonth != null && CgUtils.areSameDay(firstDateOfMonth ,startDateOfMonth)) {
                return i
            }

        }

        return -1
    }

    //Doesn't created walletModels with transactions, just shells
    private fun createEmptyWalletModelLeftOfDate(date: Date ): List<WalletMonthModel>
    {
        // Builds MONTHS_TO_RETRIEVE_PER_SIDE shells ending at `date`, stepping by calendar days.
        val cal = Calendar.getInstance()

        val newList = arrayListOf<WalletMonthModel>()

        cal.time = date

        // With MONTHS_TO_RETRIEVE_PER_SIDE = 1 the offset is -(1 - 1) = 0 and the loop runs once,
        // so the result is a single shell dated exactly `date`.
        cal.add(Calendar.DAY_OF_MONTH, -(MONTHS_TO_RETRIEVE_PER_SIDE - 1 /*As we are including date*/))

        for (i in 0..MONTHS_TO_RETRIEVE_PER_SIDE -1)
        {
            newList.add(WalletMonthModel(cal.time))

            cal. add(Calendar.DATE, 1);
        }

        return newList

    }

    //Doesn't created walletModels with transactions, just shells
    private fun createEmptyWalletModelRightOfDate(date: Date ): List<WalletMonthModel>
    {
        val cal = Calendar.getInstance()

        val newList = arrayListOf<WalletMonthModel>()

        cal.time = date

        // Starts at `date` and steps one day per shell. With MONTHS_TO_RETRIEVE_PER_SIDE = 1 this
        // yields one shell dated `date`.
        for (i in 0..MONTHS_TO_RETRIEVE_PER_SIDE -1)
        {
            newList.add(WalletMonthModel(cal.time))

            cal. add(Calendar.DATE, 1);
        }

        return newList

    }

    /**
     * Produces consecutive first-of-month midnight dates centred on the month of `date`. For a
     * date in month M it returns months M-3 through M+3, with M at index 3.
     */
    private fun createEmptyWalletMonthModelAroundDate(date: Date): List<WalletMonthModel>
    {
        val cal = Calendar.getInstance()

        val newList = arrayListOf<WalletMonthModel>()

        cal.time = date

        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        // `Calendar.add` on MONTH carries over into the year, so a January display date correctly
        // starts in October of the previous year.
        cal.add(Calendar.MONTH, -INITIAL_MONTHS_TO_RETRIEVE_PER_SIDE)

        // 3 * 2 + 1 = 7: three months on each side plus the display month.
        val monthsToRetrieve =  INITIAL_MONTHS_TO_RETRIEVE_PER_SIDE * 2 + 1

        for (i in 0..(monthsToRetrieve - 1))
        {
            newList.add(WalletMonthModel(cal.time))

            cal.add(Calendar.MONTH, 1);
        }

        return newList

    }

    /**
     * Re-runs the full initial load each time the fragment resumes, keeping the month currently
     * shown, or today if nothing is shown yet.
     */
    fun notifyPresenterOfOnResume() {

        //Mark is initialized as false
        walletSummaryFragment.recyclerInitialized = false

        // Read before the load replaces the list, so the user stays on the same month after
        // returning.
        val currentDate = walletSummaryFragment.getSummaryOutterRecyclerItem()?.date ?: Date()

        // -1 makes removal unconditional, so no category fragment survives into the rebuilt list.
        removeCategoryFragmentIfNeeded(-1)

        initialDataLoad(currentDate)

    }

    /**
     * Skips the reload entirely if another load holds the flag.
     */
    private fun initialDataLoad(displayDate: Date) {

        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Captured on the calling thread. From `notifyPresenterOfOnResume` this is always
            // false, because that method clears it just before.
            val isInitialized = walletSummaryFragment.recyclerInitialized

            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderInitialRunnable(WeakReference(this), displayDate, isInitialized))
        }
    }

    /**
     * Returns the total of the first adapter model in the same month as `date`, or 0.0 when that
     * month is not loaded.
     */
    fun calculateSummaryAmountData(date: Date):Double {

        val walletModelList = walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList

        val size = walletModelList.size

        for (i in 0..(size - 1)) {

            val walletMonthModel = walletModelList.get(i)

            if (DateUtility.areSameMonth(walletMonthModel.date, date))
            {
                return walletMonthModel.totalValue
            }
        }

        return 0.0
    }


    /**
     * Fills the centre header row directly from a model's own total, with no list lookup.
     */
    fun updateTotalSummaryData(walletMonthModel: WalletMonthModel) {
        val date = walletMonthModel.date
        val summaryValue = walletMonthModel.totalValue

        updateSummaryAmountAndDate (TextViewPosition.CENTER, summaryValue, date)

    }

    /**
     * Fills the centre header row by looking up the month in the adapter list. Months not in the
     * list show as 0.0.
     */
    fun updateTotalSummaryData(date: Date ) {

        val summaryValue = calculateSummaryAmountData (date)

        updateSummaryAmountAndDate (TextViewPosition.CENTER, summaryValue, date)

    }

    /**
     * Writes month label, currency sign, dollars and cents into one of three header rows. The rows
     * are identical apart from their view ids. Throws if the fragment has no view, because
     * `requireView` is used.
     */
    fun updateSummaryAmountAndDate (position: TextViewPosition, amount: Double, date: Date)
    {
        when (position) {
            TextViewPosition.TOP -> {
                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryMonthTop)?.text = getMonthString(date)


                // The sign symbol carries the negativity and the digits use the magnitude. For
                // example, -12.5 shows the negative symbol with the digits for 12.5, while 0.0
                // uses the normal symbol.
                if (amount < 0) {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignTop)?.text = SLUtils.getCurrentNegativeCurrencySymbol()

                } else {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignTop)?.text = SLUtils.currentCurrencySymbol

                }

                // The dollar and cent strings are split by `DateDataGenerator` from the absolute
                // value.
                val (dollarStr, centStr) = DateDataGenerator.generateDollarAndCentString(Math.abs(amount))

                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarsTop)?.text = dollarStr

                //Summary cents
                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryCentsTop)?.text = centStr
            }


            TextViewPosition.BOTTOM -> {
                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryMonthBottom)?.text = getMonthString(date)


                if (amount < 0) {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignBottom)?.text = SLUtils.getCurrentNegativeCurrencySymbol()

                } else {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignBottom)?.text = SLUtils.currentCurrencySymbol

                }

                val (dollarStr, centStr) = DateDataGenerator.generateDollarAndCentString(abs(amount))

                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarsBottom)?.text = dollarStr

                //Summary cents
                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryCentsBottom)?.text = centStr
            }



            TextViewPosition.CENTER -> {

                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryMonthCenter)?.text = getMonthString(date)


                if (amount < 0) {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignCenter)?.text = SLUtils.getCurrentNegativeCurrencySymbol()

                } else {
                    walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarSignCenter)?.text = SLUtils.currentCurrencySymbol

                }

                val (dollarStr, centStr) = DateDataGenerator.generateDollarAndCentString(abs(amount))

                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryDollarsCenter)?.text = dollarStr

                //Summary cents
                walletSummaryFragment?.requireView()?.findViewById<TextView?>(R.id.summaryCentsCenter)?.text = centStr

            }
        }


    }

    /**
     * Runs on the background executor. Database reads for all seven months happen here, and every
     * view change is posted to the recycler's UI thread.
     */
    private fun populateWalletModelItemsAroundAndNotifyChange(displayDate: Date, smoothScrollEnabled: Boolean, isInitialized: Boolean) {

        val newList = createEmptyWalletMonthModelAroundDate(displayDate)

        // Always 3 for the list built above, since the display month is in it. It would be -1 only
        // if no month string matched.
        val centerIndex = findPositionOfMonthModels(displayDate, newList)

        // Mutates the models in `newList` in place before they are handed to the fragment.
        populateWalletModelItems(newList)

        // Not yet initialised: the fragment receives the list split at the centre. Initialised: it
        // receives the whole list and scrolls to the centre index.
        if (!isInitialized) {
            //Populate the outter model with each side's list around the display month

            val leftSidePositionList = ArrayList<WalletMonthModel>()
            // The left list includes the centre model. With 7 items and centre 3, it holds indices
            // 0..3 (four models) and the right list holds 4..6 (three).
            if (centerIndex >= 0)
            {
                for (i in 0..centerIndex) {
                    val walletMonthModel = newList.get(i)
                    leftSidePositionList.add(walletMonthModel)
                }
            }

            val rightSidePositionList = ArrayList<WalletMonthModel>()

            val size = newList.size
            // If centerIndex were -1 this range starts at 0, so the whole list would go to the
            // right side and the left side would stay empty.
            for (i in (centerIndex + 1)..size - 1) {
                val walletMonthModel = newList.get(i)
                rightSidePositionList.add(walletMonthModel)
            }

            //Scroll to position
            walletSummaryFragment.outterSummaryRecyclerView.post {
                // The posted block can run after the fragment is hidden or its activity is
                // finishing, so it checks both before touching views.
                if (walletSummaryFragment.isVisible()
                    && walletSummaryFragment.activity != null
                    && !walletSummaryFragment.activity!!.isFinishing()
                ) {
                    walletSummaryFragment.updateInitialModelListData(
                        leftSidePositionList,
                        centerIndex,
                        rightSidePositionList
                    )
                    walletSummaryFragment.updateInitialSummaryHeader(centerIndex)
                }
            }


        } else {

            //Scroll to position
            walletSummaryFragment.outterSummaryRecyclerView.post() {
                if (walletSummaryFragment.isVisible()
                    && walletSummaryFragment.activity != null
                    && !walletSummaryFragment.activity!!.isFinishing()
                ) {
                    // A mutable copy is passed, so later edits by the fragment do not alter
                    // `newList`. The header is refreshed afterwards from the new adapter list.
                    walletSummaryFragment.updateModelListDataAndPosition(
                        newList.toMutableList(),
                        centerIndex,
                        smoothScrollEnabled
                    )
                    updateTotalSummaryData(displayDate)

                }
            }
        }

    }

    /**
     * Fills every model in order with a database query per month. It must run off the UI thread.
     */
    private fun populateWalletModelItems(walletMonthModelList: List<WalletMonthModel>) {
        for (tmpWalletMonthModel: WalletMonthModel in walletMonthModelList)
        {
            populateDayModelItems(tmpWalletMonthModel)
        }
    }

    /**
     * Null models are skipped. For a non-null model, its previous contents are cleared first, so
     * refilling an existing model does not duplicate transactions.
     */
    private fun populateDayModelItems(walletMonthModel: WalletMonthModel?) {
        walletMonthModel?.also {

            val date = walletMonthModel.date

            walletMonthModel.clearAll()

            val walletTransactionList = dbDataSource.getWalletOnMonth(date)
            // Sorts newest first by `dateGMT`, so each category receives its transactions newest
            // first. Categories are then ordered by their most recent transaction.
            walletTransactionList.sortByDescending { it.dateGMT }

            val generatedCategoryModelList = generateCategoryModelList(walletTransactionList)

            walletMonthModel.addAllWalletCategoryModel(generatedCategoryModelList.toMutableList())
        }

    }

    /**
     * Groups transactions by `category`, creating a model the first time a category id is seen.
     * For example, categories A, B, A produce two models, [A (2 transactions), B (1)], in
     * first-seen order. The lookup is linear per transaction.
     */
    private fun generateCategoryModelList(walletTransactionList: List<WalletTransaction>): List<WalletCategoryModel> {

        val walletCategoryList = ArrayList<WalletCategoryModel>()

        walletTransactionList.forEach { walletTransaction ->

            var walletCategoryModel: WalletCategoryModel? =
                walletCategoryList.find { it.walletCategoryId == walletTransaction.category }

            if (walletCategoryModel == null) {
                walletCategoryModel = WalletCategoryModel(walletTransaction.category)
                walletCategoryList.add(walletCategoryModel)
            }

            walletCategoryModel?.addWalletTransaction(walletTransaction)

        }

        return walletCategoryList

    }

    /**
     * Updates the header for the page the recycler is now on. It does nothing if the fragment has
     * no item at that position.
     */
    private fun notifyPresenterOfSummaryPageChange(position: Int, direction: Direction) {
        //Pass the new center and display date, with directon

        val currentWalletMonthModel = walletSummaryFragment?.getSummaryOutterRecyclerItem(position)

        if (currentWalletMonthModel != null)
            changeAndAnimateSummaryTextViews(currentWalletMonthModel, direction)

    }



    /**
     * Three header rows act as a carousel. The new month is written into an off-screen row, the
     * centre row slides out, and when that ends the centre is refilled and the off-screen row's
     * animation slides it back into the centre.
     */
    private fun changeAndAnimateSummaryTextViews(
        currentWalletMonthModel: WalletMonthModel,
        direction: Direction
    ) {
        when (direction) {
            Direction.LEFT -> {


                // Going to an earlier month: the top row gets the new values and arrows before any
                // animation starts.
                updateSummaryAmountAndDate(TextViewPosition.TOP, currentWalletMonthModel.totalValue, currentWalletMonthModel.date)

                walletSummaryFragment.setLeftArrowVisibility(getVisiblityForLeftArrow(currentWalletMonthModel), TextViewPosition.TOP)
                walletSummaryFragment.setRightArrowVisibility(getVisibilityForRightArrow(currentWalletMonthModel), TextViewPosition.TOP)


                // Its listener makes the centre container visible when the animation starts. Only
                // the end listener of the slide-out animation launches it.
                val topToCenterAnimation = AnimationUtils.loadAnimation(walletSummaryFragment?.activity, R.anim.anim_text_top_to_center_slide)
                topToCenterAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        walletSummaryFragment.setContainerVisibility(View.VISIBLE, TextViewPosition.CENTER)
                    }

                    override fun onAnimationEnd(animation: Animation?) {

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })


                val anim = AnimationUtils.loadAnimation(walletSummaryFragment?.activity, R.anim.anim_text_center_to_bottom_slide)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The centre is refilled from `currentWalletMonthModel` here, after it has
                        // slid out, so the old values stay visible during the slide.
                        walletSummaryFragment.requireView().findViewById<RelativeLayout?>(R.id.verticalSummaryContentCenter)?.startAnimation(topToCenterAnimation)

                        //Hide the center container
                        walletSummaryFragment.setContainerVisibility(View.INVISIBLE, TextViewPosition.CENTER)

                        updateTotalSummaryData(currentWalletMonthModel)

                        walletSummaryFragment.setLeftArrowVisibility(getVisiblityForLeftArrow(currentWalletMonthModel), TextViewPosition.CENTER)
                        walletSummaryFragment.setRightArrowVisibility(getVisibilityForRightArrow(currentWalletMonthModel), TextViewPosition.CENTER)

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })


                //Move the center down
                walletSummaryFragment.requireView().findViewById<RelativeLayout>(R.id.verticalSummaryContentCenter)?.startAnimation(anim)


            }


            // Going to a later month: same sequence as LEFT, but the new month goes in the bottom
            // row and the centre slides up.
            Direction.RIGHT -> {
                updateSummaryAmountAndDate(TextViewPosition.BOTTOM, currentWalletMonthModel.totalValue, currentWalletMonthModel.date)


                walletSummaryFragment.setLeftArrowVisibility(getVisiblityForLeftArrow(currentWalletMonthModel), TextViewPosition.BOTTOM)
                walletSummaryFragment.setRightArrowVisibility(getVisibilityForRightArrow(currentWalletMonthModel), TextViewPosition.BOTTOM)


                val bottomToCenterAnimation = AnimationUtils.loadAnimation(walletSummaryFragment.activity, R.anim.anim_text_bottom_to_center_slide)
                bottomToCenterAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        walletSummaryFragment.setContainerVisibility(View.VISIBLE, TextViewPosition.CENTER)
                    }

                    override fun onAnimationEnd(animation: Animation?) {

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })


                val anim = AnimationUtils.loadAnimation(walletSummaryFragment.activity, R.anim.anim_text_center_to_top_slide)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    // Here the centre is hidden before the bottom-to-centre animation starts. In
                    // LEFT, the animation is started first.
                    override fun onAnimationEnd(animation: Animation?) {

                        //Hide the center container
                        walletSummaryFragment.setContainerVisibility(View.INVISIBLE, TextViewPosition.CENTER)


                        walletSummaryFragment.requireView().findViewById<RelativeLayout>(R.id.verticalSummaryContentCenter)?.startAnimation(bottomToCenterAnimation)

                        updateTotalSummaryData(currentWalletMonthModel)

                        walletSummaryFragment.setLeftArrowVisibility(getVisiblityForLeftArrow(currentWalletMonthModel), TextViewPosition.CENTER)
                        walletSummaryFragment.setRightArrowVisibility(getVisibilityForRightArrow(currentWalletMonthModel), TextViewPosition.CENTER)

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })


                //Move the center up
                walletSummaryFragment.requireView().findViewById<RelativeLayout>(R.id.verticalSummaryContentCenter)?.startAnimation(anim)


            }
        }

    }

    /**
     * True when the first visible item is within NUM_ITEMS_ON_SIDE_BEFORE_RELOAD
     * items of the last scrollable position
     */
    public fun isRightSideDataLoadNeeded(firstVisibleItem: Int) : Boolean{
        // Number of item views currently attached to the recycler. It is subtracted so the trigger
        // is measured against the last position that can be first visible.
        val childCount: Int = walletSummaryFragment.outterSummaryRecyclerView.childCount

        val numItems = walletSummaryFragment.walletOutterLinearLayoutManager.itemCount

        // Example: 7 items with 1 child attached gives trigger 6. firstVisibleItem 4 returns true
        // (4 + 2 >= 6), while 3 returns false.
        val finalPositionLoadTrigger = numItems - childCount


        if (finalPositionLoadTrigger <= (firstVisibleItem + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD))
        {
           return true
        }

        return false
    }

    /**
     * True when the first visible item is within NUM_ITEMS_ON_SIDE_BEFORE_RELOAD items of the start
     */
    public fun isLeftSideDataLoadNeeded(firstVisibleItem: Int) : Boolean{
        // True for positions 0, 1 and 2, so a load starts once the user is within two pages of the
        // first month.
        if ((firstVisibleItem - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD) <= 0)
            return true

        return false
    }


    /**
     * Compares the first of the model's month with the first of the current month. The left arrow
     * shows only for months after the current month and is gone for the current month and earlier
     * ones.
     */
    fun getVisiblityForLeftArrow(currentWalletMonthModel: WalletMonthModel) : Int
    {
        val now = DateUtility.midnight(Date())

        val nowMonthCalendar = Calendar.getInstance()
        nowMonthCalendar.time = now

        //First day of current month
        nowMonthCalendar.set(Calendar.DAY_OF_MONTH, 1)

        val nowMonthDate = nowMonthCalendar.time

        //Get first of this month to just compare month
        val date = DateUtility.midnight(currentWalletMonthModel.date)

        val modelMonthCalendar = Calendar.getInstance()
        modelMonthCalendar.time = date

        //First day of the model's month
        modelMonthCalendar.set(Calendar.DAY_OF_MONTH, 1)

        val modelMonthDate = modelMonthCalendar.time


        if (CgUtils.areSameDay(modelMonthDate, nowMonthDate))
            return View.GONE

        if (modelMonthDate.after(nowMonthDate))
            return View.VISIBLE

        return View.GONE

    }

    /**
     * Opposite of the left arrow: visible only for months before the current month, gone for the
     * current month and later ones.
     */
    fun getVisibilityForRightArrow(currentWalletMonthModel: WalletMonthModel): Int {
        val now = DateUtility.midnight(Date())

        val nowMonthCalendar = Calendar.getInstance()
        nowMonthCalendar.time = now

        //First day of current month
        nowMonthCalendar.set(Calendar.DAY_OF_MONTH, 1)

        val nowMonthDate = nowMonthCalendar.time

        //Get first of this month to just compare month
        val date = DateUtility.midnight(currentWalletMonthModel.date)

        val modelMonthCalendar = Calendar.getInstance()
        modelMonthCalendar.time = date

        //First day of the model's month
        modelMonthCalendar.set(Calendar.DAY_OF_MONTH, 1)

        val modelMonthDate = modelMonthCalendar.time

        if (CgUtils.areSameDay(modelMonthDate, nowMonthDate))
            return View.GONE

        if (modelMonthDate.before(nowMonthDate))
            return View.VISIBLE

        return View.GONE

    }

    /**
     * Takes the list back to the current month. It hides the centre left arrow with a short fade
     * and jumps most of the way before scrolling, so only a few pages animate.
     */
    fun notifyPresenterOfArrowClick() {
        // -1 removes any open category fragment regardless of row.
        removeCategoryFragmentIfNeeded(-1)
        //Fade out the left center arrow if it's showing
        if (walletSummaryFragment.requireView().findViewById<ImageView>(R.id.walletSummaryArrowLeftCenter).visibility == View.VISIBLE) {
            walletSummaryFragment.requireView().findViewById<ImageView>(R.id.walletSummaryArrowLeftCenter).visibility = View.INVISIBLE
            walletSummaryFragment.requireView().findViewById<ImageView>(R.id.walletSummaryArrowLeftCenter).startAnimation(AnimationUtils.loadAnimation(walletSummaryFragment.activity, R.anim.fade_out_short))
        }

        //Find the current month

        val now = Date()
        // If the current month is not in the loaded list, nothing scrolls.
        val centerMonthPosition = findPositionOfDateInCalendarMonthModelList(now)
        if (centerMonthPosition != -1) {
            //Jump closer first so the scroll stays short
            val currentDisplayPosition = walletSummaryFragment.getOutterRecyclerDisplayPosition()

            if (currentDisplayPosition != -1) {
                // Example: target 20, shown 10, difference 10 > 4, so it snaps to 16 and then
                // scrolls 4 pages. Target 10, shown 20: it snaps to 14. Differences within ±4
                // scroll directly.
                val difference = centerMonthPosition - currentDisplayPosition
                if (difference > ARROW_CLICK_SCROLL_DISTANCE)
                {
                    walletSummaryFragment.setPosition(centerMonthPosition - ARROW_CLICK_SCROLL_DISTANCE)
                }
                else if (difference < -ARROW_CLICK_SCROLL_DISTANCE)
                {
                    walletSummaryFragment.setPosition(centerMonthPosition + ARROW_CLICK_SCROLL_DISTANCE)
                }

            }

            //Then scroll to it
            walletSummaryFragment.scrollToPosition(centerMonthPosition)
        }
    }

    /**
     * Swaps a row's inner recycler for a fragment container and puts a category fragment into it.
     * Does nothing without a view holder, or when a category fragment is already open.
     */
    fun notifyPresenterOfCategoryClick(walletCategoryPosition: Int, outterViewHolder: WalletOutterRecyclerAdapter.ViewHolder?) {
        //open fragment

        if (outterViewHolder == null) return

        outterViewHolder.fragmentContainer.visibility = View.VISIBLE
        outterViewHolder.recyclerView.visibility = View.GONE

        // Stored so `removeCategoryFragmentIfNeeded` can leave this fragment alone while this row
        // stays on screen.
        walletSummaryFragment.currentOutterPosition = outterViewHolder.adapterPosition

        var transaction: FragmentTransaction? = null

        val fragment = walletSummaryFragment.activity?.supportFragmentManager?.findFragmentByTag(CATEGORY_FRAGMENT)

        // Lookup and add use the activity's fragment manager. The container is still shown and the
        // position still recorded even when a fragment already exists.
        if (fragment == null) {
            transaction = walletSummaryFragment.activity?.supportFragmentManager?.beginTransaction()

            val walletCategoryFragment = WalletCategoryFragment()
            val bundle = Bundle()
            bundle.putInt("position", walletCategoryPosition)
            // The month model at the clicked row is cast to `Parcelable`, so the cast fails at
            // runtime unless the model implements it.
            bundle.putParcelable(
                "WALLET_MONTH_MODEL",
                walletSummaryFragment.walletOutterRecyclerAdapter.walletMonthModelList.get(outterViewHolder.adapterPosition) as Parcelable
            )


            walletCategoryFragment.arguments = bundle
            transaction?.add ( outterViewHolder.fragmentContainer.id, walletCategoryFragment, CATEGORY_FRAGMENT)
            transaction?.commit()
        }


    }

    /**
     * Background task for the initial load. It ends the load by clearing the flag directly, after
     * its UI work has been posted.
     */
    class DataLoaderInitialRunnable(val walletSummaryPresenterWeakReference: WeakReference<WalletSummaryPresenter>, val loadDate: Date, val isInitialized: Boolean): Runnable {

        override fun run() {
            val presenter = walletSummaryPresenterWeakReference.get()
            if (presenter != null) {
                // `true` enables smooth scrolling when the list is already initialised.
                presenter.populateWalletModelItemsAroundAndNotifyChange(loadDate, true, isInitialized)
                presenter.loadingAtomicBoolean.set(false)

            }
        }
    }

    /**
     * Background task that fills the month shells built before `loadDate` and inserts them at
     * position 0, at the start of the list.
     */
    class DataLoaderLeftRunnable(val walletSummaryPresenterWeakReference: WeakReference<WalletSummaryPresenter>, val loadDate: Date): Runnable {

        override fun run() {
            val presenter = walletSummaryPresenterWeakReference.get()
            if (presenter != null) {
                // `loadDate` is already one month before the first model. With one month per side
                // this yields that single month.
                val walletMonthModelList = presenter.createEmptyWalletModelLeftOfDate(loadDate)

                presenter.populateWalletModelItems(walletMonthModelList)

                presenter.walletSummaryFragment.updateWalletModelAtPosition(walletMonthModelList, 0)

                // Released after the posted insert, so the next load reads the updated list.
                presenter.walletSummaryFragment.outterSummaryRecyclerView.post { presenter.loadingAtomicBoolean.set(false) }

            }
        }
    }

    /**
     * Background task that fills the shells starting at `loadDate`, one month past the last model,
     * and appends them to the list.
     */
    class DataLoaderRightRunnable(val walletSummaryPresenterWeakReference: WeakReference<WalletSummaryPresenter>, val loadDate: Date): Runnable {

        override fun run() {
            val presenter = walletSummaryPresenterWeakReference.get()
            if (presenter != null) {
                // With MONTHS_TO_RETRIEVE_PER_SIDE = 1 the list holds one model, dated `loadDate`.
                val walletMonthModelList = presenter.createEmptyWalletModelRightOfDate(loadDate)

                presenter.populateWalletModelItems(walletMonthModelList)

                presenter.walletSummaryFragment.updateWalletModelAtPosition(walletMonthModelList, -1) //Add at end

                // Released after the posted insert, so the next load reads the updated list.
                presenter.walletSummaryFragment.outterSummaryRecyclerView.post { presenter.loadingAtomicBoolean.set(false) }

            }
        }
    }

}
