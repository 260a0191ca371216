/*
 * Keeps the journal screen's horizontal date strip and its outer list of day pages in step, and
 * fills those pages from the database. Each page is a header, that day's journals sorted by
 * dateGMT then content, and a trailing auto entry. Batches of NUM_ITEMS_TO_LOAD_ON_EACH_SIDE days
 * are built on executor threads and handed back through the activity's handler, with
 * loadingAtomicBoolean letting only one load run at a time. The activity's scrollToPositionEnabled
 * flag chooses between showing one page at once and loading a window of days to smooth-scroll
 * into. Touch and click callbacks map the visible page to a strip item, move the selection and
 * trigger loads at the list edges.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.JournalActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Models.AutoJournalEntryData
import com.galbetra.familyorganizer.Models.JournalDateData
import com.galbetra.familyorganizer.Models.JournalDateDataInterface
import com.galbetra.familyorganizer.Models.JournalDateDataSeparator
import com.galbetra.familyorganizer.Models.JournalEntryDataInterface
import com.galbetra.familyorganizer.Models.JournalHeaderData
import com.galbetra.familyorganizer.Models.JournalOutterContentModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.calendarInstance
import com.galbetra.familyorganizer.day
import com.galbetra.familyorganizer.month
import com.galbetra.familyorganizer.year
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the activity strongly, while the background runnables below reach the presenter only
 * through a WeakReference, so a queued task does not keep it alive.
 */
class JournalPresenter(val journalActivity: JournalActivity) {
    val dbDataSource: DBDataSource = DBDataSource.getInstance(journalActivity.applicationContext)
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(journalActivity.applicationContext)
    /**
     * Computed once at construction from the current display width, so a later change in width is
     * not picked up here.
     */
    var centerOfScreen: Int = defaultOffset
    /**
     * Shared by every load path: whoever wins compareAndSet(false, true) owns the load, and the
     * flag is set back to false when the batch is finished.
     */
    val loadingAtomicBoolean: AtomicBoolean = AtomicBoolean(false)
    /**
     * Written on the main thread just before the initial runnable is queued, and read by that
     * runnable on the worker thread to pick the window it loads.
     */
    private var initialScrollDirection: Int = SCROLL_NONE

    /**
     * Left offset that puts a date item's centre at the screen centre. Example: width 1080 px
     * gives 540; an item of 60 dp at density 3 is 180 px, so 540 - 180/2 = 450. The width resource
     * must parse as an Int.
     */
    private val defaultOffset: Int
        get() {
            val screenWidth = journalActivity.displayMetrics.widthPixels / 2
            var dateViewWidth = journalActivity.getString(R.string.default_journal_width_in_pixels).toInt()
            dateViewWidth = dateViewWidth.dpToPixels(journalActivity).toInt()
            return screenWidth - dateViewWidth / 2
        }


    /**
     * Builds the date strip around today and selects today's item, or, if today's index holds a
     * separator, only shows that separator's month and year.
     */
    fun recyclerViewsInitialized() {
        // The second value is used as an index into the list, so it is today's position in the
        // strip.
        val (initialList, date) = DateDataGenerator.generateJournalDateData(Date())
        val initialJournalDateData = initialList[date]

        if (initialJournalDateData is JournalDateData) {
            run {
                initialJournalDateData.currentlySelected = true
                journalActivity.journalDateChangeSelectionAndPosition(initialJournalDateData, date)
                journalActivity.notifyOfDateDataItemChange(date)
                changeMonthTextView(initialJournalDateData.date)
            }
        } else if (initialJournalDateData is JournalDateDataSeparator) {
            journalActivity.setMonthAndYearTextView(initialJournalDateData.getMonthYearString)
        }
        // Passes the list to the activity after the selection flag is set, so the strip shows the
        // selected item when it binds.
        journalActivity.journalDateChangeData(initialList)
    }

    /**
     * Refreshes the strip's has-entry markers, then rebuilds the page of the highlighted day and
     * centres the strip on it.
     */
    fun notifyPresenterOfOnResume() {
        val initialList = journalActivity.getListDateData()
        // Journals may have been added or edited while the screen was away, so the flags are
        // worked out again from the database.
        populateDateDataContainsEntry(initialList)
        journalActivity.journalDateChangeData(initialList)
        val highlightedDateData = journalActivity.getHighlightedDateData()

        if (highlightedDateData != null) {
            // With no highlighted item, no page is rebuilt, but the strip is still centred below.
            getInitialJournalEntryAndUpdateActivityDisplay(highlightedDateData.date)
        }

        // Centres on the highlighted position, even if no item is highlighted.
        val position = journalActivity.getHighlightedDatePosition()
        journalActivity.journalDateScrollToCenter(position, centerOfScreen)
    }

    /**
     * Drops the data source's journal cache when the screen is destroyed.
     */
    fun notifyPresenterOfOnDestroy() {
        dbDataSource.clearCacheJournal()
    }

