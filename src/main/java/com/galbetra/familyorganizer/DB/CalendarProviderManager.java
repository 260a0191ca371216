package com.galbetra.familyorganizer.DB;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Access to the device calendars through CalendarContract. Events this app inserts carry
 * "<document id>@<package name>" in UID_2445; that is how they are found again and how they are
 * kept out of the device events shown next to the app's own schedules.
 *
 * Without calendar permission every call gives its "nothing" answer (null cursor, -1, 0).
 */
public class CalendarProviderManager {

    private static CalendarProviderManager ourInstance;

    private final ContentResolver contentResolver;
    private final String uidSuffix;

    public static CalendarProviderManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new CalendarProviderManager(context.getApplicationContext());
        }
        return ourInstance;
    }

    private CalendarProviderManager(Context context) {
        this.contentResolver = context.getContentResolver();
        this.uidSuffix = "@" + context.getPackageName();
    }

    private String uidFor(String documentId) {
        return documentId + uidSuffix;
    }

    /**
     * Columns: 0 id, 1 account name, 2 display name, 3 owner account, 4 color.
     */
    public Cursor queryAllCalendars() {
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        try {
            return contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
        } catch (SecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Creates a local calendar (ACCOUNT_TYPE_LOCAL) owned by accountName; only a sync adapter may
     * create calendars, so the insert is made as one. Returns the new calendar id, or -1.
     */
    public long insertCalendar(ContentValues contentValues, String accountName) {
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        try {
            Uri inserted = contentResolver.insert(uri, contentValues);
            return inserted == null ? -1 : ContentUris.parseId(inserted);
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return -1;
        }
    }

    /**
     * Event instances of the given calendars that overlap startMs..endMs, leaving out the events
     * this app inserted. Columns: 0 calendar id, 1 event id, 2 all day, 3 display color, 4 title,
     * 5 end, 6 begin. Null when no calendar is given.
     */
    public Cursor queryInstancesNotInsertedByFO(Set<Long> calIds, long startMs, long endMs) {
        if (calIds == null || calIds.isEmpty()) {
            return null;
        }
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMs);
        ContentUris.appendId(builder, endMs);

        String[] projection = {
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DISPLAY_COLOR,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.END,
                CalendarContract.Instances.BEGIN
        };

        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        for (Long calId : calIds) {
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args.add(String.valueOf(calId));
        }
        args.add("%" + uidSuffix);
        String selection = CalendarContract.Instances.CALENDAR_ID + " IN (" + placeholders + ")"
                + " AND (" + CalendarContract.Events.UID_2445 + " IS NULL OR "
                + CalendarContract.Events.UID_2445 + " NOT LIKE ?)";

        try {
            return contentResolver.query(builder.build(), projection, selection,
                    args.toArray(new String[0]), CalendarContract.Instances.BEGIN + " ASC");
        } catch (SecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Inserts an event into calendar calId, marked with the app document foId. Returns the event
     * id, or -1.
     */
    public long insertEvent(Long calId, String foId, ContentValues contentValues) {
        ContentValues values = new ContentValues(contentValues);
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.UID_2445, uidFor(foId));
        if (!values.containsKey(CalendarContract.Events.EVENT_TIMEZONE)) {
            // the provider refuses events without a time zone
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }
        try {
            Uri inserted = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
            return inserted == null ? -1 : ContentUris.parseId(inserted);
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return -1;
        }
    }

    /**
     * Updates the event inserted for the app document id. Returns the number of events changed.
     */
    public int updateEvent(String id, ContentValues contentValues) {
        try {
            return contentResolver.update(CalendarContract.Events.CONTENT_URI, contentValues,
                    CalendarContract.Events.UID_2445 + " = ?", new String[]{uidFor(id)});
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return 0;
        }
    }

    /**
     * Deletes the event inserted for the app document id. Returns the number of events deleted.
     */
    public int deleteEvent(String id) {
        try {
            return contentResolver.delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.UID_2445 + " = ?", new String[]{uidFor(id)});
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return 0;
        }
    }

    /**
     * The calendar of the event inserted for the app document id. Column: 0 calendar id.
     */
    public Cursor queryCalIdForUID(String id) {
        String[] projection = {CalendarContract.Events.CALENDAR_ID};
        String selection = CalendarContract.Events.UID_2445 + " = ? AND "
                + CalendarContract.Events.DELETED + " = 0";
        try {
            return contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, selection,
                    new String[]{uidFor(id)}, null);
        } catch (SecurityException e) {
            Timber.e(e);
            return null;
        }
    }
}
