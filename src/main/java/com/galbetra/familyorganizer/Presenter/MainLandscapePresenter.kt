package com.galbetra.familyorganizer.Presenter

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.Activities.MainLandscapeActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.Models.WeekLandscapeModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.comparisons.compareValues

/**
 * Owns no views itself; every UI change goes through the activity passed in, and the activity's
 * familyMemberMap, walletCategoryMap and outterAdapter are read and written directly.
 */
class MainLandscapePresenter(val activity: MainLandscapeActivity) {
    companion object {
        /**
         * Each side load steps back or forward this many weeks, but the
         * 0..WEEKS_TO_RETRIEVE_ON_EACH_SIDE loops are inclusive, so one side load builds 4 weeks
         * (28 days), not 3.
         */
        val WEEKS_TO_RETRIEVE_ON_EACH_SIDE = 3
        val TOTAL_INITIAL_WEEKS = 5
        val DAYS_IN_A_WEEK = 7
        /**
         * Scrolling within this many items of either end of the outer list starts a load for that
         * side.
         */
        val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 2
    }

    val localDataSource: LocalDataSource = LocalDataSource.getInstance(activity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)
    /**
     * Set to true by compareAndSet before any background load starts and set back to false on the
     * main thread inside the posted result, so a scroll that comes while a load is running is
     * dropped, not queued.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)

    val scheduleColorStateList = DateDataGenerator.generateFamilyOrganizerColorStateListArray(activity)
    val walletGreen: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorPrimaryWallet)
    val todoBlue: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorPrimaryTodo)
    val journalYellow: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorJournalDialog)
    val stickyYellow: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorSticky)
    /**
     * Seven fixed hex colour strings built once when the presenter is created.
     */
    val listOfColorStringValues: MutableList<String> = generateBirthdayColorStringList()

    private fun generateBirthdayColorStringList(): MutableList<String> {
        var list = mutableListOf<String>()
        list.add("#1E90FF")
        list.add("#191970")
        list.add("#FF6347")
        list.add("#FFD700")
        list.add("#483D8B")
        list.add("#FF8C00")
        list.add("#00CED1")

        return list
    }

    /**
     * Takes a device rotation in degrees and sorts it into three bands: 345..360 or 0..15 is
     * vertical, 75..105 is right horizontal and 255..285 is left horizontal. Only a move into the
     * vertical band from another state ends the activity; values between the bands leave
     * currentOrientation unchanged, so a small wobble near a band edge does not flip the state
     * back and forth.
     */
    fun notifyPresenterOfOrientationChange(orientation: Int) {
        if ((orientation in 345..360) || (orientation in 0..15)) {
            if (activity.currentOrientation != MainActivity.ORIENTATION_VERTICAL) {
                processNewOrientation()
            }
            activity.currentOrientation = MainActivity.ORIENTATION_VERTICAL
        } else if (orientation in 75..105) {
            if (activity.currentOrientation != MainActivity.ORIENTATION_RIGHT_HORIZONTAL) {
            }
            activity.currentOrientation = MainActivity.ORIENTATION_RIGHT_HORIZONTAL
        } else if (orientation in 255..285) {
            if (activity.currentOrientation != MainActivity.ORIENTATION_LEFT_HORIZONTAL) {
            }
            activity.currentOrientation = MainActivity.ORIENTATION_LEFT_HORIZONTAL
        }
    }

    /**
     * Closing the activity is the whole response to turning the device back to vertical.
     */
    fun processNewOrientation() {
        activity.finish()
    }

    /**
     * The left and right variants differ only in which end they check for a further load; both
     * first refresh the displayed date for the item at the new position.
     */
    fun notifyPresenterOfMainPageChangeLeft(position: Int) {
        notifyPresenterOfMainPageItemChange(position)
        loadLeftSideDataIfNeeded(position)
    }

    fun notifyPresenterOfMainPageChangeRight(position: Int) {
        notifyPresenterOfMainPageItemChange(position)
        loadRightSideDataIfNeeded(position)
    }

