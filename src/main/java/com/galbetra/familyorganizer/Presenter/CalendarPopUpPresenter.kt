package com.galbetra.familyorganizer.Presenter

import android.content.res.ColorStateList
import android.content.Intent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.CalendarPopUpActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.CalendarDayDataModel
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.pixelsToDp
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the activity strongly and reads and writes its views, adapter and fields directly, so it
 * lives with that activity; the background runnables below reach it only through weak references.
 */
class CalendarPopUpPresenter(val calendarPopUpActivity: CalendarPopUpActivity) {

    /**
     * Obtained with the application context rather than the activity; getDataModelList reads its
     * calIDSet, and notifyPresenterOfOnCreateComplete sets its tutorialCalendar flag.
     */
    val localDataSource: LocalDataSource
    val dbDataSource: DBDataSource
    val scheduleColorStateList: List<ColorStateList>
    /**
     * Single lock shared by every loader: it is taken with compareAndSet(false, true) on the main
     * thread and released either in a posted main-thread step or at the end of
     * DataLoaderInitialRunnable on the worker, so loads never overlap and requests made while it
     * is held are ignored.
     */
    val loadingAtomicBoolean: AtomicBoolean
    /**
     * Written on the main thread by loadInitialBackgroundData and read later on a worker by
     * DataLoaderInitialRunnable; it keeps its last value, so it only means something for the load
     * that just set it.
     */
    private var initialScrollDirection: Int = SCROLL_NONE

    /**
     * Stay 0 until notifyPresenterOfOutterRecyclerDrawn measures the recycler; with a 700 x 600 px
     * recycler they become 100 and 100.
     */
    var defaultMonthCellWidth: Int = 0
    var defaultMonthCellHeight: Int = 0

    /**
     * One Animation object per arrow and direction; the end listeners attached in
     * initAnimationListeners set the final visibility, so sharing one object between the two
     * arrows would leave only the last listener attached.
     */
    val animationGrowLeft: Animation
    val animationGrowRight: Animation
    val animationShrinkLeft: Animation
    val animationShrinkRight: Animation


    /**
     * Runs at construction, before any notifier; all four animations are loaded from the
     * application context, and their listeners are attached later in
     * notifyPresenterOfOnCreateComplete.
     */
    init {

        localDataSource = LocalDataSource.getInstance(calendarPopUpActivity.applicationContext)
        dbDataSource = DBDataSource.getInstance(calendarPopUpActivity.applicationContext)
        scheduleColorStateList = DateDataGenerator.generateFamilyOrganizerColorStateListArray(calendarPopUpActivity)
        loadingAtomicBoolean = AtomicBoolean(false)

        // grow and shrink are each loaded twice on purpose, because a listener belongs to the
        // Animation instance and left and right need different listeners.
        this.animationGrowLeft = AnimationUtils.loadAnimation(this.calendarPopUpActivity.applicationContext, R.anim.grow)
        this.animationGrowRight = AnimationUtils.loadAnimation(this.calendarPopUpActivity.applicationContext, R.anim.grow)
        this.animationShrinkLeft = AnimationUtils.loadAnimation(this.calendarPopUpActivity.applicationContext, R.anim.shrink)
        this.animationShrinkRight = AnimationUtils.loadAnimation(this.calendarPopUpActivity.applicationContext, R.anim.shrink)
    }

    /**
     * Entry point once the activity has been created; the order matters because the slot count
     * must be fixed before any merge runs, and the listeners must be attached before the first
     * arrow animation.
     */
    fun notifyPresenterOfOnCreateComplete() {
        localDataSource.tutorialCalendar = true
        // Both sides are converted to dp before comparing, so a screen at least as tall as the
        // constant gets 4 display slots per day and anything shorter gets 3.
        // AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR is a shared mutable value read by
        // insertBaseModelIntoDayModel and findFirstAvailablePositionAfterScheduleType.
        if ( calendarPopUpActivity.displayMetrics.heightPixels.pixelsToDp(calendarPopUpActivity) >= AppConstants.CALENDAR_MAX_THREE_ITEM_HEIGHT_IN_PIXELS.pixelsToDp(calendarPopUpActivity)) {
            AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR = 4
        } else {
            AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR = 3
        }
        initAnimationListeners()

        // If the extras bundle exists but lacks a key, Bundle.getInt returns 0 rather than null,
        // so the load is skipped only when there is no extras bundle at all.
        val month = calendarPopUpActivity.intent.extras?.getInt(CalendarPopUpActivity.SELECTED_MONTH)
        val year = calendarPopUpActivity.intent.extras?.getInt(CalendarPopUpActivity.SELECTED_YEAR)
        if (month != null && year != null) {
            val date = CgUtils.getDateFrom(year, month, 1)
            val calendar = date.getCalendarInstance()
            setupForInitalMonthLoad(calendar.getYear(), calendar.getMonth())
            // false means no scroll direction is worked out; this is the first load, so it goes
            // through the single-month path.
            loadInitialBackgroundData(date, false)
        }
    }

