/*
 * Reads, maps and stores journal entries kept as Couchbase Lite documents, along with the single
 * image file each entry may have. Two lazily registered views key journal documents by their
 * dateGMT string; the query methods run a view over a key range, map each row with journalMapper
 * and sort by dateGMT. Images are written under the app files directory in journal_images,
 * recorded as pending syncs, sent to or fetched from an S3 bucket, and cached in MemoryDataSource
 * under imageData and thumbnailData keys. Thumbnails are built on top of
 * getAttachmentWithListener, which checks memory, then disk, then S3.
 */
package com.galbetra.familyorganizer.DB;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Auth.AuthSource;
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier;
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource;
import com.galbetra.familyorganizer.MemoryDataSource.MemoryDataSource;
import com.galbetra.familyorganizer.Model2.Journal;
import com.galbetra.familyorganizer.StartApp;
import com.galbetra.familyorganizer.utils.BitmapLoadListener;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.S3ClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Holds one shared instance; the view queries need the CouchbaseManager, and the image methods
 * need DBDataSource for pending-sync bookkeeping.
 */
public class DBDataSourceJournal extends AbstractDBDataSource {

    /**
     * Set on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static DBDataSourceJournal ourInstance;

    /**
     * Read from Firebase Remote Config once, when the class is first initialised, so later config
     * fetches do not change it.
     */
    private static final String JOURNAL_BUCKET_NAME = FirebaseRemoteConfig.getInstance().getString("S3_IMAGE_BUCKET_JOURNAL");

    DBDataSource dbDataSource;

    /**
     * Added to getFilesDir() for the directory and to each image path, and also used as part of
     * the pending-sync path.
     */
    private static final String JOURNAL_DIRECTORY = "/journal_images/";

    private CouchbaseManager couchbaseManager;
    private LocalDataSource localDataSource;

