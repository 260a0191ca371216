package com.galbetra.familyorganizer.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.AppConstants.ReminderType
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Billing.BillingSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.FamilyNotificationManager
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.ReminderNotificationBroadcastReceiver
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface
import com.galbetra.familyorganizer.Models.AgendaDateHeaderModel
import com.galbetra.familyorganizer.Models.CalendarDayDataModel
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.JournalDateData
import com.galbetra.familyorganizer.Models.JournalDateDataInterface
import com.galbetra.familyorganizer.Models.JournalDateDataSeparator
import com.galbetra.familyorganizer.Models.PurchaseModel
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.Presenter.CalendarPopUpPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.Random

/**
 * Declared as an object with no properties, so calls exchange data only through their arguments
 * and return values.
 */
object DateDataGenerator {

    /**
     * Builds one JournalDateData per day over the span CgUtils.addYearsToDate gives for -10 and
     * +10 years around date, with a JournalDateDataSeparator inserted ahead of every day that
     * falls on the 1st, and pairs the list with the index of today's entry. Today is the device's
     * current date, not the date argument, and the index stays 0 when today falls outside the
     * span. The first month gets no separator unless the start itself is a 1st; for a start on the
     * 15th the first separator sits before the next month's 1st.
     */
    fun generateJournalDateData(date: Date): Pair<ArrayList<JournalDateDataInterface>, Int> {
        val now = Calendar.getInstance()
        val yearsToGoBack = -10;
        val retrieveFutureYears = 10;

        val startDate = CgUtils.addYearsToDate(date, yearsToGoBack)
        val endDate = CgUtils.addYearsToDate(date, retrieveFutureYears)

        // The loop emits exactly numDays day entries starting at startDate, so whether the end
        // date itself appears depends on how DateUtility.calculateDaysBetween counts.
        val numDays = DateUtility.calculateDaysBetween(startDate, endDate)
        var retData = Pair(ArrayList<JournalDateDataInterface>(), 0)
        var dateList = retData.first
        var currentDateIndex = 0
        // Single cursor for the walk; it advances one day only at the end of each pass, so every
        // read within a pass sees the same day.
        val iteratingCal = startDate.getCalendarInstance()
        for (i in 0 until numDays) {
            val year = iteratingCal.getYear()
            val month = iteratingCal.getMonth()
            val day = iteratingCal.getDay()
            // The separator is added before the day model, so it sits directly above the 1st, and
            // the later size - 1 still points at the day entry rather than at the separator.
            if (day == 1) {
                val separatorModel = JournalDateDataSeparator(month, year)
                dateList.add(separatorModel)
            }
            val model = JournalDateData(day, month, year)
            dateList.add(model)
            val dayNow = iteratingCal.getDay()
            val monthNow = iteratingCal.getMonth()
            val yearNow = iteratingCal.getYear()
            // Compared against now, captured once before the loop, so a walk that runs across
            // midnight still matches the day it started on.
            if (dayNow == now.getDay() && monthNow == now.getMonth() && yearNow == now.getYear()) {
                currentDateIndex = dateList.size - 1
            }
            iteratingCal.add(Calendar.DATE,1)
        }
        return Pair(dateList, currentDateIndex)
    }

    /**
     * Returns the length of a month given as a 0-based Calendar.MONTH value (0 = January, 1 =
     * February). February has 29 days when the year divides by 400, or by 4 but not by 100: a year
     * divisible by 100 but not by 400 gives 28, one divisible by 400 gives 29. Any month outside
     * 0..11 falls through the when and yields 0.
     */
    private fun numbDaysInMonth(month: Int, year: Int): Int {
        var numDays = 0
        when (month) {
            0, 2, 4, 6, 7, 9, 11 -> numDays = 31
            3, 5, 8, 10 -> numDays = 30
            1 -> {
                if (year % 400 == 0) {
                    numDays = 29
                } else if (year % 4 == 0 && year % 100 != 0) {
                    numDays = 29
                } else {
                    numDays = 28
                }
            }
        }
        return numDays
    }

    /**
     * Emits one AgendaDateHeaderModel per day from startDate, stepping a day at a time while the
     * cursor's instant is before endDate. The cursor keeps startDate's time of day, so with a
     * start at midnight and an end at the last millisecond of a day that end day is included,
     * while an end exactly at midnight excludes its day. An endDate not after startDate gives an
     * empty list. The model takes month, day, year in that order, with month 0-based.
     */
    fun generateAgendaDateDataBetweenDates(startDate: Date, endDate: Date): MutableList<AgendaDateDataInterface> {
        val dList = ArrayList<AgendaDateDataInterface>()

        val iterationDate = startDate.getCalendarInstance()
        // endDate's Calendar is rebuilt on each pass; only its millisecond instant is compared.
        while (iterationDate.time.time < endDate.getCalendarInstance().time.time) {
            val month = iterationDate.get(Calendar.MONTH)
            val day = iterationDate.get(Calendar.DAY_OF_MONTH)
            val year = iterationDate.get(Calendar.YEAR)
            val date = AgendaDateHeaderModel(month, day, year)
            dList.add(date)
            iterationDate.add(Calendar.DATE, 1)
        }

        return dList
    }

    /**
     * Moves to the 1st of date's month, then back to the Sunday on or before it. Calendar numbers
     * DAY_OF_WEEK from 1 for Sunday, so adding 1 - DAY_OF_WEEK steps back that many days: a 1st on
     * a Wednesday (4) moves back 3 days. For add, DAY_OF_WEEK behaves like DATE.
     */
    fun generateStartEndDatesForInitialAgenda(date: Date, initialMonths: Int): Pair<Date, Date> {
        val cal = date.getCalendarInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1)

        cal.add(Calendar.DAY_OF_WEEK, 1 - cal.get(Calendar.DAY_OF_WEEK))
        val startDate = cal.time
        // With initialMonths = 1 the end is 41 days after the start, so the range covers six full
        // weeks (42 days) once widened to end of day; with 2 it is 82 days after, 83 days in all.
        // The start is then pulled to CgUtils.midnight and the end stretched by CgUtils.endOfDay.
        cal.add(Calendar.DATE, (41 * initialMonths))
        val endDate = cal.time

        val startDateMidnight = CgUtils.midnight(startDate)
        val endDateEndOfDay = CgUtils.endOfDay(endDate)

