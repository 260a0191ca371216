/*
 * Runs the agenda screen for AgendaActivity. Lifecycle and click notifications come in from the
 * activity and its two fragments. Data is loaded off the main thread by three Runnables that hold
 * only a weak reference to the presenter, and each posts its result back through the activity's
 * handler to update the activity's month and day lists. One AtomicBoolean lets only one load of
 * any kind run at a time: a request made while it is set is dropped, not queued. Grid cells get
 * their display slots filled with schedules first, and the first grid positioning waits for both
 * the drawn height and the loaded months.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.res.ColorStateList
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.galbetra.familyorganizer.Activities.AgendaActivity
import com.galbetra.familyorganizer.Adapters.AgendaAdapterDiffUtil
import com.galbetra.familyorganizer.Adapters.AgendaCalendarOutterAdapterDiffUtil
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.Fragments.AgendaCalendarFragment
import com.galbetra.familyorganizer.Fragments.AgendaListFragment
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.AgendaDateHeaderModel
import com.galbetra.familyorganizer.Models.AgendaEmptyHeaderModel
import com.galbetra.familyorganizer.Models.AgendaShowMoreModel
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.CalendarDayDataModel
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.pixelsToDp
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Agenda screen: a month grid (AgendaCalendarFragment) over a day-by-day list (AgendaListFragment).
 * The grid pages load more months as they near either end; the list loads more days through its
 * "show more" rows at the top and bottom.
 */
class AgendaPresenter(val agendaActivity: AgendaActivity) {

    val localDataSource: LocalDataSource = LocalDataSource.getInstance(agendaActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(agendaActivity.applicationContext)
    /**
     * Indexed by a schedule's colour value through getScheduleColorStateList.
     */
    val scheduleColorStateList: List<ColorStateList> = DateDataGenerator.generateFamilyOrganizerColorStateListArray(agendaActivity)
    val listOfColorStringValues: List<String> = listOf("#1E90FF", "#191970", "#FF6347", "#FFD700", "#483D8B", "#FF8C00", "#00CED1")
    /**
     * Stays 0 until notifyPresenterOfOutterRecyclerDrawn measures the grid, and
     * setCalendarToCurrentMonthIfReady treats 0 as not drawn yet.
     */
    var defaultMonthCellHeight: Int = 0

    /**
     * Shared by the initial, month and day loads. It is set by compareAndSet before a runnable is
     * queued and cleared on the main thread after the result is applied, so at most one load is in
     * flight.
     */
    private val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * Makes the grid jump to the current month only once; later reloads leave the user's scroll
     * position alone.
     */
    private var initialCalendarPositionSet = false

    companion object {
        /**
         * Both are computed once, when the companion is first used, so they do not move forward if
         * the app keeps running past midnight.
         */
        val tomorrow: Calendar = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        val yesterday: Calendar = Calendar.getInstance().apply { add(Calendar.DATE, -1) }

        /**
         * Months fetched on each side per load; the first load covers 3 + 3 + 1 = 7 months around
         * the current one.
         */
        const val MONTHS_TO_RETRIEVE = 3
        const val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 2
    }

    /**
     * Out-of-range values fall back to the first preset colour.
     */
    fun getScheduleColorStateList(value: Number): ColorStateList {
        // toInt truncates, so 2.9 picks index 2. A negative value, or one equal to or above the
        // list size, gives index 0.
        val index = value.toInt()
        return if (index >= 0 && index < scheduleColorStateList.size) scheduleColorStateList[index] else scheduleColorStateList[0]
    }

    //region Lifecycle

    fun notifyPresenterOfOnCreate() {
        // The number of event rows in a grid cell follows the screen height, as in the pop-up
        // calendar.
        if (agendaActivity.displayMetrics.heightPixels.pixelsToDp(agendaActivity) >= AppConstants.CALENDAR_MAX_THREE_ITEM_HEIGHT_IN_PIXELS.pixelsToDp(agendaActivity)) {
            // This global is read by insertBaseModelIntoDayModel to find the last display slot, so
            // it has to be set here, before onResume starts any load.
            AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR = 4
        } else {
            AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR = 3
        }
        // loadAgendaDays reads this map on a background thread, so it is filled here, before the
        // first load is queued.
        agendaActivity.familyMemberMap = dbDataSource.allfamilyMembersAndBitmap
        agendaActivity.setTitleText(DateUtility.monthLongYearLongString(Date()))
    }

    /**
     * Loads the months and days around today the first time, and reloads the loaded range on every
     * later resume, so events added or edited elsewhere show up.
     */
    fun notifyPresenterOfOnResume() {
        // If another load holds the flag, this resume reloads nothing.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            agendaActivity.notifyViewToSetProgressBarVisibility(View.VISIBLE)
            val calendarList = agendaActivity.calendarMonthDataList
            val agendaList = agendaActivity.agendaDateDataList
            val firstMonth: Date
            val monthCount: Int
            val startDate: Date
            val endDate: Date
            // First load: the anchor is the 1st of the current month and the grid starts three
            // months earlier. For a current month M, seven months from M-3 to M+3 are built.
            if (calendarList.isEmpty() || agendaList.isEmpty()) {
                val anchor = CgUtils.getDateFrom(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 1)
                firstMonth = CgUtils.addMonthsToDate(anchor, -MONTHS_TO_RETRIEVE)
                monthCount = MONTHS_TO_RETRIEVE * 2 + 1
                startDate = DateDataGenerator.generateStartEndDatesForBeforeAgenda(anchor, MONTHS_TO_RETRIEVE).first
                endDate = DateDataGenerator.generateStartEndDatesForAfterAgenda(anchor, MONTHS_TO_RETRIEVE + 1).second
            } else {
                // Reload: the range already loaded is fetched again, so diffs keep the rows the
                // user has scrolled to.
                firstMonth = calendarList.first().date
                monthCount = calendarList.size
                // A null date falls back to now, which still gives a valid range.
                startDate = CgUtils.midnight(agendaList.first().getAgendaDate() ?: Date())
                endDate = CgUtils.endOfDay(agendaList.last().getAgendaDate() ?: Date())
            }
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                .execute(DataLoaderInitialRunnable(WeakReference(this), firstMonth, monthCount, startDate, endDate))
        }
    }

