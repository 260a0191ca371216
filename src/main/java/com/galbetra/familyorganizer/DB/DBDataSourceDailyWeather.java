package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.DailyWeather;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * Daily weather documents cached on this device, read through a view keyed by dateGMT.
 */
public class DBDataSourceDailyWeather {

    private static DBDataSourceDailyWeather ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    /**
     * Lazy singleton: the arguments matter only on the first call.
     */
    public static DBDataSourceDailyWeather getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceDailyWeather(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceDailyWeather(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    public DailyWeather createNewDailyWeather() {
        return new DailyWeather();
    }

    /**
     * The weather stored for date's day, the most recently created one if there are several.
     * When none is stored, a new unsaved one for date with an empty description is returned, which
     * the callers take as "not loaded yet".
     */
    public DailyWeather getDailyWeather(Date date) {
        DailyWeather found = null;
        Query query = allDailyWeatherQuery();
        // View keys are dateGMT strings, so the range works because convertToDateString gives the
        // format the stored dates are written in, and that format sorts chronologically.
        query.setStartKey(CgUtils.convertToDateString(CgUtils.midnight(date)));
        query.setEndKey(CgUtils.convertToDateString(CgUtils.endOfDay(date)));
        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                DailyWeather dailyWeather = dbDataSource.modelForDocument(row.getDocument(), DailyWeather.class);
                if (found == null || dailyWeather.created_at.after(found.created_at)) {
                    found = dailyWeather;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        if (found == null) {
            found = createNewDailyWeather();
            found.dateGMT = date;
        }
        return found;
    }

    /**
     * Purged rather than deleted: the documents never leave the device, and a deletion would leave
     * a tombstone without a type, which the push filter lets through.
     */
    public void deleteAllDailyWeather() {
        QueryEnumerator result;
        try {
            result = allDailyWeatherQuery().run();
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        // one document that fails to purge does not keep the others
        while (result.hasNext()) {
            try {
                result.next().getDocument().purge();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    Query allDailyWeatherQuery() {
        View view = couchbaseManager.getView("allDailyWeather");
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_DAILY_WEATHER".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        emitter.emit(document.get("dateGMT"), document);
                    }
                }
            }, "1");
        }
        return view.createQuery();
    }
}
