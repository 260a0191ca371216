package com.galbetra.familyorganizer.Presenter

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import com.galbetra.familyorganizer.Activities.TodoDialogActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class ToDoDialogPresenter(val todoDialogActivity: TodoDialogActivity) {

        /**
         * Both data sources come from the application context rather than the activity, so the
         * instances they return are not bound to this dialog's lifetime.
         */
        val localDataSource = LocalDataSource.getInstance(todoDialogActivity.applicationContext)
        val dbDataSource = DBDataSource.getInstance(todoDialogActivity.applicationContext)

        /**
         * Holds the single label shown in the delete bottom sheet.
         */
        val bottomSheetArray = arrayOf(todoDialogActivity.getString(R.string.todo_remove_text))
        /**
         * The family list shown after the previous resume; it stays null until the first resume,
         * and it is kept so the next rebuild can copy over choices made on this screen.
         */
        private var shownFamilyMemberList: List<FamilyMember>? = null

        fun notifyPresenterOfOnCreateCompleted() {
                val todoId = todoDialogActivity.intent.getStringExtra("todo_id")

                // Without this extra the whole setup is skipped, so no fields, title or repeat
                // state get filled.
                var todo = todoDialogActivity.intent.getParcelableExtra<Todo>("todo")

                //Main path here
                if(todo != null)
                {
                        todoDialogActivity.fromAddButtonActivity = todoDialogActivity.intent.getBooleanExtra(
                                "FROM_ADD_BUTTON_ACTIVITY", false)

                        todoDialogActivity.todo = todo

                        // if the id isn't null or empty, lookup the todo
                        if(!todoId.isNullOrEmpty()) {
                                todo = dbDataSource.getTodoWithId(todoId)
                        }

                        // Something went horribly wrong if we couldn't set our todo, close dialog and return
                        if (todo == null)
                        {
                                todoDialogActivity.finish()
                                return
                        }
                        // Stores the database copy when one was loaded; processEditedSubmission
                        // later writes the edits into this object.
                        todoDialogActivity.todo = todo

                        // Everything should be good to configure our ui now
                        setTodoUiData(todo)
                        // Runs after setTodoUiData so the due date is already in its field's tag
                        // when the repeat controls are set up.
                        setRepeatData(todo)
                }
        }

        /**
         * Shows or hides the notify switch, leaving the decision to DateDataGenerator, based on
         * the member list just shown.
         */
        fun setNotifyFamilyUiData(familyMemberList: List<FamilyMember>) {
                if ( DateDataGenerator.shouldDisplayNotifyFamilyUI( familyMemberList)) {
                        todoDialogActivity.showNotifySwitch()
                }
                else todoDialogActivity.hideNotifySwitch()
        }

        /**
         * Rebuilds the member list from the database on every resume, so a member edited in
         * another screen shows up with current data when the dialog returns.
         */
        fun notifyPresenterOfOnResume() {
                val newlyCompletedId = todoDialogActivity.newlyCompletedFamilyMemberId
                // A member that was just completed elsewhere is passed along so it comes back
                // already marked as included.
                val familyMemberList = initFamilyMemberData(todoDialogActivity.todo, newlyCompletedId)
                // Selections already made on this screen carry over to the rebuilt list.
                DateDataGenerator.carryOverFamilyMemberSelection(shownFamilyMemberList, familyMemberList, newlyCompletedId)
                // Saved for the next resume so the carry-over has the current selections to copy.
                shownFamilyMemberList = familyMemberList
                // Cleared after use so the same member is not forced back to included on later
                // resumes.
                todoDialogActivity.newlyCompletedFamilyMemberId = ""
                todoDialogActivity.setFamilyMemberAdapter(familyMemberList.toMutableList())
                setNotifyFamilyUiData(familyMemberList)
        }

        private fun setTodoUiData(todo: Todo) {
                val eventType = todoDialogActivity.intent.getIntExtra("eventtype", 0)
                // The same dueGMT feeds both the date and the time field, so both tags start out
                // holding the full due moment.
                val dateString = getDateString(todo.dueGMT)
                val timeString = DateUtility.timeString(todo.dueGMT)

                todoDialogActivity.setTodoNameText( todo.toDoName)
                todoDialogActivity.setDueDateTextAndDate(dateString, todo.dueGMT)
                todoDialogActivity.setDueTimeTextAndDate( timeString, todo.dueGMT)
                // Only a stored repeat end fills the field; otherwise its tag stays empty, and
                // setDateForRepeatType will later derive a default from the due date.
                todo.repeatUntil?.let { setRepeatUntilDate(it) }
                // The reminder value and type are converted to Int here and stored again as the
                // field's tags, which getTodoUiData and processReminderNotificationIfNeeded cast
                // back when saving.
                val reminderDisplayText = DateDataGenerator.generateReminderDisplayText( todo.reminderValue.toInt(), todo.reminderType.toInt())

                todoDialogActivity.setReminderTextAndTags( reminderDisplayText, todo.reminderValue.toInt(), todo.reminderType.toInt())
                todoDialogActivity.setNotesText( todo.notes)

                todoDialogActivity.setTodoDialogTitleFont()
                todoDialogActivity.setTodoNotifyFamilyFont()

                if ( eventType == AppConstants.EventType.editEvent.value)
                {
                        val dialogTitleText = todoDialogActivity.getString(R.string.edit_to_do_title)
                        todoDialogActivity.setToDoDialogTitleText(dialogTitleText)
                        todoDialogActivity.showDeleteButton()
                        todoDialogActivity.isNew = false
                }
                else if ( eventType == AppConstants.EventType.newEvent.value)
                {
                        val dialogTitleText = todoDialogActivity.getString(R.string.new_to_do_title)
                        todoDialogActivity.setToDoDialogTitleText(dialogTitleText)
                        todoDialogActivity.hideDeleteButton()
                        todoDialogActivity.isNew = true
                }
        }

        private fun setRepeatData(todo: Todo) {
                val repeatType = todo.repeatType

                if (repeatType == AppConstants.ScheduleRepeatType.off.ordinal) {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.off.ordinal)

                } else if (repeatType == AppConstants.ScheduleRepeatType.daily.ordinal) {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.daily.ordinal)

                } else if (repeatType == AppConstants.ScheduleRepeatType.weekly.ordinal) {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.weekly.ordinal)

                        // repeatInterval is treated as a set of flags: a day's box is checked when
                        // its weekday value shares any bit with the stored interval, which mirrors
                        // how getWeekdayInterval builds it.
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.sunday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.monday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.tuesday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.wednesday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.thursday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.friday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.saturday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked = true

                } else if (repeatType == AppConstants.ScheduleRepeatType.biweekly.ordinal) {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.biweekly.ordinal)

                        // Same flag test as the weekly branch, applied to the separate bi-weekly
                        // checkboxes.
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.sunday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.monday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.tuesday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.wednesday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.thursday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.friday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked = true
                        if ((todo.repeatInterval.toInt() and AppConstants.ScheduleRepeatWeekdays.saturday.value) > 0)
                                todoDialogActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked = true

                } else if (repeatType == AppConstants.ScheduleRepeatType.monthly.ordinal) {

                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.monthly.ordinal)
                } else if (repeatType == AppConstants.ScheduleRepeatType.yearly.ordinal) {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.yearly.ordinal)
                } else {
                        todoDialogActivity.setRepeatSelectionAndTag(AppConstants.ScheduleRepeatType.off.ordinal)
                }
        }

        /**
         * Marks members as included on the same objects the returned list holds, since the list is
         * built from the map's values. The result is then sorted by ordering.
         */
        private fun initFamilyMemberData(todo: Todo, newlyCreatedFamilyMemberId: String?): List<FamilyMember>
        {
                // Keyed by member id, so the included flags below can be set by id lookup.
                val familyMemberDict = dbDataSource.getAllfamilyMembersAndBitmap()
                val todoFamilyMemberIdArray = todo.memberIds
                val familyMemberList = familyMemberDict.values.toMutableList()

                // a newly created family member passed to us is marked as included
                if (!newlyCreatedFamilyMemberId.isNullOrEmpty()) {
                        // An id with no matching member is ignored through the safe call instead
                        // of failing.
                        familyMemberDict[newlyCreatedFamilyMemberId]?.isIncluded = true
                }

                // if the task being edited has family members assigned to it, the checkbox needs to
                // be set to true for the listed family members
                for (memberId in todoFamilyMemberIdArray) {
                        familyMemberDict[memberId]?.isIncluded = true
                }

                // sort the list by the ordering property in each family member object
                familyMemberList.sortBy { it.ordering.toInt() }

                return familyMemberList
        }

        fun notifyPresenterOfFamilyItemClick(
                checkBox: CheckBox,
                checked: Boolean,
                familyMember: FamilyMember?
        ) {
                familyMember?.let { member ->
                        if (member.getBirthday() == null && checked) {
                                // Unchecking the box before the dialog keeps the view consistent
                                // with the member's flag, which was never set.
                                checkBox.isChecked = false
                                    todoDialogActivity.displayProfileCompletionDialog(member)
                        } else {
                                // The flag is what getFamilyMemberIdList reads at save time, so
                                // the checkbox state alone does not count.
                                member.isIncluded = checked
                                if (checked) {
                                        todoDialogActivity.removeCheckBoxTint(checkBox)
                                } else {
                                        todoDialogActivity.addCheckBoxTint(checkBox)
                                }
                        }
                }
        }

        fun notifyPresenterOfReminderClicked() {
                todoDialogActivity.showReminderDialog()
        }

        fun notifyPresenterOfDueDateEditTextClick() {
                // The tag must hold a Date; the non-null cast throws if it is null or another
                // type.
                val dueDateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                val calendar = getCalendarInstance(dueDateDate)
                val editTextType = AppConstants.TodoEditTextType.dueDate
                // Opens the picker at the stored year, month and day and passes dueDate so the
                // result comes back to the right branch of notifyPresenterOfDatePickerResult.
                todoDialogActivity.openDatePickerDialog( getYear(calendar), getMonth(calendar), getDay(calendar), editTextType)
        }

        fun notifyPresenterOfDueTimeEditTextClick() {
                val dueTimeDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.timeEditText).tag as Date
                // Reads the time field's own tag, which may carry a different day than the date
                // field; only its hour and minute are used.
                val calendar = getCalendarInstance(dueTimeDate)
                val editTextType = AppConstants.TodoEditTextType.dueTime
                // The picker opens at the stored hour and minute of the due time.
                todoDialogActivity.openTimePickerDialog( getHour(calendar), getMinutes(calendar), editTextType)
        }

        /**
         * Applies a picked date to the field named by editTextType. For the due date, the old hour
         * and minute are kept: with 14:30 stored, picking another day gives that day at 14:30. The
         * month and year spinners and the weekday buttons are then rebuilt, because their contents
         * depend on the due date. For the repeat end, the day is set to midnight and then passed
         * through setRepeatUntilDate.
         */
        fun notifyPresenterOfDatePickerResult(
                year: Int,
                month: Int,
                day: Int,
                editTextType: AppConstants.TodoEditTextType
        ) {
                val calendar = Calendar.getInstance()

                if (editTextType.value == AppConstants.TodoEditTextType.dueDate.value) {
                        val existingDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                        calendar.time = existingDate
                        // The Kotlin indexed assignment calls Calendar.set(year, month, day, hour,
                        // minute), with hour and minute read from the calendar that still holds
                        // the existing date; month is zero-based as Calendar expects.
                        calendar[year, month, day, getHour(calendar)] = getMinutes(calendar)
                        val selectedDate = calendar.time
                        val dateString = getDateString(selectedDate)

                        todoDialogActivity.setDueDateTextAndDate( dateString, selectedDate)
                        //Below for autofill of month spinner
                        setSpinnerForMonth(selectedDate)
                        //Below for autofill of year spinner
                        setSpinnerForYear(selectedDate)
                        // A changed due date can fall on another weekday, so that day's button has
                        // to be released and the new one locked.
                        disableCurrentWeeklyDayButton()
                        disableCurrentBiweeklyDayButton()
                } else if (editTextType.value == AppConstants.EditTextType.repeatUntil.value) {
                        // current assumption that date only will be select in this editText
                        calendar[year, month, day, 0, 0] = 0
                        val selectedDate = calendar.time
                        setRepeatUntilDate(selectedDate)
                }
        }

        /**
         * Every repeat-until date shown goes through CgUtils.endOfDay first, and that result, not
         * the picked instant, is what the field's tag and the saved repeatUntil receive.
         */
        private fun setRepeatUntilDate(date: Date) {
                val eod = CgUtils.endOfDay(date)
                val dateString = DateUtility.eventLongDateString(eod)

                todoDialogActivity.setRepeatUntilTextAndDate( dateString, eod)
        }

        /**
         * Replaces the hour and minute of the time field's tag while keeping its year, month and
         * day, and zeroes the seconds. A tag at 09:15:42 with 18:05 picked becomes 18:05:00 on the
         * same day. Types other than dueTime are ignored.
         */
        fun notifyPresenterOfTimePickerResult(
                hour: Int,
                minute: Int,
                editTextType: AppConstants.TodoEditTextType
        ) {
                val calendar = Calendar.getInstance()
                if (editTextType.value == AppConstants.TodoEditTextType.dueTime.value) {
                        val existingTime = todoDialogActivity.findViewById<TextInputEditText>(R.id.timeEditText).tag as Date
                        calendar.time = existingTime
                        calendar[getYear(calendar), getMonth(calendar), getDay(calendar), hour, minute] = 0
                        val timeToSet = calendar.time
                        val timeString = DateUtility.timeString(timeToSet)

                        todoDialogActivity.setDueTimeTextAndDate( timeString, timeToSet)
                }
        }

        fun retrieveRepeatArray(): Array<String> {
                // The repeat spinner's labels come from this array, and
                // notifyPresenterOfRepeatItemSelected and getRepeatUiDataAndStoreIntoTodoRepeat
                // match them against fixed English strings, so the labels must be exactly those
                // strings.
                return todoDialogActivity.resources.getStringArray(R.array.todo_repeat_array)
        }

        /**
         * Shows the controls for the chosen repeat mode; a label outside the six known strings
         * shows nothing. The first call flips repeatInitialized, which marks the end of the setup
         * phase for clearDateUntil and the spinner restore in setSpinnerForMonth and
         * setSpinnerForYear.
         */
        fun notifyPresenterOfRepeatItemSelected(selectedString: String) {
                when (selectedString) {
                        "Off" -> todoDialogActivity.showRepeatOff()
                        "Daily" -> todoDialogActivity.showRepeatDaily()
                        "Weekly" -> todoDialogActivity.showRepeatWeekly()
                        "Bi-Weekly" -> todoDialogActivity.showRepeatBiWeekly()
                        "Monthly" -> todoDialogActivity.showRepeatMonthly()
                        "Yearly" -> todoDialogActivity.showRepeatYearly()
                        else -> {
                        }
                }
                // From here on, the spinner helpers no longer restore the saved interval type, and
                // clearDateUntil starts clearing the end date.
                if (!todoDialogActivity.repeatInitialized) {
                        todoDialogActivity.repeatInitialized = true
                }
        }

        /**
         * Stores the chosen mode as a tag on the repeat spinner, numbered 0 to 5 in the order off,
         * daily, weekly, bi-weekly, monthly, yearly; a choice matching none of these ordinals is
         * tagged 0 like off.
         */
        fun notifyPresenterOfRepeatChange(choice: Int) {
                if (choice == AppConstants.ScheduleRepeatType.off.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 0
                }
                else if (choice == AppConstants.ScheduleRepeatType.daily.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 1
                }
                else if (choice == AppConstants.ScheduleRepeatType.weekly.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 2
                }
                else if (choice == AppConstants.ScheduleRepeatType.biweekly.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 3
                }
                else if (choice == AppConstants.ScheduleRepeatType.monthly.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 4
                }
                else if (choice == AppConstants.ScheduleRepeatType.yearly.ordinal) {
                        todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 5
                }
                else todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).tag = 0
        }

        fun clearDateUntil() {
                if(todoDialogActivity.repeatInitialized) {
                        todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag = null
                }
        }

        /**
         * With no repeat-until date in the tag, the click opens nothing.
         */
        fun notifyPresenterOfRepeatUntilClick() {
                if (todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag != null)
                {
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        val calendar = getCalendarInstance(repeatUntilDate)
                        val editTextType = AppConstants.TodoEditTextType.repeatUntil
                        todoDialogActivity.openDatePickerDialog( getYear(calendar), getMonth(calendar), getDay(calendar), editTextType)
                }
        }

        fun setDateUntilForDaily() {
                // Field 2 is Calendar.MONTH, so with no end date set, a daily repeat ends three
                // months after the due date.
                val repeatUntilDate = setDateForRepeatType(2, 3)
                setRepeatUntilDate(repeatUntilDate)
        }

        fun setDateUntilForWeekly() {
                // Calendar.MONTH plus 6: a weekly repeat without an end date gets one six months
                // after the due date.
                val repeatUntilDate = setDateForRepeatType(2, 6)
                setRepeatUntilDate(repeatUntilDate)
        }

        fun setDateUntilForBiWeekly() {
                // Same six-month default as weekly.
                val repeatUntilDate = setDateForRepeatType(2, 6)
                setRepeatUntilDate(repeatUntilDate)
        }

        fun setDateUntilForMonth() {
                // Field 1 is Calendar.YEAR, so a monthly repeat without an end date ends one year
                // after the due date.
                val repeatUntilDate = setDateForRepeatType(1, 1)
                // Read before the end date is applied; it only feeds the monthly option list
                // below.
                val dueDateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date

                setRepeatUntilDate(repeatUntilDate)

                setSpinnerForMonth(dueDateDate)
        }

        private fun setSpinnerForMonth(dueDateDate: Date) {
                val spinnerItems = DateDataGenerator.generateIntervalOptionsForMonth(dueDateDate)
                todoDialogActivity.setMonthlySpinnerAdapter(spinnerItems)

                // if we have a non-new task press, set the spinner to values found in existing task
                if (!todoDialogActivity.repeatInitialized) {
                        val todo = todoDialogActivity.intent.getParcelableExtra<Todo>("todo")
                        val repeatIntervalType = todo?.repeatIntervalType

                        if (repeatIntervalType != null) {
                                // Reads the items back from the adapter just installed, shadowing
                                // the generated list; if several items share the intervalType, the
                                // loop ends on the last one.
                                val spinnerItems = todoDialogActivity.monthlySpinnerAdapter?.getItems()
                                if (spinnerItems != null) {
                                        for (i in spinnerItems.indices) {
                                                if (spinnerItems[i].intervalType == repeatIntervalType.toInt()) {
                                                        todoDialogActivity.findViewById<Spinner>(R.id.repeatMonthSpinner).setSelection(i)
                                                }
                                        }
                                }
                        }
                }
        }

        fun setDateUntilForYear() {
                // Calendar.YEAR plus 5: a yearly repeat without an end date ends five years after
                // the due date.
                val repeatUntilDate = setDateForRepeatType(1, 5)
                val dueDateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date

                setRepeatUntilDate(repeatUntilDate)

                setSpinnerForYear(dueDateDate)
        }

        private fun setSpinnerForYear(dueDateDate: Date) {
                val spinnerItems = DateDataGenerator.generateIntervalOptionsForYear(dueDateDate)
                todoDialogActivity.setYearlySpinnerAdapter(spinnerItems)

                // if we have a non-new task press, set the spinner to values found in existing task
                if (!todoDialogActivity.repeatInitialized) {
                        val todo = todoDialogActivity.intent.getParcelableExtra<Todo>("todo")
                        val repeatIntervalType = todo?.repeatIntervalType

                        if (repeatIntervalType != null) {
                                val spinnerItems = todoDialogActivity.yearlySpinnerAdapter?.getItems()
                                if (spinnerItems != null) {
                                        for (i in spinnerItems.indices) {
                                                if (spinnerItems[i].intervalType == repeatIntervalType.toInt()) {
                                                        todoDialogActivity.findViewById<Spinner>(R.id.repeatYearlySpinner).setSelection(i)
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Returns the existing repeat-until date when the tag holds one. Otherwise it adds
         * spinnerAddedAmountInt to Calendar field spinnerTypeInt of the due date, for example
         * field 2 (MONTH) plus 3 for daily. The result is not stored here; callers pass it to
         * setRepeatUntilDate.
         */
        private fun setDateForRepeatType(spinnerTypeInt: Int, spinnerAddedAmountInt: Int): Date {
                return if (todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag != null) {
                        todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                } else {
                        val dueDateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                        val calendar = getCalendarInstance(dueDateDate)
                        calendar.add(spinnerTypeInt, spinnerAddedAmountInt)
                        calendar.time

                }
        }

        fun disableCurrentWeeklyDayButton() {
                var dateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                val calendar = getCalendarInstance(dateDate)
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in java.util.Calendar; the
                // activity is handed this number to pick the button.
                val calendarDay = calendar[Calendar.DAY_OF_WEEK]
                // Resetting first releases the button that was locked for the previous due date,
                // so only the current weekday stays locked.
                todoDialogActivity.resetWeeklyButtons()
                todoDialogActivity.removeClickabilityFromWeeklyButton(calendarDay)
        }

        fun disableCurrentBiweeklyDayButton() {
                val dateDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                val calendar = getCalendarInstance(dateDate)
                val calendarDay = calendar[Calendar.DAY_OF_WEEK]
                // Same reset-then-lock order as the weekly buttons, on the bi-weekly row.
                todoDialogActivity.resetBiweeklyButtons()
                todoDialogActivity.removeClickabilityFromBiweeklyButton(calendarDay)
        }

        fun isOriginalDate(): Boolean
        {
                val existingTodo = todoDialogActivity.intent.getParcelableExtra<Todo>("todo")
                return if(existingTodo != null) {
                        val dueDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                        val dueTime = todoDialogActivity.findViewById<TextInputEditText>(R.id.timeEditText).tag as Date
                        val dateCal = Calendar.getInstance()
                        val timeCal = Calendar.getInstance()
                        dateCal.time = dueDate
                        timeCal.time = dueTime
                        val year = getYear(dateCal)
                        val month = getMonth(dateCal)
                        val day = getDay(dateCal)
                        // Rebuilds the moment the way mergeDateAndTime does: the date field's day
                        // with the time field's hour and minute, with seconds zeroed.
                        dateCal[year, month, day, getHour(timeCal), getMinutes(timeCal)] = 0
                        // The tolerance is inclusive and absorbs the dropped seconds: a saved
                        // 10:00:30 against fields showing 10:00 differs by 30000 ms, which is
                        // within 60000, so the date counts as original.
                        abs(existingTodo.dueGMT.getTime() - dateCal.time.time) <= 60 * 1000
                }
                else false
        }


        @Throws(Exception::class)
        fun notifyPresenterOfPositiveButtonTap() {
                // Trimming first means a name of only spaces counts as blank.
                if (todoDialogActivity.getTodoNameText().trim().toString() == "") {
                        todoDialogActivity.showNameErrorDialog()
                        return
                }

                val todo = if(todoDialogActivity.isNew)
                {
                        val newTodo = processNewSubmission()
                        SLUtils.storeIdForMainActivityAnimationIfNeeded(newTodo, todoDialogActivity.fromAddButtonActivity, todoDialogActivity.isNew)
                        newTodo
                }
                else {
                        processEditedSubmission()
                }

                processNotifyFamilyIfNeeded(todo)

                todoDialogActivity.finish()
        }

        /**
         * Cancels the pending reminder registered under the current id before writing. It then
         * stores the id returned by saveModel and schedules the reminder with that id, so the
         * alarm and the pending-reminder record use the saved id.
         */
        @Throws(Exception::class)
        private fun saveTodo(todo: Todo) {
                val todoId = todo._id
                SLUtils.cancelReminderNotificationIfNeeded(todoId, todoDialogActivity.applicationContext, localDataSource)
                todo._id = dbDataSource.saveModel(todo)
                processReminderNotificationIfNeeded(todo)
        }

        private fun deleteTodo(todo: Todo) {
                val todoId = todo._id
                SLUtils.cancelReminderNotificationIfNeeded(todoId, todoDialogActivity.applicationContext, localDataSource)
                dbDataSource.deleteModel(todo)
        }

        @Throws(Exception::class)
        private fun processReminderNotificationIfNeeded(todo: Todo)
        {
                val value = todoDialogActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int)
                val type = todoDialogActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int)
                // only schedule a reminder when both reminder tags are set
                if(value is Int && type is Int) {
                        val reminderDateOffset = DateDataGenerator.reminderNotificationOffsetTime(value, type, todo.dueGMT)
                        if(reminderDateOffset >= 0) {
                                DateDataGenerator.setReminderNotification(
                                        todoDialogActivity.applicationContext,
                                        todo._id.hashCode(),
                                        reminderDateOffset,
                                        "notification_family_and_reminder_todo_key",
                                        todo._id
                                )
                                localDataSource.addSinglePendingReminder(todo._id)
                        }
                }

        }

        private fun processNotifyFamilyIfNeeded(todo: Todo) {
                //check if notify checkbox is checked
                if (todoDialogActivity.findViewById<CheckBox>(R.id.notifyFamilyTodoCheckbox).isChecked()) {
                        val selectedFamilyMemberId = localDataSource.selectedFamilyMemberId
                        if (!selectedFamilyMemberId.isNullOrEmpty()) {
                                //get familyMember list
                                val familyMemberList = dbDataSource.getAllfamilyMembersWithoutBitmapInList()

                                //find the name of the selected family member
                                var memberName = ""
                                for (familyMember in familyMemberList) {
                                        // The loop does not stop at a match, so with duplicate ids
                                        // the last matching name is used.
                                        if (familyMember._id == selectedFamilyMemberId) memberName = familyMember.memberName
                                }


                                val actionText: String
                                val titleText: String
                                // isNew was set from the eventtype extra in setTodoUiData, so it
                                // decides between the added and updated wording.
                                if (todoDialogActivity.isNew) {
                                        actionText = " added "
                                        titleText = "New Todo"
                                } else {
                                        actionText = " updated "
                                        titleText = "Updated Todo"
                                }

                                val prettyDateString = " (" + CgUtils.dateAndTimeFormat3.format(todo.dueGMT) + ")"

                                val bodyText = memberName + actionText + todo.toDoName + prettyDateString

                                //trigger notification
                                DateDataGenerator.notifyFamilyMembers(
                                        familyMemberList,
                                        selectedFamilyMemberId,
                                        titleText,
                                        bodyText,
                                        todo._id)
                        }
                }
        }

        // For Todo NEW entity button press;  Processes the new todo
        @Throws(Exception::class)
        private fun processNewSubmission(): Todo {
                val newTodo = dbDataSource.createNewToDo()
                val afterCurrentTodo = getTodoUiData(newTodo)
                // Repeat fields are written after the UI data and before the save, so the saved
                // row carries both.
                getRepeatUiDataAndStoreIntoTodoRepeat(afterCurrentTodo)
                saveTodo(afterCurrentTodo)

                return afterCurrentTodo
        }

        // For Todo entity button press;  Processes the edited todo
        @Throws(Exception::class)
        private fun processEditedSubmission(): Todo {
                val currentTodo = todoDialogActivity.todo
                val afterCurrentTodo = getTodoUiData(currentTodo)
                getRepeatUiDataAndStoreIntoTodoRepeat(afterCurrentTodo)
                saveTodo(afterCurrentTodo)

                return afterCurrentTodo
        }

        //Modifies todo from parameter
        private fun getRepeatUiDataAndStoreIntoTodoRepeat(todo: Todo)
        {
                val repeatText = todoDialogActivity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem

                if (repeatText == "Off")
                {
                        todo.repeatUntil = null
                        todo.repeatType = AppConstants.ScheduleRepeatType.off.ordinal
                }
                else if (repeatText == "Daily")
                {
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        todo.repeatUntil = repeatUntilDate
                        todo.repeatType = AppConstants.ScheduleRepeatType.daily.ordinal
                }
                else if (repeatText == "Weekly")
                {
                        todo.repeatInterval =  getWeekdayInterval()
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        todo.repeatUntil = repeatUntilDate
                        todo.repeatType = AppConstants.ScheduleRepeatType.weekly.ordinal
                }
                else if (repeatText == "Bi-Weekly")
                {
                        todo.repeatInterval = getBiweekdayInterval()
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        todo.repeatUntil = repeatUntilDate
                        todo.repeatType = AppConstants.ScheduleRepeatType.biweekly.ordinal
                }
                else if (repeatText == "Monthly")
                {
                        val position = todoDialogActivity.findViewById<Spinner>(R.id.repeatMonthSpinner).selectedItemPosition
                        // If the monthly adapter or its item is missing, all four interval fields
                        // fall back to 0.
                        val item = todoDialogActivity.monthlySpinnerAdapter?.getItems()?.get(position)
                        todo.repeatIntervalType = item?.intervalType ?: 0
                        todo.repeatInterval = item?.interval ?: 0
                        todo.repeatInterval2 = item?.interval2 ?: 0
                        todo.repeatInterval3 = item?.interval3 ?: 0
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        todo.repeatUntil = repeatUntilDate
                        todo.repeatType = AppConstants.ScheduleRepeatType.monthly.ordinal
                }
                else if (repeatText == "Yearly")
                {
                        val position = todoDialogActivity.findViewById<Spinner>(R.id.repeatYearlySpinner).selectedItemPosition
                        // Same null fallbacks as the monthly branch, using the yearly spinner's
                        // position.
                        val item = todoDialogActivity.yearlySpinnerAdapter?.getItems()?.get(position)
                        todo.repeatIntervalType = item?.intervalType ?: 0
                        todo.repeatInterval = item?.interval ?: 0
                        todo.repeatInterval2 = item?.interval2 ?: 0
                        todo.repeatInterval3 = item?.interval3 ?: 0
                        val repeatUntilDate = todoDialogActivity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag as Date
                        todo.repeatUntil = repeatUntilDate
                        todo.repeatType = AppConstants.ScheduleRepeatType.yearly.ordinal
                }
        }

        // Modifies todo from parameter
        private fun getTodoUiData(todo: Todo) : Todo {
                val date = todoDialogActivity.findViewById<TextInputEditText>(R.id.dueDateEditText).tag as Date
                val time = todoDialogActivity.findViewById<TextInputEditText>(R.id.timeEditText).tag as Date

                // The date and time fields can carry different days, so only the date's day and
                // the time's hour and minute are combined.
                todo.dueGMT = mergeDateAndTime(date, time)

                todo.toDoName = todoDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.todoNameEditText).text.toString()
                todo.notes = todoDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.notesEditText).text.toString()
                todo.reminderType = todoDialogActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderType_Int) as Int
                todo.reminderValue = todoDialogActivity.findViewById<TextInputEditText>(R.id.reminderEditText).getTag(R.string.reminderValue_Int) as Int
                todo.reminderGMT = DateDataGenerator.generateReminderGMT( todo)
                todo.setFamilyMembers(getFamilyMemberIdList())

                return todo
        }

        // Collects the ids of the family members marked as included
        private fun getFamilyMemberIdList(): List<String> {
                // Lists the ids of members whose isIncluded flag is set, in the adapter's order;
                // no included members gives an empty list.
                val allFamilyMembers = todoDialogActivity.horizontalDetailRecyclerAdapter.familyMemberList
                val includedFamilyMemberIds = allFamilyMembers
                        .filter { it.isIncluded }
                        .map { it._id }

                return includedFamilyMemberIds
        }

        /**
         * Adds the weekday value of each checked weekly box. No boxes checked gives 0. When each
         * weekday value is a distinct bit, the sum equals the flag set that setRepeatData decodes
         * with its bitwise AND test.
         */
        private fun getWeekdayInterval() : Int {
                var repeatInterval = 0

                if (todoDialogActivity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.sunday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.monday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.tuesday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.wednesday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.thursday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.friday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.saturday.value

                return repeatInterval
        }

        /**
         * Same sum as getWeekdayInterval, over the bi-weekly row of boxes.
         */
        private fun getBiweekdayInterval() : Int {
                var repeatInterval = 0

                if (todoDialogActivity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.sunday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.monday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.tuesday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.wednesday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.thursday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.friday.value
                if (todoDialogActivity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked)
                        repeatInterval += AppConstants.ScheduleRepeatWeekdays.saturday.value

                return repeatInterval
        }

        fun notifyPresenterOfTrashClick() {
                todoDialogActivity.showDeleteBottomSheet()
        }

        fun notifyPresenterOfRemoveBottomSheetClick() {
                val existingTodo = todoDialogActivity.intent.getParcelableExtra<Todo>("todo")
                if(existingTodo != null) deleteTodo(existingTodo)
        }

        /**
         * Stores the picked reminder as display text plus the value and type tags that are read
         * back at save time.
         */
        fun notifyPresenterOfReminderResult(interval: Int, intervalType: Int) {
                val displayText = DateDataGenerator.generateReminderDisplayText( interval, intervalType)
                todoDialogActivity.setReminderTextAndTags(displayText, interval, intervalType)
        }

        // For a new todo, focus the name field and open the keyboard once the field has been laid out
        fun notifyPresenterOfNameEditTextObserverCompleted() {
                val nameEditText = todoDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.todoNameEditText)
                // Posting puts the focus request after the work already queued on the view's
                // thread, so it runs once the current layout pass is done.
                nameEditText.post(Runnable {
                        if (todoDialogActivity.intent.getIntExtra("eventtype", 0) == AppConstants.EventType.newEvent.value) {
                                todoDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.todoNameEditText).requestFocus()
                                val imm = todoDialogActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.showSoftInput(todoDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.todoNameEditText), InputMethodManager.SHOW_IMPLICIT)
                        }
                })
        }

        fun notifyPresenterOfRootLayoutDrawn() {
                val fromAddButtonActivity = todoDialogActivity.fromAddButtonActivity
                // Passes along the flag that notifyPresenterOfOnCreateCompleted stored, so the
                // activity can tell how the dialog was opened.
                todoDialogActivity.notifyViewToDisplayDialog(fromAddButtonActivity)
        }

        fun notifyPresenterOfBackPressedForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
                // Moves focus from the edit text to the given view when back is pressed.
                focusedView.requestFocus()
        }

        fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
                // Hides the keyboard before moving focus, so focus leaves the field with the
                // keyboard already closed.
                todoDialogActivity.hideKeyboard(editText)
                focusedView.requestFocus()
        }

        fun notifyPresenterOfProfileCompletionClick(
                familyMember: FamilyMember
        ) {
                // When this activity comes back, notifyPresenterOfOnResume rebuilds the member
                // list, which brings in the updated member.
                todoDialogActivity.startEditMemberActivity(familyMember)
        }

    companion object{
            /**
             * Returns "Today" when DateUtility.isToday says so. Otherwise it uses the pattern
             * "EEE, MMM d", that is abbreviated weekday, abbreviated month and unpadded day of
             * month, formatted in the device's default locale.
             */
            fun getDateString(date: Date): String {
                    if (DateUtility.isToday(date)) {
                            return "Today"
                    } else {
                            val format = SimpleDateFormat("EEE, MMM d")
                            return format.format(date)

                    }
            }

            /**
             * Returns a Date with year, month and day from date and hour and minute from time,
             * with seconds zeroed. The milliseconds stay those of date. A date field at midnight
             * on day D combined with a time field at 17:45 on another day yields day D at
             * 17:45:00.
             */
            fun mergeDateAndTime(date: Date, time: Date): Date {
                    val dateCalendar = Calendar.getInstance()
                    dateCalendar.time = date
                    val dateTimeCalendar = Calendar.getInstance()
                    dateTimeCalendar.time = time

                    // The indexed assignment calls Calendar.set(year, month, day, hour, minute,
                    // second) with second = 0, reading the hour and minute from the second
                    // calendar.
                    dateCalendar[getYear(dateCalendar), getMonth(dateCalendar), getDay(dateCalendar), getHour(dateTimeCalendar), getMinutes(
                            dateTimeCalendar
                    )] = 0
                    val newTime = dateCalendar.time

                    return newTime
            }
    }
}
