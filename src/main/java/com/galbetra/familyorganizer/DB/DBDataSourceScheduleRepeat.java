/*
 * Looks up ScheduleRepeat documents by id through one lazily defined Couchbase Lite view, and also
 * creates unsaved ScheduleRepeat objects. The view indexes only schedule-repeat documents not
 * flagged by markDeleted, keyed by _id. getSchedulesRepeatFromDB selects that single key and hands
 * the first matching document to dbDataSource.modelForDocument for conversion. The single instance
 * is created by the first getInstance call.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.ScheduleRepeat;

import java.util.Map;

/**
 * Delegate for fetching ScheduleRepeat objects from the database
 */

public class DBDataSourceScheduleRepeat {

    /**
     * Once set, later getInstance calls return this instance and ignore their arguments.
     */
    private static DBDataSourceScheduleRepeat ourInstance;
    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource ;

    public static DBDataSourceScheduleRepeat getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if(ourInstance==null){
            ourInstance = new DBDataSourceScheduleRepeat(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceScheduleRepeat(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;

    }
    /**
     * Nothing is saved here; the object exists only in memory until stored elsewhere.
     */
    public ScheduleRepeat createNewScheduleRepeat() {
        ScheduleRepeat scheduleRepeat = new ScheduleRepeat();
        return scheduleRepeat;
    }
    Query allSchedulesRepeatQuery() {
        View view = couchbaseManager.getView("allScheduleRepeat");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_SCHEDULE_REPEAT".equals(type) && !couchbaseManager.markDeleted(document)) {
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
     * Returns null when no row matches, or when running the query or converting the document
     * fails, since the exception is caught and dropped.
     */
    ScheduleRepeat getSchedulesRepeatFromDB(String scheduleBackendId) {

        Query query = allSchedulesRepeatQuery();
        QueryEnumerator result = null;
        ScheduleRepeat scheduleRepeat = null;
        try {
            query.setStartKey(scheduleBackendId);
            query.setEndKey(scheduleBackendId);

            result = query.run();
            if (result.hasNext()) {
                Document document = result.next().getDocument();
                scheduleRepeat = dbDataSource.modelForDocument(document,ScheduleRepeat.class);
            }
        } catch (Exception e) {
            
        }
        return scheduleRepeat;
    }
}
