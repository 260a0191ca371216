/*
 * Reads and creates device calendars through CalendarProviderManager, mapping provider rows to
 * AndroidCalendarModel and models back to ContentValues. getAllAndroidCalendars queries the
 * calendars, maps each row and closes the cursor. saveAndroidCalendar turns a model into values
 * for a local, owner-access calendar and inserts it. One shared instance holds the dependencies
 * passed on the first getInstance call.
 */
package com.galbetra.familyorganizer.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.galbetra.familyorganizer.Models.AndroidCalendarModel;

import java.util.ArrayList;
import java.util.List;

public class DBDataSourceAndroidCalendar {

    CalendarProviderManager calendarProviderManager;
    DBDataSource dbDataSource;
    private static DBDataSourceAndroidCalendar ourInstance;

    /**
     * The arguments are used only by the first call; later calls return the first instance with
     * its original dependencies.
     */
    public static DBDataSourceAndroidCalendar getInstance(DBDataSource dbDataSource,
                                                          CalendarProviderManager calendarProviderManager){
        if (ourInstance == null){
            ourInstance = new DBDataSourceAndroidCalendar(dbDataSource, calendarProviderManager);
        }

        return ourInstance;
    }

    private DBDataSourceAndroidCalendar(DBDataSource dbDataSource, CalendarProviderManager calendarProviderManager) {
        this.calendarProviderManager = calendarProviderManager;
        this.dbDataSource = dbDataSource;
    }

    //region Mappers
    List<AndroidCalendarModel> androidCalendarModelMapper(Cursor cursor) {
        List<AndroidCalendarModel> result = new ArrayList();
        if (null == cursor) return result;
        while (cursor.moveToNext()) {
            AndroidCalendarModel androidCalendarModel = new AndroidCalendarModel();
            androidCalendarModel.setCalID(cursor.getLong(0));
            androidCalendarModel.setDisplayName(cursor.getString(2));
            androidCalendarModel.setAccountName(cursor.getString(1));
            androidCalendarModel.setOwnerName(cursor.getString(3));
            androidCalendarModel.setColorId(cursor.getInt(4));
            result.add(androidCalendarModel);
        }
        return result;
    }

    /**
     * Each calendar built here is a local, owner-access calendar with a fixed internal name and
     * event sync on; only account, display name, color and owner come from the model.
     */
    ContentValues androidCalendarContentValuesMapper(AndroidCalendarModel androidCalendarModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, androidCalendarModel.getAccountName());
        contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        contentValues.put(CalendarContract.Calendars.NAME, "Organizer Calendar");
        contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, androidCalendarModel.getDisplayName());
        contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR, androidCalendarModel.getColorId());
        contentValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, androidCalendarModel.getOwnerName());
        contentValues.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        return contentValues;
    }
    //endregion

    public AndroidCalendarModel createNewAndroidCalendarModel() {

        return new AndroidCalendarModel();
    }

    /**
     * The cursor is closed only after every row is copied, so the returned list doesn't depend on
     * it.
     */
    public List<AndroidCalendarModel> getAllAndroidCalendars() {
        Cursor cursor = calendarProviderManager.queryAllCalendars();
        List<AndroidCalendarModel> transactions = androidCalendarModelMapper(cursor);
        if(cursor != null) {
            cursor.close();
        }
        return transactions;
    }

    /**
     * Returns insertCalendar's result directly; the account name is also passed on its own,
     * alongside the values.
     */
    public long saveAndroidCalendar(AndroidCalendarModel androidCalendarModel) {
        long returnValue = -1;
        ContentValues contentValues = androidCalendarContentValuesMapper(androidCalendarModel);

        returnValue = calendarProviderManager.insertCalendar(contentValues, androidCalendarModel.getAccountName());
        return returnValue;
    }
}
