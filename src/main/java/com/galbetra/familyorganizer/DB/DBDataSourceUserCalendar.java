/*
 * Looks up user-calendar documents through a Couchbase Lite view keyed by calendarIdentifier and
 * turns rows into UserCalendar objects via dbDataSource.modelForDocument. insertCalendar relies on
 * getCalendar to tell whether an identifier is already stored. One shared instance from
 * getInstance holds the manager and data source that every lookup uses.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.UserCalendar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DBDataSourceUserCalendar {

        private static DBDataSourceUserCalendar ourInstance;
        CouchbaseManager couchbaseManager;
        DBDataSource dbDataSource;

        /**
         * Creates the instance on the first call; later calls return that same instance and ignore
         * their arguments.
         */
        public static DBDataSourceUserCalendar getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager)
        {
            if(ourInstance == null)
            {
                ourInstance = new DBDataSourceUserCalendar(dbDataSource, couchbaseManager);
            }
            return ourInstance;
        }

        private DBDataSourceUserCalendar(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
            this.couchbaseManager = couchbaseManager;
            this.dbDataSource = dbDataSource;
        }

    /**
     * Returns null when getCalendar already finds a match for calendarToAdd.calendarIdentifier.
     * Otherwise it returns a new UserCalendar carrying only the identifier and title. Nothing in
     * this method writes it to the database.
     */
    public UserCalendar insertCalendar(UserCalendar calendarToAdd) {

        UserCalendar userCalendar = null;
        UserCalendar userCalendarInDB = getCalendar(calendarToAdd.calendarIdentifier);

        if (userCalendarInDB == null)
        {
            userCalendar = getNewCalendar();

            userCalendar.calendarIdentifier = calendarToAdd.calendarIdentifier;
            userCalendar.calendarTitle = calendarToAdd.calendarTitle;
        }

        return userCalendar;
    }


    public UserCalendar getNewCalendar() {
        return new UserCalendar();
    }

        /**
         * Runs the view with start and end key both set to calendarId, so only rows with that
         * exact identifier match, and maps the first one. Returns null when no row matches or the
         * query throws.
         */
        public UserCalendar getCalendar(String calendarId)
        {

           Query query = userCalendarQuery();

            UserCalendar returnUserCalendar = null;
            try {
                query.setStartKey(calendarId);
                query.setEndKey(calendarId);
                QueryEnumerator result = query.run();
                if (result.hasNext()) {
                    QueryRow row = result.next();
                    Document document = row.getDocument();
                    returnUserCalendar = dbDataSource.modelForDocument(document, UserCalendar.class);
                }
            } catch (Exception e) {

            }
            return returnUserCalendar;
        }

        /**
         * Returns every calendar that is not marked deleted, in the view's identifier order. If an
         * exception occurs, the list gathered so far is returned.
         */
        public ArrayList<UserCalendar> getAllcalendars()
        {
           Query query = userCalendarQuery();

            ArrayList<UserCalendar> userCalendars = new ArrayList<>();
            try {
                QueryEnumerator result =  query.run();

                for (Iterator<QueryRow> it = result; it.hasNext();) {
                    QueryRow row = it.next();
                    Document document = row.getDocument();
                    UserCalendar userCalendar = dbDataSource.modelForDocument(document, UserCalendar.class);
                    userCalendars.add(userCalendar);
                }
            } catch (Exception e) {

            }
            return userCalendars;
        }


        /**
         * Defines the view's map function once, emitting DOC_TYPE_USER_CALENDAR documents that are
         * not marked deleted under their calendarIdentifier. The version "1" must change whenever
         * the map function changes.
         */
        Query userCalendarQuery()
        {
            View authUser = couchbaseManager.getView("userCalendarQuery");
            if (authUser.getMap() == null) {
                authUser.setMap(new Mapper() {
                    @Override
                    public void map(Map<String, Object> document, Emitter emitter) {
                        String type = (String) document.get("type");
                        if ("DOC_TYPE_USER_CALENDAR".equals(type) && couchbaseManager.markDeleted(document) == false) {
                            emitter.emit(document.get("calendarIdentifier"), document);
                        }
                    }
                }, "1");
            }
            return authUser.createQuery();
        }

}
