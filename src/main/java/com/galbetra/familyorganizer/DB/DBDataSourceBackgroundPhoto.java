/*
 * Loads background photo models from Couchbase Lite. allBackgroundPhotosQuery registers a view
 * that maps background photo documents by createdGMT. allBackgroundPhotos runs that view and turns
 * each row's document into a BackgroundPhoto through dbDataSource. allPhotosWithDeleteOption then
 * splits that list by each photo's markDeleted value. A single shared instance is created on the
 * first getInstance call.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.BackgroundPhoto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Reads background photo documents through a view keyed by createdGMT.
 */
public class DBDataSourceBackgroundPhoto {

    private static DBDataSourceBackgroundPhoto ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    /**
     * The dependencies passed on the first call are kept for the life of the process; the
     * arguments of later calls are ignored.
     */
    public static DBDataSourceBackgroundPhoto getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceBackgroundPhoto(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceBackgroundPhoto(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    /**
     * Every photo, whether its markDeleted flag is set or not. If the query fails, the photos read
     * so far are returned.
     */
    public List<BackgroundPhoto> allBackgroundPhotos() {
        List<BackgroundPhoto> photos = new ArrayList<>();
        try {
            QueryEnumerator result = allBackgroundPhotosQuery().run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                photos.add(dbDataSource.modelForDocument(document, BackgroundPhoto.class));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return photos;
    }

    /**
     * true gives the photos whose markDeleted flag is set (removed stock photos the user may add
     * back), false the ones in use.
     */
    public List<BackgroundPhoto> allPhotosWithDeleteOption(boolean deleted) {
        List<BackgroundPhoto> photos = new ArrayList<>();
        for (BackgroundPhoto photo : allBackgroundPhotos()) {
            // Any nonzero markDeleted counts as deleted, so 0 means in use and, for example, 1
            // means removed.
            boolean photoDeleted = photo.getMarkDeleted().intValue() != 0;
            if (photoDeleted == deleted) {
                photos.add(photo);
            }
        }
        return photos;
    }

    Query allBackgroundPhotosQuery() {
        View view = couchbaseManager.getView("allBackgroundPhotos");
        // The mapper is set only while the view has none. Version "1" labels this map code, so a
        // change to the map function needs a new version string for the stored index to be
        // rebuilt.
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_BACKGROUND_PHOTO".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        // Rows are keyed by createdGMT, so the query returns photos ordered by
                        // that value.
                        emitter.emit(document.get("createdGMT"), document);
                    }
                }
            }, "1");
        }
        return view.createQuery();
    }
}
