/*
 * Drives the add and edit event screen. It fills the activity's views from a stored Schedule,
 * keeps the start, end, reminder, repeat and family-member controls consistent as the user edits
 * them, and on confirm writes schedules, repeat series and reminders through DBDataSource. Much of
 * the working state lives in the views themselves, as Date, Int and list tags on the date, time,
 * reminder, until and multiple-date widgets, which getters such as calculateStartGMT read back.
 * notifyOnCreateComplete must run first, since it sets the activity's schedule and isNew, which
 * the resume, save and delete paths read. Repeating saves run on a background executor through
 * SavingDataRunnable, guarded by savingAtomicBoolean.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galbetra.familyorganizer.Activities.CalendarDetailActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.ScheduleRepeat
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.SLUtils

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds a strong reference to the activity and calls into it for every view change;
 * SavingDataRunnable reaches the presenter through a WeakReference instead.
 */
class CalendarDetailPresenter(val calendarDetailActivity: CalendarDetailActivity) {
    val localDataSource: LocalDataSource
    val dbDataSource: DBDataSource
    /**
     * Labels for the delete sheet shown when the schedule has no repeat object; it has one entry.
     */
    var singleBottomSheetArray: Array<String>
    /**
     * Two labels, this occurrence only and multiple occurrences, for the delete sheet of a
     * repeating schedule.
     */
    val bottomSheetArray: Array<String>
    /**
     * Nullable because ContextCompat.getColorStateList returns null when the color cannot be
     * resolved.
     */
    val white: ColorStateList?

    val savingAtomicBoolean: AtomicBoolean

    /**
     * The list shown in the family member row after the last resume. It is null until the first
     * resume, and the next resume passes it as the previous list so selections carry over.
     */
    private var shownFamilyMemberList: List<FamilyMember>? = null

    init {
        localDataSource = LocalDataSource.getInstance(calendarDetailActivity.applicationContext)
        dbDataSource = DBDataSource.getInstance(calendarDetailActivity.applicationContext)

        singleBottomSheetArray = arrayOf(calendarDetailActivity.getString(R.string.todo_remove_text))

        bottomSheetArray = arrayOf(calendarDetailActivity.getString(R.string.this_occurrence_only),
            calendarDetailActivity.getString(R.string.multiple_occurrences))

        white = ContextCompat.getColorStateList(calendarDetailActivity, R.color.white)

        // Starts false. submitNewEntry flips it to true with compareAndSet so a second tap cannot
        // start a second background save, and SavingDataRunnable sets it back to false when done.
        savingAtomicBoolean = AtomicBoolean()
        savingAtomicBoolean.set(false)
    }

    /**
     * Returned by findAllFutureSchedules: the occurrences of the series that start after the given
     * one, and a flag that is false only when those are every occurrence except the given one.
     */
    data class FutureScheduleResult(val foundListOfSchedule: List<Schedule>, val allSchedulesInList: Boolean)

    /**
     * Loads the schedule to show. A schedule_id extra wins over a parceled schedule extra, because
     * the DB lookup replaces it; with neither, the activity finishes at once. The setup order
     * matters: setScheduleUiData writes the start date and time tags that setRepeatUiData reads
     * through calculateStartGMT, and it sets isNew, which later paths read.
     */
    fun notifyOnCreateComplete() {

        var schedule: Schedule? = null
        val scheduleId = calendarDetailActivity.intent.getStringExtra("schedule_id")
        schedule = calendarDetailActivity.intent.getParcelableExtra<Schedule>("schedule")

        calendarDetailActivity.fromAddButtonActivity = calendarDetailActivity.intent.getBooleanExtra("FROM_ADD_BUTTON_ACTIVITY", false)

        if (!scheduleId.isNullOrEmpty()) {
            schedule = dbDataSource.getScheduleWithId(scheduleId)
        }

        if (schedule == null) {
            calendarDetailActivity.finishActivityWithoutAnimation()
        } else {
            calendarDetailActivity.schedule = schedule

            setScheduleUiData(schedule)

            // The repeat record is fetched by id and attached to the schedule, so
            // wasPreviouslySingle and the series paths can use getScheduleRepeatObject; a blank id
            // leaves it null.
            val scheduleRepeat = getRepeatDataFromDB(schedule.scheduleRepeat)
            calendarDetailActivity.schedule.setScheduleRepeatObject(scheduleRepeat)
            setRepeatUiData(scheduleRepeat)

            calendarDetailActivity.setCalendarNotifyFamilyFont()
            calendarDetailActivity.setCalendarDialogTitleFont()
        }

    }

    /**
     * Runs on each resume, so returning from the member editor rebuilds the family list from the
     * database. The newly completed member id is consumed here and reset to empty, so it marks
     * that member as included only once.
     */
    fun notifyOnResumeComplete() {
        val newlyCompletedId = calendarDetailActivity.newlyCompletedFamilyMemberId
        val list = initFamilyMemberData(calendarDetailActivity.schedule, newlyCompletedId)
        // Selections already made on this screen carry over to the rebuilt list.
        DateDataGenerator.carryOverFamilyMemberSelection(shownFamilyMemberList, list, newlyCompletedId)
        shownFamilyMemberList = list
        calendarDetailActivity.newlyCompletedFamilyMemberId = ""
        calendarDetailActivity.setFamilyMemberAdapter(list)

        // Runs after the list is built, since whether the notify switch appears depends on that
        // list.
        setNotifyFamilyUiData(list)


        // The permission is checked on every resume, so a change made outside the app shows or
        // hides the calendar row on return and resets the linked calendar id.
        val wasPermissionGranted = getWasAndroidCalendarPermissionGranted()
        setScheduleDataFromCalendarProvider(wasPermissionGranted)
        setAndroidCalendarUiData(wasPermissionGranted)
    }

    private fun getWasAndroidCalendarPermissionGranted(): Boolean {
        if (PermissionManager.checkCalendarPermission(calendarDetailActivity.applicationContext)) {
            return true
        }
        return false
    }

    /**
     * Sets tempAndroidCalId to the provider calendar linked to this schedule's document id, or -1
     * when permission is missing. setAndroidCalendarUiData and
     * wasThereChangeInAndroidCalendarField compare against it.
     */
    private fun setScheduleDataFromCalendarProvider(wasPermissionGranted: Boolean) {
        if (wasPermissionGranted) {
            val calId = dbDataSource.getCalIdForDocumentId(calendarDetailActivity.schedule._id)
            calendarDetailActivity.schedule.tempAndroidCalId = calId
        } else {
            calendarDetailActivity.schedule.tempAndroidCalId = -1L
        }
    }

    private fun setAndroidCalendarUiData(wasPermissionGranted: Boolean) {
        if (wasPermissionGranted) {
            calendarDetailActivity.findViewById<RelativeLayout>(R.id.androidCalendarRelativeLayout).visibility =
                View.VISIBLE

            val list = dbDataSource.getAllAndroidCalendars()
            val spinnerList = generateSpinnerListFromCalendarList(list)
            calendarDetailActivity.setAndroidCalendarSpinnerAdapterData(spinnerList)


            // New events preselect the calendar stored in localDataSource, and existing ones
            // preselect the calendar linked to the schedule.
            val idToProcess: Long
            if (calendarDetailActivity.isNew) {
                idToProcess = localDataSource.selectedCalID
            } else {
                idToProcess = calendarDetailActivity.schedule.tempAndroidCalId
            }

            // Falls back to the first entry when no calendar matches
            var selected = 0
            if (idToProcess != -1L) {
                val spinnerModels = calendarDetailActivity.androidCalendarSpinnerAdapter.itemsList
                // Example: calendars with ids 5 and 8 give the spinner [no calendar, create new,
                // 5, 8], so id 8 selects position 3. The loop keeps the last match.
                for (i in spinnerModels.indices) {
                    val model = spinnerModels[i]
                    if (idToProcess == model.getCalID()) {
                        selected = i
                    }
                }
            }

            calendarDetailActivity.setAndroidCalendarSpinnerPosition(selected)
        } else {
            calendarDetailActivity.findViewById<RelativeLayout>(R.id.androidCalendarRelativeLayout).visibility =
                View.GONE
        }

    }

    /**
     * The two placeholder models always take positions 0 and 1 and are told apart later only by
     * display name. Real calendars follow from position 2, in the given order.
     */
    private fun generateSpinnerListFromCalendarList(calendarList: List<AndroidCalendarModel>): List<AndroidCalendarModel> {
        val spinnerList: MutableList<AndroidCalendarModel> = ArrayList()

        var model: AndroidCalendarModel = AndroidCalendarModel()
        model.setDisplayName(calendarDetailActivity.getString(R.string.no_calendar_spinner))
        spinnerList.add(model)

        model = AndroidCalendarModel()
        model.setDisplayName(calendarDetailActivity.getString(R.string.create_new_calendar_spinner))
        spinnerList.add(model)

        spinnerList.addAll(calendarList)

        return spinnerList
    }

    /**
     * When the switch is shown, the notes padding is notifyFamilyHeight plus defaultNotePadding,
     * each truncated to Int before adding. When it is hidden, the padding is defaultNotePadding
     * alone.
     */
    fun setNotifyFamilyUiData(familyMemberList: List<FamilyMember>) {
        if (DateDataGenerator.shouldDisplayNotifyFamilyUI(familyMemberList)) {
            calendarDetailActivity.showNotifySwitch()
            calendarDetailActivity.adjustNotesBottomPadding(calendarDetailActivity.getResources().getDimension(R.dimen.notifyFamilyHeight).toInt() + calendarDetailActivity.getResources().getDimension(R.dimen.defaultNotePadding).toInt())
        } else {
            calendarDetailActivity.hideNotifySwitch()
            calendarDetailActivity.adjustNotesBottomPadding(calendarDetailActivity.getResources().getDimension(R.dimen.defaultNotePadding).toInt())
        }
    }

    /**
     * Copies stored fields into the views. The eventtype extra defaults to 0; when it matches
     * neither editEvent nor newEvent, the header, delete button and isNew are left as they were.
     */
    private fun setScheduleUiData(schedule: Schedule) {

        val eventType = calendarDetailActivity.intent.getIntExtra("eventtype", 0)

        val scheduleName = schedule.getScheduleName()

        calendarDetailActivity.setEventNameText(scheduleName)

        val startGMT = schedule.startGMT
        setStartDateAndTime(startGMT)

        val endGMT = schedule.endGMT
        setEndDateAndTime(endGMT)

        // Writes the reminder text and its two Int tags, which the click and save paths later read
        // back.
        setReminderEditText(schedule.reminderValue.toInt(), schedule.reminderType.toInt())

        setEventColor(schedule.colorScheme.toInt())

        val location = schedule.location
        calendarDetailActivity.setLocationText(location)
        // Only a non-empty location shows the map icon; an empty one leaves the icon as it was.
        if (schedule.location != "") {
            calendarDetailActivity.showMapIcon()
        }

        val notes = schedule.notes
        calendarDetailActivity.setNotesText(notes)

        // Only the stored value 1 means all-day; any other value turns the switch off.
        if (schedule.allDay == 1) {
            setAllDaySwitchOn(true)
        } else {
            setAllDaySwitchOn(false)
        }


        // isNew decides, on confirm, between creating an entry and updating a series. It also
        // decides which calendar id the spinner preselects.
        if (eventType == AppConstants.EventType.editEvent.value) {
            val title = calendarDetailActivity.getString(R.string.calendar_dialog_edit_event)
            calendarDetailActivity.setEventHeaderText(title)
            calendarDetailActivity.showDeleteButton()
            calendarDetailActivity.isNew = false

        } else if (eventType == AppConstants.EventType.newEvent.value) {
            val title = calendarDetailActivity.getString(R.string.calendar_dialog_new_event)
            calendarDetailActivity.setEventHeaderText(title)
            calendarDetailActivity.hideDeleteButton()
            calendarDetailActivity.isNew = true

        }
    }