    /**
     * getMainOutterRecyclerItem can return null, for example for a position with no bound view, in
     * which case the displayed date is left as it was.
     */
    private fun notifyPresenterOfMainPageItemChange(position: Int) {
        val mainOutterRecyclerItem = activity.getMainOutterRecyclerItem(position)
        mainOutterRecyclerItem?.let {
            activity.updateDisplayDate(mainOutterRecyclerItem)
        }
    }

    /**
     * Starts the screen: shows the spinner, builds one empty week around the requested date, shows
     * it at once, then fills it and both sides in the background.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        localDataSource.tutorialRotation = true
        activity.setSpinnerVisibilty(View.VISIBLE)

        // A missing "date" extra reads as 0, which stands for "now".
        var dateAsLong = activity.intent.getLongExtra("date", 0)
        val initialDate = if (dateAsLong == 0L) Date() else Date(dateAsLong)

        // The week models given to the view here are the same objects the background runnable
        // later fills in place; toMutableList copies only the list, not the models.
        val weekModelList = createInitialListEmptyWeekModels(initialDate)
        activity.notifyViewToUpdateInitialEmptyList(weekModelList.toMutableList())
        loadInitialBackgroundData(weekModelList)
    }

    fun notifyPresenterOfOnResume() {
        activity.notifyViewToEnableOrientationListener()
    }

    /**
     * Builds a single week whose dateArray runs Sunday to Saturday and contains the given date,
     * keeping that date's time of day in every slot.
     */
    private fun createInitialListEmptyWeekModels(initialDateToFindSundayFor: Date): List<WeekLandscapeModel> {
        val list = mutableListOf<WeekLandscapeModel>()

        //be sure to set the Date value of the cal to the initialDateToFindSundayFor
        val cal: Calendar = getCalendarInstance(initialDateToFindSundayFor)

        //set date to beginning of week on Sunday
        val dayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK counts Sunday as 1 and Saturday as 7, so for a Wednesday (4) this goes back
        // 4 days to the Saturday before, and the next line's +1 lands on Sunday.
        cal.add(Calendar.DATE, -dayOfWeek)
        //go forward one day so the week starts on Sunday
        cal.add(Calendar.DATE, 1)


        var weekLandscapeModel: WeekLandscapeModel = WeekLandscapeModel()
        // The month label comes from the week's Sunday, so a week that crosses a month boundary is
        // labelled with the earlier month.
        weekLandscapeModel.month = DateUtility.landscapeMonthString(getMonth(cal) + 1)

        // cal.time is read before each call, and the helper then moves cal on by one day, so slot
        // i holds Sunday plus i days.
        for (i in 0..6) {
            assignDateAndUpdateCalendarToWeekModelDateArray(cal, cal.time, weekLandscapeModel, i)
        }
        list.add(weekLandscapeModel)

        //move cal back to the last day of the week
        cal.add(Calendar.DATE, -1)
        return list
    }

