/*
 * Reads Schedule documents from Couchbase Lite through four lazily defined views and turns them
 * into Schedule objects. Each lookup builds its view query, narrows it with start and end keys,
 * runs it, and passes each returned Document through scheduleMapper. scheduleMapper substitutes
 * empty strings, empty lists or zero for missing or mistyped properties. Date-range lookups fetch
 * a padded key range from the view keyed by [startGMT, endGMT], then keep only rows that
 * isRelavantSchedule accepts, optionally filtered by memberIds. Exceptions raised while running a
 * query are caught inside the lookup, which returns what it had built up to that point.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.Schedule;
import com.galbetra.familyorganizer.Model2.ScheduleRepeat;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.DateDataGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Delegate for fetching Schedule objects from the database
 */

public class DBDataSourceSchedule {

    /**
     * Once set, getInstance returns this instance and ignores the arguments of every later call.
     */
    private static DBDataSourceSchedule ourInstance;
    CouchbaseManager couchbaseManager;

    DBDataSource dbDataSource ;

    public static DBDataSourceSchedule getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if(ourInstance==null){
            ourInstance = new DBDataSourceSchedule(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceSchedule(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    /**
     * query for fetching all Schedule objects by the startGMT,endGMT fields sorted in ascending order
     */
    Query allScheduleQuery() {
        View view = couchbaseManager.getView("allSchedule");
        // The map function is installed only when the view has none; the compound key [startGMT,
        // endGMT] orders rows by start time first, then by end time among equal starts.
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Documents flagged by markDeleted are left out of the index, so soft-deleted
                    // schedules never reach any caller of this view.
                    if ("DOC_TYPE_SCHEDULE".equals(type) && !couchbaseManager.markDeleted(document)) {
                        emitter.emit(new Object[]{document.get("startGMT"), document.get("endGMT")}, document);
                    }
                }
            };
            // Couchbase Lite rebuilds a view's index when this version string changes, so it must
            // be changed whenever the map logic is edited.
            String version = "1";
            view.setMap(map, version);
        }
        Query query = view.createQuery();
        return  query;
    }