    /**
     * Creates the instance only when none exists, so the dbDataSource and couchbaseManager passed
     * on the first call are the ones used for the life of the process.
     */
    public static DBDataSourceJournal getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceJournal(dbDataSource, couchbaseManager);
        }

        return ourInstance;
    }

    private DBDataSourceJournal(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;

        // Taken from the application context held by StartApp, so StartApp must be initialised
        // before the first getInstance call.
        localDataSource = LocalDataSource.Companion.getInstance(StartApp.INSTANCE.getApplicationContext());

    }

    public Journal createNewJournal() {
        return new Journal();
    }

    /**
     * Widens the given date to one whole day, then fills a new list through getJournalsFromDB; a
     * query error yields whatever rows were mapped before it.
     */
    public List<Journal> getJournals(Date date) {
        List<Journal> journals = new ArrayList<>();

        date = CgUtils.midnight(date);
        Date endDate = CgUtils.endOfDay(date);
        getJournalsFromDB(date, endDate, journals);

        return journals;
    }

    /**
     * Returns one day's journals sorted by dateGMT, using the same view and key range as
     * getJournals; no bitmaps are loaded or generated here.
     */
    public List<Journal> getJournalsWithThumbnails(Date date) {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        List<Journal> journals = new ArrayList<>();

        Date start = CgUtils.midnight(date);
        Date end = CgUtils.endOfDay(date);

        // Both keys are strings, so the range selects view rows whose dateGMT string sorts between
        // them.
        Query query = dateJournalQuery();

        try {
            String startKey = CgUtils.convertToDateString(start);
            String endKey = CgUtils.convertToDateString(end);
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            // Orders by the parsed dateGMT; a journal whose dateGMT is null would make compareTo
            // throw, and the catch below would log it and return the list unsorted.
            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }

        return journals;
    }

    /**
     * Uses the exact start and end given, with no widening to day bounds; the rows come from the
     * date view, so any journal in range is returned, whatever its attachments.
     */
    List<Journal> getJournalsBetweenDatesWithOnlyImageAttachment(Date start, Date end) {
        Query query = dateJournalQuery();

        List<Journal> journals = new ArrayList<>();
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        try {
            String startKey = CgUtils.convertToDateString(start);
            String endKey = CgUtils.convertToDateString(end);
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) { }

        return journals;
    }

    /**
     * Same query, range and ordering as the method above; errors are swallowed, so the list may be
     * empty or partly filled.
     */
    List<Journal> getJournalsBetweenDatesWithoutAnyAttachments(Date start, Date end) {
        Query query = dateJournalQuery();

        List<Journal> journals = new ArrayList<>();
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        try {
            String startKey = CgUtils.convertToDateString(start);
            String endKey = CgUtils.convertToDateString(end);
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) { }

        return journals;
    }

    /**
     * Unlike the two methods above, widens the range to run from midnight of start to the end of
     * end's day, so passing the same date twice returns that whole day.
     */
    List<Journal> getJournalsBetweenDates(Date start, Date end) {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = dateJournalQuery();

        List<Journal> journals = new ArrayList<>();
        try {
            String startKey = CgUtils.convertToDateString(CgUtils.midnight(start));
            String endKey = CgUtils.convertToDateString(CgUtils.endOfDay(end));
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) { }

        return journals;
    }

    /**
     * Appends to the caller's list and then sorts the whole list, so entries already in it are
     * mixed into the dateGMT order; it returns that same list object.
     */
    List<Journal> getJournalsFromDB(Date start, Date end, List<Journal> journals) {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = dateJournalQuery();

        try {
            String startKey = CgUtils.convertToDateString(start);
            String endKey = CgUtils.convertToDateString(end);
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) { }

        return journals;
    }

    /**
     * Runs the image view with no key range, so every non-deleted journal with an _attachments
     * entry is returned, sorted by dateGMT.
     */
    public ArrayList<Journal> journalsWithImage() {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = imageJournalQuery();

        ArrayList<Journal> journals = new ArrayList<>();
        try {
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

            Collections.sort(journals, new Comparator<Journal>() {
                @Override
                public int compare(Journal lhs, Journal rhs) {
                    return lhs.dateGMT.compareTo(rhs.dateGMT);
                }
            });
        } catch (Exception e) { }

        return journals;
    }

    /**
     * The caller supplies the formatter so that one is created per query rather than shared, since
     * SimpleDateFormat is not thread-safe.
     */
    Journal journalMapper(SimpleDateFormat sdf, Document doc) {
        Journal journal = new Journal();
        // The dates are stored as strings in the document and parsed back with the formatter from
        // CgUtils.
        journal.dateGMT = CgUtils.convertFromDateString(sdf, (String) doc.getProperties().get("dateGMT"));
        journal.created_at = CgUtils.convertFromDateString(sdf, (String) doc.getProperties().get("created_at"));
        journal._id = parseString(doc.getProperties().get("_id"));
        journal.journalContent = parseString(doc.getProperties().get("journalContent"));
        journal.type = parseString(doc.getProperties().get("type"));
        journal.imageHeight = parseNumber(doc.getProperties().get("imageHeight"));
        journal.imageWidth = parseNumber(doc.getProperties().get("imageWidth"));
        journal.journalRating = parseNumber(doc.getProperties().get("journalRating"));
        journal.randomX = parseNumber(doc.getProperties().get("randomX"));
        journal.randomPercentX = parseNumber(doc.getProperties().get("randomPercentX"));
        // The image name and s3Conversion use the nullable parsers, so a missing field stays null
        // instead of becoming "" or 0; other code tests journalImageName against null.
        journal.journalImageName = parseStringNullable(doc.getProperties().get("journalImageName"));
        journal.s3Conversion = parseNumberNullable(doc.getProperties().get("s3Conversion"));

        return journal;
    }

    /**
     * Turns a missing value or a non-string into "", so a stored number such as 5 maps to ""
     * instead of "5".
     */
    String parseString(Object obj) {
        if (obj == null) {
            return "";
        }

        if (obj instanceof String) {
            return (String) obj;
        }

        return "";
    }

    /**
     * Maps Boolean true to 1 and false to 0, keeps any Number as is, and returns null for a
     * missing value or any other type.
     */
    private Number parseNumberNullable(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof Number) {
            return (Number) obj;
        }

        if (obj instanceof Boolean) {
            if ((Boolean) obj) {
                return 1;
            } else {
                return 0;
            }
        }

        return null;
    }

    /**
     * Same as parseNumberNullable except that missing or unknown values give 0, so a field absent
     * from the document reads as 0.
     */
    Number parseNumber(Object obj) {
        if (obj == null) {
            return 0;
        }

        if (obj instanceof Number) {
            return (Number) obj;
        }

        if (obj instanceof Boolean) {
            if ((Boolean) obj) {
                return 1;
            } else {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Registers the map function only when the view has none in this process; getView returns the
     * same named view each time, so later calls just build a new query.
     */
    Query imageJournalQuery() {
        View v = couchbaseManager.getView("imageJournalQuery");
        if (v.getMap() == null)
        {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_JOURNAL".equals(type)) {
                        boolean deleted = couchbaseManager.markDeleted(document);
                        if (!deleted) {
                            Object attachments = document.get("_attachments");
                            if (attachments != null) {
                                // Emits only when _attachments is present; its contents are not
                                // examined, so a document with an empty attachment map is still
                                // emitted.
                                emitter.emit(document.get("dateGMT"), document);
                            }
                        }
                    }
                }
            };
            // Couchbase Lite keeps the built index for this version string, so changing the map
            // function needs a new version or the old index is reused.
            v.setMap(map, "1");
        }

        return v.createQuery();
    }

    /**
     * Keys every non-deleted DOC_TYPE_JOURNAL document by its dateGMT value, the key the range
     * queries above rely on.
     */
    Query dateJournalQuery() {
        View v = couchbaseManager.getView("dateJournalQuery");
        if (v.getMap() == null)
        {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_JOURNAL".equals(type)) {
                        boolean deleted = couchbaseManager.markDeleted(document);
                        if (!deleted) {
                            // Documents for which markDeleted returns true are left out of the
                            // index.
                            emitter.emit(document.get("dateGMT"), document);
                        }
                    }
                }
            };
            v.setMap(map, "1");
        }

        return v.createQuery();
    }

    /**
     * Not sorted here; rows come back in the view's key order, which is the order of the dateGMT
     * strings.
     */
    public List<Journal> getAllJournals() {
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        Query query = dateJournalQuery();

        ArrayList<Journal> journals = new ArrayList<>();
        try {
            QueryEnumerator e = query.run();
            while (e.hasNext()) {
                Document doc = e.next().getDocument();
                Journal journal = journalMapper(dateFormat, doc);
                journals.add(journal);
            }

        } catch (Exception e) { }

        return journals;
    }

    /**
     * Does nothing when either argument is null; every failure inside is logged and swallowed, so
     * the caller gets no error signal.
     */
    void saveBitmapToFile(Journal journal, Bitmap image) {
        if (journal == null || image == null) {
            return;
        }

        try {
            File directory = new File(StartApp.INSTANCE.getFilesDir() + JOURNAL_DIRECTORY);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            String filepath = generateFilename(journal);
            // Named by generateFilename; this name is stored on the journal and becomes part of
            // the pending-sync path.
            File file = new File(StartApp.INSTANCE.getFilesDir() + JOURNAL_DIRECTORY + filepath);

            try (FileOutputStream out = new FileOutputStream(file)) {
                // Writes a JPEG at quality 100, and try-with-resources closes the stream even if
                // compress throws.
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            // Removes the previous image file and both cached bitmaps; a failure here is logged
            // but does not stop the new name from being stored.
            if (journal.journalImageName != null) {
                try {
                    File fileOld = new File(StartApp.INSTANCE.getFilesDir() + JOURNAL_DIRECTORY + journal.journalImageName);
                    if (fileOld.exists()) {
                        fileOld.delete();
                    }
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData");
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_JOURNAL", journal._id, "thumbnailData");
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            // Only the in-memory Journal is updated here; nothing in this method writes the
            // document to the database.
            journal.journalImageName = filepath;

            // A pending-sync entry is recorded in both branches; when logged in the upload starts
            // at once and removes the entry only on success, so a failed upload leaves the entry
            // in place.
            if (AuthSource.getInstance().isLoggedIn()) {
                dbDataSource.addPendingSync(JOURNAL_DIRECTORY + filepath, JOURNAL_BUCKET_NAME, generateS3Filename(journal));
                S3ClientUtil.INSTANCE.upload(file, JOURNAL_BUCKET_NAME, generateS3Filename(journal), new S3ClientUtil.Listener() {
                    @Override
                    public void onComplete() {
                        // Rebuilds the entry from the same three values passed to addPendingSync,
                        // so the entry can be found and removed.
                        String value = dbDataSource.getPendingSyncSetString(JOURNAL_DIRECTORY + filepath, JOURNAL_BUCKET_NAME, generateS3Filename(journal));
                        dbDataSource.removePendingSync(value);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                dbDataSource.addPendingSync(JOURNAL_DIRECTORY + filepath, JOURNAL_BUCKET_NAME, generateS3Filename(journal));
            }

            // Caches the full image under imageData; the thumbnail is not cached here and is
            // rebuilt by generateThumbnailImage the next time it is needed.
            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData", image);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * A memory cache hit calls onCompleted on the calling thread; otherwise loading happens on a
     * background executor and the callback comes from that thread or from the S3 listener.
     */
    void getAttachmentWithListener(Journal journal, BitmapLoadListener listener) {
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData");

        // This lookup reads journal._id before the null check inside the task, so a null journal
        // fails here.
        if (bitmap != null) {
            listener.onCompleted(bitmap);
            return;
        }

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            // Returns with no callback at all when there is no image name, so the listener is
            // never told.
            if (journal == null || journal.journalImageName == null) return;

            try {
                File file = new File(StartApp.INSTANCE.getFilesDir() + JOURNAL_DIRECTORY + journal.journalImageName);
                Bitmap loaded = null;
                if (file.exists()) {
                    // decodeFile gives null for a file it cannot decode, and that null is passed
                    // to onCompleted and then skipped by the cache step below.
                    loaded = BitmapFactory.decodeFile(file.getAbsolutePath());
                    listener.onCompleted(loaded);
                } else {
                    // Downloads into the same local path used for saving, so after one successful
                    // download later calls find the file on disk.
                    S3ClientUtil.INSTANCE.download(file, JOURNAL_BUCKET_NAME, generateS3Filename(journal), new S3ClientUtil.Listener() {
                        @Override
                        public void onComplete() {
                            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                            if (bmp == null) {
                                listener.onFailure("Could not decode image.");
                                return;
                            }
                            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData", bmp);
                            listener.onCompleted(bmp);
                        }

                        @Override
                        public void onFailure() {
                            listener.onFailure("Download failed.");
                        }
                    });
                }
                // Caches only a bitmap decoded from a local file; the download path caches inside
                // its own callback.
                if (loaded != null) {
                    MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData", loaded);
                }
            } catch (Exception e) {
                Timber.e(e);
                listener.onFailure(e.getMessage());
            }
        });
    }

    /**
     * Returns a cached thumbnail at once; otherwise loads the full image through
     * getAttachmentWithListener and returns the image reduced to a quarter of its width and
     * height.
     */
    void generateThumbnailImage(Journal journal, BitmapLoadListener listener) {
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_JOURNAL", journal._id, "thumbnailData");

        if (bitmap != null) {
            listener.onCompleted(bitmap);
            return;
        }

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            getAttachmentWithListener(journal, new BitmapLoadListener() {
                @Override
                public void onCompleted(Bitmap retBitmap) {
                    // When the display size is known, an image already smaller than a quarter of
                    // the display in either dimension is returned as is and not cached; for a
                    // 1080x1920 display, a 400x300 image is returned unchanged because 300 is less
                    // than 480.
                    if (AppConstants.DISPLAY_WIDTH != 0 && AppConstants.DISPLAY_HEIGHT != 0) {
                        if (retBitmap.getHeight() < (AppConstants.DISPLAY_HEIGHT / 4) || retBitmap.getWidth() < (AppConstants.DISPLAY_WIDTH / 4)) {
                            listener.onCompleted(retBitmap);
                            return;
                        }
                    }

                    // Integer division sets the target size; a 2000x1600 image becomes 500x400,
                    // which is cached under thumbnailData. If the display size is 0, images are
                    // always reduced.
                    Bitmap bmp = ThumbnailUtils.extractThumbnail(retBitmap,
                            retBitmap.getWidth() / 4,
                            retBitmap.getHeight() / 4);

                    MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_JOURNAL", journal._id, "thumbnailData", bmp);
                    listener.onCompleted(bmp);
                }

                @Override
                public void onFailure(String msg) {
                    listener.onFailure("Could not load bitmap");
                }
            });
        });
    }

    /**
     * Clears local state first: removes the file, evicts both cached bitmaps and sets the name to
     * null; failures are logged only, and the result of File.delete is ignored.
     */
    void deleteAttachment(Journal journal) {
        try {
            File file = new File(StartApp.INSTANCE.getFilesDir() + JOURNAL_DIRECTORY + journal.journalImageName);
            file.delete();
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_JOURNAL", journal._id, "imageData");
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_JOURNAL", journal._id, "thumbnailData");

            journal.journalImageName = null;
            // The S3 delete runs later on a background thread, and generateS3Filename is called
            // when the task runs, after journalImageName has been set to null.
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
                try {
                    S3ClientUtil.INSTANCE.delete(JOURNAL_BUCKET_NAME, generateS3Filename(journal));
                } catch (Exception e) {
                    Timber.e(e);
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