    fun notifyPresenterOfEnterAnimationCompleted() {
        if (DateDataGenerator.shouldShowRateAppDialog(agendaActivity.applicationContext, R.string.rate_agenda_key)) {
            agendaActivity.showRateDialog()
        }
    }

    fun notifyPresenterOfRatePositive() {
        localDataSource.hasRated = true
        localDataSource.hasShownRateDuringThisSession = true
        agendaActivity.startGoogleRateActivity()
    }

    fun notifyPresenterOfRateNegative() {
        localDataSource.hasShownRateDuringThisSession = true
    }

    //endregion

    //region Loading

    class DataLoaderInitialRunnable(
        private val presenterWeakReference: WeakReference<AgendaPresenter>,
        private val firstMonth: Date,
        private val monthCount: Int,
        private val startDate: Date,
        private val endDate: Date
    ) : Runnable {
        override fun run() {
            // If the presenter is gone, nothing is loaded and no result is posted.
            val presenter = presenterWeakReference.get() ?: return
            // generateCalendarMonthDataAfter starts at the month holding date + 15 days, so the 1st
            // of a month gives that month itself.
            val monthList = presenter.loadCalendarMonths(DateDataGenerator.generateCalendarMonthDataAfter(firstMonth, monthCount))
            val agendaList = presenter.loadAgendaDays(startDate, endDate)
            // The list gets a "show more" row at each end, built from the range ends.
            agendaList.add(0, AgendaShowMoreModel(startDate))
            agendaList.add(AgendaShowMoreModel(endDate))
            val activity = presenter.agendaActivity
            // The result is applied on the main thread, the only place where the activity's lists
            // are changed.
            activity.handler.post {
                if (!activity.isFinishing) {
                    presenter.onInitialLoadCompleted(monthList, agendaList)
                }
                // Cleared even when the activity is finishing, so the flag never stays set after a
                // posted result runs.
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    private fun onInitialLoadCompleted(monthList: MutableList<CalendarMonthDataModel>, agendaList: MutableList<AgendaDateDataInterface>) {
        // Read before the change calls below replace the list.
        val isFirstLoad = agendaActivity.agendaDateDataList.isEmpty()

        // The old list is copied because the change call that follows updates the live list.
        val calendarDiff = DiffUtil.calculateDiff(AgendaCalendarOutterAdapterDiffUtil(monthList, ArrayList(agendaActivity.calendarMonthDataList)))
        agendaActivity.changeInitialCalendarData(monthList, calendarDiff)
        val agendaDiff = DiffUtil.calculateDiff(AgendaAdapterDiffUtil(agendaList, ArrayList(agendaActivity.agendaDateDataList)))
        agendaActivity.changeInitialAgendaListData(agendaList, agendaDiff)

        // Recomputed after every load; it is -1 when today has no header in the loaded range.
        agendaActivity.dayPosition = findPositionOfDayInAgendaList(Date())
        // Only the first load scrolls the list and the grid, so a reload on resume keeps the
        // position.
        if (isFirstLoad) {
            agendaActivity.setPositionInAgendaList(agendaActivity.dayPosition)
            setCalendarToCurrentMonthIfReady()
        }
        agendaActivity.notifyViewToSetProgressBarVisibility(View.GONE)
    }

    /**
     * The grid can only be positioned once it is drawn and its months are loaded, whichever of the
     * two comes last.
     */
    private fun setCalendarToCurrentMonthIfReady() {
        // Called from both the drawn callback and the first load. If the grid draws first, the
        // list is still empty and nothing happens; the later load completion then does the
        // positioning.
        if (!initialCalendarPositionSet && defaultMonthCellHeight > 0 && agendaActivity.calendarMonthDataList.isNotEmpty()) {
            val position = findPositionOfMonth(Date())
            // If the current month is not loaded, the flag stays false so a later call can try
            // again.
            if (position != -1) {
                initialCalendarPositionSet = true
                agendaActivity.setPositionInAgendaCalendar(position)
                onCalendarMonthShown(position)
            }
        }
    }

    class DataLoaderMonthsRunnable(
        private val presenterWeakReference: WeakReference<AgendaPresenter>,
        private val date: Date,
        private val before: Boolean
    ) : Runnable {
        override fun run() {
            val presenter = presenterWeakReference.get() ?: return
            // before selects the months ahead of date; otherwise the months from date on.
            val emptyMonths = if (before) {
                DateDataGenerator.generateCalendarMonthDataBefore(date, MONTHS_TO_RETRIEVE)
            } else {
                DateDataGenerator.generateCalendarMonthDataAfter(date, MONTHS_TO_RETRIEVE)
            }
            val monthList = presenter.loadCalendarMonths(emptyMonths)
            val activity = presenter.agendaActivity
            activity.handler.post {
                if (!activity.isFinishing) {
                    // New months go to the front or the back of the grid adapter, depending on the
                    // direction.
                    if (before) activity.addBeforeDataToCalendarAdapter(monthList) else activity.addAfterDataToCalendarAdapter(monthList)
                }
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    class DataLoaderDaysRunnable(
        private val presenterWeakReference: WeakReference<AgendaPresenter>,
        private val date: Date,
        private val older: Boolean
    ) : Runnable {
        override fun run() {
            val presenter = presenterWeakReference.get() ?: return
            val agendaList: MutableList<AgendaDateDataInterface>
            if (older) {
                // The range ends on the day before the first listed day.
                val startDate = DateDataGenerator.generateStartEndDatesForBeforeAgenda(date, MONTHS_TO_RETRIEVE).first
                // loadAgendaDays stops at the midnight that starts the first listed day.
                agendaList = presenter.loadAgendaDays(startDate, CgUtils.midnight(date))
                agendaList.add(0, AgendaShowMoreModel(startDate))
            } else {
                // The range starts on the day after the last listed day.
                val startDate = CgUtils.midnight(CgUtils.addDaysToDate(date, 1))
                // The new range ends a few months after date, as set by DateDataGenerator.
                val endDate = DateDataGenerator.generateStartEndDatesForAfterAgenda(date, MONTHS_TO_RETRIEVE).second
                agendaList = presenter.loadAgendaDays(startDate, endDate)
                agendaList.add(AgendaShowMoreModel(endDate))
            }
            val activity = presenter.agendaActivity
            activity.handler.post {
                if (!activity.isFinishing) {
                    presenter.onDaysLoadCompleted(agendaList, older)
                }
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * dayPosition has to follow today's header as rows shift. For example, with today at index 40,
     * an older load removes the top row (39) and adds 95 rows (134). Newer days are appended after
     * it, so its index stays the same.
     */
    private fun onDaysLoadCompleted(agendaList: List<AgendaDateDataInterface>, older: Boolean) {
        // The tapped "show more" row is replaced by the new days, which bring their own.
        val dataList = agendaActivity.agendaDateDataList
        if (older) {
            if (dataList.isNotEmpty() && dataList.first() is AgendaShowMoreModel) {
                dataList.removeAt(0)
                // The activity is told which position was removed before the new rows are added.
                agendaActivity.informRemovalOfDataFromCalendarAdapter(0)
                agendaActivity.dayPosition -= 1
            }
            agendaActivity.addBeforeDataToListAdapter(agendaList)
            agendaActivity.dayPosition += agendaList.size
        } else {
            if (dataList.isNotEmpty() && dataList.last() is AgendaShowMoreModel) {
                val lastPosition = dataList.size - 1
                dataList.removeAt(lastPosition)
                agendaActivity.informRemovalOfDataFromCalendarAdapter(lastPosition)
            }
            agendaActivity.addAfterDataToListAdapter(agendaList)
        }
    }

    /**
     * One date header per day from startDate up to endDate, each followed by that day's
     * birthdays, events and device events, or by an empty row when the day has none.
     */
    private fun loadAgendaDays(startDate: Date, endDate: Date): MutableList<AgendaDateDataInterface> {
        // All rows in the range are fetched once, then filtered day by day below.
        val schedules = dbDataSource.getScheduleBetweenDates(startDate, endDate)
        val androidSchedules = dbDataSource.getAndroidScheduleBetweenDates(localDataSource.calIDSet, startDate, endDate)
        val members = agendaActivity.familyMemberMap.values.toList()

        val agendaList = ArrayList<AgendaDateDataInterface>()
        for (item in DateDataGenerator.generateAgendaDateDataBetweenDates(startDate, endDate)) {
            // The cast expects the generator to return only date headers.
            val header = item as AgendaDateHeaderModel
            val dayStart = CgUtils.getDateFrom(header.year, header.month, header.day)
            val dayEnd = CgUtils.endOfDay(dayStart)
            agendaList.add(header)

            val dayItems = ArrayList<AgendaDateDataInterface>()
            // Order within a day: birthdays, then app events, then device events.
            members.filter { isBirthdayOn(it, header) }.forEach { dayItems.add(it) }
            // Overlap test: an event that starts by the day's end and ends at or after its start,
            // so a multi-day event appears under each day it spans. allDay.toInt() sorted
            // descending puts all-day events first, then the rest by start time.
            schedules.filter { it.startGMT <= dayEnd && it.endGMT >= dayStart }
                .sortedWith(compareByDescending<Schedule> { it.allDay.toInt() }.thenBy { it.startGMT })
                .forEach { dayItems.add(it) }
            // Device events follow the same overlap test and order, with all-day ones first.
            androidSchedules.filter { it.startGMT <= dayEnd && it.endGMT >= dayStart }
                .sortedWith(compareByDescending<AndroidSchedule> { it.allDay }.thenBy { it.startGMT })
                .forEach { dayItems.add(it) }

            // A day without items still gets a row under its header.
            if (dayItems.isEmpty()) {
                agendaList.add(AgendaEmptyHeaderModel(dayStart))
            } else {
                agendaList.addAll(dayItems)
            }
        }
        return agendaList
    }

    /**
     * A birthday is listed on its month and day in every year after the birth year.
     */
    private fun isBirthdayOn(member: FamilyMember, header: AgendaDateHeaderModel): Boolean {
        // Members without a birthday are never listed.
        val birthday = member.birthday ?: return false
        val calendar = Calendar.getInstance()
        calendar.time = birthday
        // The month is 0-based on both sides. The birth year itself is excluded, so someone born
        // on day 12 of month 4 in year Y is listed on that day from year Y + 1 on. A birthday on
        // the 29th of February only matches in leap years.
        return calendar.get(Calendar.MONTH) == header.month && calendar.get(Calendar.DAY_OF_MONTH) == header.day &&
                calendar.get(Calendar.YEAR) < header.year
    }

    /**
     * Fills the given empty months with the events, to-dos, journals, notes and transactions of
     * all their cells, the same way the pop-up calendar does.
     */
    private fun loadCalendarMonths(monthList: MutableList<CalendarMonthDataModel>): MutableList<CalendarMonthDataModel> {
        // Returning early keeps first() below from throwing on an empty list.
        if (monthList.isEmpty()) return monthList
        // One query range covers everything from the first cell of the first month to the last
        // cell of the last month.
        val startDate = CgUtils.midnight(monthList.first().calendarDayDataList.first().date)
        val endDate = CgUtils.endOfDay(monthList.last().calendarDayDataList.last().date)

        val scheduleList = ArrayList<SortedDataModel>()
        scheduleList.addAll(dbDataSource.getAndroidScheduleBetweenDates(localDataSource.calIDSet, startDate, endDate))
        scheduleList.addAll(dbDataSource.getScheduleBetweenDates(startDate, endDate))
        // Sorted in place before placement, so schedules take slots in the order this sorter
        // gives.
        DateDataGenerator.schedulePrioritySorterForSortedDataModel(scheduleList)

        val modelList = ArrayList<SortedDataModel>()
        modelList.addAll(dbDataSource.getTodoBetweenDates(startDate, endDate))
        modelList.addAll(dbDataSource.getJournalsBetweenDates(startDate, endDate))
        modelList.addAll(dbDataSource.getStickysBetweenDates(startDate, endDate))
        modelList.addAll(dbDataSource.getWalletBetween(startDate, endDate))
        // The other models are ordered by date, then search order, then name, which is the order
        // in which they claim free slots.
        modelList.sortWith(compareBy<SortedDataModel> { it.getSortedDate() }.thenBy { it.getSearchOrder() }.thenBy { it.getSortedName() })

        // Schedules take their display slots first; the other models fill the slots after them.
        for (item in scheduleList) {
            // scheduleList holds only the two schedule types added above, so the cast cannot meet
            // another type.
            val itemStart = if (item is Schedule) item.startGMT else (item as AndroidSchedule).startGMT
            val itemEnd = if (item is Schedule) item.endGMT else (item as AndroidSchedule).endGMT
            // Each schedule is offered to every month. Months it does not touch get -1 sides from
            // findCellRange.
            for (monthDataModel in monthList) {
                val days = monthDataModel.calendarDayDataList
                val positions = findCellRange(days, CgUtils.midnight(itemStart), CgUtils.midnight(itemEnd))
                DateDataGenerator.insertScheduleTypeModelIntoDayModel(item as DataModelInterface, days, positions.first, positions.second)
            }
        }
        for (item in modelList) {
            for (monthDataModel in monthList) {
                // Each non-schedule item lands in the first cell of each month that falls on its
                // date.
                monthDataModel.calendarDayDataList.firstOrNull { CgUtils.areSameDay(it.date, item.getSortedDate()) }?.let {
                    insertBaseModelIntoDayModel(item as BaseModel, it)
                }
            }
        }
        return monthList
    }

    /**
     * First and last cell a schedule covers in one month's grid; a side outside the grid is -1.
     */
    private fun findCellRange(days: List<CalendarDayDataModel>, startMidnight: Date, endMidnight: Date): Pair<Int, Int> {
        // Example with a grid list of 42 days: a schedule starting before the first cell and
        // ending on cell 3 gives (0, 3). One that lies wholly after the grid gives beginning -1;
        // one wholly before it gives ending -1.
        val firstDay = days.first().date
        val lastDay = days.last().date
        val beginning = when {
            startMidnight <= firstDay -> 0
            // indexOfFirst also gives -1 if no cell falls on that day.
            startMidnight <= lastDay -> days.indexOfFirst { CgUtils.areSameDay(it.date, startMidnight) }
            else -> -1
        }
        val ending = when {
            endMidnight >= lastDay -> days.size - 1
            endMidnight >= firstDay -> days.indexOfFirst { CgUtils.areSameDay(it.date, endMidnight) }
            else -> -1
        }
        return Pair(beginning, ending)
    }

    /**
     * Every item is counted; it is shown only while a slot after the schedules is free, otherwise
     * the cell shows its "more" marker.
     */
    private fun insertBaseModelIntoDayModel(dataModel: BaseModel, day: CalendarDayDataModel) {
        // Once a cell is marked for the "more" marker, later items are only counted.
        if (!day.forceEllipsis) {
            val lastSlot = AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR - 1
            // Example with four slots and schedules in slots 0 and 1: lastScheduleSlot is 1 and
            // the free-slot search covers slots 2 and 3. If slot 3 is taken or neither slot is
            // empty, the cell gets the marker.
            val lastScheduleSlot = (0..lastSlot).lastOrNull { day.dataModelList[it] is Schedule || day.dataModelList[it] is AndroidSchedule } ?: -1
            val freeSlot = (lastScheduleSlot + 1..lastSlot).firstOrNull { day.dataModelList[it] == null } ?: -1
            if (day.dataModelList[lastSlot] != null || freeSlot == -1) {
                day.forceEllipsis = true
            } else {
                day.dataModelList[freeSlot] = dataModel
            }
        }
        // The count includes hidden items, so the cell can tell how many exist beyond those shown.
        day.actualItemCount = day.actualItemCount + 1
    }

    //endregion

    //region List

    fun notifyPresenterOfTodayClick(fragment: AgendaListFragment) {
        fragment.scrollToTodayPosition()
    }

    fun notifyPresenterOfShowMoreOlder(date: Date) {
        // A tap made while another load runs is ignored; the row stays and can be tapped again.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                .execute(DataLoaderDaysRunnable(WeakReference(this), date, true))
        }
    }

    fun notifyPresenterOfShowMoreNewer(date: Date) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                .execute(DataLoaderDaysRunnable(WeakReference(this), date, false))
        }
    }

    /**
     * A header's add button starts a new one-hour event at 9:00 on that day.
     */
    fun notifyPresenterOfNewEventClick(header: AgendaDateHeaderModel?) {
        // A null header opens nothing.
        if (header == null) return
        val calendar = Calendar.getInstance()
        // The seconds are set here and the milliseconds on the next line, so the event runs from
        // exactly 9:00:00.000 to 10:00:00.000 local time.
        calendar.set(header.year, header.month, header.day, 9, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val schedule = Schedule()
        schedule.startGMT = calendar.time
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        schedule.endGMT = calendar.time
        agendaActivity.startNewEventDialog(schedule)
    }

    fun notifyPresenterOfEditEventClick(schedule: Schedule?) {
        if (schedule != null) {
            agendaActivity.startEditEventDialog(schedule)
        }
    }

    fun notifyPresenterOfBirthdayClick(member: FamilyMember) {
        agendaActivity.startBirthdayDialog(member)
    }

    fun notifyPresenterOfAndroidScheduleClick(androidSchedule: AndroidSchedule) {
        agendaActivity.startViewAndroidSchedule(androidSchedule)
    }

    //endregion

    //region Calendar

    /**
     * The toolbar button switches between the month grid and the list alone.
     */
    fun notifyPresenterOfToolbarButtonClick() {
        setMonthMode(!agendaActivity.inMonthMode)
    }

    private fun setMonthMode(inMonthMode: Boolean) {
        // Without a fragment tagged "calendar_fragment", nothing changes, not even inMonthMode.
        val calendarFragment = agendaActivity.supportFragmentManager.findFragmentByTag("calendar_fragment") ?: return
        agendaActivity.inMonthMode = inMonthMode
        val transaction = agendaActivity.supportFragmentManager.beginTransaction()
        if (inMonthMode) transaction.show(calendarFragment) else transaction.hide(calendarFragment)
        transaction.commit()
    }

    /**
     * A tapped day opens the list at that day.
     */
    fun notifyPresenterOfCalendarDayClick(calendarDayDataModel: CalendarDayDataModel) {
        // A day outside the loaded list gives -1; then the mode stays as it is and nothing
        // scrolls.
        val position = findPositionOfDayInAgendaList(calendarDayDataModel.date)
        if (position != -1) {
            setMonthMode(false)
            agendaActivity.setPositionInAgendaList(position)
        }
    }

    fun notifyPresenterOfCurrentMonthImageViewClick() {
        val position = findPositionOfMonth(Date())
        if (position != -1) {
            // Unlike the first positioning, this scrolls the grid to the month instead of jumping
            // there.
            agendaActivity.scrollToPositionInAgendaCalendar(position)
        }
    }

    fun notifyPresenterOfOutterRecyclerDrawn(fragment: AgendaCalendarFragment) {
        // Six week rows fill the grid's height.
        defaultMonthCellHeight = fragment.outterRecyclerView.height / 6
        // The adapter is attached only after the height is known, so cells can be sized from it.
        fragment.setOutterAdapter()
        setCalendarToCurrentMonthIfReady()
    }

    fun notifyPresenterOfOutterPositionChangeLeft(position: Int) {
        onCalendarMonthShown(position)
        // Two or fewer months left before the first one.
        if (position - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD <= 0 && agendaActivity.calendarMonthDataList.isNotEmpty()) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                val firstMonth = agendaActivity.calendarMonthDataList.first().date
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(DataLoaderMonthsRunnable(WeakReference(this), firstMonth, true))
            }
        }
    }

    fun notifyPresenterOfOutterPositionChangeRight(position: Int) {
        onCalendarMonthShown(position)
        // Items in the layout minus the children on screen. For example, 10 items with 1 on screen
        // gives 9, so reaching position 7 (7 + 2 = 9) starts loading more months.
        val maxToLoad = agendaActivity.calendarLinearLayoutItemCount - agendaActivity.calendarRecyclerViewChildCount
        if (maxToLoad <= position + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD && agendaActivity.calendarMonthDataList.isNotEmpty()) {
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // generateCalendarMonthDataAfter includes the month it is given, so it starts from
                // the month after the last one.
                val nextMonth = CgUtils.addMonthsToDate(agendaActivity.calendarMonthDataList.last().date, 1)
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(DataLoaderMonthsRunnable(WeakReference(this), nextMonth, false))
            }
        }
    }

    /**
     * Shows the month in the title, and the arrow pointing back to the current month when another
     * month is shown.
     */
    private fun onCalendarMonthShown(position: Int) {
        val monthList = agendaActivity.calendarMonthDataList
        // Positions outside the loaded months are ignored.
        if (position < 0 || position >= monthList.size) return
        val monthDate = monthList[position].date
        agendaActivity.calendarViewDisplayDate = monthDate
        agendaActivity.setTitleText(DateUtility.monthLongYearLongString(monthDate))

        val fragment = agendaActivity.supportFragmentManager.findFragmentByTag("calendar_fragment") as? AgendaCalendarFragment ?: return
        val today = Date()
        // The current month hides both arrows; a later month shows the left one and an earlier
        // month the right one, each pointing back toward today.
        when {
            DateUtility.areSameMonth(today, monthDate) -> {
                fragment.setCurrentMonthLeftVisibility(View.GONE)
                fragment.setCurrentMonthRightVisibility(View.GONE)
            }
            monthDate > today -> {
                fragment.setCurrentMonthLeftVisibility(View.VISIBLE)
                fragment.setCurrentMonthRightVisibility(View.GONE)
            }
            else -> {
                fragment.setCurrentMonthLeftVisibility(View.GONE)
                fragment.setCurrentMonthRightVisibility(View.VISIBLE)
            }
        }
    }

    //endregion

    private fun findPositionOfMonth(date: Date): Int =
        agendaActivity.calendarMonthDataList.indexOfFirst { DateUtility.areSameMonth(it.date, date) }

    /**
     * Only date headers match, so the result is the header's index, or -1 when that day is not
     * loaded.
     */
    private fun findPositionOfDayInAgendaList(date: Date): Int =
        agendaActivity.agendaDateDataList.indexOfFirst { it is AgendaDateHeaderModel && CgUtils.areSameDay(it.date, date) }
}
