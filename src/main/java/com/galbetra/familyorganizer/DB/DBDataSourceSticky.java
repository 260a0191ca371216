/*
 * Reads sticky-note documents from a Couchbase Lite view keyed by each sticky's dateGMT string. It
 * offers a one-day lookup and an inclusive date-range lookup. Both lookups turn their bounds into
 * key strings with CgUtils.convertToDateString and map each row with stickMapper. The range lookup
 * also sorts its results by the order field. Exceptions thrown while a query runs are swallowed,
 * and the list built so far is returned.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.Sticky;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBDataSourceSticky {
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static DBDataSourceSticky ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static DBDataSourceSticky getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceSticky(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceSticky(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    public Sticky getNewSticky() {
        return new Sticky();
    }

    /**
     * Selects the stickies of the calendar day containing date, without sorting them. Example: a
     * date at 14:30 gives a start key at that day's midnight and an end key at the next midnight,
     * one day later via addDaysToDate. Rows keyed exactly at the next midnight are then filtered
     * out below.
     */
    public ArrayList<Sticky> getStickies(Date date) {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = dateStickyQuery();
        ArrayList<Sticky> allStickies = new ArrayList<Sticky>();

        try {
            Date startkeyDate = CgUtils.midnight(date);
            Date endKeyDate = CgUtils.addDaysToDate(startkeyDate, 1);

            query.setStartKey(CgUtils.convertToDateString(startkeyDate));
            query.setEndKey(CgUtils.convertToDateString(endKeyDate));
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow nextRow = result.next();
                Sticky sticky = stickMapper(dateFormat, nextRow.getDocument());
                // the end key is inclusive, so drop stickies of the next day
                if (sticky.dateGMT.before(endKeyDate))
                    allStickies.add(sticky);
            }
        } catch (Exception ex) {
        }

        return allStickies;
    }

    /**
     * Covers whole days from midnight of startDate through CgUtils.endOfDay(endDate), so rows
     * dated on either boundary day are included.
     */
    public ArrayList<Sticky> stickies(Date startDate, Date endDate) {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = dateStickyQuery();
        ArrayList<Sticky> stickies = new ArrayList<Sticky>();

        try {
            Date startkeyDate = CgUtils.midnight(startDate);
            Date endKeyDate = CgUtils.endOfDay(endDate);

            query.setStartKey(CgUtils.convertToDateString(startkeyDate));
            query.setEndKey(CgUtils.convertToDateString(endKeyDate));
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow nextRow = result.next();
                Sticky sticky = stickMapper(dateFormat, nextRow.getDocument());
                stickies.add(sticky);
            }

            // Sorts ascending by the numeric order value. Collections.sort is stable, so stickies
            // with equal order keep the view's dateGMT key order.
            Collections.sort(stickies, new Comparator<Sticky>() {
                @Override
                public int compare(Sticky o1, Sticky o2) {
                    return Double.compare(((Number) o1.order).doubleValue(), ((Number) o2.order).doubleValue());
                }
            });
        } catch (Exception ex) {
        }

        return stickies;
    }

    /**
     * Copies raw document properties into a new Sticky. Dates are parsed with the caller's
     * formatter, missing text becomes "", and missing or non-numeric layout and order fields
     * become 0 through parseNumber.
     */
    Sticky stickMapper(SimpleDateFormat dateFormat, Document doc) {
        Sticky sticky = new Sticky();

        sticky.dateGMT = CgUtils.convertFromDateString(dateFormat, (String) doc.getProperties().get("dateGMT"));
        sticky.reminderGMT = CgUtils.convertFromDateString(dateFormat, (String) doc.getProperties().get("reminderGMT"));
        sticky.created_at = CgUtils.convertFromDateString(dateFormat, (String) doc.getProperties().get("created_at"));
        sticky._id = parseString(doc.getProperties().get("_id"));
        sticky.note = parseString(doc.getProperties().get("note"));
        sticky.type = parseString(doc.getProperties().get("type"));
        sticky.height = parseNumber(doc.getProperties().get("height"));
        sticky.order = parseNumber(doc.getProperties().get("order"));
        sticky.stickyX = parseNumber(doc.getProperties().get("stickyX"));
        sticky.stickyPercentX = parseNumber(doc.getProperties().get("stickyPercentX"));
        sticky.width = parseNumber(doc.getProperties().get("width"));

        return sticky;
    }

    List<String> parseStringList(Object obj) {
        if (obj == null) {
            return new ArrayList<String>();
        } else if (obj instanceof List) {
            return (List<String>) obj;
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Null and non-String values both become "".
     */
    String parseString(Object obj) {
        if (obj == null) {
            return "";
        } else if (obj instanceof String) {
            return (String) obj;
        } else {
            return "";
        }
    }

    /**
     * Numbers pass through, true becomes 1, false becomes 0, and null or any other type becomes 0.
     */
    Number parseNumber(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof Number) {
            return (Number) obj;
        } else if (obj instanceof Boolean) {
            if ((Boolean) obj) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The map function is set only when the view has none. Changing the version string passed to
     * setMap makes Couchbase Lite rebuild the index.
     */
    Query dateStickyQuery() {
        View view = couchbaseManager.getView("dateStickyQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_STICKY".equals(type)
                            && couchbaseManager.markDeleted(document)==false) {
                        // Non-deleted sticky documents are keyed by their dateGMT value, and the
                        // setStartKey and setEndKey ranges above compare against these keys.
                        emitter.emit(document.get("dateGMT"), document);
                    }
                }
            };
            view.setMap(map, "1");
        }
        Query query = view.createQuery();

        return query;
    }
}