        return Pair(startDateMidnight, endDateEndOfDay)
    }

    /**
     * Snaps rightDate to the 1st of a month and returns the range from the week start of that
     * month to 41 days after the week start of the month monthsToRetrieveAfter - 1 later, widened
     * to midnight and end of day. With monthsToRetrieveAfter = 3 from anchor month M, the range
     * runs from the week holding M's 1st to the end of the 42-day block that begins in the week
     * holding the 1st of M + 2.
     */
    fun generateStartEndDatesForAfterAgenda(rightDate: Date, monthsToRetrieveAfter: Int): Pair<Date, Date> {
        val dateToAddFrom: Date

        // Any day but the 1st gets 15 days added and is then set to the 1st, which rounds to the
        // nearer month start: in a 31-day month the 16th stays in its month (16 + 15 = 31) while
        // the 17th moves to the next month's 1st.
        if (rightDate.getCalendarInstance().getDay() != 1) {
            val retrieveFromCheckingDate = rightDate.getCalendarInstance()
            retrieveFromCheckingDate.add(Calendar.DATE, 15)
            retrieveFromCheckingDate.set(Calendar.DAY_OF_MONTH, 1)
            dateToAddFrom = retrieveFromCheckingDate.time
        }
        else {
            dateToAddFrom = rightDate
        }

        val startDateBase = CgUtils.getFirstDateOfWeekFrom(dateToAddFrom)
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(CgUtils.addMonthsToDate(dateToAddFrom, monthsToRetrieveAfter - 1))
        val endDate = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        val startDateMidnight = CgUtils.midnight(startDateBase)
        val endDateEndOfDay = CgUtils.endOfDay(endDate)

        return Pair(startDateMidnight, endDateEndOfDay)
    }

    /**
     * Mirror of the after range: from the week holding the 1st of the month monthsToRetrieveBefore
     * months back, to 41 days after the week start of the month just before the snapped anchor.
     * That last 42-day block starts in the previous month's first week, so it runs into the anchor
     * month and can overlap the range generateStartEndDatesForAfterAgenda returns for the same
     * anchor.
     */
    fun generateStartEndDatesForBeforeAgenda(leftDate: Date, monthsToRetrieveBefore: Int): Pair<Date, Date> {
        val dateToAddFrom: Date
        // Same rounding to the nearer month start as in the after range.
        if (leftDate.getCalendarInstance().getDay() != 1) {
            val retrieveFromCheckingDate = leftDate.getCalendarInstance()
            retrieveFromCheckingDate.add(Calendar.DATE, 15)
            retrieveFromCheckingDate.set(Calendar.DAY_OF_MONTH, 1)
            dateToAddFrom = retrieveFromCheckingDate.time
        }
        else {
            dateToAddFrom = leftDate
        }

        val startDateBase = CgUtils.getFirstDateOfWeekFrom(CgUtils.addMonthsToDate(dateToAddFrom, -monthsToRetrieveBefore))
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(CgUtils.addMonthsToDate(dateToAddFrom, -1))
        val endDate = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        val startDateMidnight = CgUtils.midnight(startDateBase)
        val endDateEndOfDay = CgUtils.endOfDay(endDate)

        return Pair(startDateMidnight, endDateEndOfDay)
    }

    /**
     * Returns monthsToRetrieveBefore CalendarMonthDataModels, oldest first, ending with the month
     * before the snapped anchor. The anchor rounds to the nearer 1st as in the agenda ranges: the
     * 20th of a 31-day month snaps to next month's 1st, so with 2 months the result covers the
     * anchor's own month and the one before it. Zero or a negative count gives an empty list.
     */
    fun generateCalendarMonthDataBefore(date: Date, monthsToRetrieveBefore: Int): MutableList<CalendarMonthDataModel> {
        val cal = date.getCalendarInstance();
        cal.add(Calendar.DATE, 15)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val dateInMiddleOfCalendarMonth = cal.time

        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val currentCal = Calendar.getInstance()
        currentCal.time = dateInMiddleOfCalendarMonth
        currentCal.add(Calendar.MONTH, -monthsToRetrieveBefore)

        for (i in 0 until monthsToRetrieveBefore) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Unlike the popup and initial After builders, this list starts at the snapped month itself
     * rather than the month after it: the 10th snaps to its own 1st, so the first model is the
     * anchor's own month.
     */
    fun generateCalendarMonthDataAfter(date: Date, monthsToRetrieveAfter: Int): MutableList<CalendarMonthDataModel> {
        val cal = date.getCalendarInstance();
        cal.add(Calendar.DATE, 15)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val dateInMiddleOfCalendarMonth = cal.time

        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val currentCal = Calendar.getInstance()
        currentCal.time = dateInMiddleOfCalendarMonth

        for (i in 0 until monthsToRetrieveAfter) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Covers the same months as generateCalendarPopUpMonthDataAfter, from one month after date to
     * MONTHS_TO_RETRIEVE months after, ending 41 days past the week start of the last one. Unlike
     * the agenda ranges, neither end is moved to midnight or end of day, and date is not rounded
     * to a 1st first.
     */
    fun generateCalendarStartEndDatesAfter(date: Date): Pair<Date, Date> {
        val startMonthForDayModelCreation = CgUtils.addMonthsToDate(date, 1)
        val endMonthForDayModelCreation =
            CgUtils.addMonthsToDate(date, CalendarPopUpPresenter.MONTHS_TO_RETRIEVE)

        val startDateBase = CgUtils.getFirstDateOfWeekFrom(startMonthForDayModelCreation)
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(endMonthForDayModelCreation)
        val endDateForDay = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        return Pair(startDateBase, endDateForDay)
    }

    /**
     * Returns CalendarPopUpPresenter.MONTHS_TO_RETRIEVE months ending with the month before date,
     * oldest first.
     */
    fun generateCalendarPopUpMonthDataBefore(date: Date): MutableList<CalendarMonthDataModel> {
        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val numberMonthsToRetrieve = CalendarPopUpPresenter.MONTHS_TO_RETRIEVE
        val currentCal = Calendar.getInstance()
        currentCal.time = date
        // Only MONTH and YEAR are read from the cursor, so day clamping by Calendar.add (the 31st
        // moved into a 30-day month becomes the 30th) never changes which months are produced.
        currentCal.add(Calendar.MONTH, -numberMonthsToRetrieve)

        for (i in 0 until numberMonthsToRetrieve) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Returns MONTHS_TO_RETRIEVE months beginning with the month after date, the same months
     * generateCalendarStartEndDatesAfter spans.
     */
    fun generateCalendarPopUpMonthDataAfter(date: Date): MutableList<CalendarMonthDataModel> {
        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val numberMonthsToRetrieve = CalendarPopUpPresenter.MONTHS_TO_RETRIEVE
        val currentCal = Calendar.getInstance()
        currentCal.time = date
        currentCal.add(Calendar.MONTH, 1)

        for (i in 0 until numberMonthsToRetrieve) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Range for the months generateCalendarInitalMonthDataBefore builds: from
     * NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD months before date to the end of the 42-day
     * block starting in the week of the month before date.
     */
    fun generateCalendarInitalStartEndDatesBefore(date: Date): Pair<Date, Date> {
        val startMonthForDayModelCreation = CgUtils.addMonthsToDate(date, -CalendarPopUpPresenter.NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD)
        val endMonthForDayModelCreation = CgUtils.addMonthsToDate(date, -1)
        val startDateBase = CgUtils.getFirstDateOfWeekFrom(startMonthForDayModelCreation)
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(endMonthForDayModelCreation)
        val endDateForDay = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        return Pair(startDateBase, endDateForDay)
    }

    /**
     * Counterpart for generateCalendarInitalMonthDataAfter: from the week of the month after date
     * to 41 days past the week start of the month NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD
     * months ahead.
     */
    fun generateCalendarInitalStartEndDatesAfter(date: Date): Pair<Date, Date> {
        val startMonthForDayModelCreation = CgUtils.addMonthsToDate(date, 1)
        val endMonthForDayModelCreation =
            CgUtils.addMonthsToDate(date, CalendarPopUpPresenter.NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD)
        val startDateBase = CgUtils.getFirstDateOfWeekFrom(startMonthForDayModelCreation)
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(endMonthForDayModelCreation)
        val endDateForDay = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        return Pair(startDateBase, endDateForDay)
    }

    /**
     * Returns NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD months ending just before date's month;
     * together with generateInitialCalendarSingleMonthData for date's month and
     * generateCalendarInitalMonthDataAfter, the three lists form a gapless run with equal counts
     * on each side of date.
     */
    fun generateCalendarInitalMonthDataBefore(date: Date): MutableList<CalendarMonthDataModel> {
        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val numberMonthsToRetrieve = CalendarPopUpPresenter.NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD
        val currentCal = Calendar.getInstance()
        currentCal.time = date
        currentCal.add(Calendar.MONTH, -numberMonthsToRetrieve)

        for (i in 0 until numberMonthsToRetrieve) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Starts at the month after date, continuing the run described for
     * generateCalendarInitalMonthDataBefore.
     */
    fun generateCalendarInitalMonthDataAfter(date: Date): MutableList<CalendarMonthDataModel> {
        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val numberMonthsToRetrieve = CalendarPopUpPresenter.NUM_ITEMS_ON_SIDE_ON_INITAL_BACKGROUND_LOAD
        val currentCal = Calendar.getInstance()
        currentCal.time = date
        currentCal.add(Calendar.MONTH, 1)

        for (i in 0 until numberMonthsToRetrieve) {
            val month = currentCal.get(Calendar.MONTH)
            val year = currentCal.get(Calendar.YEAR)

            val calMonthModel = CalendarMonthDataModel(month, year)
            calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
            calendarMonthDataList.add(calMonthModel)
            currentCal.add(Calendar.MONTH, 1)
        }

        return calendarMonthDataList
    }

    /**
     * Range matching generateCalendarPopUpMonthDataBefore: MONTHS_TO_RETRIEVE months back through
     * the 42-day block of the month before date.
     */
    fun generateCalendarPopUpStartEndDatesBefore(date: Date): Pair<Date, Date> {
        val startMonthForDayModelCreation =
            CgUtils.addMonthsToDate(date, -CalendarPopUpPresenter.MONTHS_TO_RETRIEVE)
        val endMonthForDayModelCreation = CgUtils.addMonthsToDate(date, -1)
        val startDateBase = CgUtils.getFirstDateOfWeekFrom(startMonthForDayModelCreation)
        val endDateBase = CgUtils.getFirstDateOfWeekFrom(endMonthForDayModelCreation)
        val endDateForDay = CgUtils.addDaysToDate(endDateBase, 6 * 7 - 1)

        return Pair(startDateBase, endDateForDay)
    }

    /**
     * Returns a one-element list holding date's own month with its filled day grid.
     */
    fun generateInitialCalendarSingleMonthData(date: Date): MutableList<CalendarMonthDataModel> {
        val calendarMonthDataList = ArrayList<CalendarMonthDataModel>()
        val currentCal = Calendar.getInstance()
        currentCal.time = date

        val month = currentCal.get(Calendar.MONTH)
        val year = currentCal.get(Calendar.YEAR)

        val calMonthModel = CalendarMonthDataModel(month, year)
        calMonthModel.calendarDayDataList = generateCalendarPopUpDaysData(month, year)
        calendarMonthDataList.add(calMonthModel)

        return calendarMonthDataList
    }

    /**
     * Fills the 42 cells (six weeks of seven) shown for a month, starting at the Sunday on or
     * before the 1st and running into the next month as needed. Example: if the 1st is a Thursday
     * (DAY_OF_WEEK 5), the grid starts 4 days earlier in the previous month. Each cell keeps its
     * own 0-based month and its year, so cells outside the requested month can be told apart.
     */
    private fun generateCalendarPopUpDaysData(month: Int, year: Int): MutableList<CalendarDayDataModel> {
        val dayDataList = ArrayList<CalendarDayDataModel>()

        val beginningOfTheMonth = Calendar.getInstance()
        // getInstance carries the current time of day, but only date fields are read below.
        beginningOfTheMonth.set(year, month, 1)
        beginningOfTheMonth.add(Calendar.DATE,1 - beginningOfTheMonth.get(Calendar.DAY_OF_WEEK))

        // 1 until 43 runs 42 times; the loop's month, day and year shadow the parameters.
        for (i in 1 until 43) {
            val month = beginningOfTheMonth.get(Calendar.MONTH)
            val day = beginningOfTheMonth.get(Calendar.DAY_OF_MONTH)
            val year = beginningOfTheMonth.get(Calendar.YEAR)

            val dataModel = CalendarDayDataModel(month, day, year)
            dayDataList.add(dataModel)
            beginningOfTheMonth.add(Calendar.DATE,1)
        }

        return dayDataList
    }

    /**
     * Builds the label for a reminder interval: an out-of-range intervalType returns an empty
     * string, types 0 and 1 get the bare entry from AppConstants.displayReminderTypes, and other
     * types get the amount and a space before it. Example: interval 15 with type 2 gives 15, a
     * space, then displayReminderTypes[2].
     */
    fun generateReminderDisplayText(interval: Int, intervalType: Int): String {
        if (intervalType < 0 || intervalType >= AppConstants.displayReminderTypes.size) {
            return ""
        }
        return "${getLeftDisplayReminderString(interval, intervalType)}${AppConstants.displayReminderTypes[intervalType]}"
    }

    /**
     * Types 0 and 1 carry no amount, matching reminderNotificationOffsetTime where 0 yields no
     * time and 1 the given time itself.
     */
    private fun getLeftDisplayReminderString(reminderAmount: Int, reminderType: Int): String =
        when (reminderType) {
            0, 1 -> ""
            else -> "$reminderAmount "
        }

    /**
     * Lists the monthly repeat choices that fit date, each a SpinnerAdapterData whose
     * intervalType, interval and interval2 later drive generateNextMonthlyDate. Up to four options
     * appear, in this order: fixed day, last day, numbered weekday, last weekday.
     */
    fun generateIntervalOptionsForMonth(date: Date): MutableList<SpinnerAdapterData> {
        val operations = mutableListOf<SpinnerAdapterData>()

        val calendar = date.getCalendarInstance()
        val dayOfTheMonth = calendar.getDay()
        val suffix = DateUtility.getDateSuffix(calendar.getDay())

        // Days 29 to 31 get no fixed-day option; on the last day of a month the last-day option is
        // offered instead, so the 30th of a 30-day month gets that one while the 29th of a 31-day
        // month gets neither.
        if (dayOfTheMonth < 29) {
            val model = SpinnerAdapterData()
            model.spinnerText = "${dayOfTheMonth}$suffix of the month"
            model.intervalType = AppConstants.ScheduleRepeatIntervalType.dayOfTheMonth.ordinal
            model.interval = dayOfTheMonth
            operations += model
        }
        // getActualMaximum gives the real length of this month, for example 28 or 29 for February
        // depending on the year.
        if (dayOfTheMonth == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            val model = SpinnerAdapterData()
            model.spinnerText = "last day of the month"
            model.intervalType = AppConstants.ScheduleRepeatIntervalType.lastDayOfTheMonth.ordinal
            model.interval = 0
            operations += model
        }

        // DateUtility.weekNumber decides the numbered option; values of 5 or more get none.
        // interval2 stores Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday.
        val weekNumber = DateUtility.weekNumber(calendar.time)
        val dayOfWeekNumber = calendar.get(Calendar.DAY_OF_WEEK)
        if (weekNumber < 5) {
            val weekdayString = DateUtility.dayOfWeek(calendar)
            val weekSuffix = DateUtility.getDateSuffix(weekNumber)
            val model = SpinnerAdapterData()
            model.spinnerText = "$weekNumber$weekSuffix $weekdayString of the month"
            model.intervalType = AppConstants.ScheduleRepeatIntervalType.weekOfTheMonth.ordinal
            model.interval = weekNumber
            model.interval2 = dayOfWeekNumber
            operations += model
        }

        // If the same weekday one week later falls in another month, date is the last such weekday
        // of its month.
        val dateNextWeek = date.getCalendarInstance()
        dateNextWeek.add(Calendar.WEEK_OF_YEAR,1)
        if (calendar.getMonth() != dateNextWeek.getMonth()) {
            val weekdayName = DateUtility.dayOfWeek(calendar)
            val model = SpinnerAdapterData()
            model.spinnerText = "last $weekdayName of the month"
            model.intervalType = AppConstants.ScheduleRepeatIntervalType.lastWeekdayOfTheMonth.ordinal
            model.interval = weekNumber
            model.interval2 = dayOfWeekNumber
            operations += model
        }

        return operations
    }

    /**
     * Yearly counterpart of generateIntervalOptionsForMonth. The fixed-date option is always
     * present, including for days 29 to 31, and stores the day in interval and the 1-based month
     * in interval2; the weekday options use the same tests as the monthly list and store
     * weekNumber and DAY_OF_WEEK instead.
     */
    fun generateIntervalOptionsForYear(date: Date): MutableList<SpinnerAdapterData> {
        val operations = mutableListOf<SpinnerAdapterData>()

        val calendar = date.getCalendarInstance()
        // Shifted to 1-based for DateUtility.monthString and for interval2 of the fixed-date
        // option.
        val month = calendar.getMonth() + 1
        val dayOfTheMonth = calendar.getDay()
        val monthName = DateUtility.monthString(month)
        val dayOfMonthSuffix = DateUtility.getDateSuffix(calendar.getDay())

        val model1 = SpinnerAdapterData()
        model1.spinnerText = "$dayOfTheMonth$dayOfMonthSuffix of $monthName"
        model1.intervalType = AppConstants.ScheduleRepeatIntervalType.dayOfTheMonthOfTheYear.ordinal
        model1.interval = dayOfTheMonth
        model1.interval2 = month
        operations += model1

        val weekNumber = DateUtility.weekNumber(calendar.time)
        val weekNumberSuffix = DateUtility.getDateSuffix(weekNumber)
        val dayOfWeekNumber = calendar.get(Calendar.DAY_OF_WEEK)
        val dayOfWeekName = DateUtility.dayOfWeek(calendar)

        if (weekNumber < 5) {
            val model1 = SpinnerAdapterData()
            model1.spinnerText = "$weekNumber$weekNumberSuffix $dayOfWeekName of $monthName"
            model1.intervalType = AppConstants.ScheduleRepeatIntervalType.weekdayOfTheMonthOfTheYear.ordinal
            model1.interval = weekNumber
            model1.interval2 = dayOfWeekNumber
            operations += model1
        }

        val dateNextWeek = date.getCalendarInstance()
        dateNextWeek.add(Calendar.WEEK_OF_YEAR, 1)
        if (calendar.getMonth() != dateNextWeek.getMonth()) {
            val model1 = SpinnerAdapterData()
            model1.spinnerText = "last $dayOfWeekName of $monthName"
            model1.intervalType =
                AppConstants.ScheduleRepeatIntervalType.lastWeekdayOfTheMonthOfTheYear.ordinal
            model1.interval = weekNumber
            model1.interval2 = dayOfWeekNumber
            operations += model1
        }

        return operations
    }

    /**
     * Computes the next yearly due date from baseDate, starting at
     * CgUtils.addYearsToDate(baseDate, 1). The fixed-date type returns that date unchanged and
     * reads neither interval nor interval2; the weekday type picks the interval-th interval2
     * weekday in that month; the last-weekday type passes only interval2 to CgUtils. The two
     * weekday types then take hour, minute and second from repeatStartDate. Any other intervalType
     * returns null, which completedTodoGenerator treats as the end of the series.
     */
    fun generateNextYearlyDate(
        intervalType: Int, interval: Int, interval2: Int, baseDate: Date
    ): Date? {
        val cal  = GregorianCalendar()
        val repeatStartDate = CgUtils.addYearsToDate(baseDate, 1)

        val nextDueDate: Date?
        if (intervalType == AppConstants.ScheduleRepeatIntervalType.dayOfTheMonthOfTheYear.ordinal) {
            nextDueDate = repeatStartDate
        }
        else if (intervalType == AppConstants.ScheduleRepeatIntervalType.weekdayOfTheMonthOfTheYear.ordinal) {
            cal.setTime(repeatStartDate)
            // interval is the occurrence of the weekday in the month and interval2 the day of the
            // week. The default lenient calendar rolls out-of-range combinations into a
            // neighbouring month.
            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, interval)
            cal.set(Calendar.DAY_OF_WEEK, interval2)
            val nextWeekDate = cal.getTime()
            val newDueCal = Calendar.getInstance()
            newDueCal.setTime(nextWeekDate)
            val baseCal = Calendar.getInstance()
            baseCal.setTime(repeatStartDate)
            // set(year, month, day, hour, minute, second) leaves MILLISECOND as it was on the
            // weekday date.
            newDueCal.set(newDueCal.get(Calendar.YEAR), newDueCal.get(Calendar.MONTH), newDueCal.get(Calendar.DAY_OF_MONTH),
                baseCal.get(Calendar.HOUR_OF_DAY), baseCal.get(Calendar.MINUTE), baseCal.get(Calendar.SECOND))
            nextDueDate = newDueCal.getTime()
        }
        else if (intervalType ==
            AppConstants.ScheduleRepeatIntervalType.lastWeekdayOfTheMonthOfTheYear.ordinal) {
            val lastWeekOfMonth =
                CgUtils.getLastDateOfWeekFromWeekdayOfYear(repeatStartDate, interval2)

            val newDueCal = Calendar.getInstance()
            newDueCal.setTime(lastWeekOfMonth)
            val baseCal = Calendar.getInstance()
            baseCal.setTime(repeatStartDate)
            newDueCal.set(newDueCal.get(Calendar.YEAR), newDueCal.get(Calendar.MONTH), newDueCal.get(Calendar.DAY_OF_MONTH),
                baseCal.get(Calendar.HOUR_OF_DAY), baseCal.get(Calendar.MINUTE), baseCal.get(Calendar.SECOND))
            nextDueDate = newDueCal.getTime()
        }
        else {
            nextDueDate = null
        }
        return nextDueDate
    }

    /**
     * Computes the next monthly due date from baseDate, starting at
     * CgUtils.addMonthsToDate(baseDate, 1), and finally gives the chosen day repeatStartDate's
     * hour, minute and second. Any intervalType other than the four monthly ones returns null.
     */
    fun generateNextMonthlyDate(
        intervalType: Int, interval: Int, interval2: Int, baseDate: Date
    ): Date? {
        val cal  = GregorianCalendar()
        val repeatStartDate = CgUtils.addMonthsToDate(baseDate, 1)

        val nextDueDate: Date?
        if (intervalType == AppConstants.ScheduleRepeatIntervalType.dayOfTheMonth.ordinal) {
            // Of this reset only MILLISECOND = 0 reaches the result, because the final step copies
            // hour, minute and second back from repeatStartDate.
            val dueCal = Calendar.getInstance()
            dueCal.time = repeatStartDate
            dueCal.set(Calendar.HOUR_OF_DAY, 0)
            dueCal.set(Calendar.MINUTE, 0)
            dueCal.set(Calendar.SECOND, 0)
            dueCal.set(Calendar.MILLISECOND, 0)
            nextDueDate = dueCal.time
        }
        else if (intervalType ==
            AppConstants.ScheduleRepeatIntervalType.lastDayOfTheMonth.ordinal) {
            // The day comes from CgUtils.getLastDateOfMonthFor; its time of day is replaced in the
            // final step.
            nextDueDate = CgUtils.getLastDateOfMonthFor(repeatStartDate)
        }
        else if (intervalType ==
            AppConstants.ScheduleRepeatIntervalType.weekOfTheMonth.ordinal) {
            // Counts matching weekdays from the first of the month until the requested one is reached
            var week = 0
            val dueCal = repeatStartDate.getCalendarInstance()
            dueCal.time = repeatStartDate
            dueCal.set(Calendar.DAY_OF_MONTH, 1)
            // Example with interval 2 and interval2 3 (Tuesday): a 1st on a Tuesday counts as the
            // first, so the loop stops on the 8th; with a 1st on a Thursday the Tuesdays on the
            // 6th and 13th are counted and it stops on the 13th. An interval of 0 or less returns
            // the 1st.
            if (dueCal.get(Calendar.DAY_OF_WEEK) == interval2) {
                week = 1
            }
            // The loop ends only on a match and ignores month ends, so interval2 must be 1..7
            // whenever interval is at least 1, and an occurrence the month lacks, such as a fifth
            // Tuesday, lands in the following month.
            while (week < interval) {
                dueCal.add(Calendar.DATE, 1)
                if (dueCal.get(Calendar.DAY_OF_WEEK) == interval2) {
                    week++
                }
            }
            nextDueDate = dueCal.time
        }
        else if (intervalType ==
            AppConstants.ScheduleRepeatIntervalType.lastWeekdayOfTheMonth.ordinal) {
            cal.setTime(repeatStartDate)
            val lastWeekOfMonth =
                CgUtils.getLastDateOfWeekFromWeekday(repeatStartDate, interval2)
            nextDueDate = lastWeekOfMonth
        }
        else {
            nextDueDate = null
        }

        // Applies to every branch: the chosen day keeps its date but takes hour, minute and second
        // from repeatStartDate, so the due time of day carries from month to month.
        if (nextDueDate != null) {
            val newDueCal = Calendar.getInstance()
            newDueCal.setTime(nextDueDate)
            val baseCal = Calendar.getInstance()
            baseCal.setTime(repeatStartDate)
            newDueCal.set(newDueCal.get(Calendar.YEAR), newDueCal.get(Calendar.MONTH), newDueCal.get(Calendar.DAY_OF_MONTH),
                baseCal.get(Calendar.HOUR_OF_DAY), baseCal.get(Calendar.MINUTE), baseCal.get(Calendar.SECOND))
            return newDueCal.getTime()
        }
        return null
    }

    /**
     * Finds the first day after baseDate whose weekday bit, as given by
     * AppConstants.repeatWeekdays, is set in the mask interval. i counts 7 down to 0, so baseDate
     * + 1 through baseDate + 8 are tested and baseDate itself never is; a mask holding only
     * baseDate's own weekday bit yields baseDate + 7. A mask matching no weekday returns null.
     */
    fun generateNextWeeklyDate(interval: Int, baseDate: Date): Date? {
        var nextDueDate: Date? = null
        val mCalendar = GregorianCalendar()
        var repeatUntilWeekDate = baseDate
        var i = 7
        while (nextDueDate == null && i >= 0) {
            repeatUntilWeekDate = CgUtils.addDaysToDate(repeatUntilWeekDate, 1)
            mCalendar.time = repeatUntilWeekDate
            val weekDay  = mCalendar.get(Calendar.DAY_OF_WEEK)
            val result = AppConstants.repeatWeekdays(weekDay).value

            if ((result and interval) > 0) {
                nextDueDate = repeatUntilWeekDate
            }
            i--
        }
        return nextDueDate
    }

    /**
     * Lists every date from baseDate through untilDate, both inclusive, whose weekday bit is in
     * interval and that falls in an even-numbered block. The block counter i starts at 0 and rises
     * each time dayOfWeek, which starts at 1 and grows after each day, reaches a multiple of 7:
     * the first six days (baseDate and the next five) are in block 0 and accepted, the next seven
     * are skipped, the seven after that accepted, and so on. Blocks count from baseDate, not from
     * calendar weeks.
     */
    fun generateListOfNextBiWeeklyDate(
        interval: Int, baseDate: Date, untilDate: Date
    ): MutableList<Date> {
        val mCalendar = GregorianCalendar()
        var repeatUntilWeekDate = baseDate
        var i = 0
        var dayOfWeek = 1
        val dates = ArrayList<Date>()
        while (repeatUntilWeekDate <= untilDate) {
            if (i%2 == 0) {
                mCalendar.setTime(repeatUntilWeekDate)
                val weekDayNum = mCalendar.get(Calendar.DAY_OF_WEEK)
                val result = AppConstants.repeatWeekdays(weekDayNum)
                if ((result.value and interval) > 0) {
                    dates.add(repeatUntilWeekDate)
                }
            }
            repeatUntilWeekDate = CgUtils.addDaysToDate(repeatUntilWeekDate, 1)
            dayOfWeek++
            if (dayOfWeek % 7 == 0) {
                i++
            }
        }
        return dates
    }

    /**
     * Scans from previousNextStartDate itself for up to 15 days (i from 14 to 0) and returns the
     * first date whose weekday bit is in interval and whose week lies an even number of weeks from
     * previousDueDate's week, or null. Fifteen days suffice when interval holds any weekday's bit:
     * the window covers either a whole even week or the tail and head of two even weeks, which
     * together hold every weekday. Example: due on a Monday, mask Monday and Thursday, scan from
     * Tuesday: that week's Thursday is zero weeks away and is chosen.
     */
    fun generateNextBiWeeklyDate(interval: Int, previousDueDate: Date, previousNextStartDate: Date): Date? {
        var nextDueDate: Date? = null
        val c = GregorianCalendar()
        var potentialDueDate = previousNextStartDate
        var i = 14
        while (nextDueDate == null && i >= 0) {
            c.setTime(potentialDueDate)
            val weekDay = c.get(Calendar.DAY_OF_WEEK)
            val r = AppConstants.repeatWeekdays(weekDay).value
            if ((r and interval) > 0 && isLegitimateWeek(previousDueDate, potentialDueDate)) {
                nextDueDate = potentialDueDate
            }
            potentialDueDate = CgUtils.addDaysToDate(potentialDueDate, 1)
            i--
        }
        return nextDueDate
    }

    /**
     * True when the weeks holding the two dates are an even number of weeks apart. Kotlin's %
     * keeps the sign, but -2 % 2 is still 0, so either order works.
     */
    private fun isLegitimateWeek(exampleDueDate: Date, testDate: Date): Boolean {
        val c = GregorianCalendar()
        c.setTime(exampleDueDate)
        // Steps back to the start of the week by the locale's firstDayOfWeek: with Sunday first, a
        // Wednesday (4) moves back 3 days; with Monday first, a Sunday moves back (1 - 2 + 7) % 7
        // = 6 days.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - c.firstDayOfWeek + 7) % 7))
        val exampleDueWeek = c.timeInMillis
        c.setTime(testDate)
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - c.firstDayOfWeek + 7) % 7))
        val testWeek = c.timeInMillis
        // The week starts keep each date's own time of day, so the difference need not be whole
        // weeks; rounding after dividing by a week in milliseconds absorbs that and the hour
        // gained or lost across a daylight-saving change.
        val weekFromExample = Math.round((exampleDueWeek - testWeek) / (7 * 24 * 60 * 60 * 1000.0))
        return weekFromExample % 2 == 0L
    }

    /**
     * The ticks made on the screen's previous list carry over to the rebuilt list, except for the
     * member whose profile was just completed.
     */
    fun carryOverFamilyMemberSelection(previousList: List<FamilyMember>?, list: List<FamilyMember>, newlyCompletedId: String?) {
        if (previousList == null) return
        for (member in list) {
            // Members match by _id; a member absent from previousList keeps the isIncluded value
            // it already has.
            val previous = previousList.firstOrNull { it._id == member._id }
            if (previous != null && member._id != newlyCompletedId) {
                member.isIncluded = previous.isIncluded
            }
        }
    }

    /**
     * True when at least two members have one or more firebaseTokens; tokens are not summed, so a
     * single member with three tokens still gives false.
     */
    fun shouldDisplayNotifyFamilyUI(familyMemberList: List<FamilyMember>): Boolean {
        var membersWithNotifications = 0
        for (familyMember in familyMemberList) {
            if (familyMember.firebaseTokens.isNotEmpty()) {
                membersWithNotifications++
            }
        }
        return membersWithNotifications >= 2
    }

    /**
     * Gathers the firebaseTokens of every member except selectedFamilyMemberId and sends one
     * notification to all of them from the background executor. Tokens are added as found, so a
     * token held by two members appears twice in toList; with no tokens nothing is queued.
     */
    fun notifyFamilyMembers(completeFamilyMemberList: List<FamilyMember>, selectedFamilyMemberId: String, title: String,
                            body: String, clickAction: String?) {
        val toList = mutableListOf<String>()
        for (familyMember in completeFamilyMemberList) {
            if (familyMember._id != selectedFamilyMemberId) {
                familyMember.firebaseTokens.forEach {
                    toList.add(it)
                }
            }
        }
        if (toList.isNotEmpty()) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(
                FamilyNotificationRunnable(toList, title, body, clickAction))
        }
    }

    /**
     * Carries the recipients and message into the background task; run only hands them to
     * FamilyNotificationManager.sendNotification.
     */
    class FamilyNotificationRunnable(val toList: List<String>, val title: String, val body: String,
                                     val clickAction: String?): Runnable {
        override fun run() {
            FamilyNotificationManager.sendNotification(toList, title, body, clickAction)
        }

    }

    /**
     * Schedules a broadcast to ReminderNotificationBroadcastReceiver at millisecondsOfReminderTime
     * in wall-clock time, with contentId stored under stringKey inside a Bundle sent as the extra
     * notification_family_and_reminder_bundle_key. Intent equality ignores extras, so calls
     * sharing a requestCode refer to the same PendingIntent while it exists. Any failure is logged
     * with Timber and rethrown, so callers must handle it.
     */
    fun setReminderNotification(context: Context, requestCode: Int, millisecondsOfReminderTime: Long,
                                stringKey: String, contentId: String) {
        try {
            // Despite its name, this holds the AlarmManager.
            val notificationManager =  context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val bundle = Bundle()
            bundle.putString(stringKey, contentId)
            val intent = Intent(context, ReminderNotificationBroadcastReceiver::class.java)
            intent.putExtra("notification_family_and_reminder_bundle_key", bundle)
            // FLAG_IMMUTABLE and FLAG_ONE_SHOT are distinct bits, so + yields the same value as
            // or.
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE + PendingIntent.FLAG_ONE_SHOT)
            // setAndAllowWhileIdle with RTC_WAKEUP may fire while the device idles and wakes it,
            // but it is not an exact alarm and can be delivered later than requested.
            notificationManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millisecondsOfReminderTime, pendingIntent)
        }
        catch (exception: Exception) {
            Timber.e(exception)
            throw exception
        }
    }

    /**
     * Turns a reminder setting into an alarm time in epoch milliseconds: type 0 gives -1, 1 the
     * date itself, 2 to 5 subtract interval minutes, hours, days or weeks. Example: interval 30
     * with type 2 gives date.time - 1,800,000. Unknown types and any result already in the past
     * also return -1, so -1 stands for every case with no alarm to set.
     */
    fun reminderNotificationOffsetTime(
        interval: Int, intervalType: Int, date: Date
    ): Long {
        var offsetDate: Long = -1
        when (intervalType) {
            0 -> offsetDate = -1
            1 -> offsetDate = date.time
            2 -> offsetDate = date.time - interval * 60 * 1000L
            3 -> offsetDate = date.time - interval * 60 * 60 * 1000L
            // The products before the final 1000L are Int arithmetic, so interval * 86,400 here
            // and interval * 604,800 for weeks must fit in an Int: up to 24,855 days or 3,550
            // weeks.
            4 -> offsetDate = date.time - interval * 24 * 60 * 60 * 1000L
            5 -> offsetDate = date.time - (interval * 7) * 24 * 60 * 60 * 1000L
        }

        if (offsetDate < Date().getTime()) {
            return -1
        }
        return offsetDate
    }

    /**
     * Returns the reminder instant for a schedule: null for off, startGMT for onTime, and startGMT
     * moved back by intervalAmount minutes, hours, days or weeks for the other types. An amount of
     * 0 returns null rather than startGMT, and a negative amount moves the reminder after
     * startGMT. Unlike reminderNotificationOffsetTime, a past time is still returned; any other
     * type returns null.
     */
    fun getReminderDateFromScheduleIntervals(
        intervalType: Int, intervalAmount: Int, startGMT: Date
    ): Date? {
        if (intervalType == ReminderType.off.ordinal) {
            return null
        }
        else if (intervalType == ReminderType.onTime.ordinal) {
            return startGMT
        }
        else if (intervalType == ReminderType.minutes.ordinal) {
            if (intervalAmount != 0) {
                return CgUtils.addMinutesToDate(startGMT, -intervalAmount)
            } else {
                return null
            }
        }
        else if (intervalType == ReminderType.hours.ordinal) {
            if (intervalAmount != 0) {
                return CgUtils.addHoursToDate(startGMT, -intervalAmount)
            } else {
                return null
            }
        }
        else if (intervalType == ReminderType.days.ordinal) {
            if (intervalAmount != 0) {
                return CgUtils.addDaysToDate(startGMT, -intervalAmount)
            } else {
                return null
            }
        }
        else if (intervalType == ReminderType.weeks.ordinal) {
            if (intervalAmount != 0) {
                return CgUtils.addWeeksToDate(startGMT, -intervalAmount)
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Stores the calIDs of all known Android calendars in localDataSource.calIDSet, leaving out
     * -1, and selects the last calendar of allAndroidCalendars. The selection takes that entry's
     * calID as it is, without the -1 filter; an empty list stores an empty set and leaves
     * selectedCalID unchanged.
     */
    fun setInitialAndroidCalendarSettings(
        localDataSource: LocalDataSource, dbDataSource: DBDataSource
    ) {
        val androidCals = dbDataSource.allAndroidCalendars
        val androidCalsSet = HashSet<Long>()
        androidCals.forEach {
            if (it.calID != -1L) {
                androidCalsSet.add(it.calID)
            }
        }
        localDataSource.calIDSet = androidCalsSet
        val lastUsedAndroidCal = androidCals.lastOrNull()
        if (lastUsedAndroidCal != null) {
            localDataSource.selectedCalID = lastUsedAndroidCal.calID
        }
    }

    fun completedTodoGenerator(
        todo: Todo, newTodo: Todo
    ): Todo? {
        if (todo.repeatType == null) {
            return null
        }
        val scheduleRepeatType = AppConstants.ScheduleRepeatType.values()[todo.repeatType.toInt()]
        var newDueDate: Date? = null
        val currentDate = Date()
        if (scheduleRepeatType == AppConstants.ScheduleRepeatType.daily) {
            // Daily: the day after the old due date, or, if that is already past, pushed forward
            // by the day count CgUtils reports between now and it plus one. A result after
            // repeatUntil ends the series.
            var potentialDueDate = CgUtils.addDaysToDate(todo.dueGMT, 1)
            if (potentialDueDate.before(currentDate)) {
                potentialDueDate = CgUtils.addDaysToDate(potentialDueDate, CgUtils.getNumDaysBetweenTwoDates(Date(), potentialDueDate).toInt() + 1)
            }
            if (potentialDueDate.after(todo.repeatUntil)) {
                newDueDate = null
            }
            else {
                newDueDate = potentialDueDate
            }
        }
        else if (scheduleRepeatType == AppConstants.ScheduleRepeatType.weekly || scheduleRepeatType == AppConstants.ScheduleRepeatType.biweekly) {
            // Weekly and biweekly start from the day after the old due date, moved forward by the
            // day count between it and now plus one when it is already past; the chosen date is
            // then dropped if it lies after repeatUntil.
            val baseWeeklyDate = todo.dueGMT
            var potentialDueDate = CgUtils.addDaysToDate(todo.dueGMT, 1)
            if (potentialDueDate.before(currentDate)) {
                potentialDueDate = CgUtils.addDaysToDate(potentialDueDate, CgUtils.getNumDaysBetweenTwoDates(potentialDueDate, currentDate).toInt() + 1)
            }
            val toDate = todo.repeatUntil
            val willRepeatBiWeekly = scheduleRepeatType == AppConstants.ScheduleRepeatType.biweekly
            val repeatInterval = todo.repeatInterval.toInt()

            if (willRepeatBiWeekly) {
                // Biweekly parity is measured from the old dueGMT, so only dates an even number of
                // weeks away from it qualify.
                newDueDate = generateNextBiWeeklyDate(repeatInterval, baseWeeklyDate, potentialDueDate)
            }
            else {
                // generateNextWeeklyDate tests from the day after the date it is given.
                newDueDate = generateNextWeeklyDate(repeatInterval, CgUtils.addDaysToDate(potentialDueDate, -1))
            }

            if (newDueDate != null) {
                if (newDueDate.compareTo(toDate) > 0) {
                    newDueDate = null
                }
            }
        }
        else if (scheduleRepeatType == AppConstants.ScheduleRepeatType.monthly) {
            // Monthly: when one month after the old due date is already past, the base jumps by
            // the whole months CgUtils counts between that month and now; otherwise it stays at
            // the old due date. generateNextMonthlyDate then adds one more month. The repeatUntil
            // test looks only at one month after the old due date, not at the final result.
            val repeatIntervalType = todo.repeatIntervalType.toInt()
            val repeatInterval = todo.repeatInterval.toInt()
            val repeatInterval2 = todo.repeatInterval2.toInt()
            var potentialDuplicateDate = todo.dueGMT
            val baseDueDate = CgUtils.addMonthsToDate(todo.dueGMT, 1)
            if (baseDueDate.compareTo(currentDate) < 0) {
                potentialDuplicateDate = CgUtils.addMonthsToDate(baseDueDate, CgUtils.getNumMonthsBetweenTwoDates(baseDueDate, currentDate))
            }
            if (baseDueDate.compareTo(todo.repeatUntil) <= 0) {
                newDueDate = generateNextMonthlyDate(repeatIntervalType, repeatInterval, repeatInterval2, potentialDuplicateDate)
            }
            else {
                newDueDate = null
            }
        }
        else if (scheduleRepeatType == AppConstants.ScheduleRepeatType.yearly) {
            val cal = GregorianCalendar()
            val repeatIntervalType = todo.repeatIntervalType.toInt()
            val repeatInterval = todo.repeatInterval.toInt()
            val repeatInterval2 = todo.repeatInterval2.toInt()
            cal.setTime(todo.dueGMT)
            val yearFromCurrentDate = CgUtils.addYearsToDate(cal.getTime(), 1)
            if (yearFromCurrentDate.compareTo(todo.repeatUntil) <= 0) {
                newDueDate = generateNextYearlyDate(repeatIntervalType, repeatInterval, repeatInterval2, todo.dueGMT)
            }
            else {
                newDueDate = null
            }
        }

        // Order matters: the old due date is saved before dueGMT is overwritten, and
        // generateReminderGMT must run afterwards since it reads the new dueGMT.
        if (newDueDate != null) {
            val currentDueDate = todo.dueGMT
            todo.dueGMT = newDueDate
            todo.reminderGMT = generateReminderGMT(todo)
            newTodo.toDoName = todo.toDoName
            newTodo.dueGMT = currentDueDate
            newTodo.completedGMT = Date()
            newTodo.memberIds = todo.memberIds.toMutableList()
            return newTodo
        }
        else {
            todo.completedGMT = Date()
        }

        return null
    }

    fun generateReminderGMT(todo: Todo): Date? {
        val ordinalType = todo.reminderType
        if (ordinalType == null || ordinalType == ReminderType.off.ordinal) {
            return null
        }
        else {
            val reminderType = ordinalType.toInt()

            var reminderAmount = 0
            if (todo.reminderValue != 0) {
                reminderAmount = todo.reminderValue.toInt()
            }

            if (reminderType == ReminderType.onTime.ordinal) {
                todo.reminderValue = 0
                return todo.dueGMT
            }
            else if (reminderType == ReminderType.days.ordinal) {
                return CgUtils.addDaysToDate(todo.dueGMT, reminderAmount * -1)
            }
            else if (reminderType == ReminderType.hours.ordinal) {
                return CgUtils.addHoursToDate(todo.dueGMT, reminderAmount * -1)
            }
            else if (reminderType == ReminderType.minutes.ordinal) {
                return CgUtils.addMinutesToDate(todo.dueGMT, reminderAmount * -1)
            }
            else if (reminderType == ReminderType.weeks.ordinal) {
                return CgUtils.addWeeksToDate(todo.dueGMT, reminderAmount * -1)
            }
        }
        return null
    }

    /**
     * Returns 16 ColorStateLists in a fixed order; a color that cannot be resolved becomes a
     * transparent list, so an entry is always added and positions never shift. Position is the
     * only link between an index and its color, so inserting or reordering entries changes the
     * color every existing index maps to.
     */
    fun generateFamilyOrganizerColorStateListArray(context: Context): MutableList<ColorStateList> {
        val colorStateListArray = ArrayList<ColorStateList>()
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleFamilyBlue)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleGreen)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleSalmon)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleLightBlue)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleOrange)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleBrown)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleMagenta)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleBurgundy)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorTogglePine)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleBlack)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorTogglePink)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleGray)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorTogglePurple)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleCoffee)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleIndigo)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))
        colorStateListArray.add(ContextCompat.getColorStateList(context, R.color.colorToggleAquamarine)
            ?: ColorStateList.valueOf(Color.TRANSPARENT))

       return colorStateListArray
    }

    /**
     * Cuts the top grayAreaHeight rows across the full width and blurs them with BlurBuilder using
     * 25f. A null bitmap or zero height returns null at once; a negative height or one larger than
     * the bitmap makes createBitmap throw, and that, like an OutOfMemoryError or any other
     * exception, is swallowed and also gives null.
     */
    fun cropAndBlurBitmapForBackground(context: Context, bitmap: Bitmap?,
                                       grayAreaHeight: Int): Bitmap? {
        if (bitmap == null || grayAreaHeight == 0) {
            return null
        }
        var blurredImage: Bitmap? = null
        try {
            val croppedImage =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, grayAreaHeight)
            blurredImage = BlurBuilder.blur(context, croppedImage, 25f)
        }
        catch (oom: OutOfMemoryError) {
        }
        catch (exception: Exception) {
        }
        return blurredImage
    }

    /**
     * Caps the longer side at 2000 px and keeps the aspect ratio: 4000 by 3000 becomes 2000 by
     * 1500, and 3000 by 4500 becomes rint(1333.3) = 1333 by 2000; a square over 2000 becomes 2000
     * by 2000. A bitmap needing no scaling is returned as the same instance. A scaled one is
     * re-encoded as JPEG at quality 50 and decoded again, so it loses any transparency and some
     * detail.
     */
    fun rescaleBitmapIfNeeded(activity: Activity, bitmap: Bitmap): Bitmap {
        // Downscale so that the longer side is at most 2000 px
        var scaledWidth = bitmap.getWidth().toDouble()
        var scaledHeight = bitmap.getHeight().toDouble()
        if (bitmap.getWidth() > bitmap.getHeight()) { // landscape
            val maxWidth = 2000
            if (bitmap.getWidth() > maxWidth) {
                val ratio = maxWidth.toDouble() / bitmap.getWidth()
                scaledHeight = Math.rint(ratio * bitmap.getHeight())
                scaledWidth = maxWidth.toDouble()
            }
        } else if (bitmap.getHeight() > bitmap.getWidth()) { // portrait
            val maxHeight = 2000
            if (bitmap.getHeight() > maxHeight) {
                val ratio = maxHeight.toDouble() / bitmap.getHeight()
                scaledWidth = Math.rint(ratio * bitmap.getWidth())
                scaledHeight = maxHeight.toDouble()
            }
        } else { // square
            val maxSize = 2000
            if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
                scaledHeight = maxSize.toDouble()
                scaledWidth = scaledHeight
            }
        }
        if (bitmap.getWidth() != scaledWidth.toInt() || bitmap.getHeight() != scaledHeight.toInt()) {
            val resizedImageData = Bitmap.createScaledBitmap(
                bitmap, scaledWidth.toInt(), scaledHeight.toInt(), true
            )
            // use closes the stream once the bytes are taken.
            val bitmapAsStream = ByteArrayOutputStream().use { baos ->
                resizedImageData.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                baos.toByteArray()
            }
            return BitmapFactory.decodeByteArray(bitmapAsStream, 0, bitmapAsStream.size)
        }
        else {
            return bitmap
        }
    }

    /**
     * Starts the premium purchase flow on activity, with a PurchasesRestoreAdapter built from the
     * billing, local and auth sources wrapping purchasesRestoreListener for the result.
     */
    fun initiatePurchaseFlowForPremiumAndNotifyServerIfNeeded(
        activity: Activity,
        authSource: AuthSource,
        billingSource: BillingSource,
        localDataSource: LocalDataSource,
        purchasesRestoreListener: BillingSource.PurchasesRestoreListener
    ) {
        billingSource.initiatePurchaseFlowForPremium(activity, PurchasesRestoreAdapter(billingSource,
            localDataSource, authSource, purchasesRestoreListener))
    }

    /**
     * On the background executor, fetches every purchase recorded for emailAddress, picks and
     * stores one, invalidates expired ones on the server, then calls onSuccess with the pick, or
     * null when no purchase has an expiration date. The listener runs on the executor's thread,
     * not the main thread.
     */
    fun purchaseRestoreFromServer(localDataSource: LocalDataSource,
                                  billingSource: BillingSource,
                                  purchasesRestoreListener: BillingSource.PurchasesRestoreListener?,
                                  emailAddress: String) {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            val purchasesList = billingSource.getAllPurchases(emailAddress)
            val cleanRestorePurchaseModel = purchaseRestoreAndInvalidateServerIfNeeded(billingSource, localDataSource,
                purchasesList)
            if (purchasesRestoreListener != null) {
                purchasesRestoreListener.onSuccess(cleanRestorePurchaseModel)
            }
        }
    }

    /**
     * Queries purchases through queryPurchasesFromGoogle from the background executor. On success
     * it picks, stores and invalidates as purchaseRestoreAndInvalidateServerIfNeeded does, then
     * checks the server: if the purchase does not match this recipient, it is stored again locally
     * with doesRecipientCorrespondsToPurchaseUDID set to false before the listener hears of it.
     * Errors go straight to onError.
     */
    fun purchaseRestoreFromPlayStoreAndNotifyServerIfNeeded(
        authSource: AuthSource,
        localDataSource: LocalDataSource,
        billingSource: BillingSource,
        purchasesRestoreListener: BillingSource.PurchasesRestoreListener?
    ) {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            billingSource.queryPurchasesFromGoogle(object: BillingSource.PurchasesListener {
                override fun onError() {
                    purchasesRestoreListener?.onError()
                }

                override fun onSuccess(purchaseModelList: List<PurchaseModel>) {
                    val cleanRestorePurchaseModel = purchaseRestoreAndInvalidateServerIfNeeded(
                        billingSource, localDataSource, purchaseModelList)
                    val purchaseExistsOnServerForUDID = confirmAndStorePurchaseModelOnServerIfNeeded(
                        authSource, billingSource, cleanRestorePurchaseModel)
                    if (!purchaseExistsOnServerForUDID && cleanRestorePurchaseModel != null) {
                        cleanRestorePurchaseModel.doesRecipientCorrespondsToPurchaseUDID = false
                        localDataSource.setPurchaseModelObject(cleanRestorePurchaseModel)
                    }
                    purchasesRestoreListener?.onSuccess(cleanRestorePurchaseModel)
                }
            })
        }
    }

    /**
     * Same as purchaseRestoreFromPlayStoreAndNotifyServerIfNeeded except that expired purchases
     * are not invalidated on the server; only the pick-and-store step and the recipient check run.
     */
    fun purchaseRestoreFromPlayStore(authSource: AuthSource,
                                     localDataSource: LocalDataSource,
                                     billingSource: BillingSource,
                                     purchasesRestoreListener: BillingSource.PurchasesRestoreListener?) {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            billingSource.queryPurchasesFromGoogle(object: BillingSource.PurchasesListener {
                override fun onError() {
                    purchasesRestoreListener?.onError()
                }

                override fun onSuccess(purchaseModelList: List<PurchaseModel>) {
                    val cleanRestorePurchaseModel =
                        purchasePopulateExpirationAndRestore(billingSource, localDataSource, purchaseModelList)
                    val purchaseExistsOnServerForUDID = confirmAndStorePurchaseModelOnServerIfNeeded(
                        authSource, billingSource, cleanRestorePurchaseModel)
                    if (!purchaseExistsOnServerForUDID && cleanRestorePurchaseModel != null) {
                        cleanRestorePurchaseModel.doesRecipientCorrespondsToPurchaseUDID = false
                        localDataSource.setPurchaseModelObject(cleanRestorePurchaseModel)
                    }
                    purchasesRestoreListener?.onSuccess(cleanRestorePurchaseModel)
                }
            })
        }
    }

    /**
     * Runs the server check for an already chosen purchase on the background executor and, if it
     * does not match this recipient, stores it locally flagged with
     * doesRecipientCorrespondsToPurchaseUDID = false. Nothing is reported back.
     */
    fun confirmSaveAndStorePurchaseModelOnServer(
        authSource: AuthSource, billingSource: BillingSource,
        localDataSource: LocalDataSource, purchaseModel: PurchaseModel?
    ) {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            val purchaseExistsOnServerForUDID = confirmAndStorePurchaseModelOnServerIfNeeded(
                authSource, billingSource, purchaseModel)
            if (!purchaseExistsOnServerForUDID && purchaseModel != null) {
                purchaseModel.doesRecipientCorrespondsToPurchaseUDID = false
                localDataSource.setPurchaseModelObject(purchaseModel)
            }
        }
    }

    /**
     * Returns false only when the purchase was already on the server and
     * getDoesPurchaseMatchRecipient says it does not match; every skipped case and a fresh store
     * return true. It sets inputPurchaseModel.recipient to the current user's email before
     * storing, so the passed object is changed.
     */
    fun confirmAndStorePurchaseModelOnServerIfNeeded(
        authSource: AuthSource, billingSource: BillingSource, inputPurchaseModel: PurchaseModel?
    ): Boolean {
        if (inputPurchaseModel == null || inputPurchaseModel.expirationDate == null ||
            !(inputPurchaseModel.expirationDate.after(Date()))) {
            // We won't store anything on the server if purchase doesn't exist or is expired
            return true
        }

        if (!authSource.isLoggedIn() || !authSource.isEmailVerified) {
            // We won't store anything on server if no user is logged in or the email isn't verified
            return true
        }

        inputPurchaseModel.recipient = authSource.currentUserEmail
        var addedOnServer = billingSource.storePurchaseModelOnServerIfNeeded(inputPurchaseModel)
        if (!addedOnServer) {
            // If it was already on the server, check to see if it's for this user
            return billingSource.getDoesPurchaseMatchRecipient(
                inputPurchaseModel.purchaseUDID, inputPurchaseModel.recipient)
        }
        return true // If we get down here we were able to add the purchase on the server
    }

    /**
     * Picks and stores one purchase, then invalidates on the server each purchase in the list
     * whose expiration date is past; invalidation runs after the populate calls on the same
     * objects, so it sees the dates those calls left.
     */
    fun purchaseRestoreAndInvalidateServerIfNeeded(
        billingSource: BillingSource, localDataSource: LocalDataSource, purchaseList: List<PurchaseModel>
    ): PurchaseModel? {
        val cleanPurchase =
            purchasePopulateExpirationAndRestore(billingSource, localDataSource, purchaseList)
        invalidatePurchaseOnServerIfNeeded(billingSource, purchaseList)
        return cleanPurchase
    }

    /**
     * Refreshes each purchase with populateLatestPurchaseDataFromGoogle when platform is Android
     * and with populateLatestPurchaseDataFromApple otherwise, then considers only purchases that
     * have an expirationDate. Among those still valid it picks the one expiring soonest, since
     * sortBy is ascending and index 0 is taken; if none is valid it falls back to the most
     * recently purchased one. The pick is written to localDataSource. An empty list, or one
     * without expiration dates, stores nothing and returns null.
     */
    private fun purchasePopulateExpirationAndRestore(
        billingSource: BillingSource, localDataSource: LocalDataSource,
        purchaseList: List<PurchaseModel>
    ): PurchaseModel? {
        val validPurchases = ArrayList<PurchaseModel>()
        var cleanRestorePurchaseModel: PurchaseModel? = null
        var latestPurchase: PurchaseModel? = null
        purchaseList.forEach {
            if (it.platform == "Android") {
                billingSource.populateLatestPurchaseDataFromGoogle(it)
            }
            else {
                billingSource.populateLatestPurchaseDataFromApple(it)
            }

            it.expirationDate?.let { expirationDate ->
                if (expirationDate.after(Date())) {
                    validPurchases.add(it)
                }
                // Strict after keeps the first of purchases sharing the same purchaseDate.
                if (latestPurchase == null || it.purchaseDate.after(latestPurchase!!.purchaseDate)) {
                    latestPurchase = it
                }
            }
        }

        if (validPurchases.isNotEmpty()) {
            validPurchases.sortBy { it.expirationDate }
            cleanRestorePurchaseModel = validPurchases[0]
            localDataSource.setPurchaseModelObject(cleanRestorePurchaseModel)
        }
        else if (latestPurchase != null) {
            localDataSource.setPurchaseModelObject(latestPurchase!!)
            cleanRestorePurchaseModel = latestPurchase
        }
        return cleanRestorePurchaseModel
    }

    /**
     * Calls invalidatePurchaseIfExist for each purchase whose expirationDate is before now;
     * purchases without one are left alone.
     */
    private fun invalidatePurchaseOnServerIfNeeded(
        billingSource: BillingSource, purchaseList: List<PurchaseModel>
    ) {
        purchaseList.forEach {
            if (it.expirationDate != null && it.expirationDate.before(Date())) {
                billingSource.invalidatePurchaseIfExist(it.purchaseUDID)
            }
        }
    }

    /**
     * When a purchase is stored locally, refreshes and re-stores it on the background executor and
     * passes a one-element list holding that same object to purchasesListener.onSuccess. With
     * nothing stored, no task runs and the listener is never called.
     */
    fun updatePremiumExpirationDateFromLocalDataPurchase(localDataSource: LocalDataSource,
                                                          billingSource: BillingSource,
                                                          purchasesListener: BillingSource.PurchasesListener?) {
        var purchase = localDataSource.getPurchaseModelObject()
        if (purchase != null) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val purchasesList = ArrayList<PurchaseModel>()
                purchase?.let {
                    purchasesList.add(it)
                }
                purchaseRestoreAndInvalidateServerIfNeeded(billingSource, localDataSource, purchasesList)
                purchasesListener?.onSuccess(purchasesList)
            }
        }
    }

    /**
     * Sorts in place with SchedulePrioritySortedThenByComparator wrapped around
     * SchedulePrioritySortedComparator; sortWith is stable, so items the comparator calls equal
     * keep their order.
     */
    fun schedulePrioritySorterForSortedDataModel(sortedDataList: MutableList<SortedDataModel>) {
        var sortedDataBy = SchedulePrioritySortedComparator()

        var sortedDataThenBy = SchedulePrioritySortedThenByComparator(sortedDataBy)
        sortedDataList.sortWith(sortedDataThenBy)
    }

    /**
     * Same as the sorter above, for DataModelInterface lists, with the matching comparator pair.
     */
    fun schedulePrioritySorterForDataModelInterface(
        sortedDataList: MutableList<DataModelInterface>) {
        var dataModelInterfaceCompareBy = SchedulePriorityComparator()

        var dataModelInterfaceThenBy = SchedulePriorityThenByComparator(dataModelInterfaceCompareBy)
        sortedDataList.sortWith(dataModelInterfaceThenBy)
    }

    /**
     * Places a multi-day item into the day cells from startPosition to endPosition, both
     * inclusive. It takes the first slot index free in every one of those days, so the item sits
     * on the same row across its span, writes it there and bumps actualItemCount; with no common
     * free slot it only bumps the counts and sets forceEllipsis. Positions outside the list return
     * without change, and a start after the end touches nothing.
     */
    fun insertScheduleTypeModelIntoDayModel(
        dataModel: DataModelInterface, calendarDayDataModelList: MutableList<CalendarDayDataModel>,
        startPosition: Int, endPosition: Int) {
        val totalNumDaysForDay = calendarDayDataModelList.size
        if (startPosition < 0 || startPosition >= totalNumDaysForDay ||
            endPosition < 0 || endPosition >= totalNumDaysForDay) {
            return
        }

        var emptyPosition = findEmptyPosition(calendarDayDataModelList, startPosition, endPosition)
        if (emptyPosition != -1) {
            for (i in startPosition..endPosition) {
                val currentCalendarDayDataModel = calendarDayDataModelList[i]
                insertDataModelIntoDayModel(dataModel, currentCalendarDayDataModel, emptyPosition)
            }
        }
        else {
            incementActualItemCountAndForceEllipsis(calendarDayDataModelList, startPosition, endPosition)
        }
    }

    private fun insertDataModelIntoDayModel(
        dataModel: DataModelInterface, calendarDayDataModel: CalendarDayDataModel,
        emptyPosition: Int) {
        // dataModelList must already hold at least MAX_DISPLAY_NUMBER_FOR_CALENDAR slots, since
        // slots are assigned by index, never appended.
        calendarDayDataModel.dataModelList[emptyPosition] = dataModel
        calendarDayDataModel.actualItemCount++
    }

    private fun incementActualItemCountAndForceEllipsis(
        calendarDayDataModelList: MutableList<CalendarDayDataModel>,
        startPosition: Int, endPosition: Int) {
        for (i in startPosition..endPosition) {
            calendarDayDataModelList[i].actualItemCount++
            calendarDayDataModelList[i].forceEllipsis = true
        }
    }

    /**
     * Returns the lowest slot index below AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR that is
     * null in every day of the range, or -1. Example: if one day uses slots 0 and 1 and another
     * uses slot 0, the answer is 2.
     */
    private fun findEmptyPosition(calendarDayDataModelList: MutableList<CalendarDayDataModel>,
                                  startPosition: Int, endPosition: Int): Int {
        for (i in 0 until AppConstants.MAX_DISPLAY_NUMBER_FOR_CALENDAR) {
            var containsObject = false
            for (j in startPosition..endPosition) {
                val currentCalendarDayDataModel = calendarDayDataModelList[j]
                if (currentCalendarDayDataModel.dataModelList[i] != null) {
                    containsObject = true
                    break
                }
            }
            if (!containsObject) {
                return i
            }
        }
        return -1
    }

    /**
     * Copies bitmap and clears everything outside a centered circle by stroking a ring in CLEAR
     * mode. The stroke is (√2 - 1) times the shorter side and the ring's radius is (side + stroke)
     * / 2.04; for a 100 px square that gives a 41.4 px stroke at radius 69.3, clearing from 48.6
     * px to 90.0 px off center, which takes in the corners at 70.7 px and leaves a disc just under
     * the 50 px half width.
     */
    fun makeRoundedBitmap(bitmap: Bitmap): Bitmap {
        val width: Float = bitmap.getWidth().toFloat()
        val height: Float = bitmap.getHeight().toFloat()
        val result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888)

        val paint = buildRoundedPaintObject(width, height)
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawCircle(width / 2, height / 2, (Math.min(width, height) + paint.strokeWidth) / 2.04f, paint)

        return result
    }

    /**
     * The result is (w1 + w2) by (h1 + h2); each input is scaled to that full size and the second
     * is drawn from the middle, so the left half shows the left half of bitmap and the right half
     * the left half of bitmapTwo. After the circle is cleared, the same CLEAR paint with stroke 10
     * cuts a transparent vertical divider through the center.
     */
    fun makeRoundedBitmap(bitmap: Bitmap, bitmapTwo: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bitmap.getWidth() + bitmapTwo.getWidth(), bitmap.getHeight() + bitmapTwo.height, Bitmap.Config.ARGB_8888)

        val paint = buildRoundedPaintObject(result.width.toFloat(), result.height.toFloat())
        val canvas = Canvas(result)
        val resizedBm1Bitmap = Bitmap.createScaledBitmap(bitmap, result.width, result.height, false)
        val resizedBm2Bitmap = Bitmap.createScaledBitmap(bitmapTwo, result.width, result.height, false)
        canvas.drawBitmap(resizedBm1Bitmap, 0f, 0f, null)
        canvas.drawBitmap(resizedBm2Bitmap, result.width / 2f, 0f, null)
        canvas.drawCircle(result.width / 2f, result.height / 2f, (Math.min(result.width, result.height) + paint.strokeWidth) / 2.04f, paint)
        paint.setStrokeWidth(10f)
        canvas.drawLine(result.width / 2f, 0f, result.width / 2f + 1, result.height.toFloat(), paint)

        return result
    }

    /**
     * Like the two-image version, with bm3 drawn from the center point so it covers the
     * bottom-right quarter with its own top-left quarter; bm2 then shows only in the top right,
     * and the second divider runs horizontally across the right half only.
     */
    fun makeRoundedBitmap(bm: Bitmap, bm2: Bitmap, bm3: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bm.getWidth() + bm2.getWidth(), bm.getHeight() + bm2.height, Bitmap.Config.ARGB_8888)

        val paint = buildRoundedPaintObject(result.width.toFloat(), result.height.toFloat())
        val canvas = Canvas(result)
        val resizedBm1Bitmap = Bitmap.createScaledBitmap(bm, result.width, result.height, false)
        val resizedBm2Bitmap = Bitmap.createScaledBitmap(bm2, result.width, result.height, false)
        val resizedBm3Bitmap = Bitmap.createScaledBitmap(bm3, result.width, result.height, false)
        canvas.drawBitmap(resizedBm1Bitmap, 0f, 0f, null)
        canvas.drawBitmap(resizedBm2Bitmap, result.width / 2f, 0f, null)
        canvas.drawBitmap(resizedBm3Bitmap, result.width / 2f, result.height / 2f, null)
        canvas.drawCircle(result.width / 2f, result.height / 2f, (Math.min(result.width, result.height) + paint.strokeWidth) / 2.04f, paint)
        paint.setStrokeWidth(10f)
        canvas.drawLine(result.width / 2f, 0f, result.width / 2f + 1, result.height.toFloat(), paint)
        canvas.drawLine(result.width / 2f, result.height / 2f, result.width.toFloat(), result.height / 2f, paint)

        return result
    }

    /**
     * Each quarter shows the top-left quarter of its scaled image: bm top left, bm2 top right, bm3
     * bottom left, bm4 bottom right; a full-width horizontal divider joins the vertical one.
     */
    fun makeRoundedBitmap(bm: Bitmap, bm2: Bitmap, bm3: Bitmap, bm4: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bm.getWidth() + bm2.getWidth(), bm.getHeight() + bm2.height, Bitmap.Config.ARGB_8888)

        val paint = buildRoundedPaintObject(result.width.toFloat(), result.height.toFloat())
        val canvas = Canvas(result)
        val resizedBm1Bitmap = Bitmap.createScaledBitmap(bm, result.width, result.height, false)
        val resizedBm2Bitmap = Bitmap.createScaledBitmap(bm2, result.width, result.height, false)
        val resizedBm3Bitmap = Bitmap.createScaledBitmap(bm3, result.width, result.height, false)
        val resizedBm4Bitmap = Bitmap.createScaledBitmap(bm4, result.width, result.height, false)
        canvas.drawBitmap(resizedBm1Bitmap, 0f, 0f, null)
        canvas.drawBitmap(resizedBm2Bitmap, result.width / 2f, 0f, null)
        canvas.drawBitmap(resizedBm3Bitmap, 0f, result.height / 2f, null)
        canvas.drawBitmap(resizedBm4Bitmap, result.width / 2f, result.height / 2f, null)
        canvas.drawCircle(result.width / 2f, result.height / 2f, (Math.min(result.width, result.height) + paint.strokeWidth) / 2.04f, paint)
        paint.setStrokeWidth(10f)
        canvas.drawLine(result.width / 2f, 0f, result.width / 2f + 1, result.height.toFloat(), paint)
        canvas.drawLine(0f, result.height / 2f, result.width.toFloat(), result.height / 2f, paint)

        return result
    }

    /**
     * Paint for cutting: CLEAR turns every pixel it covers transparent whatever the color, and
     * STROKE with the computed width draws a ring rather than a filled disc.
     */
    private fun buildRoundedPaintObject(width: Float, height: Float): Paint {
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        paint.setColor(Color.WHITE)
        paint.strokeWidth = calculateStrokeWidth(width, height)
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true

        return paint
    }

    /**
     * Named radius but holds the shorter side m, so the result is √(2m²) - m = m(√2 - 1), the gap
     * between the side and the diagonal of an m by m square; 100 gives about 41.42.
     */
    private fun calculateStrokeWidth(width: Float, height: Float): Float {
        val radius = Math.min(width, height)
        return Math.sqrt(squared(radius) + squared(radius)).toFloat() - radius
    }

    private fun squared(num: Float): Double {
        val realNum = num.toDouble()
        return realNum * realNum
    }

    /**
     * Null-aware equality: both null is a match, one null is not, otherwise the instants must be
     * equal to the millisecond.
     */
    fun sameNullableDateValue(firstDate: Date?, secondDate: Date?): Boolean {
        if (firstDate == null && secondDate == null) {
            return true
        }
        else if (firstDate == null || secondDate == null) {
            return false
        }

        return firstDate.time == secondDate.time
    }

    /**
     * Compares after toInt(), which truncates, so 2.7 and 2.2 count as the same value.
     */
    fun sameNullableNumberIntValue(firstDate: Number?, secondDate: Number?): Boolean {
        if (firstDate == null && secondDate == null) {
            return true
        }
        else if (firstDate == null || secondDate == null) {
            return false
        }

        return firstDate.toInt() == secondDate.toInt()
    }

    /**
     * Both null is a match, one null is not, otherwise content equality via ==.
     */
    fun sameNullableStringValue(firstDate: String?, secondDate: String?): Boolean {
        if (firstDate == null && secondDate == null) {
            return true
        }
        else if (firstDate == null || secondDate == null) {
            return false
        }

        return firstDate == secondDate
    }

    /**
     * Bitmap.sameAs matches dimensions, config and pixel data, not identity.
     */
    fun sameNullableBitmapValue(firstBitmap: Bitmap?, secondBitmap: Bitmap?): Boolean {
        if (firstBitmap == null && secondBitmap == null) {
            return true;
        }
        else if (firstBitmap == null || secondBitmap == null) {
            return false
        }
        return firstBitmap.sameAs(secondBitmap)
    }

    /**
     * Two-way containment, so order and repeats are ignored: [a, a, b] matches [b, a]. Each check
     * scans the other list, so cost grows with the product of the sizes.
     */
    fun sameMemberIds(memberIds: MutableList<String>, otherMemberIds: MutableList<String>): Boolean {
        memberIds.forEach {
            if (!otherMemberIds.contains(it)) {
                return false
            }
        }
        otherMemberIds.forEach {
            if (!memberIds.contains(it)) {
                return false
            }
        }
        return true
    }

    /**
     * Maps the stock names photo1 to photo32 onto their drawables and decodes the one named; any
     * other name gives null, which populateBackgroundPhotoAndBlurDrawable replaces with photo1.
     */
    private fun getStockBackgroundPhotoDrawable(context: Context, imageName: String): Bitmap? {
        when (imageName) {
            ("photo1") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo1)
            }
            ("photo2") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo2)
            }
            ("photo3") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo3)
            }
            ("photo4") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo4)
            }
            ("photo5") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo5)
            }
            ("photo6") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo6)
            }
            ("photo7") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo7)
            }
            ("photo8") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo8)
            }
            ("photo9") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo9)
            }
            ("photo10") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo10)
            }
            ("photo11") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo11)
            }
            ("photo12") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo12)
            }
            ("photo13") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo13)
            }
            ("photo14") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo14)
            }
            ("photo15") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo15)
            }
            ("photo16") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo16)
            }
            ("photo17") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo17)
            }
            ("photo18") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo18)
            }
            ("photo19") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo19)
            }
            ("photo20") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo20)
            }
            ("photo21") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo21)
            }
            ("photo22") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo22)
            }
            ("photo23") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo23)
            }
            ("photo24") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo24)
            }
            ("photo25") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo25)
            }
            ("photo26") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo26)
            }
            ("photo27") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo27)
            }
            ("photo28") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo28)
            }
            ("photo29") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo29)
            }
            ("photo30") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo30)
            }
            ("photo31") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo31)
            }
            ("photo32") -> {
                return BitmapFactory.decodeResource(context.resources, R.drawable.photo32)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Fills one BackgroundPhoto. When imageName is set it is a stock image: its full drawable is
     * decoded from resources, with photo1 as fallback, and its blur comes from the DB attachment
     * named ATTACHMENT_BLUR_BACKGROUND_NAME. Otherwise it is a stored photo whose thumbnail and
     * imageDataBlur attachment are read through its background data. A null thumbnail or blur
     * leaves the photo's current value in place.
     */
    fun populateBackgroundPhotoAndBlurDrawable(context: Context,
                                                       dbDataSource: DBDataSource,
                                                       backgroundPhoto: BackgroundPhoto) {
        if (backgroundPhoto.imageName != "") {
            var drawable = getStockBackgroundPhotoDrawable(context, backgroundPhoto.imageName)
            if (drawable == null) {
                drawable = BitmapFactory.decodeResource(context.resources, R.drawable.photo1)
            }
            backgroundPhoto.setDrawable(drawable)

            val blurDrawable = dbDataSource.getThumbnailImageAttachmentWithoutCache(
                backgroundPhoto, BackgroundPhoto.ATTACHMENT_BLUR_BACKGROUND_NAME)
            blurDrawable?.let {
                backgroundPhoto.setBlurDrawable(it)
            }
        }
        else {
            var backgroundPhotoData = dbDataSource.getBackgroundPhotoDataForBackgroundPhoto(backgroundPhoto)
            var drawable = dbDataSource.getThumbnailImageAttachment(backgroundPhotoData)
            drawable?.let {
                backgroundPhoto.setDrawable(drawable)
            }

            val blurDrawable =
                dbDataSource.getThumbnailImageAttachmentWithoutCache(backgroundPhotoData,
                    "imageDataBlur")
            blurDrawable?.let {
                backgroundPhoto.setBlurDrawable(it)
            }
        }
    }

    /**
     * Logs message followed by available memory divided by 0x100000, that is 2^20 bytes, giving
     * whole mebibytes; without an ActivityManager only message is logged.
     */
    fun logAvailableRam(tag: String, message: String, context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)
        activityManager?.let {
            Log.d(tag, message + memoryInfo.availMem / 0x100000L)
        } ?: Log.d(tag, message)
    }

    /**
     * Compares the memory currently available, in units of 2^20 bytes, with
     * AppConstants.SIZE_OF_LOW_MEMORY_DEVICE, so the answer follows present memory pressure rather
     * than total RAM and can change during a run. No ActivityManager gives false.
     */
    fun isLowMemoryDevice(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)
        activityManager?.let {
            if (memoryInfo.availMem / 0x100000L < AppConstants.SIZE_OF_LOW_MEMORY_DEVICE) {
                return true
            }
        }

        return false
    }

    /**
     * Loads all not-deleted background photos with their drawables and returns them. Normally
     * every photo is filled: stock images at full size through an android.resource URI, stored
     * photos from their thumbnails. A low-memory device, or an OutOfMemoryError part way through,
     * switches to performLowMemoryBackgroundPhotoSetup, which keeps three random photos. The
     * returned list always holds at least one entry, since a default BackgroundPhoto is added when
     * it is empty.
     */
    fun setupBackgroundPhotos(context: Context, dbDataSource: DBDataSource): MutableList<BackgroundPhoto> {
        val photos = dbDataSource.allBackgroundPhotosNotDeleted
        var lowMemoryDevice = DateDataGenerator.isLowMemoryDevice(context)

        if (!lowMemoryDevice) {
            try {
                for (backgroundPhoto: BackgroundPhoto in photos) {
                    if (backgroundPhoto.imageName != "") {
                        // Builds the android.resource URI for the drawable named by imageName in
                        // this app's package, so MediaStore can decode the full-size image.
                        val uri = Uri.parse(String.format("android.resource://%s/drawable/%s", context.getApplicationContext().getPackageName(), backgroundPhoto.imageName))
                        var fullImageBitmap: Bitmap?
                        try {
                            fullImageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri)
                            backgroundPhoto.setDrawable(fullImageBitmap)

                            val blurThumbnailDrawable = dbDataSource.getThumbnailImageAttachmentWithoutCache(
                                backgroundPhoto, BackgroundPhoto.ATTACHMENT_BLUR_BACKGROUND_NAME)
                            blurThumbnailDrawable?.let {
                                backgroundPhoto.setBlurDrawable(it)
                            }
                        }
                        catch (e: FileNotFoundException) {
                            // A name without a matching resource falls back to photo1 and gets no
                            // blur drawable.
                            fullImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo1)
                            backgroundPhoto.setDrawable(fullImageBitmap)
                        }
                    }
                    else {
                        val possibleBackgrounds = dbDataSource.getBackgroundPhotoDataForBackgroundPhoto(backgroundPhoto)
                        val thumbnailDrawable = dbDataSource.getThumbnailImageAttachment(possibleBackgrounds)
                        thumbnailDrawable?.let {
                            backgroundPhoto.setDrawable(it)
                        }

                        val blurThumbnailDrawable = dbDataSource.getThumbnailImageAttachmentWithoutCache(
                            possibleBackgrounds, "imageDataBlur")
                        blurThumbnailDrawable?.let {
                            backgroundPhoto.setBlurDrawable(it)
                        }
                    }
                }
            }
            catch (exception: OutOfMemoryError) {
                // The low-memory path below then recycles whatever was loaded before the error.
                lowMemoryDevice = true
            }
            catch (exception: Exception) {
                // Other failures keep the regular setup
            }
        }

        if (lowMemoryDevice) {
            // The low-memory setup rewrites the list in place, which needs an ArrayList; if photos
            // is another list type the cast gives null and that setup does nothing.
            val backgrounds: ArrayList<BackgroundPhoto>? = photos as? ArrayList<BackgroundPhoto>
            performLowMemoryBackgroundPhotoSetup(context, dbDataSource, backgrounds)
        }

        // Keeps the list non-empty, which calculateBackgroundPhotoIndex needs for its modulo.
        if (photos.size <= 0) {
            photos.add(BackgroundPhoto())
        }

        return photos
    }

    /**
     * Recycles every drawable already loaded, then replaces the list's contents with three random
     * picks and fills only those. Picks are independent, so the same photo can appear two or three
     * times and is then filled once per appearance. An empty list stays empty.
     */
    private fun performLowMemoryBackgroundPhotoSetup(context: Context,
                                                      dbDataSource: DBDataSource,
                                                      backgroundPhotoReturnList: ArrayList<BackgroundPhoto>?) {
        if (backgroundPhotoReturnList != null) {
            for (backgroundPhoto: BackgroundPhoto in backgroundPhotoReturnList) {
                val bitmapDrawable = backgroundPhoto.getDrawable()
                bitmapDrawable?.let {
                    // Recycled bitmaps must not be drawn again, so each kept photo is refilled
                    // below.
                    bitmapDrawable.recycle()
                }
            }

            if (backgroundPhotoReturnList.size > 0) {
                val randomIndex1 = Random().nextInt(backgroundPhotoReturnList.size)
                val randomIndex2 = Random().nextInt(backgroundPhotoReturnList.size)
                val randomIndex3 = Random().nextInt(backgroundPhotoReturnList.size)
                val backgroundPhoto1 = backgroundPhotoReturnList.get(randomIndex1)
                val backgroundPhoto2 = backgroundPhotoReturnList.get(randomIndex2)
                val backgroundPhoto3 = backgroundPhotoReturnList.get(randomIndex3)
                backgroundPhotoReturnList.clear()
                populateBackgroundPhotoAndBlurDrawable(context, dbDataSource, backgroundPhoto1)
                populateBackgroundPhotoAndBlurDrawable(context, dbDataSource, backgroundPhoto2)
                populateBackgroundPhotoAndBlurDrawable(context, dbDataSource, backgroundPhoto3)
                backgroundPhotoReturnList.add(backgroundPhoto1)
                backgroundPhotoReturnList.add(backgroundPhoto2)
                backgroundPhotoReturnList.add(backgroundPhoto3)
            }
        }
    }

    /**
     * Rotates the background daily: the day count between date and a fixed reference instant,
     * taken at midnight, modulo the list size. The list must not be empty, since % 0 throws, and a
     * negative count from CgUtils would give a negative index because % keeps the dividend's sign.
     */
    fun calculateBackgroundPhotoIndex(date: Date, backgroundPhotoList: List<BackgroundPhoto>): Int {
        var initialReferenceDate = Date(946684800)
        initialReferenceDate = CgUtils.midnight(initialReferenceDate)

        val daysFromInitialReference = CgUtils.getNumDaysBetweenTwoDates(date, initialReferenceDate)
        val backgroundPhotoIndex = (daysFromInitialReference % backgroundPhotoList.size).toInt()
        return backgroundPhotoIndex
    }

    /**
     * True only when the Remote Config flag named by remoteConfigKeyStringRes is on, the user has
     * not rated, and the dialog has not been shown this session. A key missing from Remote Config
     * reads as false.
     */
    fun shouldShowRateAppDialog(context: Context, remoteConfigKeyStringRes: Int): Boolean {
        val remoteConfigKey = context.getString(remoteConfigKeyStringRes)

        val localDataSource = LocalDataSource.getInstance(context)
        val shouldShowRate = FirebaseRemoteConfig.getInstance().getBoolean(remoteConfigKey)
        return shouldShowRate && !localDataSource.hasRated &&
                !localDataSource.hasShownRateDuringThisSession
    }

    /**
     * Splits a price into whole and fraction text using the default locale's currency format with
     * the symbol blanked out. Example in a US English locale: 1234.5 formats as 1,234.50, giving
     * 1,234 and 50. When the currency has no fraction digits the whole formatted text is returned
     * with an empty second part.
     */
    fun generateDollarAndCentString(amount: Double): Pair<String, String> {
        val formatter = NumberFormat.getCurrencyInstance()
        val fmt = formatter as DecimalFormat
        val symbols = fmt.getDecimalFormatSymbols()
        symbols.currencySymbol = ""
        fmt.setDecimalFormatSymbols(symbols)
        val result: String
        val centsFormatted: String
        if (fmt.getCurrency().defaultFractionDigits > 0) {
            val originalResult = formatter.format(amount)
            // The fraction starts right after the monetary decimal separator and is exactly
            // defaultFractionDigits long, so anything after those digits is dropped.
            val separatorIndex = originalResult.indexOf(fmt.getDecimalFormatSymbols().monetaryDecimalSeparator, 0, false)
            val fractionDigits = fmt.getCurrency().defaultFractionDigits
            result = originalResult.substring(0, separatorIndex)
            centsFormatted = originalResult.substring(separatorIndex + 1, separatorIndex + fractionDigits + 1)
        } else {
            result = formatter.format(amount)
            centsFormatted = ""
        }
        return Pair(result, centsFormatted)
    }

    /**
     * Fills the profile image area by member count: one, two, three, and four or more each get
     * their own listener, and an empty list hides the container while keeping its space
     * (INVISIBLE, not GONE). Only the first member's attachment is requested here; the listener
     * receives the views and, except in the one-member case, the whole list to continue from
     * there.
     */
    fun bindDividedProfilePhotos(imageContainer: View, imageViewOne: ImageView,
                                 imageViewTwo: ImageView, imageViewThree: ImageView,
                                 imageViewFour: ImageView, dividerLeft: View, dividerRight: View,
                                 dividerMiddle: View, memberList: List<FamilyMember>,
                                 context: Context) {
        if (memberList.size == 1) {
            // Set profile photo for only 1 member

            DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(memberList[0],
                OneProfilePhotoListener(imageContainer, imageViewOne, imageViewTwo, imageViewThree,
                    imageViewFour, dividerLeft, dividerRight, dividerMiddle, context))
        }
        else if (memberList.size == 2) {
            // Set profile photo when there are 2 members

            DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(memberList[0],
                TwoProfilePhotosFetchListener(context, memberList, imageContainer, imageViewOne, imageViewTwo,
                    imageViewThree, imageViewFour, dividerLeft,
                    dividerRight, dividerMiddle))
        }
        else if (memberList.size == 3) {
            DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(memberList[0],
                ThreeProfilePhotosFetchListener(context, memberList, imageContainer, imageViewOne, imageViewTwo,
                    imageViewThree, imageViewFour, dividerLeft,
                    dividerRight, dividerMiddle))
        }
        else if (memberList.size >= 4) {
            // Set profile photo when there are 4 or more members

            DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(memberList[0],
                DividedProfilePhotosListener(context, memberList, imageContainer, imageViewOne, imageViewTwo,
                    imageViewThree, imageViewFour, dividerLeft,
                    dividerRight, dividerMiddle))
        }
        else {
            imageContainer.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns an unstarted animator that sets view.minimumHeight to each interpolated Int from
     * currentHeight to targetHeight; the caller starts it.
     */
    fun generateMinHeightChangeAnimator(view: View, duration: Long,
                                        currentHeight: Int, targetHeight: Int): ValueAnimator {
        val heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeight)
        heightAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val actualValue = valueAnimator.animatedValue as Int
            view.minimumHeight = actualValue
        })
        heightAnimator.duration = duration
        return heightAnimator
    }

    /**
     * The view must sit in a RecyclerView, since its layoutParams are cast to
     * RecyclerView.LayoutParams; only the left margin changes, and reassigning layoutParams
     * requests a new layout on each frame.
     */
    fun generateLeftMarginChangeAnimatorForRecyclerViewLayout(view: RelativeLayout,
                                        duration: Long, currentMargin: Int,
                                        targetMargin: Int): ValueAnimator {
        val heightAnimator = ValueAnimator.ofInt(currentMargin, targetMargin)
        heightAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val actualValue = valueAnimator.animatedValue as Int
            val params = view.layoutParams as RecyclerView.LayoutParams
            params.setMargins(actualValue, params.topMargin, params.rightMargin, params.bottomMargin)
            view.layoutParams = params
        })
        heightAnimator.duration = duration
        return heightAnimator
    }

    /**
     * With a single value, ObjectAnimator starts from the view's current alpha, so the fade runs
     * from wherever alpha is when started to alphaAmount.
     */
    fun generateFadeAnimator(view: View, duration: Long, alphaAmount: Float): ObjectAnimator {
        val fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, alphaAmount)
        fadeAnimator.duration = duration
        return fadeAnimator
    }

    /**
     * Places the sticky view at the default left margin plus randomPercentX percent of the width
     * left after both margins and the view. Example with DISPLAY_WIDTH 1080, margin 20 and width
     * 300: 740 px remain, and 50 percent gives 20 + 370 = 390. A percent of 0, or no room left,
     * keeps the default margin; the percent is not limited to 0..100.
     */
    fun calculateRandomMarginForStickyLayout(randomPercentX: Int, activity: AppCompatActivity): Int {
        val defaultLeftStickyMargin = activity.resources.getDimension(R.dimen.defaultLeftStickyMargin).toInt()
        val stickyContainerWidth = activity.resources.getDimension(R.dimen.stickyContainerWidth).toInt()
        var newStickyXValue = defaultLeftStickyMargin
        val remainingWidth = AppConstants.DISPLAY_WIDTH - (defaultLeftStickyMargin + defaultLeftStickyMargin) - stickyContainerWidth
        if (randomPercentX != 0 && remainingWidth > 0) {
            val extraMargin = ((randomPercentX / 100.0) * (remainingWidth)).toInt()
            newStickyXValue += extraMargin
        }

        return newStickyXValue
    }

    /**
     * Integer arithmetic: with the same example numbers, 540 - 150 - 10 = 380.
     */
    fun calculateStickyLayoutMarginForCenterOfScreen(activity: AppCompatActivity): Int {
        val defaultLeftStickyMargin = activity.resources.getDimension(R.dimen.defaultLeftStickyMargin).toInt()
        val stickyContainerWidth = activity.resources.getDimension(R.dimen.stickyContainerWidth).toInt()
        val centerXValue = AppConstants.DISPLAY_WIDTH / 2 - stickyContainerWidth / 2 - defaultLeftStickyMargin / 2
        return centerXValue
    }

    /**
     * True while the width left after both default margins, randomX and the view is positive; with
     * the example numbers any randomX below 740 passes.
     */
    fun checkIfStickyWithinBounds(randomX: Int, activity: AppCompatActivity): Boolean {
        val defaultLeftStickyMargin =
            activity.resources.getDimension(R.dimen.defaultLeftStickyMargin).toInt()
        val stickyContainerWidth =
            activity.resources.getDimension(R.dimen.stickyContainerWidth).toInt()

        val remainingWidth = AppConstants.DISPLAY_WIDTH - (defaultLeftStickyMargin +
                defaultLeftStickyMargin) - randomX - stickyContainerWidth

        if (remainingWidth > 0) {
            return true
        }
        else {
            return false
        }
    }

    /**
     * Scrolls layoutManager to position with a TopSnapSmoothScroller built on activity.
     */
    fun startSmootherScroller(activity: AppCompatActivity, position: Int, layoutManager: LinearLayoutManager) {
        val smoothScroller = TopSnapSmoothScroller(activity)
        smoothScroller.targetPosition = position
        layoutManager.startSmoothScroll(smoothScroller)
    }

    /**
     * Unstarted animator that changes only the bottom padding, reading the other three sides
     * afresh on each frame.
     */
    fun generateBottomPaddingAnimator(view: View, duration: Long,
                                      currentBottomPadding: Int, targetBottomPadding: Int): ValueAnimator {
        val paddingAnimator = ValueAnimator.ofInt(currentBottomPadding, targetBottomPadding)
        paddingAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val actualValue = valueAnimator.animatedValue as Int
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, actualValue)
        })
        paddingAnimator.duration = duration
        return paddingAnimator
    }
}
