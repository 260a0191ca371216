/*
 * Moves schedule data between the app's Schedule model and the Android calendar provider through
 * CalendarProviderManager. The read methods query event instances for a set of IDs and a time
 * window, map each row to AndroidSchedule with all-day events reduced to UTC calendar dates, and
 * then drop all-day events that fall outside the window. The write methods turn a Schedule into
 * event ContentValues and insert, update or delete the event, always keyed by the schedule's _id.
 * One shared instance holds the dependencies passed on the first getInstance call.
 */
package com.galbetra.familyorganizer.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.galbetra.familyorganizer.Model2.Schedule;
import com.galbetra.familyorganizer.Models.AndroidSchedule;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class DBDataSourceAndroidSchedule {

    CalendarProviderManager calendarProviderManager;
    DBDataSource dbDataSource;
    private static DBDataSourceAndroidSchedule ourInstance;

    /**
     * The arguments are used only by the first call; later calls return the first instance with
     * its original dependencies.
     */
    public static DBDataSourceAndroidSchedule getInstance(DBDataSource dbDataSource,
                                                          CalendarProviderManager calendarProviderManager){
        if (ourInstance == null){
            ourInstance = new DBDataSourceAndroidSchedule(dbDataSource, calendarProviderManager);
        }

        return ourInstance;
    }

    private DBDataSourceAndroidSchedule(DBDataSource dbDataSource, CalendarProviderManager calendarProviderManager) {
        this.calendarProviderManager = calendarProviderManager;
        this.dbDataSource = dbDataSource;
    }

    //region mappers
    List<AndroidSchedule> androidScheduleMapper(Cursor cursor) {
        List<AndroidSchedule> result = new ArrayList();
        if (null == cursor) return result;
        while (cursor.moveToNext()) {
            try {
                AndroidSchedule androidSchedule = new AndroidSchedule();
                androidSchedule.calID = cursor.getLong(0);
                androidSchedule.eventID = cursor.getLong(1);
                androidSchedule.allDay = cursor.getInt(2);
                androidSchedule.colorCode = cursor.getInt(3);
                androidSchedule.setScheduleName(cursor.getString(4));
                androidSchedule.setOriginalEndGMT(new Date(cursor.getLong(5)));
                androidSchedule.setOriginalStartGMT(new Date(cursor.getLong(6)));
                if (androidSchedule.allDay == 1) {
                    // All-day events are normalized to calendar dates in UTC; an exclusive end is moved back into the last day
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long eventEnd = cursor.getLong(5);
                    long eventStart = cursor.getLong(6);
                    // Example: an all-day event from midnight of day 1 to midnight of day 2 UTC
                    // gets end minus 1 ms, which falls on day 1, so it ends on day 1. When start
                    // is not before end, the end is used unchanged.
                    if (eventStart < eventEnd) {
                        cal.setTimeInMillis(eventEnd - 1);
                    } else {
                        cal.setTimeInMillis(eventEnd);
                    }
                    // Both ends are reduced to their UTC year, month and day through
                    // CgUtils.getDateFrom; the untouched instants stay in the original start and
                    // end fields set above.
                    eventEnd = CgUtils.getDateFrom(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime();
                    cal.setTimeInMillis(eventStart);
                    eventStart = CgUtils.getDateFrom(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime();
                    androidSchedule.setEndGMT(new Date(eventEnd));
                    androidSchedule.setStartGMT(new Date(eventStart));
                } else {
                    androidSchedule.setEndGMT(new Date(cursor.getLong(5)));
                    androidSchedule.setStartGMT(new Date(cursor.getLong(6)));
                }
                result.add(androidSchedule);
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Assumes startGMT and endGMT are non-null. The calendar ID is set only when tempAndroidCalId
     * isn't -1, so an update with -1 leaves the event's calendar as it is. The description is the
     * notes followed by a fixed line.
     */
    ContentValues scheduleContentValuesMapperForEvent(Schedule schedule) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Events.DTSTART, schedule.startGMT.getTime());
        contentValues.put(CalendarContract.Events.DTEND, schedule.endGMT.getTime());
        contentValues.put(CalendarContract.Events.TITLE, schedule.getScheduleName());
        if (schedule.tempAndroidCalId != -1) contentValues.put(CalendarContract.Events.CALENDAR_ID, schedule.tempAndroidCalId);//long
        contentValues.put(CalendarContract.Events.DESCRIPTION, schedule.notes + "\nPlease edit from the Family Organizer App.");
        return contentValues;
    }
    //endregion

    public List<AndroidSchedule> getAndroidScheduleBetweenDates(Set<Long> set, Date start, Date end){
        start = CgUtils.midnight(start);
        Date midnightEndDate = CgUtils.midnight(end);

        Cursor cursor = calendarProviderManager.queryInstancesNotInsertedByFO(set, start.getTime(), midnightEndDate.getTime());
        List<AndroidSchedule> transactions = androidScheduleMapper(cursor);
        transactions = filterOutNonRelavantAllDay(transactions, start, midnightEndDate);
        if(cursor != null) {
            cursor.close();
        }
        return transactions;
    }

    /**
     * Example: centerDay D with days 3 gives D-3 to D+3, both then cut to midnight by
     * getAndroidScheduleBetweenDates.
     */
    public List<AndroidSchedule> getAndroidScheduleAroundDate(Set<Long> set, Date centerDay, int days) {

        Date startDate = CgUtils.addDaysToDate(centerDay, days*(-1));
        Date endDate = CgUtils.addDaysToDate(centerDay, days);
        List<AndroidSchedule> transactions = getAndroidScheduleBetweenDates(set, startDate, endDate);
        return transactions;
    }

    /**
     * Example: days 1 gives midnight of date up to one second before the next midnight, so the
     * window covers exactly that day. getAndroidScheduleBetweenDates, by contrast, ends its window
     * at a midnight.
     */
    public List<AndroidSchedule> getAndroidScheduleAfterDate(Set<Long> set, Date date, int days) {
        date = CgUtils.midnight(date);
        Date midnightEndDate = CgUtils.addDaysToDate(date, days);
        midnightEndDate = CgUtils.addSecondsToDate(midnightEndDate,-1);

        Cursor cursor = calendarProviderManager.queryInstancesNotInsertedByFO(set, date.getTime(), midnightEndDate.getTime());
        List<AndroidSchedule> transactions = androidScheduleMapper(cursor);
        transactions = filterOutNonRelavantAllDay(transactions, date, midnightEndDate);
        if(cursor != null) {
            cursor.close();
        }
        return transactions;
    }

    /**
     * Only all-day events are tested and timed events pass through; the list is changed in place
     * and returned.
     */
    private List<AndroidSchedule> filterOutNonRelavantAllDay(List<AndroidSchedule> androidEvents, Date requestedStartDate, Date requestedEndDate) {
        List<AndroidSchedule> removables = new ArrayList<AndroidSchedule>();
        for (AndroidSchedule androidEvent : androidEvents) {
            if (androidEvent.allDay == 1) {
                boolean relavant = isRelavantAndroidSchedule(requestedStartDate, requestedEndDate, androidEvent);
                if (!relavant) {
                    removables.add(androidEvent);
                }
            }
        }
        androidEvents.removeAll(removables);
        return androidEvents;
    }
    /**
     * An event is relevant when it spans the window start (it starts on or before the start and
     * ends on or after it) or when it starts inside the window, with both bounds inclusive. A
     * missing date makes it irrelevant. Example: for a window from day 5 to day 7, an event from
     * day 3 to day 4 fails both tests and is dropped, while one from day 4 to day 6 passes the
     * first.
     */
    private boolean isRelavantAndroidSchedule(Date startDate, Date endDate, AndroidSchedule androidEvent){
        Date eventEndGMT;
        Date eventStartGMT;
        eventStartGMT = androidEvent.getStartGMT();
        eventEndGMT = androidEvent.getEndGMT();
        if(eventStartGMT == null || eventEndGMT == null) return false;
        if(((eventStartGMT.before(startDate) || eventStartGMT.equals(startDate)) && (eventEndGMT.after(startDate) || eventEndGMT.equals(startDate)))
                ||
                ((eventStartGMT.after(startDate) || eventStartGMT.equals(startDate)) && (eventStartGMT.before(endDate) || eventStartGMT.equals(endDate)))){
            return true;
        } else{
            return false;
        }
    }

    //Functions that will save and delete AndroidSchedule models in the SQLite Android Calendar DB
    //region Android Calendar Methods
    public long saveScheduleToAndroidDB(Schedule schedule) {

        long response = -1;

        // An insert needs both a target calendar and a document ID; if either is missing, -1 is
        // returned without touching the provider.
        if (schedule.tempAndroidCalId == -1) {
            return -1;
        }

        if(schedule._id == null || schedule._id.isEmpty()){
            return -1;
        }

        ContentValues contentValues = scheduleContentValuesMapperForEvent(schedule);
        // The same _id is the key later passed to updateEvent, deleteEvent and queryCalIdForUID.
        response = calendarProviderManager.insertEvent(schedule.tempAndroidCalId, schedule._id, contentValues);
        return response;

    }

    public void updateScheduleToAndroidDB(Schedule schedule) {

        // A null or empty _id makes the update do nothing.
        if(schedule._id == null||schedule._id.isEmpty()){
            return;
        }
        ContentValues contentValues = scheduleContentValuesMapperForEvent(schedule);
        calendarProviderManager.updateEvent(schedule._id, contentValues);

    }

    public void deleteAndroidSchedule(String id){
        calendarProviderManager.deleteEvent(id);
    }
    //endregion

    public long getCalIdForDocumentId(String id){
        long calId = -1;
        Cursor cursor = null;
        if(id != null && !id.isEmpty()) {
            cursor = calendarProviderManager.queryCalIdForUID(id);
        }
        if(null == cursor) return calId;
        if(cursor.moveToNext()){
            calId = cursor.getLong(0);
            cursor.close();
            return calId;
        } else {
            if(cursor != null) {
                cursor.close();
            }
            return calId;
        }
    }
}
