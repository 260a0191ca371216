package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Date helpers shared by the Java data sources and the Kotlin presenters.
 */
object CgUtils {

    /**
     * The form dates are stored in: CouchbaseManager's object mapper writes every Date with it, and
     * the views are keyed by those strings.
     */
    private const val DB_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    private var queryTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
    private var queryDateFormat: SimpleDateFormat = newDateFormat(DB_DATE_PATTERN, queryTimeZone)

    /** Day key, e.g. 2024-08-30, in the device's zone. */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /** e.g. Fri, Aug 30 */
    @JvmField
    val dateFormat4 = SimpleDateFormat("EEE, MMM d", Locale.getDefault())

    /** e.g. 3:05 PM */
    @JvmField
    val timeFormat2 = SimpleDateFormat("h:mm a", Locale.getDefault())

    /** e.g. Aug 30, 3:05 PM */
    @JvmField
    val dateAndTimeFormat3 = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())

    /** e.g. Aug */
    @JvmField
    val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())

    private fun newDateFormat(pattern: String, timeZone: TimeZone): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = timeZone
        return format
    }

    /*
    Database date strings
     */

    /**
     * Called by CouchbaseManager with the zone its object mapper writes dates in.
     */
    @JvmStatic
    fun initQueryDateFormat(timeZone: TimeZone) {
        synchronized(this) {
            queryTimeZone = timeZone
            queryDateFormat = newDateFormat(DB_DATE_PATTERN, timeZone)
        }
    }

    /**
     * A converter for one thread's use (SimpleDateFormat is not thread-safe), to hand to
     * convertFromDateString.
     */
    @JvmStatic
    fun getNewDateStringConverter(): SimpleDateFormat {
        synchronized(this) {
            return newDateFormat(DB_DATE_PATTERN, queryTimeZone)
        }
    }

    /**
     * The string the object mapper stores for date, used as a view key.
     */
    @JvmStatic
    fun convertToDateString(date: Date): String {
        synchronized(this) {
            return queryDateFormat.format(date)
        }
    }

    /**
     * Null for a missing property or a string that is not a stored date.
     */
    @JvmStatic
    fun convertFromDateString(converter: SimpleDateFormat, dateString: String?): Date? {
        if (dateString == null) {
            return null
        }
        return try {
            converter.parse(dateString)
        } catch (e: ParseException) {
            null
        }
    }

    /*
    Comparisons
     */
    @JvmStatic
    fun areSameDay(date1: Date, date2: Date): Boolean {
        return DateUtility.areSameDay(date1, date2)
    }

    @JvmStatic
    fun isToday(date: Date): Boolean {
        return DateUtility.isToday(date)
    }

    @JvmStatic
    fun isTomorrow(date: Date): Boolean {
        return DateUtility.isTomorrow(date)
    }

    /**
     * Whole calendar days between the two dates, in either order.
     */
    @JvmStatic
    fun getNumDaysBetweenTwoDates(date1: Date, date2: Date): Long {
        // Rounding absorbs the hour a daylight saving change adds or removes.
        val millis = midnight(date1).time - midnight(date2).time
        return abs((millis / (24.0 * 60 * 60 * 1000)).roundToLong())
    }

    /**
     * Calendar months between the two dates' months, in either order. Days are not counted, so
     * Jan 31 to Feb 1 is one month.
     */
    @JvmStatic
    fun getNumMonthsBetweenTwoDates(date1: Date, date2: Date): Int {
        val calendar1 = getCalendarInstance(date1)
        val calendar2 = getCalendarInstance(date2)
        val months1 = getYear(calendar1) * 12 + getMonth(calendar1)
        val months2 = getYear(calendar2) * 12 + getMonth(calendar2)
        return abs(months1 - months2)
    }

    /*
    Parts
     */
    @JvmStatic
    fun getYear(date: Date): Int {
        return getYear(getCalendarInstance(date))
    }

    /**
     * 0 for January.
     */
    @JvmStatic
    fun getMonth(date: Date): Int {
        return getMonth(getCalendarInstance(date))
    }

    @JvmStatic
    fun getDay(date: Date): Int {
        return getDay(getCalendarInstance(date))
    }

    @JvmStatic
    fun dateString(date: Date, pattern: String): String {
        return DateUtility.dateString(date, pattern)
    }

    /*
    Building dates
     */

    /**
     * Midnight of that day in the device's zone. month is 0-based.
     */
    @JvmStatic
    fun getDateFrom(year: Int, month: Int, day: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, day)
        return calendar.time
    }

    /**
     * Midnight of date's day.
     */
    @JvmStatic
    fun getDateFrom(date: Date): Date {
        val calendar = getCalendarInstance(date)
        return getDateFrom(getYear(calendar), getMonth(calendar), getDay(calendar))
    }

    /**
     * Midnight of date's day. Unlike DateUtility.midnight it shares no Calendar, so the data
     * sources may call it from their executor threads.
     */
    @JvmStatic
    fun midnight(date: Date): Date {
        return getDateFrom(date)
    }

    /**
     * The last millisecond of date's day.
     */
    @JvmStatic
    fun endOfDay(date: Date): Date {
        val calendar = getCalendarInstance(date)
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }

    /**
     * Midnight of the Sunday on or before the first of date's month: the first cell of that
     * month's six-week calendar grid.
     */
    @JvmStatic
    fun getFirstDateOfWeekFrom(date: Date): Date {
        val calendar = getCalendarInstance(getFirstDateOfMonthFrom(date))
        calendar.add(Calendar.DATE, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK))
        return calendar.time
    }

    /**
     * Midnight of the first of date's month.
     */
    @JvmStatic
    fun getFirstDateOfMonthFrom(date: Date): Date {
        val calendar = getCalendarInstance(date)
        return getDateFrom(getYear(calendar), getMonth(calendar), 1)
    }

    /**
     * The last day of date's month, at date's time of day.
     */
    @JvmStatic
    fun getLastDateOfMonthFor(date: Date): Date {
        val calendar = getCalendarInstance(date)
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        return calendar.time
    }

    /**
     * The last day of date's month that falls on weekday (Calendar.DAY_OF_WEEK, 1 for Sunday), at
     * date's time of day.
     */
    @JvmStatic
    fun getLastDateOfWeekFromWeekday(date: Date, weekday: Int): Date {
        val calendar = getCalendarInstance(getLastDateOfMonthFor(date))
        while (calendar.get(Calendar.DAY_OF_WEEK) != weekday) {
            calendar.add(Calendar.DATE, -1)
        }
        return calendar.time
    }

    /**
     * The yearly repeat's form of getLastDateOfWeekFromWeekday: date already lies in the month of
     * the wanted year.
     */
    @JvmStatic
    fun getLastDateOfWeekFromWeekdayOfYear(date: Date, weekday: Int): Date {
        return getLastDateOfWeekFromWeekday(date, weekday)
    }

    /*
    Arithmetic. Negative amounts go back in time.
     */
    private fun add(date: Date, field: Int, amount: Int): Date {
        val calendar = getCalendarInstance(date)
        calendar.add(field, amount)
        return calendar.time
    }

    @JvmStatic
    fun addSecondsToDate(date: Date, seconds: Int): Date {
        return add(date, Calendar.SECOND, seconds)
    }

    @JvmStatic
    fun addMinutesToDate(date: Date, minutes: Int): Date {
        return add(date, Calendar.MINUTE, minutes)
    }

    @JvmStatic
    fun addHoursToDate(date: Date, hours: Int): Date {
        return add(date, Calendar.HOUR_OF_DAY, hours)
    }

    @JvmStatic
    fun addDaysToDate(date: Date, days: Int): Date {
        return add(date, Calendar.DATE, days)
    }

    @JvmStatic
    fun addWeeksToDate(date: Date, weeks: Int): Date {
        return add(date, Calendar.WEEK_OF_YEAR, weeks)
    }

    /**
     * A day past the end of the new month is clamped, so Jan 31 plus one month is Feb 28 or 29.
     */
    @JvmStatic
    fun addMonthsToDate(date: Date, months: Int): Date {
        return add(date, Calendar.MONTH, months)
    }

    @JvmStatic
    fun addYearsToDate(date: Date, years: Int): Date {
        return add(date, Calendar.YEAR, years)
    }
}
