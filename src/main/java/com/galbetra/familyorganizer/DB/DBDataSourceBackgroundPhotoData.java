/*
 * Finds the data document that holds a background photo's image. getInstance builds one shared
 * instance from the DBDataSource and CouchbaseManager it is first given. backgroundPhotoData runs
 * an exact-key query on a view indexed by photoId and maps the first row through dbDataSource.
 * backgroundPhotoDataByPhotoIdQuery registers that view's map function the first time it is
 * needed.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.BackgroundPhoto;
import com.galbetra.familyorganizer.Model2.BackgroundPhotoData;

import java.util.Map;

import timber.log.Timber;

/**
 * Reads the data documents (the ones holding the image attachments) of user background photos
 * through a view keyed by photoId.
 */
public class DBDataSourceBackgroundPhotoData {

    private static DBDataSourceBackgroundPhotoData ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    /**
     * Once the instance exists, later arguments are ignored and the first instance is returned.
     */
    public static DBDataSourceBackgroundPhotoData getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceBackgroundPhotoData(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceBackgroundPhotoData(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    /**
     * The data document whose photoId is the photo's id; the first one if there are several.
     * Returns null when there is none (stock photos have none) or the query fails.
     */
    public BackgroundPhotoData backgroundPhotoData(BackgroundPhoto backgroundPhoto) {
        // A null or empty id returns null before any view is opened or queried.
        if (backgroundPhoto == null || backgroundPhoto._id == null || backgroundPhoto._id.isEmpty()) {
            return null;
        }
        Query query = backgroundPhotoDataByPhotoIdQuery();
        // Equal start and end keys make an exact match, so id "abc" matches only rows emitted with
        // key "abc".
        query.setStartKey(backgroundPhoto._id);
        query.setEndKey(backgroundPhoto._id);
        try {
            QueryEnumerator result = query.run();
            if (result.hasNext()) {
                return dbDataSource.modelForDocument(result.next().getDocument(), BackgroundPhotoData.class);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    Query backgroundPhotoDataByPhotoIdQuery() {
        View view = couchbaseManager.getView("backgroundPhotoDataByPhotoId");
        // The map function is set once per view. With Couchbase Lite, changing its body also needs
        // a new version string in place of "1", or the old index is kept.
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Only undeleted documents of this type are indexed, keyed by photoId with the
                    // whole document as the value.
                    if ("DOC_TYPE_BACKGROUND_PHOTO_DATA".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        emitter.emit(document.get("photoId"), document);
                    }
                }
            }, "1");
        }
        return view.createQuery();
    }
}