    /**
     * query to get all schedules with remiders
     * @return {Query}
     */
    Query scheduleReminderQuery() {
        View view = couchbaseManager.getView("scheduleReminderQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Only schedules that have a reminderType are indexed, keyed by that type; the
                    // caller runs this query without keys and so reads every such row.
                    if ("DOC_TYPE_SCHEDULE".equals(type) && !couchbaseManager.markDeleted(document) && document.get("reminderType") != null) {
                        emitter.emit(document.get("reminderType"), document);
                    }
                }
            };
            String version = "3";
            view.setMap(map, version);
        }
        Query query = view.createQuery();
        return  query;
    }


    Query allSchedulesWithRepeatQuery() {
        View view = couchbaseManager.getView("allScheduleWithRepeat");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Keyed by the scheduleRepeat id, so getSchedulesWithRepeatIdFromDB can select
                    // one series by using that id as both start and end key.
                    if ("DOC_TYPE_SCHEDULE".equals(type) && !couchbaseManager.markDeleted(document) && document.get("scheduleRepeat") != null) {
                        emitter.emit(document.get("scheduleRepeat"), document);
                    }
                }
            };
            String version = "1";
            view.setMap(map, version);
        }
        Query query = view.createQuery();
        return  query;
    }

    Query allSchedulesWithIdQuery() {
        View view = couchbaseManager.getView("allScheduleWithId");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Keyed by the document's own _id, so using one id as both start and end key
                    // yields at most that one schedule.
                    if ("DOC_TYPE_SCHEDULE".equals(type) && !couchbaseManager.markDeleted(document)&& document.get("_id") != null) {
                        emitter.emit(document.get("_id"), document);
                    }
                }
            };
            String version = "1";
            view.setMap(map, version);
        }
        Query query = view.createQuery();
        return  query;
    }


    /**
     * Date strings are converted with the caller's formatter. Strings default to "", numeric
     * fields go through parseNumber, so absent values become 0 and booleans become 1 or 0.
     * memberIds falls back to an empty list.
     */
    Schedule scheduleMapper(SimpleDateFormat simpleDateFormat,Document doc){
        Schedule sd = new Schedule();

        sd.cancelledGMT = CgUtils.convertFromDateString(simpleDateFormat, (String)doc.getProperties().get("cancelledGMT"));

        sd.endGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("endGMT"));
        sd.startGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("startGMT"));

        sd.reminderGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("reminderGMT"));
        sd.createdGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("createdGMT"));
        sd.created_at = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("created_at"));

        sd._id = parseString(doc.getProperties().get("_id"));

        // A boolean true stored in allDay becomes 1, while false or an absent value becomes 0.
        sd.allDay = parseNumber(doc.getProperties().get("allDay"));

        sd.scheduleRepeat = parseString(doc.getProperties().get("scheduleRepeat"));

        sd.scheduleName = parseString(doc.getProperties().get("scheduleName"));
        sd.location = parseString(doc.getProperties().get("location"));
        sd.notes = parseString(doc.getProperties().get("notes"));


        sd.type = parseString(doc.getProperties().get("type"));
        sd.memberIds = parseStringList(doc.getProperties().get("memberIds"));

        sd.colorScheme = parseNumber(doc.getProperties().get("colorScheme"));
        sd.reminderValue = parseNumber(doc.getProperties().get("reminderValue"));
        sd.reminderType = parseNumber(doc.getProperties().get("reminderType"));
        sd.colorCode = parseNumber(doc.getProperties().get("colorCode"));

        return sd;

    }


    /**
     * Returns the stored List object itself, without checking that its elements are strings. Null
     * or any other type yields a new empty list, so callers can call contains or containsAll on
     * the result without a null check.
     */
    List<String> parseStringList(Object o){

        if(o==null){
            return new ArrayList<String>();
        }else{
            if(o instanceof List){
                return (List<String>)o;
            }else{
                return new ArrayList<String>();
            }
        }
    }

    /**
     * Null and non-string values both map to the empty string.
     */
    String parseString(Object o) {
        if(o==null){return "";}
        if(o instanceof String){
            return (String)o;
        }else{
            return "";
        }
    }

    /**
     * Null and unknown types map to 0 and booleans to 1 or 0, so callers such as
     * getSchedulesWithRemindersAfter can call intValue without a null check.
     */
    Number parseNumber(Object o) {
        if (o == null) {
            return 0;
        } else {
            if (o instanceof Number) {
                return (Number)o;
            } else if(o instanceof Boolean){
                Boolean b = (Boolean)o;
                return b?1:0;
            }else{
                return 0;
            }
        }
    }


    /**
     * Returns an unsaved Schedule; nothing is written to the database here.
     */
    public Schedule createNewSchedule() {


        Schedule schedule = new Schedule();

        return schedule;
    }


    /**
     * Determines if a schedule overlaps the range between two dates.
     */
    private boolean isRelavantSchedule(SimpleDateFormat simpleDateFormat, Date rangeStart, Date rangeEnd, Document doc) {


        // A schedule is relevant when it is under way at rangeStart (start <= rangeStart <= end)
        // or starts anywhere in [rangeStart, rangeEnd]. With a range from day 10 00:00 to day 12
        // 23:59:59, a schedule from day 9 to day 10 08:00 passes the first test and one from day
        // 11 to day 20 passes the second. One on day 8 fails both.
        Date date = rangeStart;
        boolean value = false;
        Date startGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("startGMT"));
        Date endGMT = CgUtils.convertFromDateString(simpleDateFormat, (String) doc.getProperties().get("endGMT"));
        // If either date converts to null, the schedule is excluded.
        if (startGMT == null || endGMT == null) {
            return false;
        }
        if (((startGMT.before(date) || startGMT.equals(date)) && (endGMT.after(date) || endGMT.equals(date)) ||
                ((startGMT.after(date) || startGMT.equals(date)) && (startGMT.before(rangeEnd) || startGMT.equals(rangeEnd))))) {

            value = true;
        }
        return value;
    }



    private void setAllScheduleQueryStartAndEndKey(Query query, SimpleDateFormat simpleDateFormat, Date rangeStart, Date rangeEnd) {

        //extending the start and end dates to match to include events that start/end before the query range
        // add 90 days to buffer on both size of the filter
        Date queryRangeStart = CgUtils.addDaysToDate(rangeStart, -90);
        Date queryRangeEnd = CgUtils.addDaysToDate(rangeEnd, 90);


        // Rows compare on startGMT first, so putting the same timestamp in both key slots selects
        // rows whose start lies between the padded bounds. With rangeStart on day 100, rows
        // starting from day 10 onward are read; a schedule that began before day 10 is not
        // returned even if it is still running.
        String queryTimeStamp1 = simpleDateFormat.format(queryRangeStart);
        String queryTimeStamp2 = simpleDateFormat.format(queryRangeEnd);
        query.setStartKey(new Object[]{queryTimeStamp1, queryTimeStamp1});
        query.setEndKey(new Object[]{queryTimeStamp2, queryTimeStamp2});

    }

    /**
     * method to fetch schedules
     * @param rangeStart date to begin query from
     * @param rangeEnd date to complette query to
     */
    public List<Schedule> getSchedulesBetweenDates(Date rangeStart, Date rangeEnd) {


            // One formatter is created per call and used for building keys, filtering and mapping
            // alike.
            SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
            Query query = allScheduleQuery();
            QueryEnumerator result = null;
            List<Schedule> schedules = new ArrayList<Schedule>();
            try {

                // Both bounds are widened to whole days, so passing the same day twice covers that
                // entire day.
                rangeStart = CgUtils.midnight(rangeStart);
                rangeEnd = CgUtils.endOfDay(rangeEnd);

                setAllScheduleQueryStartAndEndKey(query, simpleDateFormat, rangeStart, rangeEnd);

                result = query.run();
                while (result.hasNext()) {
                    QueryRow row = result.next();
                    Document document = row.getDocument();
                    // The view's key range only pre-selects rows; this test decides which ones are
                    // kept.
                    if (isRelavantSchedule(simpleDateFormat, rangeStart, rangeEnd, document)) {
                        schedules.add(scheduleMapper(simpleDateFormat, document));
                    }
                }
            } catch (Exception e) {
                // Any failure stops the scan, and the schedules gathered so far are returned.
                e.printStackTrace();
            }
            return schedules;
    }


    /**
     * Get a list of all upcoming schedules, after a given date, with a reminder set
     */
    public List<Schedule> getSchedulesWithRemindersAfter(Date startDate){
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = scheduleReminderQuery();
        QueryEnumerator result = null;
        List<Schedule> schedules = new ArrayList<Schedule>();
        
        // Reminders are only looked for up to ten years after startDate.
        Date endDate = CgUtils.addYearsToDate(startDate,10);

        try {
            result = query.run();
            while (result.hasNext()) {
                Document document = result.next().getDocument();
                // This per-document try lets one unmappable schedule be skipped without ending the
                // scan.
                try {
                Schedule schedule = scheduleMapper(simpleDateFormat,document);

                // The reminder moment is recomputed from reminderType, reminderValue and startGMT
                // rather than read from the stored reminderGMT. Absent numbers enter as 0, and a
                // null startGMT is passed through as is.
                Date reminderDate = DateDataGenerator.INSTANCE.getReminderDateFromScheduleIntervals(
                        schedule.reminderType.intValue(),
                        schedule.reminderValue.intValue(),
                        schedule.startGMT);
                // Both bounds are exclusive, so a reminder falling exactly at startDate or at
                // endDate is left out.
                if(reminderDate!=null && startDate.before(reminderDate)&&reminderDate.before(endDate)) {


                    // The computed date replaces reminderGMT on the returned object only; the
                    // document itself is not written.
                    schedule.reminderGMT = reminderDate;
                    schedules.add(schedule);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return schedules;
    }

    public List<Schedule> getSchedulesBetweenDatesWithFamilyMembers(Date rangeStart, Date rangeEnd, List<String> attendingMemberIds) {

        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allScheduleQuery();
        QueryEnumerator result = null;
        List<Schedule> schedules = new ArrayList<Schedule>();

        try {

            rangeStart = CgUtils.midnight(rangeStart);
            // As in getSchedulesBetweenDates, rangeEnd here is taken at end of day.
            rangeEnd = CgUtils.endOfDay(rangeEnd);


            setAllScheduleQueryStartAndEndKey(query, simpleDateFormat, rangeStart, rangeEnd);

            result = query.run();
            while (result.hasNext()) {
                Document document = result.next().getDocument();
                if (isRelavantSchedule(simpleDateFormat, rangeStart, rangeEnd, document)) {
                    // memberIds is read straight from the document; a missing value becomes an
                    // empty list.
                    List<String> memberIds = parseStringList(document.getProperties().get("memberIds"));

                    // containsAll keeps schedules that include every requested member, even if
                    // they have extra members. An empty attendingMemberIds matches every relevant
                    // schedule.
                    if (memberIds.containsAll(attendingMemberIds)) {
                        schedules.add(scheduleMapper(simpleDateFormat, document));
                    }
                }
            }

        } catch (Exception e) {

        }
        // Exceptions are dropped silently here, and the partial list is returned.
        return schedules;

    }

    public List<Schedule> getSchedulesAfterDate(Date date, int numberOfDays) {


        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allScheduleQuery();
        QueryEnumerator result = null;
        List<Schedule> schedules = new ArrayList<Schedule>();

        // The window starts at the beginning of the given day.
        date =CgUtils.midnight(date);
        try {

            Date rangeStart = date;
            // The window covers numberOfDays whole days and ends one second before the next
            // midnight: numberOfDays 1 from day 5 gives day 5 00:00 to day 5 23:59:59. With 0, the
            // end falls one second before the start, so only schedules running across that
            // midnight pass the relevance test.
            Date rangeEnd = CgUtils.addSecondsToDate(CgUtils.addDaysToDate(date,numberOfDays),-1);


            setAllScheduleQueryStartAndEndKey(query, simpleDateFormat, rangeStart, rangeEnd);

            result = query.run();
            while (result.hasNext()) {
                Document document = result.next().getDocument();
                if (isRelavantSchedule(simpleDateFormat, rangeStart, rangeEnd, document)) {
                    Schedule schedule = scheduleMapper(simpleDateFormat, document);
                    schedules.add(schedule);
                }
            }

        } catch (Exception e) {

        }


        return schedules;
    }

    public List<Schedule> getSchedulesAfterDateFiltered(Date date, int numberOfDays, String memberId) {


        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allScheduleQuery();
        QueryEnumerator result = null;
        List<Schedule> schedules = new ArrayList<Schedule>();

        date =CgUtils.midnight(date);
        try {

            Date rangeStart = date;
            // Same window as in getSchedulesAfterDate.
            Date rangeEnd = CgUtils.addSecondsToDate(CgUtils.addDaysToDate(date,numberOfDays),-1);


            setAllScheduleQueryStartAndEndKey(query, simpleDateFormat, rangeStart, rangeEnd);

            result = query.run();
            while (result.hasNext()) {
                Document document = result.next().getDocument();
                if (isRelavantSchedule(simpleDateFormat, rangeStart, rangeEnd, document)) {
                    List<String> memberIds = parseStringList(document.getProperties().get("memberIds"));

                    // Schedules whose memberIds lack this id, or that have no memberIds, are
                    // dropped.
                    if (memberIds.contains(memberId)) {
                        schedules.add(scheduleMapper(simpleDateFormat, document));
                    }
                }
            }

        } catch (Exception e) {

        }


        return schedules;
    }


    /**
     * Returns null when no indexed schedule has that id, which includes soft-deleted ones, or when
     * the query fails.
     */
    public Schedule getSchedulesWithId(String id) {

        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allSchedulesWithIdQuery();
        QueryEnumerator result = null;
        Schedule schedule = null;
        try {
            query.setStartKey(id);
            query.setEndKey(id);

            result = query.run();

            if (result.hasNext()) {

                Document document = result.next().getDocument();

                schedule = scheduleMapper(simpleDateFormat, document);

            }
        } catch (Exception e) {

        }


        return schedule;
    }



    //returns all schedules belonging to the given repeat
    public List<Schedule> getSchedulesWithRepeatFromDB(ScheduleRepeat repeat) {
        // A null repeat yields an empty list rather than null.
        if (repeat != null) {
            String id = repeat._id;
            return getSchedulesWithRepeatIdFromDB(id);
        }else {
            return new ArrayList<Schedule>();
        }

    }

    /**
     * Every schedule of the series is mapped with no date filtering; failures end the scan and
     * return the schedules read so far.
     */
    List<Schedule> getSchedulesWithRepeatIdFromDB(String repeatId) {

        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        List<Schedule> schedules = new ArrayList<Schedule>();
        Query query = allSchedulesWithRepeatQuery();

        try {
            query.setStartKey(repeatId);
            query.setEndKey(repeatId);
            QueryEnumerator results = query.run();
            while (results.hasNext()) {
                QueryRow row = results.next();
                Document doc = row.getDocument();
                Schedule oe = scheduleMapper(simpleDateFormat, doc);
                schedules.add(oe);
            }
        } catch (Exception e) {

        }
        return schedules;
    }

}