    /**
     * Resets every day item's containsEntry, then sets it again for each day whose dateString
     * equals that of some journal. Separators are skipped, and null journals are ignored. Cost
     * grows with journals times strip items.
     */
    private fun populateDateDataContainsEntry(journalDateDataList: List<JournalDateDataInterface>) {
        for (i in journalDateDataList.indices.reversed()) {
            val journalDateDataI = journalDateDataList[i]
            // All flags must be cleared first, or a day whose last journal was deleted would keep
            // its marker.
            if (journalDateDataI is JournalDateData) {
                journalDateDataI.containsEntry = false
            }
        }

        val allJournal = dbDataSource.allJournal

        for (i in allJournal.indices.reversed()) {
            val journal = allJournal[i]
            if (journal != null) {
                val dateString = journal.dateString

                for (i1 in journalDateDataList.indices.reversed()) {
                    val journalDateDataI = journalDateDataList[i1]
                    if (journalDateDataI is JournalDateData) {
                        var journalDateData = journalDateDataI
                        // Matching is on the formatted date string, not on the Date, so time of
                        // day plays no part.
                        if (journalDateData.dateString == dateString) {
                            journalDateData.containsEntry = true
                        }
                    }
                }
            }
        }
    }

    /**
     * When no scroll-to-position is pending, shows one page for targetDate at once, then starts
     * the background load that adds the neighbouring days.
     */
    private fun getInitialJournalEntryAndUpdateActivityDisplay(targetDate: Date) {
        if (!journalActivity.scrollToPositionEnabled) {
            val journalOutterContentModel = JournalOutterContentModel()
            val initialAdapterList = ArrayList<JournalOutterContentModel>()
            journalOutterContentModel.date = targetDate
            //Fetch Here and add to the dataset
            val initialList = ArrayList<JournalEntryDataInterface>()
            val initialDatabaseList = dbDataSource.getJournal(targetDate)
            // Same order as the batch loaders use: by dateGMT, with ties broken by content.
            initialDatabaseList.sortWith(
                compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
            )
            initialList.addAll(initialDatabaseList)
            // Wraps the journals in the header at index 0 and the auto entry at the end.
            insertAdditionalEntryData(initialList, targetDate)
            journalOutterContentModel.list = initialList
            initialAdapterList.add(journalOutterContentModel)
            journalActivity.journalContentChangeData(initialAdapterList)
        }

        // The background load centres on the target date.
        loadInitialBackgroundData(targetDate)
    }

    /**
     * Same body as getInitialJournalEntryAndUpdateActivityDisplay. Its caller sets
     * scrollToPositionEnabled to true first, so in that path the single page is skipped and only
     * the background load runs.
     */
    private fun getInitialJournalEntryWithScrollabilityAndUpdateActivityDisplay(targetDate: Date) {
        if (!journalActivity.scrollToPositionEnabled) {
            val jOCM = JournalOutterContentModel()
            val adapterModelList = ArrayList<JournalOutterContentModel>()
            jOCM.date = targetDate
            //Fetch Here and add to the dataset
            val initialList = ArrayList<JournalEntryDataInterface>()
            val initialDatabaseList = dbDataSource.getJournal(targetDate)
            initialDatabaseList.sortWith(
                compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
            )
            initialList.addAll(initialDatabaseList)
            insertAdditionalEntryData(initialList, targetDate)
            jOCM.list = initialList

            adapterModelList.add(jOCM)
            journalActivity.journalContentChangeData(adapterModelList)
        }

        loadInitialBackgroundData(targetDate)
    }