    /**
     * clearCheck runs first so the previous color does not stay checked. Codes 0 to 15 each pick
     * one color button; any other code, negative ones included, falls back to blue.
     */
    private fun setEventColor(colorScheme: Int) {
        calendarDetailActivity.findViewById<RadioGroup>(R.id.colorButtonsRadioGroup).clearCheck()
        when (colorScheme) {
            0 -> calendarDetailActivity.findViewById<RadioButton>(R.id.blue).isChecked = true
            1 -> calendarDetailActivity.findViewById<RadioButton>(R.id.green).isChecked = true
            2 -> calendarDetailActivity.findViewById<RadioButton>(R.id.salmon).isChecked = true
            3 -> calendarDetailActivity.findViewById<RadioButton>(R.id.lightBlue).isChecked = true
            4 -> calendarDetailActivity.findViewById<RadioButton>(R.id.orange).isChecked = true
            5 -> calendarDetailActivity.findViewById<RadioButton>(R.id.brown).isChecked = true
            6 -> calendarDetailActivity.findViewById<RadioButton>(R.id.magenta).isChecked = true
            7 -> calendarDetailActivity.findViewById<RadioButton>(R.id.burgundy).isChecked = true
            8 -> calendarDetailActivity.findViewById<RadioButton>(R.id.pine).isChecked = true
            9 -> calendarDetailActivity.findViewById<RadioButton>(R.id.black).isChecked = true
            10 -> calendarDetailActivity.findViewById<RadioButton>(R.id.pink).isChecked = true
            11 -> calendarDetailActivity.findViewById<RadioButton>(R.id.gray).isChecked = true
            12 -> calendarDetailActivity.findViewById<RadioButton>(R.id.purple).isChecked = true
            13 -> calendarDetailActivity.findViewById<RadioButton>(R.id.coffee).isChecked = true
            14 -> calendarDetailActivity.findViewById<RadioButton>(R.id.indigo).isChecked = true
            15 -> calendarDetailActivity.findViewById<RadioButton>(R.id.aquamarine).isChecked = true
            else -> calendarDetailActivity.findViewById<RadioButton>(R.id.blue).isChecked = true
        }
    }

    /**
     * Returns null for a null or empty id without touching the database.
     */
    private fun getRepeatDataFromDB(scheduleRepeatId: String?): ScheduleRepeat? {
        var scheduleRepeat: ScheduleRepeat? = null
        if (scheduleRepeatId != null && scheduleRepeatId.isNotEmpty()) {
            scheduleRepeat = dbDataSource.getSchedulesRepeatFromDB(scheduleRepeatId)
        }
        return scheduleRepeat
    }

