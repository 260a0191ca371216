/*
 * Drives a filter-search screen. It seeds the start/end date fields, seven category switches and a
 * family-member checklist from a FilterSearch passed in the launching intent, then reacts to
 * clicks and date-picker results. On Done it rebuilds a FilterSearch from the widgets, stores it
 * as JSON in local storage and finishes with RESULT_OK. The state it relies on lives in the
 * activity: the date fields' tags hold the chosen Date objects, each FamilyMember's isIncluded
 * flag holds its checkbox state, and the recipe container's alpha marks whether the
 * member-independent categories are locked.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.galbetra.familyorganizer.Activities.FilterSearchActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.FilterSearch
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.setHour
import com.galbetra.familyorganizer.setMinute
import com.galbetra.familyorganizer.setSeconds

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class FilterSearchPresenter(val activity: FilterSearchActivity) {

    /**
     * Receives the JSON produced on Done and the tutorialSearch flag.
     */
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(activity.applicationContext)
    /**
     * Source of the family members and bitmaps shown in the checklist.
     */
    var dbDataSource = DBDataSource.getInstance(activity.applicationContext)

    /**
     * Marks the search tutorial as seen, then copies any incoming filter into the views.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        localDataSource.tutorialSearch = true
        initDefaultFilters()
    }

    private fun initDefaultFilters() {
        // With no extra under this key nothing below runs, so the views keep whatever state the
        // activity gave them.
        val filterSearch = activity.intent.getParcelableExtra<FilterSearch>("filter search")

        if (filterSearch != null) {
            val displayStartDateString = DateUtility.filterDateString(filterSearch.startDate)
            val displayEndDateString = DateUtility.filterDateString(filterSearch.endDate)

            activity.setStartDateEditTextTextAndTag(displayStartDateString, filterSearch.startDate)
            activity.setEndDateEditTextTextAndTag(displayEndDateString, filterSearch.endDate)

            activity.setCalendarSelection(filterSearch.calendarCheck)
            activity.setTodoSelection(filterSearch.todoCheck)
            activity.setRecipesSelection(filterSearch.recipesCheck)
            activity.setChecklistSelection(filterSearch.checklistCheck)
            activity.setStickyNotesSelection(filterSearch.stickyNotesCheck)
            activity.setJournalSelection(filterSearch.journalCheck)
            activity.setWalletSelection(filterSearch.walletCheck)

            if (filterSearch.familyMemberIDList.isNotEmpty()) {
                disableViews()
            }
            val familyList = getFamilyMembers(filterSearch)
            activity.changeFamilyList(familyList)
        }
    }

    /**
     * Returns every member from completed profiles, sorted with FamilyMemberOrderingComparator.
     * Both branches build the same list and differ only in isIncluded flags. For example, IDs [3,
     * 9] against a map holding 3 and 5 flag member 3, leave 5 unflagged and skip 9 because it is
     * absent from the map.
     */
    private fun getFamilyMembers(filterSearch: FilterSearch): List<FamilyMember> {
        val familyMemberHashMap = dbDataSource.allFamilyMembersAndBitmapFromCompletedProfiles
        val familyIDList = filterSearch.familyMemberIDList
        var familyList: MutableList<FamilyMember>

        if (familyIDList.size == 0) {
            familyList = familyMemberHashMap.values.toMutableList()
            familyList.sortWith(FamilyMemberOrderingComparator())
        } else {
            for (key in familyIDList) {
                if (familyMemberHashMap[key] != null) {
                    // Sets the flag on the map's own objects, so the list built next already
                    // carries it.
                    familyMemberHashMap[key]!!.isIncluded = true
                }
            }
            familyList = familyMemberHashMap.values.toMutableList()
            familyList.sortWith(FamilyMemberOrderingComparator())
        }
        return familyList
    }

    /**
     * Checking a member locks the four member-independent categories. Unchecking unlocks them only
     * once no member in the adapter list is still included. A null member leaves both the flags
     * and the tint untouched.
     */
    fun notifyPresenterOfCheckBoxClick(mMemberCheckBox: CheckBox, boolean: Boolean, familyMember: FamilyMember?) {
        if (familyMember != null) {
            familyMember.isIncluded = boolean

            if (boolean) {
                activity.removeCheckBoxTint(mMemberCheckBox)
                if (!viewsAreDisabled()) {
                    disableViews()
                }
            } else {
                activity.addCheckBoxTint(mMemberCheckBox)
                if (viewsAreDisabled() && noViewsSelected()) {
                    enableViews()
                }
            }
        }
    }

    /**
     * True when no member in the adapter list is included, including when the list is empty.
     */
    private fun noViewsSelected(): Boolean {
        for (familyMember in activity.familyRecyclerAdapter.familyMemberList) {
            if (familyMember.isIncluded) {
                return false
            }
        }
        return true
    }

    // The recipe container's alpha tells whether the member-independent categories are disabled
    private fun viewsAreDisabled(): Boolean {
        // The exact float comparison matches because disableViews passes this same 0.4f literal.
        return activity.findViewById<RelativeLayout>(R.id.recipeContainer).alpha == 0.4f
    }

    /**
     * The four switches are cleared before dimming, so a member search never carries those
     * categories into the saved filter.
     */
    private fun disableViews() {
        activity.setRecipesSelection(false)
        activity.setChecklistSelection(false)
        activity.setStickyNotesSelection(false)
        activity.setJournalSelection(false)

        activity.setRecipesContainerAlpha(0.4f)
        activity.setChecklistContainerAlpha(0.4f)
        activity.setStickyNotesContainerAlpha(0.4f)
        activity.setJournalContainerAlpha(0.4f)

        activity.setIsEnabledForViews(false)
    }

    /**
     * The switches cleared by disableViews are not turned back on here; the user must re-select
     * them.
     */
    private fun enableViews() {
        activity.setRecipesContainerAlpha(1.0f)
        activity.setChecklistContainerAlpha(1.0f)
        activity.setStickyNotesContainerAlpha(1.0f)
        activity.setJournalContainerAlpha(1.0f)

        activity.setIsEnabledForViews(true)
    }

    /**
     * Opens the picker on the Date currently held in the start field's tag.
     */
    fun notifyPresenterOfStartDateEditTextClick() {
        val startDateCalendar = getCalendarInstance(activity.getStartDateEditTextTag())
        val type = AppConstants.EditTextType.startDate
        activity.openDatePickerDialog(getYear(startDateCalendar),
                getMonth(startDateCalendar), getDay(startDateCalendar), type)
    }

    /**
     * Same as the start field, but seeded from the end field's tag.
     */
    fun notifyPresenterOfEndDateEditTextClick() {
        val endDateCalendar = getCalendarInstance(activity.getEndDateEditTextTag())
        val type = AppConstants.EditTextType.endDate

        activity.openDatePickerDialog(getYear(endDateCalendar),
                getMonth(endDateCalendar), getDay(endDateCalendar), type)
    }

    /**
     * The picked day is set at midnight with zero milliseconds. refactorDatesIfNeeded then adjusts
     * the two Date objects in place, so the display strings must be formatted after that call.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, monthOfYear: Int, dayOfMonth: Int, editTextType: AppConstants.EditTextType) {
        val calendar = Calendar.getInstance()

        when (editTextType.value) {
            AppConstants.EditTextType.startDate.value -> {
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                calendar[Calendar.MILLISECOND] = 0
                val startDate = calendar.time

                // The end date is also truncated to midnight. Picking the same day for both
                // therefore produces equal Dates, which triggers the end-of-day adjustment.
                val endDateCalendar = getCalendarInstance(activity.getEndDateEditTextTag())
                setHour(endDateCalendar, 0)
                setMinute(endDateCalendar, 0)
                setSeconds(endDateCalendar, 0)
                endDateCalendar[Calendar.MILLISECOND] = 0
                val endDate = endDateCalendar.time

                refactorDatesIfNeeded(editTextType, startDate, endDate)

                val displayStartDateString = DateUtility.filterDateString(startDate)
                val displayEndDateString = DateUtility.filterDateString(endDate)
                activity.setStartDateEditTextTextAndTag(displayStartDateString, startDate)
                activity.setEndDateEditTextTextAndTag(displayEndDateString, endDate)
            }

            AppConstants.EditTextType.endDate.value -> {
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                calendar[Calendar.MILLISECOND] = 0
                // This is the tag's own Date object, not truncated. Any in-place adjustment
                // changes it before it is stored back.
                val startDate = activity.getStartDateEditTextTag()
                val endDate = calendar.time

                refactorDatesIfNeeded(editTextType, startDate, endDate)

                val displayStartDateString = DateUtility.filterDateString(startDate)
                val displayEndDateString = DateUtility.filterDateString(endDate)

                activity.setStartDateEditTextTextAndTag(displayStartDateString, startDate)
                activity.setEndDateEditTextTextAndTag(displayEndDateString, endDate)
            }
        }
    }

    // Keeps the range valid in place: if the dates cross, the other date is moved a week away from
    // the edited one; if they are equal, the end is moved to the last second of that day.
    private fun refactorDatesIfNeeded(textType: AppConstants.EditTextType, startGMT: Date, endGMT: Date) {
        // For example, a start of day 10 against an end of day 5, edited on start, moves the end
        // to day 10 at start's hour and end's minutes, then adds 7 days to give day 17. Editing
        // the end instead moves the start 7 days before the end.
        if (startGMT.after(endGMT)) {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            startCalendar.timeInMillis = startGMT.time
            endCalendar.timeInMillis = endGMT.time

            when (textType.value) {
                AppConstants.EditTextType.startDate.value -> {
                    val year = getYear(startCalendar)
                    val month = getMonth(startCalendar)
                    val day = getDay(startCalendar)
                    val hour = getHour(startCalendar)

                    // Only year through minute are set, so the seconds and milliseconds carried
                    // over from endGMT stay unchanged.
                    endCalendar.set(year, month, day, hour, getMinutes(endCalendar))
                    endCalendar.add(Calendar.DATE, 7)
                }

                AppConstants.EditTextType.endDate.value -> {
                    val year = getYear(endCalendar)
                    val month = getMonth(endCalendar)
                    val day = getDay(endCalendar)
                    val hour = getHour(endCalendar)

                    startCalendar.set(year, month, day, hour, getMinutes(startCalendar))
                    startCalendar.add(Calendar.DATE, -7)
                }
             }

            // Writing back through the Date setters is how the caller sees the result, because the
            // parameters themselves cannot be reassigned.
            startGMT.time = startCalendar.timeInMillis
            endGMT.time = endCalendar.timeInMillis

        } else if (startGMT == endGMT) {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            startCalendar.timeInMillis = startGMT.time
            endCalendar.timeInMillis = endGMT.time

            // Both at midnight on the same day becomes a range from 00:00:00 to 23:59:59 of that
            // day. Milliseconds keep endGMT's value, which the callers above set to zero.
            endCalendar.set(getYear(startCalendar), getMonth(startCalendar), getDay(startCalendar),
                    23, 59, 59)

            // startCalendar was not modified, so the start keeps its value.
            startGMT.time = startCalendar.timeInMillis
            endGMT.time = endCalendar.timeInMillis
        }
    }

    /**
     * Each container click flips its switch by negating the switch's current checked state.
     */
    fun notifyPresenterOfCalendarContainerClick() {
        activity.setCalendarSelection(!activity.getIsCheckedForCalendarSwitch())
    }

    fun notifyPresenterOfTodoContainerClick() {
        activity.setTodoSelection(!activity.getIsCheckedForTodoSwitch())
    }

    fun notifyPresenterOfRecipeContainerClick() {
        activity.setRecipesSelection(!activity.getIsCheckedForRecipeSwitch())
    }

    fun notifyPresenterOfCheckListContainerClick() {
        activity.setChecklistSelection(!activity.getIsCheckedForCheckListSwitch())
    }

    fun notifyPresenterOfStickyNotesContainerClick() {
        activity.setStickyNotesSelection(!activity.getIsCheckedForStickyNotesSwitch())
    }

    fun notifyPresenterOfJournalContainerClick() {
        activity.setJournalSelection(!activity.getIsCheckedForJournalSwitch())
    }

    fun notifyPresenterOfWalletContainerClick() {
        activity.setWalletSelection(!activity.getIsCheckedForWalletSwitch())
    }

    /**
     * With every category off, the error is shown and the screen stays open.
     */
    fun notifyPresenterOfDonePressed() {
        if (atLeastOneCategory()) {
            val filterSearch = getFilterSearchFromUIComponents()
            // The result intent carries no extras. The filter reaches the caller only through this
            // JSON stored in localDataSource.
            val gsonFilterSearch = Gson().toJson(filterSearch)
            localDataSource.filterSearch = gsonFilterSearch

            val resultIntent = Intent()
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        } else {
            activity.displayError()
        }
    }

    /**
     * Dates come straight from the field tags. Member IDs are appended in adapter order, one per
     * included member, to the list in the new FilterSearch.
     */
    private fun getFilterSearchFromUIComponents(): FilterSearch {
        val filterSearch = FilterSearch()
        filterSearch.startDate = activity.getStartDateEditTextTag()
        filterSearch.endDate = activity.getEndDateEditTextTag()
        filterSearch.calendarCheck = activity.getIsCheckedForCalendarSwitch()
        filterSearch.todoCheck = activity.getIsCheckedForTodoSwitch()
        filterSearch.recipesCheck = activity.getIsCheckedForRecipeSwitch()
        filterSearch.checklistCheck = activity.getIsCheckedForCheckListSwitch()
        filterSearch.stickyNotesCheck = activity.getIsCheckedForStickyNotesSwitch()
        filterSearch.journalCheck = activity.getIsCheckedForJournalSwitch()
        filterSearch.walletCheck = activity.getIsCheckedForWalletSwitch()

        val familyList = activity.familyRecyclerAdapter.familyMemberList
        val familyMemberListIncluded = ArrayList<FamilyMember>()

        for (familyMember in familyList) {
            if (familyMember.isIncluded) {
                familyMemberListIncluded.add(familyMember)
            }
        }

        for (familyMember in familyMemberListIncluded) {
            filterSearch.familyMemberIDList.add(familyMember._id)
        }

        return filterSearch
    }

    /**
     * Nothing is written to local storage, so any previously saved filter stays as it was.
     */
    fun notifyPresenterOfCancelPressed() {
        val resultIntent = Intent()
        activity.setResult(Activity.RESULT_CANCELED, resultIntent)
        activity.finish()
    }

    /**
     * True when at least one of the seven category switches is checked; member selection is not
     * considered.
     */
    private fun atLeastOneCategory(): Boolean {
        return (activity.getIsCheckedForCalendarSwitch() || activity.getIsCheckedForTodoSwitch() ||
                activity.getIsCheckedForRecipeSwitch() || activity.getIsCheckedForCheckListSwitch() ||
                activity.getIsCheckedForStickyNotesSwitch() || activity.getIsCheckedForJournalSwitch() || activity.getIsCheckedForWalletSwitch())
    }
}