    /**
     * Each listener changes visibility only in onAnimationEnd, so the get*ArrowVisibility checks
     * in setVisibilityAndAnimationForArrows see the old value while an animation is running.
     */
    private fun initAnimationListeners() {
        animationGrowLeft.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                calendarPopUpActivity.setLeftArrowVisibility(View.VISIBLE)
            }
        })
        animationGrowRight.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                calendarPopUpActivity.setRightArrowVisibility(View.VISIBLE)

            }
        })
        animationShrinkLeft.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                calendarPopUpActivity.setLeftArrowVisibility(View.GONE)
            }
        })
        animationShrinkRight.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                calendarPopUpActivity.setRightArrowVisibility(View.GONE)
            }
        })
    }

    //sets up the presenter with the initial month to load and shows the progress bar.
    fun setupForInitalMonthLoad(year: Int, month: Int) {
        // Calendar.set(year, month, date) changes only those three fields, so the time of day
        // already held by calendarForMonthText stays as it was.
        calendarPopUpActivity.calendarForMonthText.set(year, month, 1)
        setMonthlyTextFromCalendar(calendarPopUpActivity.calendarForMonthText)
        // The progress bar stays up until onInitialMonthLoadCompleted finds the activity's
        // initialAnimationFlag set.
        calendarPopUpActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }


    //first phase, loads the data for the initial month in the background.
    //only runs while the initial load still holds the loading flag
    private fun loadInitialMonthBackgroundData(date: Date) {
        // Only reads the flag and does not claim it; it depends on DataLoaderInitialRunnable still
        // holding the flag from loadInitialBackgroundData when this is called on its worker
        // thread.
        if (loadingAtomicBoolean.get()) {
            // The presenter is passed as a WeakReference so a queued or running task does not keep
            // the presenter, and through it the activity, reachable.
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderInitialMonthRunnable(WeakReference<CalendarPopUpPresenter>(this), date))
        }
    }

    /**
     * Builds the starting month on a worker, fills it with data and hands it to
     * onInitialMonthLoadCompleted on the main thread; if the presenter has already been collected
     * it does nothing at all.
     */
    class DataLoaderInitialMonthRunnable(val calendarPopupPresenterWeakReference: WeakReference<CalendarPopUpPresenter>, val date: Date) : Runnable {
        override fun run() {
            val presenter = calendarPopupPresenterWeakReference.get()
            if (presenter != null) {
                val monthDataList1 = DateDataGenerator.generateInitialCalendarSingleMonthData(date)
                // The query span runs from the first to the last day cell of the generated month,
                // so entries on the leading and trailing cells are fetched too; both calls throw
                // if the month has no day cells.
                val startDate = monthDataList1[0].calendarDayDataList.first().date
                val endDate = monthDataList1[0].calendarDayDataList.last().date
                val modelList1 = presenter.getDataModelList(startDate, endDate)
                val monthDataList = presenter.mergeCalendarAndDataModelData(monthDataList1, modelList1)

                // The flag is released on the main thread, in the same step as the list update.
                presenter.calendarPopUpActivity.handler.post(Runnable {
                    presenter.loadingAtomicBoolean.set(false)
                    // The flag is released even when the activity is finishing, so a closing
                    // screen never leaves it held; only the adapter update is skipped.
                    if (!presenter.calendarPopUpActivity.isFinishing) {
                        presenter.onInitialMonthLoadCompleted(monthDataList)
                    }
                })
            }
        }
    }

    /**
     * Runs on the main thread with the merged starting month; addedList[0] requires the list to
     * hold at least one month.
     */
    private fun onInitialMonthLoadCompleted(addedList: List<CalendarMonthDataModel>) {
        calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.addAll(addedList)
        calendarPopUpActivity.outterRecyclerAdapter.notifyDataSetChanged()
        setVisibilityAndAnimationForArrows(addedList[0].date)
        // Must come after addAll, because loadInitialLeftRightBackgroundData reads index 0 of the
        // adapter list to pick its anchor month.
        loadInitialLeftRightBackgroundData()

        // The progress bar is hidden here only when the activity's initial animation has already
        // finished; initialMonthlyLoaded records that the data side is done.
        calendarPopUpActivity.initialMonthlyLoaded = true
        if (calendarPopUpActivity.initialAnimationFlag) {
            calendarPopUpActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            calendarPopUpActivity.refreshOuterAdapter()
        }
    }


    //second phase, loads the months to the left and right of the initial month in the background
    private fun loadInitialLeftRightBackgroundData() {
        // Claims the flag that DataLoaderInitialMonthRunnable released just before this call. If
        // another load holds it, the neighbouring months are not requested from here.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            val theDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[0].date
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderInitialLeftRightRunnable(WeakReference<CalendarPopUpPresenter>(this), theDate))
        }
    }

    /**
     * Right months are appended before left months are prepended, so rightStartIndex is measured
     * before the prepend shifts the indices. With one loaded month plus two months on each side,
     * the right pair lands at 1..2, then the left pair at 0..1, which moves the starting month to
     * index 2.
     */
    private fun onInitialLeftRightLoadCompleted(addedListRight: List<CalendarMonthDataModel>, addedListLeft: List<CalendarMonthDataModel>) {
        val rightStartIndex = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.size
        calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.addAll(addedListRight)
        calendarPopUpActivity.outterRecyclerAdapter.notifyItemRangeInserted(rightStartIndex, addedListRight.size)
        calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.addAll(0, addedListLeft)
        calendarPopUpActivity.outterRecyclerAdapter.notifyItemRangeInserted(0, addedListLeft.size)
    }


    /**
     * Returns one list in display-priority order, which mergeCalendarAndDataModelData depends on
     * because earlier items take day slots first: all schedules come first, ordered by the
     * priority sorter, followed by every other kind ordered by date, then search order, then name.
     */
    private fun getDataModelList(startDate: Date, endDate: Date): List<SortedDataModel> {
        //Added android schedules into the list

        val scheduleList = ArrayList<SortedDataModel>()

        // Device-calendar schedules and the app's own schedules are collected together so the
        // priority sort sees both kinds at once.
        val androidScheduleBetween = getAndroidScheduleList(startDate, endDate)

        scheduleList.addAll(androidScheduleBetween)

        val betweenSchedule = dbDataSource.getScheduleBetweenDates(startDate, endDate)

        scheduleList.addAll(betweenSchedule)


        // Called for its effect on scheduleList; no return value is used, so the list is reordered
        // in place.
        DateDataGenerator.schedulePrioritySorterForSortedDataModel(scheduleList)

        //remaining models (todos, journals, notes, wallet transactions) are sorted and placed after the schedules
        val modelList = ArrayList<SortedDataModel>()

        val todos = dbDataSource.getTodoBetweenDates(startDate, endDate)
        modelList.addAll(todos)

        val journals = dbDataSource.getJournalsBetweenDates(startDate, endDate)
        modelList.addAll(journals)

        val notes = dbDataSource.getStickysBetweenDates(startDate, endDate)
        modelList.addAll(notes)

        val transactions = dbDataSource.getWalletBetween(startDate, endDate)
        modelList.addAll(transactions)

        // Ties on date fall back to getSearchOrder and then to getSortedName, so two items on the
        // same day keep a fixed order between loads.
        modelList.sortWith(compareBy<SortedDataModel>{it.getSortedDate()}.thenBy {it.getSearchOrder()}.thenBy {it.getSortedName()})

        // Inserting at index 0 puts the whole sorted schedule block ahead of the sorted
        // non-schedule models.
        modelList.addAll(0, scheduleList)

        return modelList
    }

    /**
     * Limited to the calendar ids held in localDataSource.calIDSet, within the given date span.
     */
    private fun getAndroidScheduleList(startDate: Date, endDate: Date): List<AndroidSchedule> =
            dbDataSource.getAndroidScheduleBetweenDates(localDataSource.calIDSet, startDate, endDate)


    //merges calendar data with sorted base model list
    fun mergeCalendarAndDataModelData(monthDataList: List<CalendarMonthDataModel>, sortedDataModelDataList: List<SortedDataModel>): List<CalendarMonthDataModel> {
        //array must already be sorted in order of display priority
        for (item in sortedDataModelDataList) {
            // AndroidSchedule is tested before Schedule, and anything that is neither schedule
            // type goes to mergeBaseModelItem, which casts it to BaseModel.
            if (item is AndroidSchedule) {
                this.mergeAndroidScheduleItem(item, monthDataList)
            } else if (item is Schedule) {
                this.mergeScheduleItem(item, monthDataList)
            } else {
                this.mergeBaseModelItem(item, monthDataList)
            }
        }

        // Returns the same list it was given, now filled in place; callers use the returned value,
        // but the argument has changed as well.
        return monthDataList
    }

    /**
     * Works out which day cells a device-calendar schedule covers in each month model and hands
     * those bounds to DateDataGenerator; it follows the same steps as mergeScheduleItem.
     */
    private fun mergeAndroidScheduleItem(currentSchedule: AndroidSchedule, monthDataList: List<CalendarMonthDataModel>) {
        // Both ends are cut to midnight so they compare with the day-cell dates at day precision;
        // an event ending mid-afternoon still ends on that day's cell.
        val startMidnightDate = CgUtils.midnight(CgUtils.getDateFrom(currentSchedule.startGMT))
        val endMidnightDate = CgUtils.midnight(CgUtils.getDateFrom(currentSchedule.endGMT))

        for (monthDataModel in monthDataList) {

            val calendarDayDataList = monthDataModel.calendarDayDataList
            val firstDayOfMonth = calendarDayDataList[0]
            val lastDayOfMonth = calendarDayDataList[calendarDayDataList.size - 1]
            var beginningPosition = -1
            var endingPosition = -1

            // For cells from the 1st to the 35th of a grid, an event from the 10th to the 12th
            // gives (9, 11), and an event that starts before the first cell and ends on the 3rd
            // gives (0, 2).
            if (startMidnightDate.compareTo(firstDayOfMonth.date) <= 0) {
                // schedule begins on or before the first cell, so it starts in the first position
                beginningPosition = 0
            } else if (startMidnightDate.compareTo(firstDayOfMonth.date) > 0 && startMidnightDate.compareTo(lastDayOfMonth.date) <= 0) {
                // schedule begins inside the displayed cells, find the cell it starts in
                for (i in calendarDayDataList.indices) {
                    // There is no break, so if two cells share a day the last one wins; if none
                    // matches, beginningPosition stays -1.
                    if (CgUtils.areSameDay(calendarDayDataList[i].date, startMidnightDate)) {
                        beginningPosition = i
                    }
                }
            }

            if (endMidnightDate.compareTo(lastDayOfMonth.date) >= 0) {
                // schedule ends on or after the last cell, so it runs to the last position
                endingPosition = calendarDayDataList.size - 1
            } else if (endMidnightDate.compareTo(lastDayOfMonth.date) < 0 && endMidnightDate.compareTo(firstDayOfMonth.date) >= 0) {
                // schedule ends inside the displayed cells, find the cell it ends in
                for (i in calendarDayDataList.indices) {
                    if (CgUtils.areSameDay(calendarDayDataList[i].date, endMidnightDate)) {
                        endingPosition = i
                    }
                }
            }

            // Called for every month model, even ones the schedule misses. An event wholly before
            // the grid arrives as (0, -1) and one wholly after it as (-1, last index); handling
            // those pairs is left to insertScheduleTypeModelIntoDayModel.
            DateDataGenerator.insertScheduleTypeModelIntoDayModel(currentSchedule, calendarDayDataList, beginningPosition, endingPosition)
        } //for


    }


    /**
     * The same bound search as mergeAndroidScheduleItem, for the app's own Schedule type, whose
     * start and end also come from startGMT and endGMT.
     */
    private fun mergeScheduleItem(schedule: Schedule, monthDataList: List<CalendarMonthDataModel>) {
        val startMidnightDate = CgUtils.midnight(CgUtils.getDateFrom(schedule.startGMT))
        val endMidnightDate = CgUtils.midnight(CgUtils.getDateFrom(schedule.endGMT))

        for (monthDataModel in monthDataList) {

            val calendarDayDataList = monthDataModel.calendarDayDataList
            val firstDayOfMonth = calendarDayDataList[0]
            val lastDayOfMonth = calendarDayDataList[calendarDayDataList.size - 1]
            var beginningPosition = -1
            var endingPosition = -1

            // determine where the schedule item should begin
            if (startMidnightDate.compareTo(firstDayOfMonth.date) <= 0) {
                beginningPosition = 0
            } else if (startMidnightDate.compareTo(firstDayOfMonth.date) > 0 && startMidnightDate.compareTo(lastDayOfMonth.date) <= 0) {
                for (i in calendarDayDataList.indices) {
                    if (CgUtils.areSameDay(calendarDayDataList[i].date, startMidnightDate)) {
                        beginningPosition = i
                    }
                }
            }


            // An end on or after the last cell clamps to the last index; an end before the first
            // cell leaves -1, as does a start after the last cell.
            if (endMidnightDate.compareTo(lastDayOfMonth.date) >= 0) {
                endingPosition = calendarDayDataList.size - 1
            } else if (endMidnightDate.compareTo(lastDayOfMonth.date) < 0 && endMidnightDate.compareTo(firstDayOfMonth.date) >= 0) {
                for (i in calendarDayDataList.indices) {
                    if (CgUtils.areSameDay(calendarDayDataList[i].date, endMidnightDate)) {
                        endingPosition = i
                    }
                }
            }

            // The bounds are passed without any check; (-1, -1) cannot occur, because a start
            // after the last cell always meets the clamping end branch.
            DateDataGenerator.insertScheduleTypeModelIntoDayModel(schedule, calendarDayDataList, beginningPosition, endingPosition)
        } //for
    }


    //inserts a non-schedule model into every day cell that matches its date
    private fun mergeBaseModelItem(sortedDataModel: SortedDataModel, monthDataList: List<CalendarMonthDataModel>) {

        // Each non-schedule item is placed by the single date returned from getSortedDate, so
        // unlike schedules it occupies one day only.
        val itemDate = CgUtils.getDateFrom(sortedDataModel.getSortedDate())
        for (model in monthDataList) {
            val dayModelList = model.calendarDayDataList
            for (i in dayModelList.indices) {
                // break ends the search within one month model only; the outer loop goes on, so a
                // date shown in more than one month model is added to each of them.
                if (CgUtils.areSameDay(dayModelList[i].date, itemDate)) {
                    insertBaseModelIntoDayModel(sortedDataModel as BaseModel, dayModelList[i])
                    break
                }
            }
        }
    }



    //every time we move to a new month, we need to refresh the title textview date, and turn the arrows off, or check if we need to load data.
    fun notifyPresenterOfOutterPositionChangeLeft(position: Int) {
        // Called for a move toward earlier months; the date at position drives the arrows, the
        // shared title calendar and the stored position before the left-edge check runs.
        val currentDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[position].date

        setVisibilityAndAnimationForArrows(currentDate)
        val calendar = calendarPopUpActivity.calendarForMonthText
        // calendarForMonthText belongs to the activity and is also written by
        // setupForInitalMonthLoad, so it always holds the month most recently shown in the title.
        calendar.setTime(currentDate)
        calendarPopUpActivity.currentPostion = position
        setMonthlyTextFromCalendar(calendar)

        // Loading comes last so the title and arrows update at once, even when a load is then
        // queued.
        loadLeftSideDataIfNeeded(position)
    }

    //checking to see if we need to load the left side (prev months)
    private fun loadLeftSideDataIfNeeded(position: Int) {
        // The check comes first, and the flag is claimed only when a load is actually needed, so
        // moving around in the middle of the list never blocks other loads.
        if (isLeftSideDataLoadNeeded(position)) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // The anchor is the earliest loaded month, and the worker generates the months
                // before it.
                val theDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[0].date
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderLeftRunnable(WeakReference<CalendarPopUpPresenter>(this), theDate))
            }
        }
    }

    /**
     * With the reload margin of 2, position 2 gives 0 and triggers a load, while position 3 gives
     * 1 and does not.
     */
    private fun isLeftSideDataLoadNeeded(firstVisibleItem: Int): Boolean =
            firstVisibleItem - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD <= 0

    /**
     * Prepending shifts every existing month up by addedList.size, so any index held from before
     * the insert now points that many months earlier.
     */
    fun onLeftLoadCompleted(addedList: List<CalendarMonthDataModel>) {
        calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.addAll(0, addedList)
        calendarPopUpActivity.outterRecyclerAdapter.notifyItemRangeInserted(0, addedList.size)
    }

    //every time we move to a new month, we need to refresh the title textview date, and turn the arrows off, or check if we need to load data.
    fun notifyPresenterOfOutterPositionChangeRight(position: Int) {
        // Mirror of notifyPresenterOfOutterPositionChangeLeft for a move toward later months; it
        // ends with the right-edge check.
        val currentDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[position].date

        setVisibilityAndAnimationForArrows(currentDate)

        val calendar = calendarPopUpActivity.calendarForMonthText
        calendar.setTime(currentDate)

        calendarPopUpActivity.currentPostion = position
        setMonthlyTextFromCalendar(calendar)

        loadRightSideDataIfNeeded(position)
    }

    //checking to see if we need to load the right side (next months)
    private fun loadRightSideDataIfNeeded(position: Int) {
        if (isRightSideDataLoadNeeded(position)) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // The anchor is the latest loaded month, and the worker generates the months after
                // it.
                val theDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.last().date
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderRightRunnable(WeakReference<CalendarPopUpPresenter>(this), theDate))
            }
        }
    }

    /**
     * Compares how far the position is from the end of the adapter with the number of children the
     * recycler has currently laid out.
     */
    private fun isRightSideDataLoadNeeded(firstVisibleItem: Int): Boolean {
        val visibleItemCount = calendarPopUpActivity.findViewById<RecyclerView>(R.id.popupOutterRecyclerView).childCount
        val layoutManager = calendarPopUpActivity.findViewById<RecyclerView>(R.id.popupOutterRecyclerView).layoutManager
        val totalItemCount: Int
        totalItemCount = if (layoutManager is LinearLayoutManager) {
            layoutManager.itemCount
        } else {
            // Any other layout manager returns false here, so no right-side load is ever started
            // with it.
            return false
        }

        // With 12 items and 1 laid-out child, maxToLoad is 11: position 9 gives 9 + 2 = 11 and
        // loads, while position 8 gives 10 and does not.
        val maxToLoad = totalItemCount - visibleItemCount
        return maxToLoad <= firstVisibleItem + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD
    }

    /**
     * startIndex is read before addAll so the insert notification covers exactly the new tail.
     */
    fun onRightLoadCompleted(insertedList: List<CalendarMonthDataModel>) {
        val startIndex = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.size
        calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.addAll(insertedList)
        calendarPopUpActivity.outterRecyclerAdapter.notifyItemRangeInserted(startIndex, insertedList.size)
    }

    //on the current month both arrows are hidden, otherwise only the arrow pointing back towards the current month is shown
    private fun setVisibilityAndAnimationForArrows(date: Date?) {
        // A null date leaves both arrows untouched.
        if (date != null) {
            // The present moment stands in for the current month; because the same-month case is
            // tested first, the later and earlier branches only handle other months.
            val presentDate = Calendar.getInstance().time
            // On today's month both arrows shrink, and only if they are visible, so arrows already
            // gone are not animated again.
            if (DateUtility.areSameMonth(presentDate, date)) {
                if (calendarPopUpActivity.getRightArrowVisibility() == View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowRightImageView).startAnimation(animationShrinkRight)
                }
                if (calendarPopUpActivity.getLeftArrowVisibility() == View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowLeftImageView).startAnimation(animationShrinkLeft)
                }

            } else if (date.compareTo(presentDate) > 0) {
                // A later month grows the left arrow and shrinks the right one, so only the arrow
                // pointing back toward today stays.
                if (calendarPopUpActivity.getLeftArrowVisibility() != View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowLeftImageView).startAnimation(animationGrowLeft)
                }
                if (calendarPopUpActivity.getRightArrowVisibility() == View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowRightImageView).startAnimation(animationShrinkRight)
                }
            } else if (date.compareTo(presentDate) < 0) {
                // An earlier month does the reverse, growing the right arrow and shrinking the
                // left one.
                if (calendarPopUpActivity.getRightArrowVisibility() != View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowRightImageView).startAnimation(animationGrowRight)
                }
                if (calendarPopUpActivity.getLeftArrowVisibility() == View.VISIBLE) {
                    calendarPopUpActivity.findViewById<ImageView>(R.id.dateArrowLeftImageView).startAnimation(animationShrinkLeft)
                }
            }
        }
    } //set visibility for arrows

    //scrolls back to the current month, loading it first if it is not in the list yet
    fun notifyPresenterOfArrowClick() {
        // Dims the title to 0.3 while navigating; setMonthlyTextFromCalendar brings it back to 1.0
        // when the new month is shown.
        if (calendarPopUpActivity.findViewById<TextView>(R.id.monthText).alpha != 0.3f) {
            calendarPopUpActivity.findViewById<TextView>(R.id.monthText).animate().alpha(0.3f).setDuration(100)
        }

        // Looks for today's month among the months already loaded, by comparing first days of
        // months.
        val calendarMonthModelListPosition = findPositionOfDateInCalendarMonthModelList(Date())
        // When it is not loaded, a fresh load is requested with scrolling on; if another load
        // holds the flag, the click does nothing.
        if (calendarMonthModelListPosition == -1) {
            //This date is NOT present in the list so we don't know how to navigate to it
            loadInitialBackgroundData(Date(), true)
        } else {
            // This date IS present in the list so we know how to navigate to it
            calendarPopUpActivity.scrollToPositionEnabled = false
            // -1 means the activity reports no display position, and then the jump is skipped and
            // only the scroll below runs.
            val currentDisplayPosition = calendarPopUpActivity.getOutterRecyclerDisplayPosition()
            if (currentDisplayPosition != -1) {
                // Today's month at index 10 viewed from index 2 gives a delta of 8, which is more
                // than 4, so the list first jumps to 6 and then scrolls the last four months; a
                // delta of -8 jumps to the target plus 4 instead.
                val deltaValue = calendarMonthModelListPosition - currentDisplayPosition
                if (deltaValue > ARROW_CLICK_SCROLL_DISTANCE) {
                    //The date we are trying to navigate to is too far away in a future month to smooth scroll, so just jump that collection size away to give the scroll a chance
                    val buffer = calendarMonthModelListPosition - ARROW_CLICK_SCROLL_DISTANCE
                    calendarPopUpActivity.setPosition(buffer)
                } else if (deltaValue < -ARROW_CLICK_SCROLL_DISTANCE) {
                    //The date we are trying to navigate to is too far away in a previous month to smooth scroll, so just jump that collection size away to give the scroll a chance
                    val buffer = calendarMonthModelListPosition + ARROW_CLICK_SCROLL_DISTANCE
                    calendarPopUpActivity.setPosition(buffer)
                }
            }
            // The activity is told about the target before the scroll starts, after
            // scrollToPositionEnabled was cleared above.
            calendarPopUpActivity.notifyViewOfScrollToPositionRequest(calendarMonthModelListPosition)
            calendarPopUpActivity.scrollToPosition(calendarMonthModelListPosition)
        }
    }

    /**
     * Requests made while any load holds the flag are dropped rather than queued.
     */
    private fun loadInitialBackgroundData(date: Date, scrollToDateEnabled: Boolean) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // The direction reads the views, so it is found here on the main thread.
            if (scrollToDateEnabled) {
                val calendar = date.getCalendarInstance()
                // set(year, month, 1) moves the date to the first of its month and keeps the time
                // of day, matching the normalisation done again on the worker.
                calendar.set(calendar.getYear(), calendar.getMonth(), 1)
                initialScrollDirection = determineDirectionOfScroll(calendar.time)
            }
            // The flag claimed above stays held until the runnable finishes, which
            // loadInitialMonthBackgroundData relies on.
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(DataLoaderInitialRunnable(WeakReference<CalendarPopUpPresenter>(this), date, scrollToDateEnabled))
        }
    }

    /**
     * Runs on the worker and only queues the single-month load; it does not wait for it.
     */
    private fun processDataLoaderInitialWithScrollNone(date: Date) {
        loadInitialMonthBackgroundData(date)
    }

    /**
     * Builds the block around the month after the requested one, merges its data on this worker,
     * finds the requested month inside the block and hands both to the activity with 0 as the
     * second argument.
     */
    private fun processDataLoaderInitialWithScrollRight(currentDate: Date) {
        //Retrieve the month ahead
        val calendar = currentDate.getCalendarInstance()
        // One month forward gives the anchor passed to the generators; the step back at 522
        // restores the requested month.
        calendar.add(Calendar.MONTH, 1)
        val additionalMonthDate = calendar.time

        // The query span comes from the same anchor as the month models generated below, so the
        // data covers the months built from it.
        val startEndDatesDateAfter = DateDataGenerator.generateCalendarPopUpStartEndDatesBefore(additionalMonthDate)
        val startDate = startEndDatesDateAfter.first
        val endDate = startEndDatesDateAfter.second

        val additionalCalendarMonthDataList = DateDataGenerator.generateCalendarPopUpMonthDataBefore(additionalMonthDate)
        val modelList = getDataModelList(startDate, endDate)
        mergeCalendarAndDataModelData(additionalCalendarMonthDataList, modelList)

        calendar.add(Calendar.MONTH, -1)
        val initialMonthDate = calendar.time
        // Same-day matching means the requested month is found only if one month model in the
        // block has exactly that first-of-month date; otherwise -1 is passed on.
        val positionOfViewUserIsTryingToNavigateTo = findPositionOfDateInCalendarMonthModelList(initialMonthDate, additionalCalendarMonthDataList)
        // Called from the worker thread, unlike the posted updates in the other loaders.
        calendarPopUpActivity.updateMonthModelListDataAndScrollToPosition(additionalCalendarMonthDataList, 0, positionOfViewUserIsTryingToNavigateTo)
    }

    /**
     * Mirror of processDataLoaderInitialWithScrollRight: it anchors on the month before the
     * requested one and passes lastIndex of the block instead of 0.
     */
    private fun processDataLoaderInitialWithScrollLeft(currentDate: Date) {
        //Retrieve the month prior
        val calendar = currentDate.getCalendarInstance()
        calendar.add(Calendar.MONTH, -1)
        val additionalMonthDate = calendar.time

        val startEndDatesDateBefore = DateDataGenerator.generateCalendarStartEndDatesAfter(additionalMonthDate)
        val startDate = startEndDatesDateBefore.first
        val endDate = startEndDatesDateBefore.second

        val additionalCalendarMonthDataList = DateDataGenerator.generateCalendarPopUpMonthDataAfter(additionalMonthDate)
        val modelList = getDataModelList(startDate, endDate)
        mergeCalendarAndDataModelData(additionalCalendarMonthDataList, modelList)

        calendar.add(Calendar.MONTH, 1)
        val initialMonthDate = calendar.time
        val positionOfViewUserIsTryingToNavigateTo = findPositionOfDateInCalendarMonthModelList(initialMonthDate, additionalCalendarMonthDataList)
        // lastIndex is -1 if the generated block is empty.
        calendarPopUpActivity.updateMonthModelListDataAndScrollToPosition(additionalCalendarMonthDataList, additionalCalendarMonthDataList.lastIndex, positionOfViewUserIsTryingToNavigateTo)
    }


    /**
     * Worker side of loadInitialBackgroundData: it normalises the date to the first of its month
     * and picks a path from the direction stored on the main thread.
     */
    class DataLoaderInitialRunnable(val calendarPopupPresenterWeakReference: WeakReference<CalendarPopUpPresenter>, val date: Date, val scrollToDateEnabled: Boolean) : Runnable {
        override fun run() {
            val presenter = calendarPopupPresenterWeakReference.get()
            if (presenter != null) {
                //moves to the first day of the month, then loads it directly or relative to the month currently shown
                val calendar = date.getCalendarInstance()
                // This repeats the normalisation because the first call from
                // notifyPresenterOfOnCreateComplete comes without a direction step and may not
                // fall on the 1st.
                calendar.set(calendar.getYear(), calendar.getMonth(), 1)
                val theDate = calendar.time
                if (scrollToDateEnabled) {
                    // SCROLL_NONE means the requested month is the one already shown, so only that
                    // month is loaded.
                    val scrollState = presenter.initialScrollDirection
                    when (scrollState) {
                        SCROLL_LEFT -> presenter.processDataLoaderInitialWithScrollLeft(theDate)
                        SCROLL_NONE -> presenter.processDataLoaderInitialWithScrollNone(theDate)
                        SCROLL_RIGHT -> presenter.processDataLoaderInitialWithScrollRight(theDate)
                    }
                } else {
                    presenter.processDataLoaderInitialWithScrollNone(theDate)
                }
                // Released on the worker once the chosen path returns; in the single-month path
                // this happens after the month load was queued, not after it finishes.
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * Returns the first index whose month date falls on the same day as date, or -1 when none
     * does, including for an empty list.
     */
    private fun findPositionOfDateInCalendarMonthModelList(date: Date, dayModelList: List<CalendarMonthDataModel>): Int =
            dayModelList.indices.firstOrNull { CgUtils.areSameDay(dayModelList[it].date, date) } ?: -1

    /**
     * Compares the destination with the month shown at the first completely visible position: a
     * later destination gives SCROLL_RIGHT, an earlier one SCROLL_LEFT, and an equal date or no
     * such month gives SCROLL_NONE.
     */
    private fun determineDirectionOfScroll(destinationDate: Date): Int {
        val currentCenterItem = getMainOutterRecyclerItem()
        return if (currentCenterItem != null) {
            when {
                destinationDate.compareTo(currentCenterItem.date) > 0 -> SCROLL_RIGHT
                destinationDate.compareTo(currentCenterItem.date) < 0 -> SCROLL_LEFT
                else -> SCROLL_NONE
            }
        } else {
            SCROLL_NONE
        }
    }

    fun getMainOutterRecyclerItem(): CalendarMonthDataModel? {
        // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, for
        // example halfway through a scroll, and the range check turns that into null.
        val topVisibleItemPosition = calendarPopUpActivity.outterRecyclerLayoutManager.findFirstCompletelyVisibleItemPosition()
        return if (topVisibleItemPosition >= 0 && topVisibleItemPosition < calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.size) {
            calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[topVisibleItemPosition]
        } else null
    }

    //finds the loaded month that contains the given date, compared by the first day of its month
    private fun findPositionOfDateInCalendarMonthModelList(date: Date): Int {
        // Cuts the date to midnight on the 1st of its month in the default time zone; only a month
        // model dated on that exact day matches.
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val firstDayOfMonth = calendar.time
        val size = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList.size
        for (i in 0 until size) {
            val monthDate = calendarPopUpActivity.outterRecyclerAdapter.calendarMonthDataList[i].date
            CgUtils.getFirstDateOfMonthFrom(monthDate)
            // Month models with a null date are skipped instead of being compared.
            if (monthDate != null && CgUtils.areSameDay(firstDayOfMonth, monthDate)) {
                return i
            }
        }
        return -1
    }

    //sets the month title and restores its full alpha
    private fun setMonthlyTextFromCalendar(calendar: Calendar) {
        // The title text comes from DateUtility.monthLongYearLongString for the calendar's current
        // time.
        calendarPopUpActivity.findViewById<TextView>(R.id.monthText).text = DateUtility.monthLongYearLongString(calendar.time)
        // The alpha check avoids restarting the fade on every call when the title is already fully
        // shown.
        if (calendarPopUpActivity.findViewById<TextView>(R.id.monthText).alpha != 1.0f) {
            val monthTextAlpha = calendarPopUpActivity.findViewById<TextView>(R.id.monthText)
            monthTextAlpha.animate().alpha(1.0f).setDuration(100)
        }
    }

    //we count the item regardless of whether it is displayed, to give us the correct full count on which to base our display
    //if the last display slot is already taken, or no slot is free, we force ellipsis
    //the found position is range checked so that positions that don't exist are never written
    private fun insertBaseModelIntoDayModel(dataModel: BaseModel, calendarDayDataModel: CalendarDayDataModel) {
        // Once ellipsis is forced on a day, no further item is placed in it.
        if (!calendarDayDataModel.forceEllipsis) {
            if (calendarDayDataModel.dataModelList[AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR - 1] != null) {
                calendarDayDataModel.forceEllipsis = true
            } else {
                val itemPosition = findFirstAvailablePositionAfterScheduleType(calendarDayDataModel)
                // -1 means there is no empty slot after the last schedule, which also ends in
                // ellipsis.
                if (itemPosition == -1) {
                    calendarDayDataModel.forceEllipsis = true
                } else if (itemPosition >= 0 && itemPosition < calendarDayDataModel.dataModelList.size) {
                    calendarDayDataModel.dataModelList[itemPosition] = dataModel
                }
            }
        }//don't insert items if forcing ellipsis
        // Runs for every item, shown or not, so actualItemCount is the day's full count even when
        // ellipsis hides some items.
        calendarDayDataModel.actualItemCount = calendarDayDataModel.actualItemCount + 1
    }

    //returns the first empty display slot after the schedule items, or -1 if there is none
    fun findFirstAvailablePositionAfterScheduleType(calendarDayDataModel: CalendarDayDataModel): Int {
        var lastTimeModelPosition = -1
        // Counts up from slot 0 to the top display slot and overwrites on every hit, so this
        // ends as the highest slot holding a schedule. With four slots [Schedule,
        // Schedule, null, Note] it ends as 1, and the next loop returns slot 2.
        for (i in 0 until AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR) {
            if (calendarDayDataModel.dataModelList[i] is Schedule || calendarDayDataModel.dataModelList[i] is AndroidSchedule) {
                lastTimeModelPosition = i
            }
        }

        // Empty slots in front of the last schedule are never used: with 3 slots [null, Schedule,
        // null] the result is 2, and [Schedule, Schedule, Schedule] returns -1.
        for (i in lastTimeModelPosition + 1 until AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR) {
            if (calendarDayDataModel.dataModelList[i] == null) {
                return i
            }
        }

        return -1

    }

    /**
     * Returns the clicked day to the caller as the result of the popup.
     */
    fun notifyPresenterOfCalendarDayClick(calendarDayDataModel: CalendarDayDataModel) {
        val intent = Intent()
        // java.util.Date is Serializable, so this uses the putExtra overload for Serializable
        // values.
        intent.putExtra(CalendarPopUpActivity.RETURN_SELECTED_DATE, calendarDayDataModel.date)
        calendarPopUpActivity.completeActivity(intent)
    }

    fun notifyPresenterOfCloseClick() {
        calendarPopUpActivity.finish()
    }

    /**
     * Called once the outer recycler has a measured size; cells use a 7-column by 6-row grid with
     * integer division, so 705 px of width also gives 100.
     */
    fun notifyPresenterOfOutterRecyclerDrawn() {
        val totalWidth = calendarPopUpActivity.findViewById<RecyclerView>(R.id.popupOutterRecyclerView).width
        val totalHeight = calendarPopUpActivity.findViewById<RecyclerView>(R.id.popupOutterRecyclerView).height
        defaultMonthCellWidth = totalWidth / 7
        defaultMonthCellHeight = totalHeight / 6

        // The adapter is set only after the cell sizes are known, so its items can use them.
        calendarPopUpActivity.setOutterAdapter()
    }

    /**
     * Dims the title while the list is dragged; the alpha check keeps the fade from restarting on
     * every scroll-state callback.
     */
    fun notifyPresenterOfRecyclerNotIdleNorSettling() {
        if (calendarPopUpActivity.findViewById<TextView>(R.id.monthText).alpha != 0.3f) {
            calendarPopUpActivity.findViewById<TextView>(R.id.monthText).animate().alpha(0.3f).setDuration(100)
        }
    }

    //at idle the month title is shown again and faded in
    fun notifyPresenterOfRecyclerIdle() {
        // Visibility is reset before the fade-in so the title reappears even if it was hidden.
        calendarPopUpActivity.findViewById<TextView>(R.id.monthText).visibility = View.VISIBLE
        calendarPopUpActivity.findViewById<TextView>(R.id.monthText).startAnimation(AnimationUtils.loadAnimation(calendarPopUpActivity, R.anim.fade_in_short))
    }

    /**
     * The outer adapter is redrawn after the spring animation ends.
     */
    fun notifyPresenterOfSpringAnimatorEnded() {
        calendarPopUpActivity.refreshOuterAdapter()
    }

    /**
     * Worker for a left-edge load: it generates and fills the months before the anchor, then
     * prepends them on the main thread and releases the flag there.
     */
    class DataLoaderLeftRunnable(val calendarPopupPresenterWeakReference: WeakReference<CalendarPopUpPresenter>, val date: Date) : Runnable {
        override fun run() {
            val presenter = calendarPopupPresenterWeakReference.get()
            if (presenter != null) {
                // The query span and the generated months both come from the same anchor, the
                // earliest loaded month.
                val startEndDatesDateBefore = DateDataGenerator.generateCalendarPopUpStartEndDatesBefore(date)
                val startDate = startEndDatesDateBefore.first
                val endDate = startEndDatesDateBefore.second

                val additionalCalendarMonthDataList1 = DateDataGenerator.generateCalendarPopUpMonthDataBefore(date)
                val modelList = presenter.getDataModelList(startDate, endDate)
                val additionalCalendarMonthDataList = presenter.mergeCalendarAndDataModelData(additionalCalendarMonthDataList1, modelList)

                // The flag is released in the same posted step as the list update, so no second
                // load can start until the months are in the adapter.
                presenter.calendarPopUpActivity.handler.post(Runnable {
                    presenter.loadingAtomicBoolean.set(false)
                    if (!presenter.calendarPopUpActivity.isFinishing) {
                        presenter.onLeftLoadCompleted(additionalCalendarMonthDataList)
                    }
                })
            }
        }
    }

    /**
     * Worker for a right-edge load: it generates and fills the months after the anchor, then
     * appends them on the main thread.
     */
    class DataLoaderRightRunnable(val calendarPopupPresenterWeakReference: WeakReference<CalendarPopUpPresenter>, val date: Date) : Runnable {
        override fun run() {
            val presenter = calendarPopupPresenterWeakReference.get()
            if (presenter != null) {
                // Uses the After generators from the latest loaded month.
                val startEndDatesDateAfter = DateDataGenerator.generateCalendarStartEndDatesAfter(date)
                val startDate = startEndDatesDateAfter.first
                val endDate = startEndDatesDateAfter.second
                val additionalCalendarMonthDataList1 = DateDataGenerator.generateCalendarPopUpMonthDataAfter(date)

                val modelList = presenter.getDataModelList(startDate, endDate)
                val additionalCalendarMonthDataList = presenter.mergeCalendarAndDataModelData(additionalCalendarMonthDataList1, modelList)
                presenter.calendarPopUpActivity.handler.post(Runnable {
                    presenter.loadingAtomicBoolean.set(false)
                    if (!presenter.calendarPopUpActivity.isFinishing) {
                        presenter.onRightLoadCompleted(additionalCalendarMonthDataList)
                    }
                })
            }
        }
    }

    /**
     * Worker for the second phase of the first load: it fills the months after and before the
     * starting month with two separate queries, then inserts both in one posted main-thread step.
     */
    class DataLoaderInitialLeftRightRunnable(val calendarPopupPresenterWeakReference: WeakReference<CalendarPopUpPresenter>, val date: Date) : Runnable {
        override fun run() {
            val presenter = calendarPopupPresenterWeakReference.get()
            if (presenter != null) {
                val startEndDatesDateAfter = DateDataGenerator.generateCalendarInitalStartEndDatesAfter(date)
                val startDate = startEndDatesDateAfter.first
                val endDate = startEndDatesDateAfter.second

                val monthDataListRight1 = DateDataGenerator.generateCalendarInitalMonthDataAfter(date)
                val modelList = presenter.getDataModelList(startDate, endDate)
                val monthDataListRight = presenter.mergeCalendarAndDataModelData(monthDataListRight1, modelList)


                // The left side uses its own span and model list, so each merge only sees data for
                // the months it fills.
                val startEndDatesDateBefore = DateDataGenerator.generateCalendarInitalStartEndDatesBefore(date)
                val startDate2 = startEndDatesDateBefore.first
                val endDate2 = startEndDatesDateBefore.second
                val monthDataListLeft1 = DateDataGenerator.generateCalendarInitalMonthDataBefore(date)

                val modelList2 = presenter.getDataModelList(startDate2, endDate2)
                val monthDataListLeft = presenter.mergeCalendarAndDataModelData(monthDataListLeft1, modelList2)


                presenter.calendarPopUpActivity.handler.post(Runnable {
                    presenter.loadingAtomicBoolean.set(false)
                    if (!presenter.calendarPopUpActivity.isFinishing) {
                        presenter.onInitialLeftRightLoadCompleted(monthDataListRight, monthDataListLeft)
                        // After the prepend, the starting month sits at the index equal to the
                        // number of left months, so that becomes the activity's current position.
                        presenter.calendarPopUpActivity.currentPostion = monthDataListLeft.size
                    }
                })
            }
        }
    }

    /**
     * ARROW_CLICK_SCROLL_DISTANCE caps how many months an arrow click scrolls through in
     * notifyPresenterOfArrowClick, and NUM_ITEMS_ON_SIDE_BEFORE_RELOAD is the margin from either
     * end at which the edge loaders start.
     */
    companion object {

        //region Arrow Click Constants for Jumping List To New Location
        const val ARROW_CLICK_SCROLL_DISTANCE = 4
        //endregion

        //region Autoscroll Constants
        const val SCROLL_LEFT = -1
        /**
         * SCROLL_NONE is also the starting value of initialScrollDirection and the result of
         * determineDirectionOfScroll when no month is fully visible.
         */
        const val SCROLL_NONE = 0
        const val SCROLL_RIGHT = 1
        //endregion

        val MONTHS_TO_RETRIEVE = 3

        //region Number of Children CONSTANTS
        val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 2
        val NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD = 2
        //endregion
    }
}