    /**
     * The initializing flag marks the next repeat spinner selection as coming from this setup, so
     * notifyPresenterOfRepeatItemSelected skips resetting the until date once and clears the flag.
     * Monthly and yearly options are generated first because loadRepeatSpinnerData matches against
     * those adapter items. The start day goes into the multiple-date list before any stored custom
     * dates are merged in.
     */
    private fun setRepeatUiData(scheduleRepeat: ScheduleRepeat?) {
        calendarDetailActivity.initializingRepeatSpinner = true
        generateAndSetRepeatMonthlyData()
        generateAndSetRepeatYearlyData()
        val date = calculateStartGMT()
        addDateToMultipleButton(date)
        if (scheduleRepeat != null) {
            // The stored repeat type ordinal is used directly as the spinner position, so the two
            // orders must line up.
            calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).setSelection(scheduleRepeat.repeatType.toInt())
            loadRepeatSpinnerData(scheduleRepeat)
            val ui = scheduleRepeat.until
            setRepeatUntilDate(ui)
            // An existing series cannot change its repeat kind or days here; the until field and
            // the multiple-date button are not touched by this call.
            disableRepeatUiForNonNewSchedule()
        } else {
            calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner)
                .setSelection(AppConstants.ScheduleRepeatType.off.ordinal)
            // Without a series the until date starts at now. It is replaced by a default once the
            // user picks a repeat type.
            setRepeatUntilDate(Date())
        }

    }

    /**
     * Off and daily have no extra controls to restore. Weekly and biweekly masks are tested day by
     * day: each weekday constant is ANDed with the stored interval, and a nonzero result checks
     * that day's box. Monthly and yearly select the last adapter item whose intervalType matches.
     * Custom loads every occurrence of the series and adds each start day to the multiple-date
     * list.
     */
    private fun loadRepeatSpinnerData(scheduleRepeat: ScheduleRepeat) {


        val repeatType = scheduleRepeat.repeatType
        if (repeatType != AppConstants.ScheduleRepeatType.off.ordinal && repeatType != AppConstants.ScheduleRepeatType.daily.ordinal) {
            if (repeatType == AppConstants.ScheduleRepeatType.weekly.ordinal) {
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.sunday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.monday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.tuesday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.wednesday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.thursday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.friday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.saturday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked = true
                }
            } else if (repeatType == AppConstants.ScheduleRepeatType.biweekly.ordinal) {
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.sunday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.monday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.tuesday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.wednesday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.thursday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.friday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked = true
                }
                if (scheduleRepeat.interval.toInt() and AppConstants.ScheduleRepeatWeekdays.saturday.value > 0) {
                    calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked = true
                }
            } else if (repeatType == AppConstants.ScheduleRepeatType.monthly.ordinal) {
                val monthList = calendarDetailActivity.monthlySpinnerAdapter.getItems()
                for (i in monthList.indices) {
                    val data = monthList[i]
                    if (scheduleRepeat.intervalType == data.intervalType) {
                        calendarDetailActivity.findViewById<Spinner>(R.id.repeatMonthSpinner).setSelection(i)
                    }
                }
            } else if (repeatType == AppConstants.ScheduleRepeatType.yearly.ordinal) {
                val yearList = calendarDetailActivity.yearlySpinnerAdapter.getItems()
                for (i in yearList.indices) {
                    val data = yearList[i]
                    if (scheduleRepeat.intervalType == data.intervalType) {
                        calendarDetailActivity.findViewById<Spinner>(R.id.repeatYearlySpinner).setSelection(i)
                    }
                }
            } else if (repeatType == AppConstants.ScheduleRepeatType.custom.ordinal) {

                val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(scheduleRepeat)
                val calendarList = generateCalendarListFromScheduleList(scheduleList)
                addCalendarsToMultipleButton(calendarList)
            }
        }
    }

    /**
     * Dims to alpha 0.3 and disables the repeat, month and year spinners and all fourteen weekday
     * boxes. The repeat layout, dropdown, icon and the month and year rows are only dimmed.
     */
    private fun disableRepeatUiForNonNewSchedule() {

        calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).isEnabled = false
        calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).alpha = 0.3f
        calendarDetailActivity.findViewById<TextInputLayout>(R.id.repeatEditTextLayout).alpha = 0.3f
        calendarDetailActivity.findViewById<ImageView>(R.id.repeatDropdown).alpha = 0.3f
        calendarDetailActivity.findViewById<ImageView>(R.id.repeatDropdown).alpha = 0.3f
        calendarDetailActivity.findViewById<ImageView>(R.id.dialogRepeatImageView).alpha = 0.3f


        calendarDetailActivity.findViewById<Spinner>(R.id.repeatMonthSpinner).isEnabled = false
        calendarDetailActivity.findViewById<RelativeLayout>(R.id.repeatMonthly).alpha = 0.3f


        calendarDetailActivity.findViewById<Spinner>(R.id.repeatYearlySpinner).isEnabled = false
        calendarDetailActivity.findViewById<RelativeLayout>(R.id.repeatYearly).alpha = 0.3f


        calendarDetailActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).alpha = 0.3f


        calendarDetailActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).alpha = 0.3f

        calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isEnabled = false
        calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).alpha = 0.3f
    }

    /**
     * One Calendar per schedule start, in list order; used to merge a custom series into the
     * multiple-date button.
     */
    fun generateCalendarListFromScheduleList(scheduleList: List<Schedule>): List<Calendar> {
        val list = ArrayList<Calendar>()


        for (schedule in scheduleList) {
            val calendar = getCalendarInstance(schedule.startGMT)
            list.add(calendar)
        }

        return list
    }


    /**
     * Reads every member from the database and marks as included those whose ids are in the
     * schedule, plus the newly created member. Ids with no member in the map are ignored. The
     * result is sorted by memberName, so the row order does not depend on the map's order.
     */
    private fun initFamilyMemberData(schedule: Schedule, newlyCreatedFamilyMemberId: String?): List<FamilyMember> {

        val familyMemberMap = dbDataSource.getAllfamilyMembersAndBitmap()
        val memberIds = schedule.memberIds

        val list = familyMemberMap.values.toMutableList()

        if (!newlyCreatedFamilyMemberId.isNullOrEmpty()) {
            val member = familyMemberMap[newlyCreatedFamilyMemberId]
            member?.isIncluded = true
        }

        for (id in memberIds) {
            val member = familyMemberMap[id]
            member?.isIncluded = true
        }

        list.sortWith(compareBy<FamilyMember> { it.memberName })
        return list
    }


    fun retrieveRepeatArray(): Array<AppConstants.RepeatType> {
        return AppConstants.RepeatType.values()
    }

    /**
     * The dates are written back unchanged so their text is redrawn in the format for the new
     * switch state: long when all-day, short otherwise.
     */
    fun notifyPresenterOfSwitchChange(isActivated: Boolean) {
        val startDate = calculateStartGMT()
        val endDate = calculateEndGMT()
        setStartDate(startDate)
        setEndDate(endDate)

        if (isActivated) {
            calendarDetailActivity.hideTimes()
        } else {
            calendarDetailActivity.showTimes()
        }
    }

    fun getAllDaySwitchOn(): Boolean {
        return calendarDetailActivity.findViewById<Switch>(R.id.allDaySwitch).isChecked
    }

    fun setAllDaySwitchOn(isOn: Boolean) {
        calendarDetailActivity.findViewById<Switch>(R.id.allDaySwitch).isChecked = isOn
    }

    /**
     * Each picker opens on the value currently held in the tags. calculateStartGMT and
     * calculateEndGMT fall back to now when a tag is missing.
     */
    fun notifyPresenterOfStartDateEditTextClick() {

        val startDate = calculateStartGMT()

        val calendar = Calendar.getInstance()
        calendar.time = startDate

        val editTextType = AppConstants.EditTextType.startDate

        calendarDetailActivity.openDatePickerDialog(
            getYear(calendar),
            getMonth(calendar), getDay(calendar), editTextType
        )
    }

    fun notifyPresenterOfStartTimeEditTextClick() {

        val startDate = calculateStartGMT()
        val calendar = Calendar.getInstance()
        calendar.time = startDate

        val editTextType = AppConstants.EditTextType.startTime

        calendarDetailActivity.openTimePickerDialog(
            getHour(calendar),
            getMinutes(calendar), editTextType
        )
    }

    fun notifyPresenterOfEndTimeEditTextClick() {

        val endDate = calculateEndGMT()
        val calendar = Calendar.getInstance()
        calendar.time = endDate

        val editTextType = AppConstants.EditTextType.endTime

        calendarDetailActivity.openTimePickerDialog(
            getHour(calendar),
            getMinutes(calendar), editTextType
        )
    }

    fun notifyPresenterOfEndDateEditTextClick() {
        val endDate = calculateEndGMT()

        val calendar = Calendar.getInstance()
        calendar.time = endDate

        val editTextType = AppConstants.EditTextType.endDate

        calendarDetailActivity.openDatePickerDialog(
            getYear(calendar),
            getMonth(calendar), getDay(calendar), editTextType
        )
    }

    /**
     * Start and end date changes share one sequence. It remembers the length, drops the old start
     * day from the multiple-date list, writes the new date, fixes start and end with
     * refactorDatesIfNeeded, and redraws both. It then recomputes everything that depends on the
     * start: the locked weekday box, the month and year options, the default until date and the
     * start day in the multiple-date list.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int, editTextType: AppConstants.EditTextType) {
        val calendar = Calendar.getInstance()
        val editTextTypeValue = editTextType.value

        if (editTextTypeValue == AppConstants.EditTextType.startDate.value) {


            val originalStartDate = calculateStartGMT()
            val originalEndDate = calculateEndGMT()

            // The length is captured before the new date is written; refactorDatesIfNeeded uses it
            // to keep the event's duration when the start moves.
            val timeDiff = originalEndDate.time - originalStartDate.time

            clearDateFromMultipleButton(originalStartDate)

            // Hour and minute here come from the current clock, not from the event. setStartDate
            // replaces only the start date tag, and calculateStartGMT combines it with the
            // separate start time tag.
            calendar.set(year, month, day, getHour(calendar), getMinutes(calendar))
            val newCalendar = calendar.time
            setStartDate(newCalendar)

            val startDate = calculateStartGMT()
            val endDate = calculateEndGMT()
            refactorDatesIfNeeded(editTextType, startDate, endDate, timeDiff)

            setStartDateAndTime(startDate)
            setEndDateAndTime(endDate)

            clearWeeklyButtonsLimitations()
            clearBiWeeklyButtonsLimitations()
            AddWeeklyButtonsLimitations()
            AddBiWeeklyButtonsLimitations()
            generateAndSetRepeatMonthlyData()
            generateAndSetRepeatYearlyData()
            // Any until date the user chose is replaced by the default for the current repeat
            // type, counted from the new start.
            setDefaultDateUntil()

            addDateToMultipleButton(calculateStartGMT())
        } else if (editTextTypeValue == AppConstants.EditTextType.endDate.value) {

            val originalStartDate = calculateStartGMT()
            val originalEndDate = calculateEndGMT()
            val timeDiff = originalEndDate.time - originalStartDate.time

            // The end branch also removes and re-adds the start day, because refactorDatesIfNeeded
            // may move the start back when the end lands before it.
            clearDateFromMultipleButton(originalStartDate)

            calendar.set(year, month, day, getHour(calendar), getMinutes(calendar))
            val newCalendar = calendar.time
            setEndDate(newCalendar)

            val startDate = calculateStartGMT()
            val endDate = calculateEndGMT()
            refactorDatesIfNeeded(editTextType, startDate, endDate, timeDiff)

            setStartDateAndTime(startDate)
            setEndDateAndTime(endDate)

            clearWeeklyButtonsLimitations()
            clearBiWeeklyButtonsLimitations()
            AddWeeklyButtonsLimitations()
            AddBiWeeklyButtonsLimitations()
            generateAndSetRepeatMonthlyData()
            generateAndSetRepeatYearlyData()
            setDefaultDateUntil()



            addDateToMultipleButton(calculateStartGMT())

        } else if (editTextTypeValue == AppConstants.EditTextType.repeatUntil.value) {
            // The until date is set to the end of the chosen day, so occurrences on that day
            // are included.
            calendar.set(year, month, day, 23, 59, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            val endDate = calendar.time
            setRepeatUntilDate(endDate)
        }
    }

    /**
     * The Date itself is kept in the tag, and getRepeatUntilDate reads it from there; the text is
     * for display only.
     */
    fun setRepeatUntilDate(date: Date) {
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).setText(DateUtility.eventLongDateString(date))
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag = date
    }

    /**
     * Falls back to the current time when no Date tag has been stored yet.
     */
    fun getRepeatUntilDate(): Date {
        val tag = calendarDetailActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag
        if (tag is Date) {
            return tag
        }
        return Date()
    }

    /**
     * Works like the date picker result, except that the picked hour and minute go on a Calendar
     * for today. Only the time tag is replaced, so calculateStartGMT keeps the stored date.
     */
    fun notifyPresenterOfTimePickerResult(hour: Int, minute: Int, editTextType: AppConstants.EditTextType) {
        val calendar = Calendar.getInstance()
        val editTextTypeValue = editTextType.value

        if (editTextTypeValue == AppConstants.EditTextType.startTime.value) {
            val originalStartDate = calculateStartGMT()
            val originalEndDate = calculateEndGMT()
            val timeDiff = originalEndDate.time - originalStartDate.time


            clearDateFromMultipleButton(originalStartDate)

            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            val newCalendar = calendar.time
            setStartTime(newCalendar)

            val startDate = calculateStartGMT()
            val endDate = calculateEndGMT()
            refactorDatesIfNeeded(editTextType, startDate, endDate, timeDiff)

            setStartDateAndTime(startDate)
            setEndDateAndTime(endDate)

            clearWeeklyButtonsLimitations()
            clearBiWeeklyButtonsLimitations()
            AddWeeklyButtonsLimitations()
            AddBiWeeklyButtonsLimitations()
            generateAndSetRepeatMonthlyData()
            generateAndSetRepeatYearlyData()
            setDefaultDateUntil()

            addDateToMultipleButton(calculateStartGMT())
        } else if (editTextTypeValue == AppConstants.EditTextType.endTime.value) {
            val originalStartDate = calculateStartGMT()
            val originalEndDate = calculateEndGMT()
            val timeDiff = originalEndDate.time - originalStartDate.time

            clearDateFromMultipleButton(originalStartDate)

            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            val newCalendar = calendar.time
            setEndTime(newCalendar)

            val startDate = calculateStartGMT()
            val endDate = calculateEndGMT()
            refactorDatesIfNeeded(editTextType, startDate, endDate, timeDiff)

            setStartDateAndTime(startDate)
            setEndDateAndTime(endDate)

            clearWeeklyButtonsLimitations()
            clearBiWeeklyButtonsLimitations()
            AddWeeklyButtonsLimitations()
            AddBiWeeklyButtonsLimitations()
            generateAndSetRepeatMonthlyData()
            generateAndSetRepeatYearlyData()
            setDefaultDateUntil()

            addDateToMultipleButton(calculateStartGMT())
        }
    }

    // Moving the start keeps the event length; an end before the start pulls the start to one hour earlier
    private fun refactorDatesIfNeeded(
        textType: AppConstants.EditTextType,
        startDate: Date,
        endDate: Date,
        timeDiff: Long
    ) {
        // Example: 10:00 to 11:00 gives a timeDiff of one hour, and moving the start to 14:00 sets
        // the end to 15:00. The dates are changed in place, so the caller's startDate and endDate,
        // which it then writes to the views, carry the result.
        if (textType.value == AppConstants.EditTextType.startTime.value || textType.value == AppConstants.EditTextType.startDate.value) {
            endDate.time = startDate.time + timeDiff
        } else if (textType.value == AppConstants.EditTextType.endTime.value || textType.value == AppConstants.EditTextType.endDate.value) {
            // Example: with a start of 10:00 and an end picked as 08:00, the start becomes 07:00,
            // which is 3,600,000 ms before the end. An end at or after the start is left alone.
            if (endDate.time < startDate.time) {
                val newTimeInMilliseconds = endDate.time - 3600000L
                startDate.time = newTimeInMilliseconds
            }
        }
    }

    /**
     * Opens the reminder dialog on the stored interval and type; when either tag is not an Int,
     * nothing opens.
     */
    fun notifyPresenterOfReminderEditTextClick() {
        val value = calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int)
        val type = calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int)
        if (value is Int && type is Int) {
            calendarDetailActivity.displayReminderDialog(value, type)
        }
    }

    fun notifyPresenterOfReminderSpinnerResult(interval: Int, intervalType: Int) {
        setReminderEditText(interval, intervalType)
    }

    /**
     * The tags are keyed by string resource ids so the value and the type can sit on the same
     * view.
     */
    fun setReminderEditText(interval: Int, intervalType: Int) {
        val displayText = DateDataGenerator.generateReminderDisplayText(interval, intervalType)

        calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).setText(displayText)
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).setTag(
            R.string.reminderValue_Int,
            interval
        )
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).setTag(
            R.string.reminderType_Int,
            intervalType
        )
    }

    /**
     * Weekly and biweekly reset their day boxes before showing, then lock the box for the start's
     * weekday. After the first setup selection, every later pick replaces the until date with the
     * default for that type.
     */
    fun notifyPresenterOfRepeatItemSelected(repeatType: AppConstants.RepeatType) {
        when (repeatType) {
            AppConstants.RepeatType.DoesNotRepeat -> {
                calendarDetailActivity.showRepeatSingle()
            }
            AppConstants.RepeatType.Daily -> {
                calendarDetailActivity.showRepeatDaily()
            }
            AppConstants.RepeatType.Weekly -> {
                clearWeeklyButtonsLimitations()
                calendarDetailActivity.showRepeatWeekly()
                AddWeeklyButtonsLimitations()
            }
            AppConstants.RepeatType.BiWeekly -> {
                clearBiWeeklyButtonsLimitations()
                calendarDetailActivity.showRepeatBiWeekly()
                AddBiWeeklyButtonsLimitations()
            }
            AppConstants.RepeatType.Monthly -> {
                calendarDetailActivity.showRepeatMonthly()
            }
            AppConstants.RepeatType.Yearly -> {
                calendarDetailActivity.showRepeatYearly()
            }
            AppConstants.RepeatType.Multiple -> {
                calendarDetailActivity.showRepeatMultiple()
            }
            else -> {

            }
        }

        if (calendarDetailActivity.initializingRepeatSpinner == false) {
            setDefaultDateUntil()
        } else {
            calendarDetailActivity.initializingRepeatSpinner = false
        }
    }

    /**
     * The options depend on the start date, so they are rebuilt whenever the start changes.
     */
    fun generateAndSetRepeatMonthlyData() {
        val startGMT = calculateStartGMT()
        val list = DateDataGenerator.generateIntervalOptionsForMonth(startGMT)
        calendarDetailActivity.setMonthlySpinnerAdapterData(list)
    }

    fun generateAndSetRepeatYearlyData() {
        val startGMT = calculateStartGMT()
        val list = DateDataGenerator.generateIntervalOptionsForYear(startGMT)
        calendarDetailActivity.setYearlySpinnerAdapterData(list)
    }

    fun clearWeeklyButtonsLimitations() {
        calendarDetailActivity.resetWeeklyButtons()
    }

    fun clearBiWeeklyButtonsLimitations() {
        calendarDetailActivity.resetBiWeeklyButtons()
    }

    /**
     * DAY_OF_WEEK follows java.util.Calendar, from 1 for Sunday to 7 for Saturday; a start on a
     * Wednesday passes 4.
     */
    fun AddWeeklyButtonsLimitations() {
        val startDate = calculateStartGMT()
        val calendar = getCalendarInstance(startDate)
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        calendarDetailActivity.removeClickabilityFromWeeklyButton(dayOfWeek)
    }

    fun AddBiWeeklyButtonsLimitations() {
        val startDate = calculateStartGMT()
        val calendar = getCalendarInstance(startDate)
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        calendarDetailActivity.removeClickabilityFromBiWeeklyButton(dayOfWeek)
    }

    /**
     * Opens on the current until date. The picked day comes back as repeatUntil and is stored at
     * 23:59:59.999.
     */
    fun notifyPresenterOfRepeatUntilClick() {
        val endDate = getRepeatUntilDate()
        val calendar = getCalendarInstance(endDate)

        val editTextType = AppConstants.EditTextType.repeatUntil

        calendarDetailActivity.openDatePickerDialog(
            getYear(calendar),
            getMonth(calendar), getDay(calendar), editTextType
        )
    }

    fun notifyPresenterOfRepeatMonthItemSelected(position: Int) {

    }

    fun notifyPresenterOfRepeatYearItemSelected(position: Int) {

    }

    /**
     * Defaults are counted from the start: daily 3 months, weekly and biweekly 6 months, monthly 1
     * year, yearly 5 years. Multiple, does-not-repeat and any selection that is not a RepeatType
     * leave the until date as it is. Unlike a picked date, the default keeps the start's time of
     * day.
     */
    fun setDefaultDateUntil() {
        val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
        if (type is AppConstants.RepeatType) {
            val repeatType = type
            when (repeatType) {
                AppConstants.RepeatType.Daily -> {
                    setDefaultDateUntilForDaily()
                }
                AppConstants.RepeatType.Weekly -> {
                    setDefaultDateUntilForWeekly()
                }
                AppConstants.RepeatType.BiWeekly -> {
                    setDefaultDateUntilForBiWeekly()
                }
                AppConstants.RepeatType.Monthly -> {
                    setDefaultDateUntilForMonth()
                }
                AppConstants.RepeatType.Yearly -> {
                    setDefaultDateUntilForYear()
                }
                else -> {

                }
            }
        }
    }

    private fun setDefaultDateUntilForDaily() {
        val newEndDate = calculateStartDateWithOffset(Calendar.MONTH, 3)
        setRepeatUntilDate(newEndDate)
    }

    private fun setDefaultDateUntilForWeekly() {
        val newEndDate = calculateStartDateWithOffset(Calendar.MONTH, 6)
        setRepeatUntilDate(newEndDate)
    }

    private fun setDefaultDateUntilForBiWeekly() {
        val newEndDate = calculateStartDateWithOffset(Calendar.MONTH, 6)
        setRepeatUntilDate(newEndDate)
    }

    private fun setDefaultDateUntilForMonth() {
        val newEndDate = calculateStartDateWithOffset(Calendar.YEAR, 1)
        setRepeatUntilDate(newEndDate)
    }

    private fun setDefaultDateUntilForYear() {
        val newEndDate = calculateStartDateWithOffset(Calendar.YEAR, 5)
        setRepeatUntilDate(newEndDate)
    }

    /**
     * Calendar.add clamps to the last valid day: a start on 30 November plus 3 months gives 28
     * February, or 29 in a leap year.
     */
    private fun calculateStartDateWithOffset(calendarField: Int, addedAmount: Int): Date {
        val startDate = calculateStartGMT()
        val calendar = getCalendarInstance(startDate)
        calendar.add(calendarField, addedAmount)
        val newEndDate = calendar.time
        return newEndDate
    }

    /**
     * Stores an empty list, so the button reads 0 dates selected.
     */
    fun clearMultipleButton() {
        setMultipleButtonData(ArrayList())
    }

    /**
     * Removes every entry that falls on the same calendar day as the date, whatever its time.
     * Storing the list back also refreshes the count text.
     */
    fun clearDateFromMultipleButton(date: Date) {
        var calendarList = getMultipleButtonData()


        if (calendarList == null) {
            calendarList = ArrayList()
        } else {
            removeOccuranceOfDateFromCalendarList(date, calendarList)
        }

        setMultipleButtonData(calendarList)
    }

    /**
     * Adds the day only when no entry shares it, so repeated calls for the same start keep one
     * entry per day.
     */
    fun addDateToMultipleButton(date: Date) {
        var calendarList = getMultipleButtonData()


        if (calendarList == null) {
            calendarList = ArrayList()
        }

        addDateToCalendarListIfItDoesNotExist(date, calendarList)


        setMultipleButtonData(calendarList)
    }

    /**
     * Merges the given days into the stored list, skipping days that are already present.
     */
    fun addCalendarsToMultipleButton(calendarList: List<Calendar>) {
        var calendarListAfterSelf = getMultipleButtonData()


        if (calendarListAfterSelf == null) {
            calendarListAfterSelf = ArrayList()
        }


        for (calendar in calendarList) {
            addDateToCalendarListIfItDoesNotExist(calendar.time, calendarListAfterSelf)
        }


        setMultipleButtonData(calendarListAfterSelf)
    }

    /**
     * Matches are collected first and removed afterwards, because removing from an ArrayList while
     * iterating it throws ConcurrentModificationException.
     */
    fun removeOccuranceOfDateFromCalendarList(date: Date, calendarList: ArrayList<Calendar>) {
        val foundCalendarList = ArrayList<Calendar>()
        for (existingCalendar in calendarList) {
            if (CgUtils.areSameDay(date, existingCalendar.time)) {
                foundCalendarList.add(existingCalendar)
            }
        }
        calendarList.removeAll(foundCalendarList)
    }

    fun addDateToCalendarListIfItDoesNotExist(date: Date, calendarList: ArrayList<Calendar>) {
        val exists = calendarList.any { existingCalendar ->
            CgUtils.areSameDay(date, existingCalendar.time)
        }
        if (!exists) {
            calendarList.add(getCalendarInstance(date))
        }
    }

    /**
     * Builds the list the picker opens with: every stored entry moved to midnight, plus the start
     * day if absent. toMutableList copies the list but not the Calendar objects, so the midnight
     * change also reaches the entries in the button's tag, while the added start day does not.
     * Example: stored [12 Mar 09:15] with a start of 10 Mar 14:00 gives [12 Mar 00:00, 10 Mar
     * 00:00].
     */
    fun notifyPresenterOfMultipleButtonClick() {
        val startGMT = calculateStartGMT()
        val calendar = getCalendarInstance(startGMT)


        val calendarList = getMultipleButtonData().toMutableList()

        for (theCalendar in calendarList) {
            val time = theCalendar.time
            val midnight = CgUtils.midnight(time)
            theCalendar.setTime(midnight)
        }

        var okToAdd = true
        if (!calendarList.isEmpty()) {
            for (existingCalendar in calendarList) {
                if (CgUtils.areSameDay(existingCalendar.time, calendar.time)) {
                    okToAdd = false
                    break
                }
            }
        }

        if (okToAdd) {
            val newCalendar = Calendar.getInstance()
            val addCalendar = CgUtils.midnight(calendar.time)
            newCalendar.setTime(addCalendar)
            calendarList.add(newCalendar)
        }

        calendarDetailActivity.openMultipleDatePickerDialog(calendar, calendarList)
    }

    /**
     * The picker's list replaces the stored one; duplicates within it collapse to one entry per
     * day.
     */
    fun notifyPresenterOfMultipleDatePickerResult(list: List<Calendar>) {
        clearMultipleButton()
        addCalendarsToMultipleButton(list)
    }

    /**
     * Example: one entry gives 1 date selected, while zero or several give N dates selected. The
     * list object itself is kept as the tag, so later edits to it through getMultipleButtonData
     * change the stored selection.
     */
    fun setMultipleButtonData(list: List<Calendar>) {

        val datesSelectedStr: String
        if (list.toTypedArray().size == 1) {
            datesSelectedStr = list.toTypedArray().size.toString() + " date selected"
        } else {
            datesSelectedStr = list.toTypedArray().size.toString() + " dates selected"
        }

        calendarDetailActivity.findViewById<Button>(R.id.multipleButtonWeekly).setText(datesSelectedStr)
        calendarDetailActivity.findViewById<Button>(R.id.multipleButtonWeekly).tag = list
    }

    /**
     * Returns the tag list itself when it is an ArrayList, so callers edit the stored selection in
     * place. Otherwise it returns a new empty list that is not stored.
     */
    fun getMultipleButtonData(): ArrayList<Calendar> {
        val tag = calendarDetailActivity.findViewById<Button>(R.id.multipleButtonWeekly).tag
        var calendarList: ArrayList<Calendar>? = null

        if (tag is ArrayList<*>) {
            calendarList = tag as ArrayList<Calendar>
        }

        if (calendarList != null) {
            return calendarList
        }
        return ArrayList()
    }


    /**
     * Only hides the icon; showing it waits for the IME done action or a back press.
     */
    fun notifyPresenterOfLocationTextChanged(text: String) {
        if (text.trim().isEmpty()) {
            calendarDetailActivity.hideMapIcon()
        }
    }

    fun notifyPresenterOfIMEDoneClickForLocationEditText(text: String) {
        if (text.trim().isNotEmpty()) {
            calendarDetailActivity.showMapIcon()
        }
    }

    fun notifyPresenterOfOpenMapsClick(query: String) {
        calendarDetailActivity.startMapIntentForSearch(query)
    }

    /**
     * A member without a birthday cannot be included: the box is unchecked again and the profile
     * completion dialog is shown. Otherwise isIncluded follows the box, which getSelectedMemberIds
     * later reads, and the tint is removed from a checked box and added to an unchecked one. A
     * null member is ignored.
     */
    fun notifyPresenterOfFamilyItemClick(checkBox: CheckBox, checked: Boolean, familyMember: FamilyMember?) {
        if (familyMember != null) {
            if (familyMember.getBirthday() == null && checked) {
                checkBox.isChecked = false
                calendarDetailActivity.displayProfileCompletionDialog(familyMember)
            } else {
                familyMember.isIncluded = checked
                if (checked) {
                    calendarDetailActivity.removeCheckBoxTint(checkBox)
                } else {
                    calendarDetailActivity.addCheckBoxTint(checkBox)
                }
            }
        }
    }

    fun notifyPresenterOfProfileCompletionClick(familyMember: FamilyMember) {
        calendarDetailActivity.startEditMemberActivity(familyMember)
    }

    /**
     * A schedule without a repeat object gets the one-option sheet; a series gets the sheet that
     * asks between this occurrence and more.
     */
    fun notifyPresenterOfTrashClick() {
        if (wasPreviouslySingle() == true) {
            calendarDetailActivity.showDeleteSingleBottomSheet()
        } else {
            calendarDetailActivity.showDeleteBottomSheet()
        }
    }

    fun notifyPresenterOfCancelTap() {
        calendarDetailActivity.finishActivityWithAnimation()
    }

    /**
     * Validation comes first: at least one included member and a non-empty name, or an error
     * dialog appears and nothing is saved. New entries, a does-not-repeat selection and schedules
     * that had no series go through submitNewEntry. An existing series is updated in two steps:
     * first its dates, then, if the other fields differ from the stored schedule, the user
     * confirms whether they apply to this occurrence or to future ones.
     */
    fun notifyPresenterOfPositiveButtonTap() {
        val selectedMemberIds = getSelectedMemberIds()
        if (selectedMemberIds.size == 0) {
            calendarDetailActivity.showAssignMemberErrorDialog()
            return
        }

        val schedueNameText = calendarDetailActivity.getEventNameText()
        if (schedueNameText == "") {
            calendarDetailActivity.showNameErrorDialog()
            return
        }

        if (calendarDetailActivity.isNew == true) {
            submitNewEntry()

            SLUtils.storeIdForMainActivityAnimationIfNeeded(calendarDetailActivity.schedule, calendarDetailActivity.fromAddButtonActivity, calendarDetailActivity.isNew)
        } else {
            val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
            if ((type is AppConstants.RepeatType && type == AppConstants.RepeatType.DoesNotRepeat) || wasPreviouslySingle() == true) {
                submitNewEntry()
            } else {
                var endRepeatUntilEarly = false
                // Multiple rebuilds the whole series from the selected days; every other type only
                // moves the until date.
                if (type == AppConstants.RepeatType.Multiple) {
                    processModifiedMultipleRepeatData()
                } else {
                    endRepeatUntilEarly = storeUntilDateAndGenerateScheduleIfNeeded()
                }

                val wasThereChangesToScheduleUiData = wasThereChangesToScheduleUiData(calendarDetailActivity.schedule)
                // When shortening the until date deleted the current occurrence, there is nothing
                // left to edit, so no dialog and no family notice follow.
                if (endRepeatUntilEarly == false && wasThereChangesToScheduleUiData == true) {
                    calendarDetailActivity.showConfirmationDialogForScheduleUiDataChange()
                } else {

                    if (endRepeatUntilEarly == false) {
                        processNotifyFamilyIfNeeded(calendarDetailActivity.schedule)
                    }
                    calendarDetailActivity.finishActivityWithAnimation()
                }
            }
        }
    }

    /**
     * Copies the UI into the schedule first. A does-not-repeat save runs on this thread, detaches
     * any series, notifies family and closes. Any repeat type hands the work to a background task
     * behind a saving overlay, and compareAndSet makes a second tap during that save do nothing.
     */
    private fun submitNewEntry() {
        val schedule = calendarDetailActivity.schedule
        getScheduleUiDataAndStoreIntoSchedule(schedule)

        val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
        if (type is AppConstants.RepeatType && type == AppConstants.RepeatType.DoesNotRepeat) {

            schedule.setScheduleRepeatObject(null)
            schedule.scheduleRepeat = ""
            saveSchedule(schedule)
            processNotifyFamilyIfNeeded(schedule)
            calendarDetailActivity.finishActivityWithAnimation()
        } else {
            if (savingAtomicBoolean.compareAndSet(false, true)) {
                val title = calendarDetailActivity.getString(R.string.saving)
                calendarDetailActivity.enableSavingBlur(title)
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(CalendarDetailPresenter.SavingDataRunnable(WeakReference<CalendarDetailPresenter>(this), schedule))
            }
        }
    }

    /**
     * Holds the presenter weakly, so a presenter that has already been collected makes the run do
     * nothing.
     */
    class SavingDataRunnable(val calendarDetailPresenterWeakReference: WeakReference<CalendarDetailPresenter>,
                             val schedule: Schedule) : Runnable {


        /**
         * The order matters. The repeat object is created and saved first so the schedule carries
         * its id before the occurrences are cloned from it.
         * getNewScheduleRepeatUiDataAndStoreIntoSchedule then fills in its type and intervals,
         * which is why it is saved again after the schedule. Finishing is posted to the UI thread,
         * and the flag is reset once that post is queued.
         */
        override fun run() {
            val presenter = calendarDetailPresenterWeakReference.get()
            if (presenter != null) {
                val scheduleRepeat = presenter.generateAndSaveNewScheduleRepeatObject(schedule)
                val newScheduleList = presenter.getNewScheduleRepeatUiDataAndStoreIntoSchedule(schedule)

                presenter.saveSchedule(schedule)
                presenter.dbDataSource.saveModel(scheduleRepeat)
                presenter.saveSchedule(newScheduleList)

                presenter.processNotifyFamilyIfNeeded(schedule)

                presenter.calendarDetailActivity.runOnUiThread { finishSavedActivity(presenter) }

                presenter.savingAtomicBoolean.set(false)
            }
        }

        /**
         * Skips the UI work when the activity is already finishing.
         */
        private fun finishSavedActivity(presenter: CalendarDetailPresenter) {
            if (!presenter.calendarDetailActivity.isFinishing()) {
                presenter.calendarDetailActivity.disableSavingBlur()
                presenter.calendarDetailActivity.finishActivityWithoutAnimation()
            }
        }
    }

    /**
     * Schedules a reminder only when both reminder tags are Int and the computed offset is not
     * negative. The request code is the hash of the schedule id, so the same schedule always maps
     * to the same code. The id is also recorded as pending in localDataSource.
     */
    private fun processReminderNotificationIfNeeded(schedule: Schedule) {
        val reminderNotificationValue = calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int)

        val reminderNotificationType = calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int)

        if (reminderNotificationValue is Int && reminderNotificationType is Int)
        {
            val reminderNotificationOffsetTime =
                DateDataGenerator.reminderNotificationOffsetTime(reminderNotificationValue, reminderNotificationType, schedule.startGMT)
            if (reminderNotificationOffsetTime >= 0) {
                DateDataGenerator.setReminderNotification(calendarDetailActivity.applicationContext, schedule._id.hashCode(), reminderNotificationOffsetTime, "notification_family_and_reminder_schedule_key", schedule._id)

                localDataSource.addSinglePendingReminder(schedule._id)
            }
        }
    }

    /**
     * Unlike the single overload, this saves the list in one call and neither cancels nor
     * schedules reminders. processModifiedMultipleRepeatData pairs the returned ids with the list
     * by index.
     */
    private fun saveSchedule(scheduleList: List<Schedule>): List<String> {
        return dbDataSource.saveModel(scheduleList)

    }

    /**
     * Any earlier reminder is cancelled before saving and the new one is scheduled after, because
     * a new schedule only gets its document id from saveModel and the reminder is keyed on that
     * id.
     */
    private fun saveSchedule(schedule: Schedule) {
        SLUtils.cancelReminderNotificationIfNeeded(schedule._id, calendarDetailActivity.applicationContext, localDataSource)

        val documentId = dbDataSource.saveModel(schedule)
        schedule._id = documentId

        processReminderNotificationIfNeeded(schedule)
    }

    private fun deleteSchedule(scheduleList: List<Schedule>) {
        for (schedule in scheduleList) {
            deleteSchedule(schedule)
        }
    }

    /**
     * Cancels the reminder before deleting so no alarm is left for a removed schedule.
     */
    private fun deleteSchedule(schedule: Schedule) {
        SLUtils.cancelReminderNotificationIfNeeded(schedule._id, calendarDetailActivity.applicationContext, localDataSource)

        dbDataSource.deleteModel(schedule)
    }


    /**
     * Runs only when the notify box is checked and a current member id is stored. Example: adding
     * Swim on a single day gives the title New Event and the text memberName followed by " added
     * Swim (start-end)", where the end shows only its time; across days the end shows date and
     * time. An id that matches no member leaves the name empty.
     */
    private fun processNotifyFamilyIfNeeded(schedule: Schedule) {
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.notifyFamilyCalendarCheckBox).isChecked) {


            val memberId = localDataSource.selectedFamilyMemberId
            if (!memberId.isNullOrEmpty()) {

                val familyMemberList = dbDataSource.getAllfamilyMembersWithoutBitmapInList()
                var memberName = ""
                for (familyMember in familyMemberList) {
                    if (familyMember._id.equals(memberId)) {
                        memberName = familyMember.memberName
                    }
                }

                val details: String
                val title: String

                if (calendarDetailActivity.isNew) {

                    details = " added ${schedule.scheduleName}"
                    title = "New Event"
                } else {
                    details = " updated ${schedule.scheduleName}"
                    title = "Updated Event"
                }

                val timeString: String
                if (CgUtils.areSameDay(schedule.startGMT, schedule.endGMT)) {
                    timeString = " (" + CgUtils.dateAndTimeFormat3.format(schedule.startGMT) + "-" + CgUtils.timeFormat2.format(schedule.endGMT) + ")"
                } else {
                    timeString = " (" + CgUtils.dateAndTimeFormat3.format(schedule.startGMT) + "-" + CgUtils.dateAndTimeFormat3.format(schedule.endGMT) + ")"
                }

                val text = StringBuilder().append(memberName).append(details).append(timeString).toString()
                DateDataGenerator.notifyFamilyMembers(familyMemberList, memberId, title, text, schedule._id)
            }
        }
    }

    /**
     * Precondition: the schedule has a repeat object, since only the series path calls this.
     * Shortening deletes every occurrence that starts after the new until date; if that is all of
     * them the repeat object is deleted too, otherwise it is saved with the new until. Lengthening
     * generates new occurrences after the latest existing one. Returns true when the current
     * occurrence itself was deleted.
     */
    fun storeUntilDateAndGenerateScheduleIfNeeded(): Boolean {
        var endRepeatUntilEarly = false
        val schedule = calendarDetailActivity.schedule




        val oldUi = schedule.getScheduleRepeatObject().until
        val newUi = getRepeatUntilDate()
        // Example: moving the until date from 30 June to 31 May deletes every occurrence starting
        // in June, and if the one being edited is among them the result is true.
        if (newUi < oldUi) {


            val endRepeatUntilDate = getRepeatUntilDate()
            val scheduleListToDelete = ArrayList<Schedule>()
            if (schedule.getScheduleRepeatObject() != null) {
                val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(schedule.getScheduleRepeatObject())
                for (existingSchedule in scheduleList) {
                    val startGMT = existingSchedule.startGMT
                    if (startGMT > endRepeatUntilDate) {
                        scheduleListToDelete.add(existingSchedule)

                        if (existingSchedule._id == schedule._id) {
                            endRepeatUntilEarly = true
                        }
                    }
                }


                if (scheduleList.size == scheduleListToDelete.size) {
                    dbDataSource.deleteModel(schedule.getScheduleRepeatObject())
                } else {
                    val schedulerRepeat = schedule.getScheduleRepeatObject()
                    schedulerRepeat.until = endRepeatUntilDate
                    dbDataSource.saveModel(schedulerRepeat)
                }

                deleteSchedule(scheduleListToDelete)
            }
        } else if (newUi > oldUi) {

            val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(schedule.getScheduleRepeatObject())
            if (!scheduleList.isEmpty()) {
                // The <= comparison makes the loop end on the latest start, taking the later one
                // in list order on a tie, so new occurrences are generated after the series'
                // current end.
                var baseSchedule = scheduleList.first()
                for (existingSchedule in scheduleList) {
                    if (baseSchedule.startGMT <= existingSchedule.startGMT) {
                        baseSchedule = existingSchedule
                    }
                }




                val endRepeatUntilDate = getRepeatUntilDate()
                val schedulerRepeat = schedule.getScheduleRepeatObject()
                schedulerRepeat.until = endRepeatUntilDate
                baseSchedule.setScheduleRepeatObject(schedulerRepeat)

                // The generators start after baseSchedule, so no existing occurrence is created
                // twice. The clones carry baseSchedule's fields, not the edited UI values.
                val newList = getNewScheduleRepeatUiDataAndStoreIntoSchedule(baseSchedule)
                dbDataSource.saveModel(schedulerRepeat)

                saveSchedule(newList)
            }
        }




        return endRepeatUntilEarly
    }


    /**
     * Builds a fresh schedule from the current UI and compares it with Schedule.equal; any
     * difference counts as a change.
     */
    fun wasThereChangesToScheduleUiData(schedule: Schedule): Boolean {
        var wasThereChanges = false
        val newSchedule = dbDataSource.createNewSchedule()
        getScheduleUiDataAndStoreIntoSchedule(newSchedule)


        if (newSchedule.equal(schedule) == false) {
            wasThereChanges = true
        }

        return wasThereChanges
    }


    /**
     * Deletes every occurrence of the series, including the one being edited, then creates one per
     * selected day from the stored schedule's fields and time of day. The new copy on the edited
     * schedule's original day becomes the activity's schedule, with its new id; if no selected day
     * matches, the activity keeps the deleted one.
     */
    fun processModifiedMultipleRepeatData() {
        val schedule = calendarDetailActivity.schedule
        deleteAllOccurances(schedule)
        val multipleCalendarList: ArrayList<Calendar>

        multipleCalendarList = getMultipleButtonData()

        val newScheduleList = generateScheduleForRepeatMultiple(schedule, multipleCalendarList)
        val newDocumentList = saveSchedule(newScheduleList)

        val correctScheduleIndex = findNewCurrentScheduleIndex(schedule, newScheduleList)


        // The index guard covers -1 from findNewCurrentScheduleIndex and an id list shorter than
        // the schedule list.
        if (correctScheduleIndex >= 0 && correctScheduleIndex < newDocumentList.size) {

            val correctSchedule = newScheduleList[correctScheduleIndex]
            correctSchedule._id = newDocumentList[correctScheduleIndex]

            calendarDetailActivity.schedule = correctSchedule
        }
    }

    /**
     * Returns the index of the first schedule on the same day as the given one, or -1.
     */
    fun findNewCurrentScheduleIndex(schedule: Schedule, newScheduleList: List<Schedule>): Int {
        var returnIndex = -1
        for (i in 0 until newScheduleList.size) {
            val newSchedule = newScheduleList[i]
            if (CgUtils.areSameDay(newSchedule.startGMT, schedule.startGMT)) {
                returnIndex = i
                break
            }
        }
        return returnIndex
    }

    /**
     * Starts from all saved schedules and removes one per selected day that matches. Remove then
     * break leaves the inner loop before the list is iterated again, which avoids
     * ConcurrentModificationException. A selected list that is not an ArrayList removes nothing,
     * so every saved schedule is returned.
     */
    fun determinSchedulesToDelete(savedScheduleList: List<Schedule>, selectedCalendarList: List<Calendar>): List<Schedule> {
        val schedulesToDelete = ArrayList<Schedule>()
        schedulesToDelete.addAll(savedScheduleList)
        if (selectedCalendarList is ArrayList<*>) {
            for (selectedCalendar in selectedCalendarList as ArrayList<Calendar>) {
                for (schedule in schedulesToDelete) {
                    if (CgUtils.areSameDay(selectedCalendar.time, schedule.startGMT)) {
                        schedulesToDelete.remove(schedule)
                        break
                    }
                }
            }
        }
        return schedulesToDelete
    }

    /**
     * The mirror of determinSchedulesToDelete: it returns the selected days with no saved schedule
     * on them. Example: saved 1 and 8 May with selected 8 and 15 May gives 15 May.
     */
    fun determinCalendarToCreate(savedScheduleList: List<Schedule>, selectedCalendarList: List<Calendar>): List<Calendar> {
        val calendarToCreate = ArrayList<Calendar>()
        calendarToCreate.addAll(selectedCalendarList)
        if (savedScheduleList is ArrayList<*>) {
            for (existingSchedule in savedScheduleList as ArrayList<Schedule>) {
                for (newCalendar in calendarToCreate) {
                    if (CgUtils.areSameDay(newCalendar.time, existingSchedule.startGMT)) {
                        calendarToCreate.remove(newCalendar)
                        break
                    }
                }
            }
        }
        return calendarToCreate
    }

    /**
     * True when the schedule has no repeat object attached, which decides between the single and
     * series paths for save and delete.
     */
    fun wasPreviouslySingle(): Boolean {
        if (calendarDetailActivity.schedule.getScheduleRepeatObject() == null) {
            return true
        } else {
            return false

        }
    }

    fun notifyPresenterOfThisOccurrenceConfirmedClick() {
        processOnlyThisScheduleUiChange()
    }

    fun notifyPresenterOfFutureOccurrencesConfirmedClick() {
        processAllFutureScheduleUiChanges()
    }

    /**
     * Only the current occurrence takes the UI values; it stays in its series.
     */
    private fun processOnlyThisScheduleUiChange() {
        val schedule = calendarDetailActivity.schedule
        getScheduleUiDataAndStoreIntoSchedule(schedule)

        saveSchedule(schedule)
        processNotifyFamilyIfNeeded(schedule)
    }

    /**
     * The future occurrences are found before the UI is written into the schedule, since the
     * search compares against the stored start. Each future one takes every UI field except its
     * times, which are shifted by how far the edited start and end moved. Example: 10:00 to 11:00
     * edited to 10:30 to 12:00 gives +30 and +60 minutes, so a future 10:00 to 11:00 becomes 10:30
     * to 12:00.
     */
    private fun processAllFutureScheduleUiChanges() {
        val schedule = calendarDetailActivity.schedule
        val originalStartDate = schedule.startGMT
        val originalEndDate = schedule.endGMT


        val result = findAllFutureSchedules(schedule)
        val futureSchedules = result.component1()
        val needToCreateScheduleRepeat = result.component2()

        getScheduleUiDataAndStoreIntoSchedule(schedule)

        val updatedStartDate = schedule.startGMT
        val updatedEndDate = schedule.endGMT

        val startGMTDiff = updatedStartDate.time - originalStartDate.time
        val endGMTDiff = updatedEndDate.time - originalEndDate.time

        for (futureSchedule in futureSchedules) {
            getScheduleUiDataExceptStartAndEndAndStoreIntoSchedule(futureSchedule)
            futureSchedule.startGMT.time = futureSchedule.startGMT.time + startGMTDiff
            futureSchedule.endGMT.time = futureSchedule.endGMT.time + endGMTDiff
        }

        saveSchedule(schedule)
        saveSchedule(futureSchedules)
        processNotifyFamilyIfNeeded(schedule)
    }

    /**
     * Creates and saves an empty repeat object only when the schedule has none, so the schedule
     * can store its id; the caller fills in its fields and saves it again. An existing repeat
     * object is returned as it is.
     */
    fun generateAndSaveNewScheduleRepeatObject(schedule: Schedule): ScheduleRepeat {

        var scheduleRepeatObject: ScheduleRepeat? = null
        if (schedule.getScheduleRepeatObject() == null) {
            scheduleRepeatObject = dbDataSource.createNewScheduleRepeat()


            val scheduleRepeatId = dbDataSource.saveModel(scheduleRepeatObject)

            schedule.setScheduleRepeatObject(scheduleRepeatObject)
            schedule.scheduleRepeat = scheduleRepeatId
        }

        return schedule.getScheduleRepeatObject()
    }

    /**
     * Writes the selected repeat kind into the schedule's repeat object and returns the new
     * occurrences, excluding the schedule itself. The interval fields are zeroed first so values
     * from a previous kind do not remain. Monthly and yearly with no spinner selection generate
     * nothing, as does a selection that is not a RepeatType.
     */
    fun getNewScheduleRepeatUiDataAndStoreIntoSchedule(schedule: Schedule): List<Schedule> {
        var newScheduleList: List<Schedule> = ArrayList()
        val repeatObject = schedule.getScheduleRepeatObject()

        val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
        if (type is AppConstants.RepeatType) {
            if (type != AppConstants.RepeatType.Multiple) {
                val until = getRepeatUntilDate()
                schedule.getScheduleRepeatObject().until = until
            }

            repeatObject.intervalType = 0
            repeatObject.interval = 0
            repeatObject.interval2 = 0
            repeatObject.interval3 = 0

            val scheduleType = type
            when (scheduleType) {
                AppConstants.RepeatType.DoesNotRepeat -> {
                }
                AppConstants.RepeatType.Daily -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.daily.ordinal
                    newScheduleList = generateScheduleForRepeatDaily(schedule)
                }
                AppConstants.RepeatType.Weekly -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.weekly.ordinal
                    repeatObject.interval = getWeeklyInterval()
                    newScheduleList = generateScheduleForRepeatWeekly(schedule)
                }
                AppConstants.RepeatType.BiWeekly -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.biweekly.ordinal
                    repeatObject.interval = getBiWeeklyInterval()
                    newScheduleList = generateScheduleForRepeatBiWeekly(schedule)
                }
                AppConstants.RepeatType.Monthly -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.monthly.ordinal
                    val monthData = getRepeatMonthSpinner()

                    if (monthData != null) {
                        repeatObject.intervalType = monthData.intervalType
                        repeatObject.interval = monthData.interval
                        repeatObject.interval2 = monthData.interval2
                        repeatObject.interval3 = monthData.interval3
                        newScheduleList = generateScheduleForRepeatMonthly(schedule)
                    }
                }
                AppConstants.RepeatType.Yearly -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.yearly.ordinal
                    val yearData = getRepeatYearSpinner()
                    if (yearData != null) {
                        repeatObject.intervalType = yearData.intervalType
                        repeatObject.interval = yearData.interval
                        repeatObject.interval2 = yearData.interval2
                        repeatObject.interval3 = yearData.interval3
                        newScheduleList = generateScheduleForRepeatYearly(schedule)
                    }
                }
                AppConstants.RepeatType.Multiple -> {
                    repeatObject.repeatType = AppConstants.ScheduleRepeatType.custom.ordinal

                    // The start day is removed from the button's own list, since the schedule
                    // itself is that occurrence.
                    val calendarList = getMultipleButtonData()
                    val startGMT = schedule.startGMT
                    removeOccuranceOfDateFromCalendarList(startGMT, calendarList)
                    newScheduleList = generateScheduleForRepeatMultiple(schedule, calendarList)
                }
                else -> {
                }
            }
        }
        return newScheduleList
    }

    /**
     * Occurrences start one day after the start and continue while they are not after until.
     * Example: Monday 09:00 to 10:00 with until Thursday 23:59:59.999 gives Tuesday, Wednesday and
     * Thursday, each 09:00 to 10:00. Each clone gets an empty _id so saving creates a new record.
     */
    fun generateScheduleForRepeatDaily(originalSchedule: Schedule): List<Schedule> {
        val scheduleList = ArrayList<Schedule>()


        val untilGMT = originalSchedule.getScheduleRepeatObject().until
        val eventLengthInMilliseconds = originalSchedule.endGMT.time - originalSchedule.startGMT.time
        var nextDate = CgUtils.addDaysToDate(originalSchedule.startGMT, 1)
        while (nextDate <= untilGMT) {
            val schedule = originalSchedule.clone()
            if (schedule is Schedule) {
                val newSchedule = schedule
                newSchedule.startGMT = nextDate
                newSchedule.endGMT.time = nextDate.time + eventLengthInMilliseconds


                newSchedule._id = ""
                scheduleList.add(schedule)
            }
            nextDate = CgUtils.addDaysToDate(nextDate, 1)
        }

        return scheduleList
    }

    /**
     * Each next date comes from the weekday mask and the previous date. The loop stops past until,
     * or when no next date is returned.
     */
    fun generateScheduleForRepeatWeekly(originalSchedule: Schedule): List<Schedule> {
        val scheduleList: ArrayList<Schedule> = ArrayList<Schedule>()


        val untilGMT = originalSchedule.getScheduleRepeatObject().until
        val scheduleRepeat = originalSchedule.getScheduleRepeatObject()
        if (scheduleRepeat != null) {

            val eventLengthInMilliseconds = originalSchedule.endGMT.time - originalSchedule.startGMT.time
            var nextDate = DateDataGenerator.generateNextWeeklyDate(scheduleRepeat.interval.toInt(), originalSchedule.startGMT)
            if (nextDate != null) {
                while (nextDate!! <= untilGMT) {
                    val schedule = originalSchedule.clone()
                    if (schedule is Schedule) {
                        val newSchedule = schedule
                        newSchedule.startGMT = nextDate
                        newSchedule.endGMT.time = nextDate.time + eventLengthInMilliseconds

                        newSchedule._id = ""
                        scheduleList.add(schedule)
                    }
                    nextDate = DateDataGenerator.generateNextWeeklyDate(scheduleRepeat.interval.toInt(), nextDate)
                    if (nextDate == null) {
                        break
                    }
                }
            }
        }
        return scheduleList
    }

    /**
     * The biweekly dates come back as one list up to until. The search begins 86,400,000 ms, one
     * day, after the start.
     */
    fun generateScheduleForRepeatBiWeekly(originalSchedule: Schedule): List<Schedule> {
        val scheduleList = ArrayList<Schedule>()


        val untilGMT = originalSchedule.getScheduleRepeatObject().until
        val scheduleRepeat = originalSchedule.getScheduleRepeatObject()

        if (scheduleRepeat != null) {

            val eventLengthInMilliseconds = originalSchedule.endGMT.time - originalSchedule.startGMT.time
            val startDate = originalSchedule.startGMT
            val checkDate = Date()
            checkDate.time = startDate.time + 86400000
            val dates = DateDataGenerator.generateListOfNextBiWeeklyDate(scheduleRepeat.interval.toInt(), checkDate, untilGMT)
            if (dates != null) {
                for (nextDate in dates) {
                    val schedule = originalSchedule.clone()
                    if (schedule is Schedule) {
                        val newSchedule = schedule
                        newSchedule.startGMT = nextDate
                        newSchedule.endGMT.time = nextDate.time + eventLengthInMilliseconds

                        newSchedule._id = ""
                        scheduleList.add(schedule)
                    }
                }
            }
        }

        return scheduleList
    }

    /**
     * Works like weekly, but the next date comes from the intervalType, interval and interval2
     * chosen in the month spinner; interval3 is not passed here.
     */
    fun generateScheduleForRepeatMonthly(originalSchedule: Schedule): List<Schedule> {
        val scheduleList = ArrayList<Schedule>()


        val untilGMT = originalSchedule.getScheduleRepeatObject().until
        val scheduleRepeat = originalSchedule.getScheduleRepeatObject()

        if (scheduleRepeat != null) {

            val eventLengthInMilliseconds = originalSchedule.endGMT.time - originalSchedule.startGMT.time
            var nextDate = DateDataGenerator.generateNextMonthlyDate(scheduleRepeat.intervalType.toInt(), scheduleRepeat.interval.toInt(), scheduleRepeat.interval2.toInt(), originalSchedule.startGMT)

            if (nextDate != null) {
                while (nextDate!! <= untilGMT) {
                    val schedule = originalSchedule.clone()
                    if (schedule is Schedule) {
                        val newSchedule = schedule
                        newSchedule.startGMT = nextDate
                        newSchedule.endGMT.time = nextDate.time + eventLengthInMilliseconds

                        newSchedule._id = ""
                        scheduleList.add(schedule)
                    }
                    nextDate = DateDataGenerator.generateNextMonthlyDate(scheduleRepeat.intervalType.toInt(), scheduleRepeat.interval.toInt(), scheduleRepeat.interval2.toInt(), nextDate)
                    if (nextDate == null) {
                        break
                    }
                }
            }
        }
        return scheduleList
    }

    /**
     * Same loop as monthly, driven by the values chosen in the yearly spinner.
     */
    fun generateScheduleForRepeatYearly(originalSchedule: Schedule): List<Schedule> {
        val scheduleList = ArrayList<Schedule>()


        val untilGMT = originalSchedule.getScheduleRepeatObject().until
        val scheduleRepeat = originalSchedule.getScheduleRepeatObject()

        if (scheduleRepeat != null) {

            val eventLengthInMilliseconds = originalSchedule.endGMT.time - originalSchedule.startGMT.time
            var nextDate = DateDataGenerator.generateNextYearlyDate(scheduleRepeat.intervalType.toInt(), scheduleRepeat.interval.toInt(), scheduleRepeat.interval2.toInt(), originalSchedule.startGMT)

            if (nextDate != null) {
                while (nextDate!! <= untilGMT) {
                    val schedule = originalSchedule.clone()
                    if (schedule is Schedule) {
                        val newSchedule = schedule
                        newSchedule.startGMT = nextDate
                        newSchedule.endGMT.time = nextDate.time + eventLengthInMilliseconds

                        newSchedule._id = ""
                        scheduleList.add(schedule)
                    }
                    nextDate =
                        DateDataGenerator.generateNextYearlyDate(scheduleRepeat.intervalType.toInt(), scheduleRepeat.interval.toInt(), scheduleRepeat.interval2.toInt(), nextDate)
                    if (nextDate == null) {
                        break
                    }
                }
            }
        }
        return scheduleList
    }

    /**
     * Keeps the original time of day and length, taking only year, month and day from each
     * selected Calendar. Example: an original of 14:30 to 15:30 with 10 June 00:00 selected gives
     * 10 June 14:30 to 15:30. One Calendar is reused, and each read of calendar.time gives a new
     * Date.
     */
    fun generateScheduleForRepeatMultiple(originalSchedule: Schedule, calendarList: List<Calendar>): List<Schedule> {
        val calendar = Calendar.getInstance()
        val scheduleList = ArrayList<Schedule>()


        for (i in calendarList.indices) {
            val schedule = originalSchedule.clone()
            if (schedule is Schedule) {
                val newSchedule = schedule
                val eventLengthInMilliseconds = newSchedule.endGMT.time - newSchedule.startGMT.time
                calendar.time = newSchedule.startGMT
                val nextCalendar = calendarList[i]
                calendar[Calendar.YEAR] = nextCalendar[Calendar.YEAR]
                calendar[Calendar.MONTH] = nextCalendar[Calendar.MONTH]
                calendar[Calendar.DAY_OF_MONTH] = nextCalendar[Calendar.DAY_OF_MONTH]
                val newStartDate = calendar.time
                newSchedule.startGMT = newStartDate

                newSchedule.endGMT.time = newSchedule.startGMT.time + eventLengthInMilliseconds

                newSchedule._id = ""
                scheduleList.add(schedule)
            }
        }

        return scheduleList
    }

    /**
     * Returns null when nothing is selected or the item is not SpinnerAdapterData.
     */
    fun getRepeatMonthSpinner(): SpinnerAdapterData? {
        val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatMonthSpinner).selectedItem
        if (type is SpinnerAdapterData) {
            return type
        }
        return null
    }

    fun getRepeatYearSpinner(): SpinnerAdapterData? {
        val type = calendarDetailActivity.findViewById<Spinner>(R.id.repeatYearlySpinner).selectedItem
        if (type is SpinnerAdapterData) {
            return type
        }
        return null
    }

    /**
     * Adds each checked day's constant. loadRepeatSpinnerData reads them back with bitwise and, so
     * each day is expected to have its own bit.
     */
    private fun getWeeklyInterval(): Int {
        var interval = 0
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.sunday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.monday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.tuesday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.wednesday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.thursday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.friday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.saturday.value
        }
        return interval
    }

    private fun getBiWeeklyInterval(): Int {
        var interval = 0
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.sunday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.monday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.tuesday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.wednesday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.thursday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.friday.value
        }
        if (calendarDetailActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked) {
            interval = interval + AppConstants.ScheduleRepeatWeekdays.saturday.value
        }
        return interval
    }

    /**
     * Combines the date tag and the time tag into one moment. If either tag is missing, the
     * current time is returned.
     */
    fun calculateStartGMT(): Date {
        val startDateTag = calendarDetailActivity.findViewById<TextInputEditText>(R.id.startDateEditText).tag
        val startTimeTag = calendarDetailActivity.findViewById<TextInputEditText>(R.id.startTimeEditText).tag

        if (startDateTag is Date && startTimeTag is Date) {
            return DateUtility.mergeDateAndTime(startDateTag, startTimeTag)
        }
        return Date()
    }

    fun calculateEndGMT(): Date {
        val endDateTag = calendarDetailActivity.findViewById<TextInputEditText>(R.id.endDateEditText).tag
        val endTimeTag = calendarDetailActivity.findViewById<TextInputEditText>(R.id.endTimeEditText).tag
        if (endDateTag is Date && endTimeTag is Date) {
            return DateUtility.mergeDateAndTime(endDateTag, endTimeTag)
        }
        return Date()
    }

    fun setStartDateAndTime(date: Date) {
        setStartDate(date)
        setStartTime(date)
    }

    fun setEndDateAndTime(date: Date) {
        setEndDate(date)
        setEndTime(date)
    }

    fun setStartTime(startTime: Date) {
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.startTimeEditText).setText(DateUtility.timeString(startTime))
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.startTimeEditText).tag = startTime
    }

    fun setEndTime(endTime: Date) {
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.endTimeEditText).setText(DateUtility.timeString(endTime))
        calendarDetailActivity.findViewById<TextInputEditText>(R.id.endTimeEditText).tag = endTime
    }

    /**
     * The text uses the long format for all-day events and the short one otherwise; the Date in
     * the tag is what the rest of the presenter reads.
     */
    fun setStartDate(startDate: Date) {
        if (getAllDaySwitchOn()) {
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.startDateEditText).setText(DateUtility.eventLongDateString(startDate))

        } else {
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.startDateEditText).setText(DateUtility.eventShortDateString(startDate))

        }

        calendarDetailActivity.findViewById<TextInputEditText>(R.id.startDateEditText).tag = startDate
    }

    fun setEndDate(endDate: Date) {
        if (getAllDaySwitchOn()) {
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.endDateEditText).setText(DateUtility.eventLongDateString(endDate))

        } else {
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.endDateEditText).setText(DateUtility.eventShortDateString(endDate))

        }

        calendarDetailActivity.findViewById<TextInputEditText>(R.id.endDateEditText).tag = endDate
    }

    /**
     * Reads the adapter's list, where isIncluded follows the checkboxes; the order follows that
     * list.
     */
    fun getSelectedMemberIds(): List<String> {
        val selectedMemberIds: MutableList<String> = mutableListOf()
        val familyMemberList = calendarDetailActivity.horizontalDetailRecyclerAdapter.familyMemberList

        for (member in familyMemberList) {
            if (member.isIncluded == true) {
                val memberId = member._id
                selectedMemberIds.add(memberId)
            }
        }

        return selectedMemberIds
    }

    /**
     * Copies every editable field into the schedule. memberIds is cleared before the new list is
     * assigned, and the reminder fields change only when both tags are Int.
     */
    private fun getScheduleUiDataAndStoreIntoSchedule(schedule: Schedule) {
        schedule.setScheduleName(calendarDetailActivity.getEventNameText())
        schedule.setNotes(calendarDetailActivity.getNotesText())
        schedule.setLocation(calendarDetailActivity.getLocationText())

        schedule.startGMT = calculateStartGMT()
        schedule.endGMT = calculateEndGMT()
        schedule.setAllDay(getAllDaySwitchOn())

        schedule.memberIds.clear()
        val ids = getSelectedMemberIds()
        schedule.memberIds = ids

        schedule.tempAndroidCalId = calendarDetailActivity.getAndroidCalendarTextCalId()

        val reminderValue =
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int)

        val reminderType =
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int)

        if (reminderValue is Int && reminderType is Int) {
            schedule.reminderValue = reminderValue
            schedule.reminderType = reminderType
        }

        schedule.colorScheme = calendarDetailActivity.getCurrentSelectedColor()
    }

    /**
     * True when the calendar picked in the row differs from the one loaded into tempAndroidCalId.
     */
    private fun wasThereChangeInAndroidCalendarField(): Boolean {
        return calendarDetailActivity.getAndroidCalendarTextCalId() != calendarDetailActivity.schedule.tempAndroidCalId
    }

    /**
     * Same as getScheduleUiDataAndStoreIntoSchedule, but it keeps the schedule's own start and end
     * for occurrences whose times are shifted separately.
     */
    private fun getScheduleUiDataExceptStartAndEndAndStoreIntoSchedule(schedule: Schedule) {
        schedule.setScheduleName(calendarDetailActivity.getEventNameText())
        schedule.setNotes(calendarDetailActivity.getNotesText())
        schedule.setLocation(calendarDetailActivity.getLocationText())
        schedule.setAllDay(getAllDaySwitchOn())
        schedule.tempAndroidCalId = calendarDetailActivity.getAndroidCalendarTextCalId()

        schedule.memberIds.clear()
        val ids = getSelectedMemberIds()
        schedule.memberIds = ids

        val reminderValue =
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int)

        val reminderType =
            calendarDetailActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int)

        if (reminderValue is Int && reminderType is Int) {
            schedule.reminderValue = reminderValue
            schedule.reminderType = reminderType
        }

        schedule.colorScheme = calendarDetailActivity.getCurrentSelectedColor()
    }


    /**
     * When this is the last occurrence left, a size of 1 or less, the repeat object is deleted
     * too.
     */
    fun notifyPresenterOfThisOccurrenceDeleteClick() {
        if (calendarDetailActivity.schedule.getScheduleRepeatObject() != null) {
            val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(calendarDetailActivity.schedule.getScheduleRepeatObject())
            if (scheduleList.size <= 1) {

                dbDataSource.deleteModel(calendarDetailActivity.schedule.getScheduleRepeatObject())
            }
        }

        deleteSchedule(calendarDetailActivity.schedule)
        calendarDetailActivity.finishActivityWithAnimation();
    }

    fun notifyPresenterOfFutureOccurrencesDeleteClick() {
        deleteAllFutureOccurancesIncludingRepeatObject(calendarDetailActivity.schedule)
        calendarDetailActivity.finishActivityWithAnimation();
    }

    /**
     * Deletes the schedule and all later occurrences. When that covers the whole series the flag
     * is false and the repeat object is deleted as well. Example: editing the first of 5
     * occurrences finds 4 later ones, 5 - 1 == 4, so the series record is deleted.
     */
    private fun deleteAllFutureOccurancesIncludingRepeatObject(schedule: Schedule) {
        val foundGroup = findAllFutureSchedules(schedule);

        val futureScheduleList = foundGroup.component1()
        val didCheckForAllSchedules = foundGroup.component2()

        if (didCheckForAllSchedules == false) {
            val repeatObject = calendarDetailActivity.schedule.getScheduleRepeatObject();
            if (repeatObject != null) {
                dbDataSource.deleteModel(repeatObject)
            }
        }


        deleteSchedule(schedule)
        deleteSchedule(futureScheduleList);
    }

    private fun deleteAllOccurances(schedule: Schedule) {
        val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(schedule.getScheduleRepeatObject());
        for (existingSchedule in scheduleList) {
            deleteSchedule(existingSchedule)
        }
    }

    /**
     * Without a repeat object the result is an empty list and true. An occurrence with the same
     * start as the original is not counted as future.
     */
    fun findAllFutureSchedules(originalSchedule: Schedule): FutureScheduleResult {
        var didCheckForAllSchedules = true
        val futureScheduleList = ArrayList<Schedule>();

        if (originalSchedule.getScheduleRepeatObject() != null) {
            val scheduleList = dbDataSource.getSchedulesWithRepeatFromDB(originalSchedule.getScheduleRepeatObject())
            for (existingSchedule in scheduleList) {
                val startGMT = existingSchedule.startGMT
                if (startGMT > originalSchedule.startGMT) {
                    futureScheduleList.add(existingSchedule)
                }
            }

            if (scheduleList.size - 1 == futureScheduleList.size) {
                didCheckForAllSchedules = false
            }
        }

        return FutureScheduleResult(futureScheduleList, didCheckForAllSchedules)
    }

    fun notifyPresenterOfCancelButtonClick() {
        calendarDetailActivity.finishActivityWithAnimation();
    }


    /**
     * The create-new placeholder is recognised by its display name and opens the create dialog;
     * any other pick becomes the event's calendar.
     */
    fun notifyPresenterOfAndroidCalendarSpinnerItemSelected(position: Int) {
        val spinnerAdapter = calendarDetailActivity.androidCalendarSpinnerAdapter
        val calendarModel = spinnerAdapter.getItem(position)

        if (calendarModel.getDisplayName() == calendarDetailActivity.getString(R.string.create_new_calendar_spinner)) {
            calendarDetailActivity.startCreateNewCalendarDialog()
        } else {
            setCalendarDestinationAndSetSpinnerText(calendarModel)
        }
    }

    /**
     * The no-calendar placeholder hides the color indicator and sets the id to -1. A real calendar
     * shows the indicator in its own color and passes its id along with the text.
     */
    private fun setCalendarDestinationAndSetSpinnerText(calendarModel: AndroidCalendarModel) {
        if (calendarModel.getDisplayName() == calendarDetailActivity.getString(R.string.no_calendar_spinner)) {


            calendarDetailActivity.setAndroidCalendarIndicatorVisibility(null)

            if (calendarModel.getDisplayName() != null) {
                val text = calendarDetailActivity.getString(R.string.no_calendar)
                calendarDetailActivity.setAndroidCalendarText(text, -1L)
            }
        } else {

            val indicatorDrawable = calendarDetailActivity.getDrawable(R.drawable.color_indicator_circle)
            calendarDetailActivity.setAndroidCalendarIndicatorVisibility(indicatorDrawable)
            calendarDetailActivity.setAndroidCalendarIndicatorColor(calendarModel.getColorId())

            val text = calendarModel.getDisplayName()
            if (text != null) {
                calendarDetailActivity.setAndroidCalendarText(text, calendarModel.getCalID())
            }
        }
    }

    /**
     * Passes whether the screen was opened from the add button, which notifyOnCreateComplete read
     * from the intent.
     */
    fun notifyPresenterOfRootLayoutDrawn() {
        val fromAddButtonActivity = calendarDetailActivity.fromAddButtonActivity
        calendarDetailActivity.notifyViewToDisplayDialog(fromAddButtonActivity)
    }


    /**
     * A field left with back shows the map icon when it has text, then focus moves to the given
     * view.
     */
    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        if (editText.text.toString().trim().isNotEmpty()) {
            calendarDetailActivity.showMapIcon()
        }

        focusedView.requestFocus()
    }

    /**
     * Hides the keyboard and moves focus to the given view.
     */
    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        calendarDetailActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }
}
