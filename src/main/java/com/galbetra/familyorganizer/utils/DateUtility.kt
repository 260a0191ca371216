/*
 * Turns Date values into the display strings used around the app and parses some of those strings
 * back, merging their fields into an existing Date. It also compares dates by calendar day or
 * month, counts calendar days between dates, stores nullable dates in a Parcel and builds relative
 * labels such as "3 weeks ago". Every member sits in a companion object, so callers use
 * DateUtility.x without an instance. The isToday, isYesterday and isTomorrow checks feed several
 * formatters, which pick a relative word first and fall back to a pattern. Each pattern and
 * comparison works in the device's default time zone and locale, and midnight and getTodaysDate
 * share the cal field.
 */
package com.galbetra.familyorganizer.utils

import android.os.Parcel
import android.text.format.DateUtils
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtility {

    companion object {
        /**
         * Shared by midnight and getTodaysDate: each call overwrites its fields, but getTime hands
         * back a fresh Date, so earlier results are not changed by later calls.
         */
        val cal: Calendar = Calendar.getInstance()

        /*
        Utilities
         */

        fun isToday(date: Date): Boolean
        {
            // Compares against the current day in the default time zone, so a Date from any hour
            // of today returns true.
            return DateUtils.isToday(date.time)
        }

        fun isYesterday(date: Date): Boolean
        {
            // Calendar.add rolls over month and year, so on January 1 the yesterday calendar holds
            // December 31 of the previous year before the fields are compared.
            val yesterday = Calendar.getInstance()
            val dateToCheck = Calendar.getInstance()
            dateToCheck.setTimeInMillis(date.time)
            yesterday.add(Calendar.DATE, -1)
            return yesterday.get(Calendar.YEAR) == dateToCheck.get(Calendar.YEAR)
                    && yesterday.get(Calendar.MONTH) == dateToCheck.get(Calendar.MONTH)
                    && yesterday.get(Calendar.DAY_OF_MONTH) == dateToCheck.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * Mirror of isYesterday with +1 day, so on December 31 a Date on January 1 of the next
         * year matches.
         */
        fun isTomorrow(date: Date): Boolean
        {
            val tomorrow = Calendar.getInstance()
            val dateToCheck = Calendar.getInstance();
            dateToCheck.setTimeInMillis(date.time);
            tomorrow.add(Calendar.DATE, 1);
            return tomorrow.get(Calendar.YEAR) == dateToCheck.get(Calendar.YEAR)
                    && tomorrow.get(Calendar.MONTH) == dateToCheck.get(Calendar.MONTH)
                    && tomorrow.get(Calendar.DAY_OF_MONTH) == dateToCheck.get(Calendar.DAY_OF_MONTH);
        }

        /*
        Formatting
         */
        fun dateStringForTodoNotCompletedOnTodo(date: Date, notes: String): String
        {
            // The three relative checks match different days, so at most one branch fires; e.g.
            // today at 09:05 gives "Today, 9:05 AM" and a date a week back gives "3/04/2024 9:05
            // AM".
            var dateString: String
            if (DateUtility.isTomorrow(date))
            {
                dateString = "Tomorrow, " + SimpleDateFormat("h:mm a").format(date);
            }
            else if (DateUtility.isToday(date))
            {
                dateString = "Today, " + SimpleDateFormat("h:mm a").format(date);
            }
            else if (DateUtility.isYesterday(date))
            {
                dateString = "Yesterday, " + SimpleDateFormat("h:mm a").format(date);
            }
            else
            {
                dateString = SimpleDateFormat("M/dd/yyyy h:mm a").format(date);
            }

            // Notes that are empty or only whitespace are left off, so no dangling " - " is added.
            if (!notes.isBlank())
            {
                dateString += " - " + notes
            }
            return dateString
        }

        fun dateStringForWallet(date: Date): String
        {
            return SimpleDateFormat("EEE MM/dd, h:mm a", Locale.getDefault()).format(date)
        }

        fun dateStringForMain(date: Date): String
        {
            // Today is not special-cased here, so a Date from today falls through to the weekday
            // pattern, e.g. "Tue, Mar 5".
            if (DateUtility.isYesterday(date))
            {
                return "Yesterday";
            }
            else if (DateUtility.isTomorrow(date))
            {
                return "Tomorrow";
            }
            else
            {
                return SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date);
            }
        }

        fun dateStringForTodoCompleted(date: Date): String
        {
            // The future is not special-cased, so tomorrow's date gets the full "Completed
            // M/dd/yyyy h:mm a" form.
            return if (DateUtility.isToday(date))
                "Completed Today, " + SimpleDateFormat("h:mm a").format(date);
            else if (DateUtility.isYesterday(date))
                "Completed Yesterday, " + SimpleDateFormat("h:mm a").format(date);
            else
                "Completed " + SimpleDateFormat("M/dd/yyyy h:mm a").format(date);
        }

        fun dateStringForTodoNotCompletedOnMain(date: Date, notes: String): String {
            // The replace calls only change the text when the locale's markers are "AM"/"PM"; e.g.
            // 14:30 with notes "gym" becomes "2:30 pm - gym".
            var dateString = SimpleDateFormat("h:mm a").format(date)
            dateString = dateString.replace("AM", "am").replace("PM", "pm")

            return if (!notes.isBlank())
                dateString + " - " + notes
            else
                dateString
        }

        fun dateStringForJournalHeader(date: Date): String
        {
            // Today is tested before yesterday and tomorrow; only days outside that three-day
            // window get the full weekday, month, day and year form.
            if (isToday(date))
                return "Today"
            else if (isYesterday(date))
                return "Yesterday"
            else if (isTomorrow(date))
                return "Tomorrow"

            return SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(date)
        }

        fun stringForDateTime(date: Date, pattern: String): String?
        {
            // applyPattern throws IllegalArgumentException on a malformed pattern; that exception
            // and any other are turned into null here, while dateString lets them reach the
            // caller.
            try
            {
                val dateFormatter = SimpleDateFormat()
                dateFormatter.applyPattern(pattern)
                return dateFormatter.format(date)
            }
            catch (e: Exception)
            {
                return null
            }
        }

        fun dateString(date: Date, pattern: String): String
        {
            val dateFormatter = SimpleDateFormat()
            dateFormatter.applyPattern(pattern)
            return dateFormatter.format(date);
        }

        fun timeString(hour: Int, minute: Int): String
        {
            // Fields are not zero-padded but HH and mm still parse single digits, so hour 14,
            // minute 5 reads "2000-01-01 14:5:00" and formats as "2:05 PM"; the fixed date only
            // carries the time.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2000-01-01 $hour:$minute:00")
            return SimpleDateFormat("h:mm a").format(date)
        }

        fun timeString(date: Date): String
        {
            return SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
        }

        fun smallTimeString(date: Date): String
        {
            // Same lower-case marker swap as dateStringForTodoNotCompletedOnMain, without notes.
            var s = SimpleDateFormat("h:mm a").format(date)
            s = s.replace("AM", "am")
            s = s.replace("PM", "pm")
            return s
        }

        /**
         * Takes hour and minute from timeString and keeps the year, month, day, seconds and
         * milliseconds of originalDate; e.g. "03:30 PM" sets HOUR_OF_DAY to 15 and MINUTE to 30.
         * Text that does not match "hh:mm a" throws ParseException.
         */
        @Throws(ParseException::class)
        fun mergeDateAndTimeString(originalDate: Date, timeString: String): Date {
            val date1 = Calendar.getInstance()
            date1.setTime(originalDate)
            // The parsed Date falls on the pattern's default day, which is never read; only its
            // hour and minute are copied below.
            val time = SimpleDateFormat("hh:mm a").parse(timeString)
            val date2 = Calendar.getInstance()
            date2.setTime(time)
            date1.set(Calendar.HOUR_OF_DAY, date2.get(Calendar.HOUR_OF_DAY))
            date1.set(Calendar.MINUTE, date2.get(Calendar.MINUTE))

            return date1.getTime()
        }

        fun digitDate(date: Date): String {
            return SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(date)
        }

        fun journalDetailDate(date: Date): String {
            return SimpleDateFormat("MMM dd, h:mm a", Locale.getDefault()).format(date)
        }

        fun digitDateExportHTML(date: Date): String
        {
            return SimpleDateFormat("EEE, MM/dd/yyyy", Locale.getDefault()).format(date)
        }

        fun dateExportCSV(date: Date): String
        {
            return SimpleDateFormat("MM/dd/yyyy  hh:mm a", Locale.getDefault()).format(date)
        }

        fun monthString(month: Int): String
        {
            // month counts from 1 here, as in the M field, so 3 gives "March"; the fixed year, day
            // and hour only make the string parseable.
            val date = SimpleDateFormat("yyyy-M-dd HH:mm:ss").parse("2000-" + month + "-01 10:00:00")
            return SimpleDateFormat("MMMM").format(date)
        }

        fun monthYearString(date: Date): String
        {
            return SimpleDateFormat("MMM yyyy").format(date)

        }

        fun monthYearLongString(date: Date): String
        {
            return SimpleDateFormat("MMM yyyy").format(date)

        }

        fun monthLongYearLongString(date: Date): String
        {
            return SimpleDateFormat("MMMM yyyy").format(date)

        }

        fun landscapeMonthString(month: Int): String
        {
            val date = SimpleDateFormat("yyyy-M-dd HH:mm:ss").parse("2000-" + month + "-01 10:00:00")
            return SimpleDateFormat("MMM").format(date)
        }

        fun landscapeMonthString(date: Date): String
        {
            return SimpleDateFormat("MMM", Locale.getDefault()).format(date)
        }

        fun landscapeTimeString(date: Date): String
        {
            return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date)
        }

        fun landscapeDateHeader(date: Date): String
        {
            // Dates on the current day show "Today"; others show the short weekday and day number,
            // e.g. "Wed, 7".
            if (CgUtils.areSameDay(date, Date()))
            {
                return "Today"
            }
            return SimpleDateFormat("EEE, d", Locale.getDefault()).format(date)
        }

        fun eventShortDateString(date: Date): String {
            return SimpleDateFormat("EEE, MMM dd").format(date)
        }

        fun filterDateString(date: Date): String
        {
            return SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault()).format(date)
        }

        /**
         * The short string has no year, so the year of originalTime is appended before parsing,
         * e.g. "Tue, Mar 05" becomes "Tue, Mar 05 2024". Only month and day are copied back, so
         * the result keeps the year and time of day of originalTime.
         */
        @Throws(ParseException::class)
        fun mergeTimeAndShortDateString(originalTime: Date, shortDateString: String): Date {
            val date1 = Calendar.getInstance()
            date1.setTime(originalTime)
            // If the named weekday does not fit that day in the appended year, the day number and
            // month still decide the result.
            val shortDate = SimpleDateFormat("EEE, MMM dd yyyy").parse(shortDateString + " " + date1.get(Calendar.YEAR))
            val date2 = Calendar.getInstance()
            date2.setTime(shortDate)
            date1.set(Calendar.MONTH, date2.get(Calendar.MONTH))
            date1.set(Calendar.DAY_OF_MONTH, date2.get(Calendar.DAY_OF_MONTH))
            return date1.getTime()
        }

        fun eventLongDateString(date: Date): String
        {
            return SimpleDateFormat("MMM dd, yyyy").format(date)
        }

        /**
         * Parses the format written by eventLongDateString and copies year, month and day into
         * originalTime, keeping its hour, minute, second and millisecond; text in any other shape
         * throws ParseException.
         */
        @Throws(ParseException::class)
        fun mergeTimeAndLongDateString(originalTime: Date, longDateString: String): Date {
            val date1 = Calendar.getInstance()
            date1.setTime(originalTime)
            val shortDate = SimpleDateFormat("MMM dd, yyyy").parse(longDateString)
            val date2 = Calendar.getInstance()
            date2.setTime(shortDate)
            date1.set(Calendar.YEAR, date2.get(Calendar.YEAR))
            date1.set(Calendar.MONTH, date2.get(Calendar.MONTH))
            date1.set(Calendar.DAY_OF_MONTH, date2.get(Calendar.DAY_OF_MONTH))

            return date1.getTime()
        }

        /**
         * Hour and minute come from time; the calendar day, seconds and milliseconds come from
         * date.
         */
        fun mergeDateAndTime(date: Date, time: Date): Date {
            val date1 = Calendar.getInstance()
            val timeCal = Calendar.getInstance()
            date1.setTime(date)
            timeCal.setTime(time)
            date1.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY))
            date1.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE))

            return date1.getTime()
        }

        fun agendaMonthDayString(date: Date): String {
            return SimpleDateFormat("MMM dd").format(date)
        }

        /**
         * month is passed straight to Calendar.set, so it counts from 0 (January is 0), unlike
         * monthString; the time of day stays at the current time but the pattern does not show it.
         */
        fun standardStringFromCalendar(year: Int, month: Int, day: Int): String {
            val calendar = Calendar.getInstance()
            calendar.set(year, month, day)
            val date = calendar.getTime()
            return SimpleDateFormat("MMMM dd, yyyy").format(date)
        }

        fun dayOfWeek(calendar: Calendar): String {
            // One is added before building the string because the M field in the parse pattern
            // counts months from 1, while calendar.set in weekNumber takes the same getMonth value
            // directly.
            val month = getMonth(calendar) + 1
            val day = getDay(calendar)
            val year = getYear(calendar)
            val date = SimpleDateFormat("yyyy-M-d HH:mm:ss").parse("$year-$month-$day 10:00:00")
            return SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
        }

        /*
        Week of month
         */
        fun weekNumber(calendar: Calendar): Int {
            // Counts 7-day blocks from the 1st rather than calendar rows. With Sunday as first day
            // of week and a month starting on Wednesday (4), Monday the 6th has WEEK_OF_MONTH 2,
            // but 2 < 4 so 1 is returned; Wednesday the 8th keeps 2.
            val week = calendar.get(Calendar.WEEK_OF_MONTH)
            val dayOfWeekFromWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // Cloned so the caller's calendar keeps its date; the Date overload below changes its
            // own instance in place instead.
            val firstOfMonth = calendar.clone() as Calendar
            firstOfMonth.set(getYear(calendar), getMonth(calendar), 1)
            val dayOfWeekForNewCalendar = firstOfMonth.get(Calendar.DAY_OF_WEEK)
            return if (dayOfWeekFromWeek < dayOfWeekForNewCalendar) week - 1 else week
        }

        /*
        Week of month
         */
        fun weekNumber(date: Date): Int {
            val calendar = getCalendarInstance(date)
            val week = calendar.get(Calendar.WEEK_OF_MONTH)
            val dayOfWeekFromWeek = calendar.get(Calendar.DAY_OF_WEEK)
            calendar.set(getYear(calendar), getMonth(calendar), 1)
            val dayOfWeekForNewCalendar = calendar.get(Calendar.DAY_OF_WEEK)
            return if (dayOfWeekFromWeek < dayOfWeekForNewCalendar) week - 1 else week
        }

        /*
        Comparison shortcuts
         */
        fun midnight(date: Date): Date
        {
            // Overwrites the shared cal and returns a new Date at 00:00:00.000 of the same local
            // day.
            cal.setTime(date)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.getTime()
        }

        fun areSameDay(date1: Date, date2: Date): Boolean {
            val calendar1 = Calendar.getInstance()
            val calendar2 = Calendar.getInstance()
            calendar1.setTime(date1)
            calendar2.setTime(date2)

            // Compares year, month and day of month in the default time zone, so times of day are
            // ignored.
            return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH));
        }

        fun areSameMonth(date1: Date, date2: Date): Boolean {
            val calendar1 = Calendar.getInstance()
            val calendar2 = Calendar.getInstance()
            calendar1.setTime(date1)
            calendar2.setTime(date2)

            return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH));
        }

        /**
         * Returns true only when date1 falls on an earlier calendar day; two times on the same day
         * give false whatever their order.
         */
        fun isBeforeDay(date1: Date, date2: Date): Boolean {
            val date1Cal = getCalendarInstance(date1)
            val date2Cal = getCalendarInstance(date2)

            // move date1 to the end of its day and date2 to the start of its day, then test if date1 is before date2.
            date1Cal.set(getYear(date1Cal), getMonth(date1Cal), getDay(date1Cal), 23, 59, 59)
            date1Cal.set(Calendar.MILLISECOND, 59)

            date2Cal.set(getYear(date2Cal), getMonth(date2Cal), getDay(date2Cal), 0, 0, 0)
            date2Cal.set(Calendar.MILLISECOND, 0)
            return date1Cal.getTime().compareTo(date2Cal.getTime()) < 0
        }

        fun areEqual(date1: Date, date2: Date): Boolean {
            val calendar1 = Calendar.getInstance()
            val calendar2 = Calendar.getInstance()
            calendar1.setTime(date1)
            calendar2.setTime(date2)
            // Year plus day of year picks one calendar day, so this gives the same answers as
            // areSameDay by a different route.
            return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR))
        }

        /**
         * Same reset as midnight applied to now, also through the shared cal.
         */
        fun getTodaysDate(): Date {
            cal.setTime(Date())
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.set(Calendar.MINUTE, 0)
            return cal.getTime()
        }

        /*
        Date Suffix Function
         */

        fun getDateSuffix(n: Int): String {
            // 11 to 13 are checked first so 11, 12 and 13 get "th" instead of "st", "nd" and "rd";
            // 21, 22 and 23 fall to the last digit and get "st", "nd", "rd".
            when {
                n in 11..13 -> return "th"
                n % 10 == 1 -> return "st"
                n % 10 == 2 -> return "nd"
                n % 10 == 3 -> return "rd"
                else        -> return "th"
            }
        }

        /*
        Days Between
         */
        /** Get the elapsed days between the begin date and the end date.
         * @param startDate the begin date
         * @param endDate   the end date
         * @return the elapsed days
         */
        fun calculateDaysBetween(startDate: Date, endDate: Date): Int {

            // Works on calendar days, so time of day is ignored; the result is negative when
            // endDate's day is before startDate's.
            var beginCalendar = getCalendarInstance(startDate)
            var endCalendar = getCalendarInstance(endDate)
            var daysBetween = 0
            if (getYear(beginCalendar) == getYear(endCalendar)) {
                daysBetween = endCalendar.get(Calendar.DAY_OF_YEAR) - beginCalendar.get(Calendar.DAY_OF_YEAR)
                return daysBetween
            } else {
                // make sure beginCalendar holds the later year
                var sign = -1
                // After this swap beginCalendar always holds the later year and sign records
                // whether the result must be negated.
                if (getYear(endCalendar) > getYear(beginCalendar)) {
                    sign = 1
                    val earlierCalendar = beginCalendar
                    beginCalendar = endCalendar
                    endCalendar = earlierCalendar
                }
                // extract the number of days from beginCalendar (the later date)
                daysBetween = beginCalendar.get(Calendar.DAY_OF_YEAR)
                // step beginCalendar back one year at a time, adding the length of each year
                while (beginCalendar.get(Calendar.YEAR) > endCalendar.get(Calendar.YEAR)) {
                    // Adds the length of each earlier year, 365 or 366, down to the earlier date's
                    // year. Start Dec 31 2023 (day 365), end Jan 1 2024 (day 1): 1, plus 365 for
                    // 2023 gives 366, minus 365 gives 1.
                    beginCalendar.add(Calendar.YEAR, -1)
                    daysBetween += beginCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)
                }
                // subtract the days from endCalendar (the earlier date)
                daysBetween -= endCalendar.get(Calendar.DAY_OF_YEAR)
                daysBetween *= sign
            }
            return daysBetween
        }

        /*
        Parcelable date handling
         */
        fun dateFromParcel(parcel: Parcel): Date?
        {
            // -1 is the marker written by dateToParcel for null, so a Date at exactly -1 ms from
            // the epoch is read back as null as well.
            val time = parcel.readLong()
            if (time == -1L)
            {
                return null
            }
            else
            {
                return Date(time)
            }
        }

        /**
         * Must be paired with dateFromParcel at the same position; the NotNull pair writes no
         * marker, so reading with the other pair misreads the value.
         */
        fun dateToParcel(date: Date?, parcel: Parcel)
        {
            if (date == null)
            {
                parcel.writeLong(-1L)
            }
            else
            {
                parcel.writeLong(date.time)
            }
        }

        fun dateFromParcelNotNull(parcel: Parcel): Date
        {
            // Reads the raw millisecond value with no null marker; pair only with
            // dateToParcelNotNull.
            val time = parcel.readLong()
            return Date(time)
        }

        fun dateToParcelNotNull(date: Date, parcel: Parcel)
        {
            parcel.writeLong(date.time)
        }

        fun getFirstDayOfMonthFromMonthAndYear(month: Int, year: Int): Date
        {
            val calendar = Calendar.getInstance()
            // month counts from 0 as in Calendar; the separate MILLISECOND set is needed because
            // set(year, month, day, h, m, s) leaves the current millisecond in place.
            calendar.set(year, month, 1, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

        fun timeAgoString(date: Date): String {
            // A standard Period splits the span into years, months, weeks, days, hours and
            // minutes, each a remainder after the larger units; 10 days is 1 week and 3 days, so
            // the label is "Last week".
            val period = Period(DateTime(date), DateTime(), PeriodType.standard())

            val minutes = period.minutes
            val hours = period.hours
            val days = period.days
            val weeks = period.weeks
            val months = period.months
            val years = period.years

            // Largest unit wins; e.g. 1 year 5 months gives "Last year". A future date gives
            // negative fields, none of which pass these tests, so it reads "Just now".
            return when {
                years >= 2  -> "%s years ago".format(years)
                years >= 1  -> "Last year"
                months >= 2 -> "%s months ago".format(months)
                months >= 1 -> "Last month"
                weeks >= 2  -> "%s weeks ago".format(weeks)
                weeks >= 1  -> "Last week"
                days >= 2   -> "%s days ago".format(days)
                days >= 1   -> "Yesterday"
                hours >= 2  -> "%s hours ago".format(hours)
                hours >= 1  -> "An hour ago"
                minutes >= 2 -> "%s minutes ago".format(minutes)
                minutes >= 1 -> "A minute ago"
                else        -> "Just now"
            }
        }
    }
}