    /**
     * If another load already holds the flag, this initial load is skipped entirely and the empty
     * week stays empty.
     */
    private fun loadInitialBackgroundData(weekModelList: List<WeekLandscapeModel>) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                    DataLoaderInitialBackgroundRunnable(
                            WeakReference(this),
                            weekModelList
                    )
            )
        }
    }

    /**
     * Must run before any birthday lookup, because getListOfFamilyMembersRelevantBirthdays reads
     * activity.familyMemberMap; the initial runnable calls it first.
     */
    private fun initializeMaps() {
        activity.familyMemberMap = dbDataSource.allfamilyMembersAndBitmap
        activity.walletCategoryMap = dbDataSource.walletCategoriesAsMap
    }

    /**
     * Keeps family members whose birthdayInCurrentYear falls within the range, counting the start
     * and end days in whole: a birthday earlier on the start day than startDate's time still
     * counts through the same-day check. Members with no birthday are skipped, and the result is
     * sorted oldest birthday first.
     */
    private fun getListOfFamilyMembersRelevantBirthdays(startDate: Date, endDate: Date): List<FamilyMember> {
        var listToReturn: MutableList<FamilyMember> = mutableListOf<FamilyMember>()

        for (familyMember: FamilyMember in activity.familyMemberMap.values.toList()) {
            if (familyMember.birthdayInCurrentYear != null) {
                var currentFamilyMemberBirthdayDate: Date = familyMember.birthdayInCurrentYear!!

                // The start test is >= startDate or same calendar day as startDate; the end test
                // is < endDate or same calendar day as endDate.
                if (currentFamilyMemberBirthdayDate.compareTo(startDate) >= 0 || CgUtils.areSameDay(currentFamilyMemberBirthdayDate, startDate)) {
                    if (currentFamilyMemberBirthdayDate.compareTo(endDate) < 0 || CgUtils.areSameDay(currentFamilyMemberBirthdayDate, endDate)) {
                        listToReturn.add(familyMember)
                    }
                }
            }
        }

        listToReturn.sortBy { it.birthdayInCurrentYear }

        return listToReturn
    }


    /**
     * Only calendars whose ids are in localDataSource.calIDSet are queried.
     */
    private fun getAndroidScheduleList(startDate: Date, endDate: Date): List<AndroidSchedule> {
        return dbDataSource.getAndroidScheduleBetweenDates(
                localDataSource.calIDSet, startDate, endDate)
    }

    /**
     * Fills the seven day lists of every week in weekModelList with data dated between the two
     * dates. Schedules go first through mergeHeaderAndScheduleForList, so multi-day entries appear
     * on every day they cover; all other items are placed only on the single day of their
     * getSortedDate. Each day list is finally ordered by getSearchOrder.
     */
    private fun loadDataForWeeklyModels(startOfEntireLoadedRangeWeek: Date,
                                        endOfEntireLoadedRangeWeek: Date,
                                        weekModelList: List<WeekLandscapeModel>) {
        // Device-calendar entries and app schedules are read separately but merged together,
        // because both can span several days.
        var androidScheduleList: List<AndroidSchedule> = getAndroidScheduleList(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek)
        var scheduleList: List<Schedule> = dbDataSource.getScheduleBetweenDates(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek)

        mergeHeaderAndScheduleForList(weekModelList, scheduleList, androidScheduleList)

        var allDataModelExceptScheduleList: MutableList<SortedDataModel> = mutableListOf<SortedDataModel>()
        allDataModelExceptScheduleList.addAll(getListOfFamilyMembersRelevantBirthdays(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek))
        allDataModelExceptScheduleList.addAll(dbDataSource.getTodoBetweenDates(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek))
        allDataModelExceptScheduleList.addAll(dbDataSource.getJournalsBetweenDates(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek))
        allDataModelExceptScheduleList.addAll(dbDataSource.getStickysBetweenDates(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek))
        allDataModelExceptScheduleList.addAll(dbDataSource.getWalletBetween(startOfEntireLoadedRangeWeek, endOfEntireLoadedRangeWeek))


        //sort all the data objects in order by sorted dates
        allDataModelExceptScheduleList.sortBy {
            // The per-day scan below depends on this ascending order to stop at the first item
            // past the current day.
            it.getSortedDate()
        }

        // Every day rescans the sorted list from the start, so the cost grows with days times
        // items; the early break stops each scan once it reaches a later day.
        for (i in 0..(weekModelList.size - 1)) {
            var weekModel = weekModelList[i]
            for (j in 0..6) {
                var currentDate: Date = weekModel.dateArray[j]
                var singleDayList: MutableList<SortedDataModel> = weekModel.arrayOfSingleDayLists[j]

                // Holds everything up to and including the current day, including items from
                // earlier days, which the filter below drops.
                var dataModelListTooEarly = mutableListOf<SortedDataModel>()

                //collect data dated up to and including the current date
                for (dataModel: SortedDataModel in allDataModelExceptScheduleList) {
                    // Stops at the first item that is at or after currentDate and on a different
                    // day, meaning an item from a later day. An item later on the same day is not
                    // counted as later, because the same-day check keeps the loop going.
                    if (currentDate <= dataModel.getSortedDate() && !CgUtils.areSameDay(dataModel.getSortedDate(), currentDate)) {
                        break
                    }
                    dataModelListTooEarly.add(dataModel)
                }

                //get the data objects that have the same day to sort apart from the rest of the data
                var dataModelListCorrectDay = dataModelListTooEarly.filter {
                    // Example: for a Tuesday, items from Sunday and Monday were collected above
                    // but are removed here, leaving only Tuesday's.
                    CgUtils.areSameDay(currentDate, it.getSortedDate())
                }

                //add related data objects to data list that will be assigned to the weekLandscapeViewModel
                for (dataModel: SortedDataModel in dataModelListCorrectDay) {
                    singleDayList.add(dataModel)
                }

                //sort once all data objects are added
                singleDayList.sortBy {
                    // This also reorders the schedule entries that mergeHeaderAndScheduleForList
                    // added earlier; sortBy is stable, so entries with equal search order keep
                    // their start-time order.
                    it.getSearchOrder()
                }
            }
        }
    }

    /**
     * Adds each Schedule and AndroidSchedule to every day list it overlaps, across all given
     * weeks. Entries are first sorted by start time so that each day list gets them in start
     * order. An entry that starts before a week and ends after it fills all seven days of that
     * week.
     */
    fun mergeHeaderAndScheduleForList(
            weekModelList: List<WeekLandscapeModel>,
            scheduleList: List<Schedule>,
            androidScheduleList: List<AndroidSchedule>
    ) {
        // Both types go into one list so the two sources interleave by start time instead of one
        // block following the other.
        var listToSortAndIterate = mutableListOf<SortedDataModel>()
        listToSortAndIterate.addAll(scheduleList)
        listToSortAndIterate.addAll(androidScheduleList)

        // Schedule and AndroidSchedule compare by startGMT; any other type falls back to
        // getSortedDate. The when on each side picks the key, since the two types share no common
        // start field.
        listToSortAndIterate.sortWith(Comparator { o1, o2 ->

            when(o1) {
                is Schedule -> compareValues(o1.startGMT, when(o2) {
                    is Schedule -> o2.startGMT
                    is AndroidSchedule -> o2.startGMT
                    else -> o2.getSortedDate()
                })
                is AndroidSchedule -> compareValues(o1.startGMT, when(o2) {
                    is Schedule -> o2.startGMT
                    is AndroidSchedule -> o2.startGMT
                    else -> o2.getSortedDate()
                })
                else -> compareValues(o1.getSortedDate(), when(o2) {
                    is Schedule -> o2.startGMT
                    is AndroidSchedule -> o2.startGMT
                    else -> o2.getSortedDate()
                })
            }

        })

        // Types other than the two schedule types are skipped by the continue below, so they never
        // reach a day list here.
        for (sortedDataModelToIterate in listToSortAndIterate){

            var startDateGMT: Date
            var endDateGMT : Date
            when(sortedDataModelToIterate){
                is Schedule -> {
                    startDateGMT = CgUtils.getDateFrom(sortedDataModelToIterate.startGMT)
                    endDateGMT = CgUtils.getDateFrom(sortedDataModelToIterate.endGMT)
                }
                is AndroidSchedule ->{
                    startDateGMT = CgUtils.getDateFrom(sortedDataModelToIterate.startGMT)
                    endDateGMT = CgUtils.getDateFrom(sortedDataModelToIterate.endGMT)
                }
                else -> continue
            }


            // Each week is tested on its own, so an entry spanning two weeks is added to both,
            // clipped to each week's days.
            for (weekModel in weekModelList) {
                var firstDate : Date = weekModel.dateArray.first()
                var lastDate: Date = weekModel.dateArray.last()

                var startIndex = -1
                var lastIndex = -1

                // startIndex is 0 if the entry began on or before the week's first slot, the
                // matching slot if it began inside the week, and stays -1 if it began after the
                // week.
                if (startDateGMT <= firstDate){
                    startIndex = 0
                }else if(startDateGMT > firstDate && startDateGMT <= lastDate){
                    for (i in 0 until weekModel.dateArray.size){
                        if (CgUtils.areSameDay(weekModel.dateArray[i], startDateGMT)){
                            startIndex = i
                        }
                    }
                }

                // lastIndex is the last slot if the entry ends on or after the week's last slot,
                // the matching slot if it ends inside the week, and stays -1 if it ended before
                // the week. Example: Tuesday to Thursday in a Sunday-start week gives 2 and 4, so
                // three day lists get the entry.
                if (endDateGMT >= lastDate){
                    lastIndex = weekModel.dateArray.lastIndex
                }else if (endDateGMT < lastDate && endDateGMT >= firstDate){
                    for (i in 0 until weekModel.dateArray.size){
                        if (CgUtils.areSameDay(weekModel.dateArray[i], endDateGMT)){
                            lastIndex = i
                        }
                    }
                }

                //use the date comparisons to add the Schedule to the model to the list at given position in array
                //however a for loop should be used in case the schedule spans multiple days

                if (startIndex == -1 || lastIndex == -1 || startIndex > lastIndex){
                    // A -1 on either side means the entry lies wholly outside this week, for
                    // example one that ends before the week's Sunday gets startIndex 0 but
                    // lastIndex -1.
                    continue
                }

                // The same object is added to each covered day; nothing is copied per day.
                for (index in startIndex..lastIndex){
                    weekModel.arrayOfSingleDayLists[index].add(sortedDataModelToIterate)
                }
            }

        }
    }

    /**
     * The new weeks end on the Saturday just before the current first week, so the list stays
     * contiguous when they are put in front.
     */
    private fun loadLeftSideDataIfNeeded(position: Int) {
        if (isLeftSideDataLoadNeeded(position)) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // dateArray[0] of the first week is its Sunday; one day earlier is the Saturday
                // used as the anchor.
                var oldFirstDate = activity.outterAdapter.weekLandscapeModelList.first().dateArray[0]

                // This new Date is only a holder: the runnable passes it as startDate to
                // createListOfEmptyWeekModelsLeft, which overwrites it with the real first Sunday.
                // The runnable's parameters are (start, end), which is why the arguments below
                // come in this order.
                var endDateForWeek = Date()
                var startDateForWeek = CgUtils.addDaysToDate(oldFirstDate, -1)

                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                        DataLoaderLeftRunnable(
                                WeakReference(this),
                                endDateForWeek,
                                startDateForWeek
                        )
                )
            }
        }
    }

    /**
     * True when the first visible item is at position 2 or lower, for example position 1 gives 1 -
     * 2 = -1 <= 0.
     */
    private fun isLeftSideDataLoadNeeded(firstVisibleItem: Int): Boolean {
        return (firstVisibleItem - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD) <= 0
    }

    /**
     * Builds four weeks that end on the week holding endDate. Both Date arguments are written to
     * through setTime: startDate becomes the first Sunday and endDate the last Saturday, and the
     * caller then uses them as the database query range, so this must run before
     * loadDataForWeeklyModels.
     */
    private fun createListOfEmptyWeekModelsLeft(startDate: Date, endDate: Date): List<WeekLandscapeModel> {
        val list = mutableListOf<WeekLandscapeModel>()

        //be sure to set the Date value of the cal to the endDate before creating the week Models
        val cal: Calendar = getCalendarInstance(endDate)

        //set date to beginning of week on Sunday
        val dayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)
        // Same Sunday step as in createInitialListEmptyWeekModels; for a Saturday anchor (7) it
        // goes back 7 days and then forward 1 to the Sunday six days earlier.
        cal.add(Calendar.DATE, -dayOfWeek)
        //go forward one day so the week starts on Sunday
        cal.add(Calendar.DATE, 1)
        //now go back X weeks to get the start date
        cal.add(Calendar.DATE, -(WEEKS_TO_RETRIEVE_ON_EACH_SIDE * DAYS_IN_A_WEEK))

        // After stepping back 21 days from that Sunday and then building 4 weeks (28 days), the
        // last slot is the anchor Saturday, so the new range ends exactly where the old one began.
        startDate.setTime(cal.time.time)


        (0..WEEKS_TO_RETRIEVE_ON_EACH_SIDE).forEach {

            // Each pass takes seven days off cal, so the next week starts on the following Sunday
            // without any further adjustment.
            var weekLandscapeModel: WeekLandscapeModel = WeekLandscapeModel()
            weekLandscapeModel.month = DateUtility.landscapeMonthString(getMonth(cal) + 1)

            for (i in 0..6) {
                assignDateAndUpdateCalendarToWeekModelDateArray(cal, cal.time, weekLandscapeModel, i)
            }

            list.add(weekLandscapeModel)
        }

        //move cal back to the last day of the last week
        cal.add(Calendar.DATE, -1)

        // cal now sits on the Sunday after the last built week, hence the step back of one day
        // just above.
        endDate.setTime(cal.time.time)

        return list
    }

    /**
     * Puts the new weeks in front and notifies only the inserted range, so existing items keep
     * their views; after this the visible positions shift up by weekModelList.size.
     */
    fun onLeftLoadCompleted(weekModelList: List<WeekLandscapeModel>) {
        activity.outterAdapter.weekLandscapeModelList.addAll(0, weekModelList)
        activity.outterAdapter.notifyItemRangeInserted(0, weekModelList.size)
    }



    /**
     * The new weeks start on the Sunday after the current last Saturday; endDateForWeek is a
     * holder that createListOfEmptyWeekModelsRight overwrites with the last Saturday.
     */
    private fun loadRightSideDataIfNeeded(position: Int) {
        if (isRightSideDataLoadNeeded(position)) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // dateArray[6] of the last week is its Saturday.
                var oldLastDate = activity.outterAdapter.weekLandscapeModelList.last().dateArray[6]

                var startDateForWeek = CgUtils.addDaysToDate(oldLastDate, 1)
                var endDateForWeek = Date()

                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(
                        DataLoaderRightRunnable(
                                WeakReference(this),
                                startDateForWeek,
                                endDateForWeek
                        )
                )
            }
        }
    }

    /**
     * Compares the first visible position with the item count minus the number of children on
     * screen. Example: 9 items with 1 child shown gives 8, so position 6 (6 + 2 >= 8) starts a
     * load. A layout manager that is not a LinearLayoutManager never starts one.
     */
    private fun isRightSideDataLoadNeeded(firstVisibleItem: Int): Boolean {
        var numberOfItemsOnScreen = activity.findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView).childCount
        val layoutManager = activity.findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView).layoutManager

        if (layoutManager is LinearLayoutManager) {
            var totalItemCount: Int = layoutManager.itemCount -  numberOfItemsOnScreen

            return firstVisibleItem + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD >= totalItemCount
        }

        return false
    }

    /**
     * Unlike the left variant, startDate is used as given and never changed, so it must already be
     * a Sunday; the callers pass the day after a Saturday. endDate is overwritten with the last
     * Saturday of the four weeks.
     */
    private fun createListOfEmptyWeekModelsRight(startDate: Date, endDate: Date): List<WeekLandscapeModel> {
        val list = mutableListOf<WeekLandscapeModel>()

        //be sure to set the Date value of the cal to the startDate before creating the week Models
        val cal: Calendar = getCalendarInstance(startDate)

        (0..WEEKS_TO_RETRIEVE_ON_EACH_SIDE).forEach {

            var weekLandscapeModel: WeekLandscapeModel = WeekLandscapeModel()
            weekLandscapeModel.month = DateUtility.landscapeMonthString(getMonth(cal) + 1)

            for (i in 0..6) {
                assignDateAndUpdateCalendarToWeekModelDateArray(cal, cal.time, weekLandscapeModel, i)
            }

            list.add(weekLandscapeModel)
        }

        //move cal back to the last day of the last week
        cal.add(Calendar.DATE, -1)

        // After 28 days cal is on the next Sunday, and one step back gives the last Saturday,
        // which becomes the query end.
        endDate.setTime(cal.time.time)


        return list
    }





    /**
     * The old size is read before the append, because it is the position of the first inserted
     * item.
     */
    fun onRightLoadCompleted(insertedList: List<WeekLandscapeModel>) {
        var oldWeekModelSize = activity.outterAdapter.weekLandscapeModelList.size
        activity.outterAdapter.weekLandscapeModelList.addAll(insertedList)

        activity.outterAdapter.notifyItemRangeInserted(oldWeekModelSize, insertedList.size)
    }

    /**
     * Rebinds every item. The spinner is hidden only when it is still visible, so repeated calls
     * change nothing more.
     */
    fun notifyAdapterOfChangeAndHideSpinner() {
        activity.outterAdapter.notifyDataSetChanged()
        if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
            activity.setSpinnerVisibilty(View.GONE)
        }
    }


    /**
     * Runs off the main thread. If the presenter has already been collected, run does nothing and
     * the loading flag is never cleared.
     */
    class DataLoaderLeftRunnable(
            val mainLandscapePresenterWeakReference: WeakReference<MainLandscapePresenter>,
            val startDate: Date,
            val endDate: Date
    ) : Runnable {

        /**
         * Building, database reads and filling all happen on this background thread; only the
         * adapter update is posted to the main thread.
         */
        override fun run() {
            var mainLandscapePresenter = mainLandscapePresenterWeakReference.get()

            if (mainLandscapePresenter != null) {
                var leftModelList: List<WeekLandscapeModel > = mainLandscapePresenter.createListOfEmptyWeekModelsLeft(startDate, endDate)
                mainLandscapePresenter.loadDataForWeeklyModels(startDate, endDate, leftModelList)

                // The flag is cleared before the isFinishing check, so new loads are allowed again
                // even when the result is dropped because the activity is closing.
                mainLandscapePresenter.activity.handler.post {
                    mainLandscapePresenter.loadingAtomicBoolean.set(false)
                    if (!mainLandscapePresenter.activity.isFinishing) {
                        mainLandscapePresenter.onLeftLoadCompleted(leftModelList)
                    }
                }
            }

        }
    }

    class DataLoaderRightRunnable(
            val mainLandscapePresenterWeakReference: WeakReference<MainLandscapePresenter>,
            val startDate: Date,
            val endDate: Date
    ) : Runnable {

        /**
         * Mirrors DataLoaderLeftRunnable, except that the weeks are appended instead of put in
         * front.
         */
        override fun run() {

            var mainLandscapePresenter = mainLandscapePresenterWeakReference.get()
            if (mainLandscapePresenter != null) {
                var rightModelList = mainLandscapePresenter.createListOfEmptyWeekModelsRight(startDate, endDate)
                mainLandscapePresenter.loadDataForWeeklyModels(startDate, endDate, rightModelList)
                mainLandscapePresenter.activity.handler.post {
                    mainLandscapePresenter.loadingAtomicBoolean.set(false)
                    if (!mainLandscapePresenter.activity.isFinishing) {
                        mainLandscapePresenter.onRightLoadCompleted(rightModelList)
                    }
                }
            }

        }
    }

    /**
     * Fills the one visible week first, then builds and fills four weeks on each side, and
     * delivers everything to the activity in one posted call.
     */
    class DataLoaderInitialBackgroundRunnable(
            private val mainLandscapePresenterWeakReference: WeakReference<MainLandscapePresenter>,
            private val initialDayModelList: List<WeekLandscapeModel>
    ) : Runnable {

        override fun run() {

            var mainLandscapePresenter = mainLandscapePresenterWeakReference.get()

            if (mainLandscapePresenter != null) {
                // Maps must be loaded before the birthday filter inside loadDataForWeeklyModels
                // reads activity.familyMemberMap.
                mainLandscapePresenter.initializeMaps()

                var firstLoadedWeek: WeekLandscapeModel = initialDayModelList[0]

                //load primary data into loaded model array

                var middleOfList = firstLoadedWeek.dateArray

                // The shown week is filled in place; the view already holds these same model
                // objects from notifyViewToUpdateInitialEmptyList.
                mainLandscapePresenter.loadDataForWeeklyModels(middleOfList[0], middleOfList[6], initialDayModelList)

                //get right side loaded
                var rightLoadStartDate = CgUtils.addDaysToDate(middleOfList[6], 1)
                // Both side ranges are computed from the first week's Sunday and Saturday, so the
                // left and right weeks touch it without a gap.
                var leftLoadEndDate = CgUtils.addDaysToDate(middleOfList[0], -1)
                var rightLoadEndDate = Date()
                var newRightModelList = mainLandscapePresenter.createListOfEmptyWeekModelsRight(rightLoadStartDate, rightLoadEndDate)

                // rightLoadEndDate was set to the last Saturday by the call above, so the query
                // covers all four new weeks.
                mainLandscapePresenter.loadDataForWeeklyModels(rightLoadStartDate, rightLoadEndDate, newRightModelList)

                //get left side loaded

                var leftLoadStartDate = Date()

                // leftLoadStartDate is a holder that this call overwrites with the first Sunday of
                // the left block, and that value is then used as the query start.
                var newLeftModel = mainLandscapePresenter.createListOfEmptyWeekModelsLeft(leftLoadStartDate, leftLoadEndDate)


                mainLandscapePresenter.loadDataForWeeklyModels(leftLoadStartDate, leftLoadEndDate, newLeftModel)


                // The flag is set back on the main thread, so the scroll checks that also run
                // there see it cleared only once the lists are handed over.
                mainLandscapePresenter.activity.handler.post {
                    mainLandscapePresenter.loadingAtomicBoolean.set(false)
                    if (!mainLandscapePresenter.activity.isFinishing) {
                        mainLandscapePresenter.activity.notifyViewToUpdateInitialLoadedLists(newRightModelList.toMutableList(), newLeftModel.toMutableList(), firstLoadedWeek)
                    }
                }
            }
        }
    }

    /**
     * The date argument is stored and then cal is moved on one day; passing cal.time gives a new
     * Date each time, so no two slots share a Date object.
     */
    private fun assignDateAndUpdateCalendarToWeekModelDateArray(cal: Calendar, date: Date, weekLandscapeModel: WeekLandscapeModel, index: Int) {
        weekLandscapeModel.dateArray[index] = date
        cal.add(Calendar.DATE, 1)
    }

    /**
     * Each item-click handler below ends the activity with an Intent carrying the item's type
     * ordinal, id and date, and ignores models of any other type.
     */
    fun notifyPresenterOfWalletItemClick(baseModel: BaseModel) {
        if (baseModel is WalletTransaction) {
            //add intent and return transaction
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Wallet.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, baseModel._id)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.dateGMT)

            activity.completeActivity(theIntent)
        }
    }

    fun notifyPresenterOfStickyItemClick(baseModel: BaseModel) {
        if (baseModel is Sticky) {
            //add intent and return sticky
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.StickyNotes.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, baseModel._id)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.dateGMT)

            activity.completeActivity(theIntent)
        }
    }

    fun notifyPresenterOfJournalItemClick(baseModel: BaseModel) {
        if (baseModel is Journal) {
            //add intent and return journal
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Journal.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, baseModel._id)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.dateGMT)

            activity.completeActivity(theIntent)
        }
    }

    fun notifyPresenterOfTodoItemClick(baseModel: BaseModel) {
        if (baseModel is Todo) {
            //add intent and return todo
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Todo.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, baseModel._id)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.dueGMT)

            activity.completeActivity(theIntent)
        }
    }

    fun notifyPresenterOfScheduleItemClick(baseModel: BaseModel) {
        if (baseModel is Schedule) {
            //add intent and return schedule
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Schedule.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, baseModel._id)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.startGMT)

            activity.completeActivity(theIntent)
        }
    }

    /**
     * For device-calendar entries the schedule name is sent in place of a numeric id.
     */
    fun notifyPresenterOfAndroidScheduleItemClick(dataModel: DataModelInterface) {
        if (dataModel is AndroidSchedule) {
            //add intent and return schedule
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.AndroidSchedule.ordinal)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_ID, dataModel.scheduleName)
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, dataModel.startGMT)

            activity.completeActivity(theIntent)
        }
    }

    /**
     * Birthday and plain-date clicks send only a date, with no type or id extra.
     */
    fun notifyPresenterOfBirthdayItemClick(baseModel: BaseModel) {
        if (baseModel is FamilyMember) {
            //add intent and return the birthday date
            var theIntent: Intent = Intent()
            theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, baseModel.birthdayInCurrentYear)

            activity.completeActivity(theIntent)
        }
    }

    fun notifyPresenterOfDateClick(date: Date) {
        //add intent and return date

        var theIntent: Intent = Intent()
        theIntent.putExtra(MainLandscapeActivity.RETURN_SELECTED_DATE, date)

        activity.completeActivity(theIntent)
    }

    /**
     * The orientation listener is turned off here and turned back on in notifyPresenterOfOnResume.
     */
    fun notifyPresenterOfOnPause() {
        activity.notifyViewToDisableOrientationListener()
    }
}