    /**
     * Starts the initial window load unless another load holds the flag, in which case the request
     * is dropped. A null date means today.
     */
    private fun loadInitialBackgroundData(date: Date?) {
        val expect = false
        val update = true

        if (loadingAtomicBoolean.compareAndSet(expect, update)) {
            val backgroundDate = date ?: Date()
            // Direction is taken on the main thread from the page shown now, before the worker
            // runs.
            initialScrollDirection = determineDirectionOfScroll(backgroundDate)
            // The runnable takes scrollToPositionEnabled as it is now, so a later change does not
            // alter which window it loads.
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                DataLoaderInitialBackgroundRunnable(
                    WeakReference(this),
                    backgroundDate,
                    journalActivity.scrollToPositionEnabled
                )
            )
        }
    }

    /**
     * Destination is earlier than the shown page: loads from the start of date to the end of date
     * + 2 days, so the target is the first page and the later days follow it.
     */
    private fun processDataLoaderInitialWithScrollLeft(date: Date) {
        val start = CgUtils.midnight(date)
        val end = CgUtils.endOfDay(CgUtils.addDaysToDate(date, NUM_ITEMS_TO_LOAD_ON_EACH_SIDE))

        val emptyContentModelList = generateEmptyContentModelList(start, end)
        val initialDatabaseList = dbDataSource.getJournalsBetweenDates(start, end)

        initialDatabaseList.sortWith(
            compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
        )
        val completeList = mergeEmptyContentAndJournalData(emptyContentModelList, initialDatabaseList)

        // With NUM_ITEMS_TO_LOAD_ON_EACH_SIDE = 2 the list has 3 days and the target is found at
        // index 0; -1 only if no page falls on that day.
        val focusPosition = completeList.indices.firstOrNull { index: Int ->
            CgUtils.areSameDay(completeList[index].date, date)
        } ?: -1

        journalActivity.handler.post {
            if (!journalActivity.isFinishing) {
                // Posted to the main thread because the adapter is changed there. Skipped if the
                // activity is finishing. The last index is passed with the target's index.
                journalActivity.updateJournalContentListDataAndScrollToPosition(
                    completeList,
                    completeList.size - 1,
                    focusPosition,
                    date
                )
            }
        }
    }

    /**
     * Destination is later than the shown page: loads date - 2 days to the end of date, so the
     * target is the last page and index 0 is passed with its index.
     */
    private fun processDataLoaderInitialWithScrollRight(date: Date) {
        val start = CgUtils.midnight(CgUtils.addDaysToDate(date, -NUM_ITEMS_TO_LOAD_ON_EACH_SIDE))
        val end = CgUtils.endOfDay(date)
        val emptyContentModelList = generateEmptyContentModelList(start, end)
        val initialDatabaseList = dbDataSource.getJournalsBetweenDates(start, end)
        initialDatabaseList.sortWith(
            compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
        )
        val completeList = mergeEmptyContentAndJournalData(emptyContentModelList, initialDatabaseList)

        val focusPosition = completeList.indices.firstOrNull { index: Int ->
            CgUtils.areSameDay(completeList[index].date, date)
        } ?: -1

        journalActivity.handler.post {
            if (!journalActivity.isFinishing) {
                journalActivity.updateJournalContentListDataAndScrollToPosition(
                    completeList,
                    0,
                    focusPosition,
                    date
                )
            }
        }
    }

    /**
     * Loads the two sides around a page that is already shown: date + 1 to date + 2 days, and date
     * - 2 to date - 1 days, each as its own list. The bounds keep date's time of day.
     */
    private fun processDataLoaderInitialWithScrollNoneFromBgThread(date: Date) {
        val start = CgUtils.addDaysToDate(date, 1)
        val end = CgUtils.addDaysToDate(date, NUM_ITEMS_TO_LOAD_ON_EACH_SIDE)
        val initialSideEmptyContentModelList = generateEmptyContentModelList(start, end)
        var initialSideDatabaseList = dbDataSource.getJournalsBetweenDates(start, end)

        initialSideDatabaseList.sortWith(
            compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
        )
        val completeInitialSideData = mergeEmptyContentAndJournalData(
            initialSideEmptyContentModelList,
            initialSideDatabaseList
        )

        // The names are reversed: endPrevious is the earlier day, so both calls get their dates in
        // ascending order.
        val startPrevious = CgUtils.addDaysToDate(date, -1)
        val endPrevious = CgUtils.addDaysToDate(date, -NUM_ITEMS_TO_LOAD_ON_EACH_SIDE)
        val previousSideEmptyContentModelList = generateEmptyContentModelList(endPrevious, startPrevious)
        initialSideDatabaseList = dbDataSource.getJournalsBetweenDates(endPrevious, startPrevious)
        initialSideDatabaseList.sortWith(
            compareBy<Journal> { it.dateGMT }.thenBy { it.journalContent }
        )
        val completePreviousSideData = mergeEmptyContentAndJournalData(
            previousSideEmptyContentModelList,
            initialSideDatabaseList
        )

        // The target page itself is not rebuilt here; only the two sides are added around it.
        journalActivity.handler.post {
            if (!journalActivity.isFinishing) {
                onInitialLeftRightLoadCompleted(completeInitialSideData, completePreviousSideData)
            }
        }
    }

    /**
     * Compares the destination with the date of the page shown now. If no page is shown, or the
     * dates are equal to the millisecond, the result is SCROLL_NONE.
     */
    private fun determineDirectionOfScroll(destinationDate: Date): Int {
        val jOCM = outterRecyclerItem

        if (jOCM != null) {
            if (destinationDate > jOCM.date) {
                return SCROLL_RIGHT
            } else if (destinationDate < jOCM.date) {
                return SCROLL_LEFT
            }
        }

        return SCROLL_NONE
    }

    /**
     * Page model at the display position the activity reports, or null when that position is
     * outside the adapter's list (for example -1).
     */
    private val outterRecyclerItem: JournalOutterContentModel?
        get() {
            val matchingDisplayPosition = journalActivity.getOutterRecyclerDisplayPositionOfJournalContent()
            val contentAdapter = journalActivity.journalOutterContentRecyclerAdapter
            val contentModelList = contentAdapter.getContentModelList()
            return if (matchingDisplayPosition >= 0 && matchingDisplayPosition < contentModelList.size) {
                contentModelList[matchingDisplayPosition]
            } else null
        }

    /**
     * Ends scroll-to-position mode, then adds the earlier days before and the later days after the
     * page already in the list.
     */
    private fun onInitialLeftRightLoadCompleted(initialCompleteInitialSideData: List<JournalOutterContentModel>,
                                                previousCompletePreviousSideData: List<JournalOutterContentModel>)
    {
        journalActivity.scrollToPositionEnabled = false
        // The earlier days are added first, then the later days.
        journalActivity.journalContentChangeDataBefore(previousCompletePreviousSideData)
        journalActivity.journalContentChangeDataAfter(initialCompleteInitialSideData)
    }

    /**
     * Puts each journal into every page on the same day, just before the trailing auto entry.
     * Pages are the ones from generateEmptyContentModelList, so each list starts as header and
     * auto entry, and the insert index is never negative.
     */
    private fun mergeEmptyContentAndJournalData(emptyContentModelList: MutableList<JournalOutterContentModel>,
                                                journalList: List<Journal>): MutableList<JournalOutterContentModel>
    {
        for (j in journalList.indices) {
            val journal = journalList[j]
            val matchingDateIndices = emptyContentModelList.indices
                .filter { index: Int ->
                    DateUtility.areSameDay(
                        journal.dateGMT,
                        emptyContentModelList[index].date
                    )
                }
            // Example: [Header, Auto] has size 2, so J1 goes to index 1, giving [Header, J1,
            // Auto]; J2 then goes to index 2, giving [Header, J1, J2, Auto]. The sorted order of
            // the journals is kept.
            matchingDateIndices.forEach { position: Int -> emptyContentModelList[position].list.add(emptyContentModelList[position].list.size - 1, journal) }
        }
        return emptyContentModelList
    }

    /**
     * Makes one page per day from startDate to endDate, both included, each with only its header
     * and auto entry. Start Monday and end Wednesday give Monday, Tuesday and Wednesday.
     */
    private fun generateEmptyContentModelList(startDate: Date, endDate: Date): MutableList<JournalOutterContentModel> {
        val tempList: MutableList<JournalOutterContentModel> = ArrayList()
        val tempCalendarNormal = startDate.calendarInstance
        val tempCalendarPlus = endDate.calendarInstance
        // Stopping on the day after endDate is what includes endDate. startDate must not fall
        // after endDate, or the loop does not reach that day.
        tempCalendarPlus.add(Calendar.DATE, 1)

        while (!DateUtility.areSameDay(tempCalendarNormal.time, tempCalendarPlus.time)) {
            val emptyJournalContentModel = JournalOutterContentModel()
            // Each page keeps the time of day of startDate, since only whole days are added.
            emptyJournalContentModel.date = tempCalendarNormal.time
            insertAdditionalEntryData(emptyJournalContentModel.list, emptyJournalContentModel.date)
            tempList.add(emptyJournalContentModel)

            tempCalendarNormal.add(Calendar.DATE, 1)
        }
        return tempList
    }

    /**
     * Called with the outer page position; starts at most one load of earlier days, and only when
     * the flag is free.
     */
    private fun loadBeforeSideDataIfNeeded(position: Int) {
        if (isBeforeSideDataLoadNeeded(position)) {
            val loadingAtomicBooleanExpect = false
            val loadingAtomicBooleanUpdate = true

            if (loadingAtomicBoolean.compareAndSet(loadingAtomicBooleanExpect, loadingAtomicBooleanUpdate)) {
                // The new batch ends the day before the current first page, so the runnable gets
                // that page's date.
                val firstOutterContentData =
                    journalActivity.journalOutterContentRecyclerAdapter.getContentModelList()[0]
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                    DataLoaderBeforeRunnable(
                        WeakReference(this),
                        firstOutterContentData.date
                    )
                )
            }
        }
    }

    /**
     * True for positions 0, 1 and 2: with a threshold of 2, position 3 gives 1 and does not load.
     */
    private fun isBeforeSideDataLoadNeeded(firstVisibleItem: Int): Boolean {
        return firstVisibleItem - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD <= 0
    }

    /**
     * Builds the NUM_ITEMS_TO_LOAD_ON_EACH_SIDE days just before date on the worker thread and
     * prepends them on the main thread. If the presenter is gone, nothing is done.
     */
    class DataLoaderBeforeRunnable(
        private val journalPresenterWeakReference: WeakReference<JournalPresenter>, val date: Date
    ) : Runnable {

        override fun run() {
            val journalPresenter = journalPresenterWeakReference.get()

            if (journalPresenter != null) {
                // With the default 2: date - 2 days to date - 1 day, both pages included.
                val end = CgUtils.addDaysToDate(date, -1)
                val start = CgUtils.addDaysToDate(date, -NUM_ITEMS_TO_LOAD_ON_EACH_SIDE)
                val emptyContentModelList = journalPresenter.generateEmptyContentModelList(start, end)

                val initialDatabaseList = journalPresenter.dbDataSource.getJournalsBetweenDates(start, end)
                initialDatabaseList.sortWith(
                    compareBy<Journal> { it.dateGMT }
                        .thenBy { it.journalContent }
                )
                val completeList = journalPresenter.mergeEmptyContentAndJournalData(
                    emptyContentModelList, initialDatabaseList
                )

                // The flag is cleared on the main thread once this batch has been added, so a new
                // load reads the updated first page.
                journalPresenter.journalActivity.handler.post {
                    if (!journalPresenter.journalActivity.isFinishing) {
                        journalPresenter.onBeforeLoadCompleted(completeList)
                    }
                    journalPresenter.loadingAtomicBoolean.set(false)
                }
            }
        }
    }

    /**
     * Prepends the pages; the list runs from earlier days to later ones.
     */
    fun onBeforeLoadCompleted(addedList: List<JournalOutterContentModel>) {
        journalActivity.journalContentChangeDataBefore(addedList)
    }

    /**
     * Same pattern as loadBeforeSideDataIfNeeded, but it reads the last page and loads the days
     * after it.
     */
    private fun loadAfterSideDataIfNeeded(position: Int) {
        if (isAfterSideDataLoadNeeded(position)) {
            val loadingAtomicBooleanExpect = false
            val loadingAtomicBooleanUpdate = true

            if (loadingAtomicBoolean.compareAndSet(loadingAtomicBooleanExpect, loadingAtomicBooleanUpdate)) {
                val finalOutterContentData =
                    journalActivity.journalOutterContentRecyclerAdapter.getContentModelList().last()
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                    DataLoaderAfterRunnable(
                        WeakReference(this),
                        finalOutterContentData.date
                    )
                )
            }
        }
    }

    /**
     * True when the items beyond the attached child views are within threshold of the given
     * position. Example: 10 items and 2 children give 8; with position 6, 6 + 2 = 8, so a load is
     * needed. It is false if the layout manager is not a LinearLayoutManager.
     */
    private fun isAfterSideDataLoadNeeded(firstVisibleItem: Int): Boolean {
        val totalChildViews =
            journalActivity.findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).childCount

        val layoutManager = journalActivity
            .findViewById<RecyclerView>(R.id.journalOutterContentRecyclerView).layoutManager as? LinearLayoutManager
        return layoutManager != null && (layoutManager.itemCount - totalChildViews <= firstVisibleItem + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD)
    }

    /**
     * Mirror of DataLoaderBeforeRunnable for the days after date; the flag is also cleared on the
     * main thread after appending.
     */
    class DataLoaderAfterRunnable(
        private val journalPresenterWeakReference: WeakReference<JournalPresenter>, val date: Date
    ) : Runnable {

        override fun run() {
            val journalPresenter = journalPresenterWeakReference.get()

            if (journalPresenter != null) {
                // With the default 2: date + 1 day to date + 2 days.
                val start = CgUtils.addDaysToDate(date, 1)
                val end = CgUtils.addDaysToDate(date, NUM_ITEMS_TO_LOAD_ON_EACH_SIDE)
                val emptyContentModelList = journalPresenter.generateEmptyContentModelList(start, end)

                val initialDatabaseList = journalPresenter.dbDataSource.getJournalsBetweenDates(start, end)
                initialDatabaseList.sortWith(
                    compareBy<Journal> { it.dateGMT }
                        .thenBy { it.journalContent }
                )
                val completeList = journalPresenter.mergeEmptyContentAndJournalData(
                    emptyContentModelList, initialDatabaseList
                )

                journalPresenter.journalActivity.handler.post {
                    if (!journalPresenter.journalActivity.isFinishing) {
                        journalPresenter.onAfterLoadCompleted(completeList)
                    }
                    journalPresenter.loadingAtomicBoolean.set(false)
                }
            }
        }
    }

    fun onAfterLoadCompleted(insertedList: List<JournalOutterContentModel>) {
        journalActivity.journalContentChangeDataAfter(insertedList)
    }

    /**
     * Fixes the page layout: header at index 0 and auto entry last, with journals placed between
     * them by the other methods.
     */
    private fun insertAdditionalEntryData(journalEntryDataList: MutableList<JournalEntryDataInterface>, date: Date) {
        val journalHeaderData = JournalHeaderData()
        journalHeaderData.date = date
        journalEntryDataList.add(0, journalHeaderData)
        journalEntryDataList.add(AutoJournalEntryData())
    }

    /**
     * Edits an existing journal in the dialog activity.
     */
    fun notifyPresenterOfEditEntry(entryData: Journal) {
        journalActivity.startJournalDialogActivity(entryData)
    }

    /**
     * New entries for today, or with nothing highlighted, keep the data source's default date. For
     * another day, the date is moved to that day at 08:00:00.
     */
    fun notifyPresenterOfAddEntry() {
        val highlightedDateData = journalActivity.getHighlightedDateData()

        if (highlightedDateData != null) {
            if (DateUtility.isToday(highlightedDateData.date)) {
                val newJournal = dbDataSource.createNewJournal()
                journalActivity.startJournalDialogActivity(newJournal)
            } else {
                val newJournal = dbDataSource.createNewJournal()
                // The deprecated Date setters work in the default time zone, so the time is 08:00
                // local on the highlighted day. Milliseconds carry over from that day's date.
                var newGMTDate = Date(highlightedDateData.date.time)
                newGMTDate.setHours(8)
                newGMTDate.setMinutes(0)
                newGMTDate.setSeconds(0)
                newJournal.dateGMT = newGMTDate
                journalActivity.startJournalDialogActivity(newJournal)
            }
        } else {
            val newJournal = dbDataSource.createNewJournal()
            journalActivity.startJournalDialogActivity(newJournal)
        }
    }

    /**
     * Moves the strip selection to targetDatePosition, centres it, and asks for more pages on the
     * side being moved toward, using the outer page position currentOutterPosition.
     */
    private fun notifyPresenterOfChangeDate(currentOutterPosition: Int, targetDatePosition: Int,
                                            previousDateDataModel: JournalDateData?, targetDateDataModel: JournalDateData?,
                                            afterDirectionLoadRequested: Boolean, isReload: Boolean = false)
    {
        // Read before the flags change, so the refresh below redraws the old item.
        val currentHighlightedPosition = journalActivity.getHighlightedDatePosition()

        previousDateDataModel?.let {
            it.currentlySelected = false
            journalActivity.notifyOfDateDataItemChange(currentHighlightedPosition)
        }

        targetDateDataModel?.let {
            it.currentlySelected = true
            journalActivity.notifyOfDateDataItemChange(targetDatePosition)
            journalActivity.journalDateChangeSelectionAndPosition(it, targetDatePosition)
            changeMonthTextView(it.date)
       }

        if (targetDateDataModel != null) {
            journalActivity.journalDateScrollToCenter(targetDatePosition, centerOfScreen)
            journalActivity.journalDateChangeSelectionAndPosition(targetDateDataModel, targetDatePosition)

            // true comes from a rightward page change and loads later days; false loads earlier
            // days.
            if (afterDirectionLoadRequested) {
                loadAfterSideDataIfNeeded(currentOutterPosition)
            } else {
                loadBeforeSideDataIfNeeded(currentOutterPosition)
            }
        }
    }

    /**
     * Strip taps with a null item are ignored.
     */
    fun notifyPresenterOfItemClick(newDateData: JournalDateData?) {
        if (newDateData != null) {
            loadEntriesAndUpdateForSmoothScroll(newDateData.date)
        }
    }

    // Grab the needed dataset and scroll to recyclerview after loading the data
    private fun loadEntriesAndUpdateForSmoothScroll(targetDate: Date) {
        // Two paths: if the day is not in the outer list, a window around it is loaded; otherwise
        // the list smooth-scrolls to it from a short distance away.
        val matchingDatePosition = findPositionOfDateInJournalList(targetDate)

        if (matchingDatePosition == -1) {
            // A load in progress would drop the request, so it is retried every 100 ms on the main
            // thread until the flag is free.
            if (loadingAtomicBoolean.get()) {
                journalActivity.handler.postDelayed({ loadEntriesAndUpdateForSmoothScroll(targetDate) }, 100)
                return
            }
            // Must be set before the call below, which then skips the single-page display and lets
            // the initial runnable pick a window by direction.
            journalActivity.scrollToPositionEnabled = true
            getInitialJournalEntryWithScrollabilityAndUpdateActivityDisplay(targetDate)
        } else {
            val currentPosition = journalActivity.getOutterRecyclerDisplayPositionOfJournalContent()
            if (currentPosition != -1) {
                // Example: current 0 and target 10 give diff 10 > 4, so the list jumps to 6 and
                // smooth-scrolls the last 4 pages. A diff of 3 scrolls all the way.
                val diff = matchingDatePosition - currentPosition

                if (diff > ARROW_CLICK_SCROLL_DISTANCE) {
                    journalActivity.setPositionForJournalContent(matchingDatePosition - ARROW_CLICK_SCROLL_DISTANCE)
                } else if (diff < -ARROW_CLICK_SCROLL_DISTANCE) {
                    journalActivity.setPositionForJournalContent(matchingDatePosition + ARROW_CLICK_SCROLL_DISTANCE)
                }

                journalActivity.scrollToPositionForJournalContent(matchingDatePosition)
                notifyPresenterOfSmoothScrollInitialized(targetDate)
            }
        }
    }

    /**
     * Index of the first page on the same day as targetDate, or -1.
     */
    private fun findPositionOfDateInJournalList(targetDate: Date): Int {
        val journalContentList = journalActivity.journalOutterContentRecyclerAdapter.getContentModelList()
        var matchingDatePosition = -1

        for (i in journalContentList.indices) {
            if (CgUtils.areSameDay(journalContentList[i].date, targetDate)) {
                matchingDatePosition = i
                break
            }
        }
        return matchingDatePosition
    }

    /**
     * Opens the date picker on the highlighted day, limited to the strip's first and last days. If
     * an end holds a separator, the item next to it is used, and that item must be a day item.
     * Nothing opens without a highlight.
     */
    fun notifyPresenterOfCalendarClick() {
        val highlightedDateData = journalActivity.getHighlightedDateData()
        val listDateData = journalActivity.getListDateData()

        val startBuffer = if (listDateData.first() is JournalDateData) {
            (listDateData.first() as JournalDateData).date
        } else {
            (listDateData[1] as JournalDateData).date
        }

        val endBuffer = if (listDateData.last() is JournalDateData) {
            (listDateData.last() as JournalDateData).date
        } else {
            (listDateData[listDateData.size - 2] as JournalDateData).date
        }

        if (highlightedDateData != null) {
            val highlightedDate = highlightedDateData.date.calendarInstance

            // The limits are passed as epoch milliseconds.
            journalActivity.openDatePickerDialog(
                highlightedDate.year, highlightedDate.month, highlightedDate.day,
                startBuffer.time, endBuffer.time
            )
        }
    }

    /**
     * Turns the picker's result into a strip tap on the matching day; month is zero-based as
     * java.util.Calendar expects. If no strip item matches, nothing happens.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int) {
        val dateToScrollToCal = Calendar.getInstance()
        // Seconds and milliseconds keep the current time's values, but only the day is compared
        // below.
        dateToScrollToCal.set(year, month, day, 0, 0)
        val dateToScrollTo = dateToScrollToCal.time

        val journalDateDataList = journalActivity.getListDateData()

        // The loop does not stop at a match, so each matching day item is handled.
        for (i in journalDateDataList.indices) {
            val dateDataInterface = journalDateDataList[i]
            if (dateDataInterface is JournalDateData) {
                if (CgUtils.areSameDay(dateDataInterface.date, dateToScrollTo)) {
                    notifyPresenterOfItemClick(dateDataInterface)
                }
            }
        }
    }

    private fun changeMonthTextView(changeDate: Date) {
        journalActivity.setMonthAndYearTextView(DateUtility.monthYearString(changeDate))
    }

    /**
     * Clears the selection flag on every day item and refreshes the whole strip.
     */
    fun clearAllCurrentlySelected() {
        val listDateData = journalActivity.getListDateData()

        for (journalDateDataI in listDateData) {
            if (journalDateDataI is JournalDateData) {
                val journalDateData = journalDateDataI
                journalDateData.currentlySelected = false
            }
        }

        journalActivity.notifyOfDateDataItemChange(0, listDateData.size)
    }

    // Updates the month and year text for the date item at the given position
    fun notifyPresenterOfDateScrollPositionChange(position: Int) {
        // Separators hold their own month-year string, while day items format it from their date.
        val element = journalActivity.getListDateData()[position]

        if (element is JournalDateData) {
            changeMonthTextView(element.date)
        } else if (element is JournalDateDataSeparator) {
            journalActivity.setMonthAndYearTextView(
                element.getMonthYearString)
        }
    }

    /**
     * Only Journal entries have a photo to open; headers and auto entries are ignored.
     */
    fun notifyPresenterOfJournalPhotoClick(journalEntryDataInterface: JournalEntryDataInterface) {
        if (journalEntryDataInterface is Journal) {
            PhotoMgr.showViewImageActivity(
                journalActivity,
                journalEntryDataInterface._id, journalEntryDataInterface.journalContent
            )
        }
    }

    /**
     * Marks the app as rated and the prompt as shown in this session, then opens the store rating
     * screen.
     */
    fun notifyPresenterOfRatePositive() {
        localDataSource.hasRated = true
        localDataSource.hasShownRateDuringThisSession = true
        journalActivity.startGoogleRateActivity()
    }

    /**
     * Only the session flag is set, so hasRated stays as it was.
     */
    fun notifyPresenterOfRateNegative() {
        localDataSource.hasShownRateDuringThisSession = true
    }

    /**
     * Shows the rating dialog after the enter animation, if DateDataGenerator says it should be
     * shown for the journal key.
     */
    fun notifyPresenterOfEnterAnimationCompleted() {
        if (DateDataGenerator.shouldShowRateAppDialog(
                journalActivity.applicationContext, R.string.rate_journal_key)) {
            journalActivity.showRateDialog()
        }
    }

    fun notifyPresenterOfSmoothScrollInitialized(targetDate: Date) {
        updateDateRecyclerForSmoothScroll(targetDate)
    }

    /**
     * Moves the strip selection from the item flagged currentlySelected to the item on targetDate,
     * then centres it. If either one is missing, nothing changes.
     */
    fun updateDateRecyclerForSmoothScroll(targetDate: Date) {
        val currentHighlightedPosition = journalActivity.getHighlightedDatePosition()

        var currentlySelectedDate: JournalDateData? = null

        for (jddi in journalActivity.journalDateHorizontalAdapter.dataListJournal) {
            if (jddi is JournalDateData && jddi.currentlySelected) {
                currentlySelectedDate = jddi
                break
            }
        }

        var targetJournalDateData: JournalDateData? = null
        var newPosition = -1

        // The labelled run lets the forEachIndexed stop at the first day on targetDate.
        run breakLabel@{
            journalActivity.journalDateHorizontalAdapter.dataListJournal.forEachIndexed { index, jddi ->
                if (jddi is JournalDateData) {
                    if (CgUtils.areSameDay(jddi.date, targetDate)) {
                        targetJournalDateData = jddi
                        newPosition = index
                        return@breakLabel
                    }
                }
            }
        }

        // The old position comes from getHighlightedDatePosition, not from the flagged item's own
        // index.
        if (currentlySelectedDate != null && targetJournalDateData != null) {
            currentlySelectedDate?.currentlySelected = false
            targetJournalDateData?.currentlySelected = true

            journalActivity.notifyOfDateDataItemChange(currentHighlightedPosition)
            journalActivity.notifyOfDateDataItemChange(newPosition)
            journalActivity.journalDateChangeSelectionAndPosition(targetJournalDateData!!, newPosition)
            journalActivity.journalDateScrollToCenter(newPosition, centerOfScreen)
            changeMonthTextView(targetJournalDateData!!.date)
        }
    }

    /**
     * Turns horizontal drags on the outer list into page changes. MOVE events are stored in two
     * alternating slots so that UP can compare with an earlier sample. Returns true for MOVE and
     * handled UP events.
     */
    fun notifyPresenterOfOutterRecyclerOnTouch(event: MotionEvent, firstVisiblePosition: Int,
                                               lastVisiblePosition: Int): Boolean {
        // Example: flag true, MOVE at 300 stores slot 0 and clears the flag; MOVE at 280 stores
        // slot 1 and sets it again.
        if (event.action == MotionEvent.ACTION_MOVE) {
            if (journalActivity.useOutterScroll) {
                journalActivity.outterScrollPosition = event.rawX
                journalActivity.useOutterScroll = false
            } else {
                journalActivity.outterScrollPosition1 = event.rawX
                journalActivity.useOutterScroll = true
            }

            return true
        } else if (event.action == MotionEvent.ACTION_UP && firstVisiblePosition != -1 && lastVisiblePosition != -1) {
            // One fully visible page at either end of the list is handled at once, since there is
            // no second page to compare.
            if (lastVisiblePosition == firstVisiblePosition) {
                val outterContentModelList =
                    journalActivity.journalOutterContentRecyclerAdapter.getContentModelList()

                if (lastVisiblePosition == 0) {
                    notifyPresenterOfPossibleMainPageChangeLeft(lastVisiblePosition)
                } else if (lastVisiblePosition == outterContentModelList.size - 1) {
                    notifyPresenterOfPossibleMainPageChangeRight(lastVisiblePosition)
                }
            }

            // When the flag is true, slot 1 was written last, so slot 0 holds the sample before
            // it. In the example, UP at 270 uses 300.
            var positionX = if (journalActivity.useOutterScroll) {
                journalActivity.outterScrollPosition
            } else {
                journalActivity.outterScrollPosition1
            }

            // 270 - 300 = -30: the finger moved left, so the later, last visible page is taken.
            val distanceX = event.rawX - positionX

            // The drag branches act only while two pages are partly visible; zero distance does
            // nothing.
            if (distanceX < 0) {
                if (lastVisiblePosition != firstVisiblePosition) {
                    notifyPresenterOfPossibleMainPageChangeRight(lastVisiblePosition)
                }
            } else if (distanceX > 0) {
                if (lastVisiblePosition != firstVisiblePosition) {
                    notifyPresenterOfPossibleMainPageChangeLeft(firstVisiblePosition)
                }
            }

            return true
        }

        return false
    }

    // Search for the updated outter content date and set it to the center of the screen
    private fun notifyPresenterOfPossibleMainPageChangeLeft(position: Int) {
        // Finds the strip item for the page's calendar day and moves the selection there if it is
        // not already highlighted. This side asks for earlier days.
        val currentHighlighted = journalActivity.getHighlightedDateData()

        if (currentHighlighted != null) {
            val list = journalActivity.getListDateData()
            val outterContentModel: JournalOutterContentModel =
                journalActivity.getOutterContentData()[position]

            for (i in list.indices) {
                val journalDateDataI = list[i]

                if (journalDateDataI is JournalDateData) {
                    val dateData = journalDateDataI
                    val previousDateData: JournalDateData?

                    if (dateData.day == outterContentModel.day
                        && dateData.month == outterContentModel.month
                        && dateData.year == outterContentModel.year) {
                        previousDateData = currentHighlighted
                        val targetDateData = dateData

                        if (targetDateData != previousDateData) {
                            notifyPresenterOfChangeDate(position, i, previousDateData, targetDateData,
                                false)
                        }

                        break
                    }
                }
            }
        }
    }

    /**
     * Mirror of the left case for the given page; it passes true, so later days are loaded.
     */
    private fun notifyPresenterOfPossibleMainPageChangeRight(position: Int) {
        var previousDateData: JournalDateData?
        val currentHighlighted = journalActivity.getHighlightedDateData()

        if (currentHighlighted != null) {
            val list = journalActivity.getListDateData()
            val outterContentModel: JournalOutterContentModel =
                journalActivity.getOutterContentData()[position]
            if (list != null) {
                for (i in list.indices) {
                    val journalDateDataI = list[i]

                    if (journalDateDataI is JournalDateData) {
                        val dateData = journalDateDataI
                        if (dateData.day == outterContentModel.day
                            && dateData.month == outterContentModel.month
                            && dateData.year == outterContentModel.year) {
                            previousDateData = currentHighlighted
                            val targetDateData = dateData
                            if (targetDateData != previousDateData) {
                                notifyPresenterOfChangeDate(position, i, previousDateData, targetDateData,
                                    true)
                            }
                            break
                        }
                    }
                }
            }
        }
    }

    private fun notifyPresenterOfRecyclerIdle() {}

    /**
     * Loads the window for the initial or scroll-to-date display on the worker thread. The
     * direction comes from the presenter field and the mode from the value captured at
     * construction.
     */
    class DataLoaderInitialBackgroundRunnable(private val journalPresenterWeakReference: WeakReference<JournalPresenter>,
                                              val date: Date, var scrollToDateEnabled: Boolean
    ) : Runnable {

        override fun run() {
            val journalPresenter = journalPresenterWeakReference.get()

            if (journalPresenter != null) {
                // Only a pending scroll to a date uses the one-sided windows; otherwise both sides
                // are loaded around the page shown.
                if (scrollToDateEnabled) {
                    when (journalPresenter.initialScrollDirection) {
                        JournalPresenter.SCROLL_LEFT -> journalPresenter.processDataLoaderInitialWithScrollLeft(date)
                        JournalPresenter.SCROLL_RIGHT -> journalPresenter.processDataLoaderInitialWithScrollRight(date)
                        JournalPresenter.SCROLL_NONE -> journalPresenter.processDataLoaderInitialWithScrollNoneFromBgThread(date)
                    }
                } else {
                    journalPresenter.processDataLoaderInitialWithScrollNoneFromBgThread(date)
                }

                // Cleared on the worker thread once the UI work is posted, so a new load can start
                // before that posted work has run.
                journalPresenter.loadingAtomicBoolean.set(false)
            }
        }
    }


    /*
    * Static Vars
    * */
    companion object {
        /**
         * Number of pages from either end at which a new batch is requested.
         */
        val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 2
        /**
         * Days added per batch and per side of the initial window.
         */
        val NUM_ITEMS_TO_LOAD_ON_EACH_SIDE = 2
        /**
         * Destination earlier than the page shown.
         */
        const val SCROLL_LEFT = -1
        const val SCROLL_NONE = 0
        /**
         * Destination later than the page shown.
         */
        const val SCROLL_RIGHT = 1
        /**
         * Pages left for smooth scrolling after the jump that brings a distant target closer.
         */
        const val ARROW_CLICK_SCROLL_DISTANCE = 4
    }

}
