/*
 * Reads wallet transaction documents from a Couchbase Lite database and maps each one into a
 * WalletTransaction, through two views defined on first use: one keyed by the dateGMT string and
 * one by the transactionRepeat id. The date getters turn their Date bounds into the same string
 * form that is stored, so the view can scan a key range. Lenient parsers fill in defaults for
 * fields that are missing or of the wrong type. Receipt images are kept as JPEG files under the
 * app's files directory and cached in MemoryDataSource under the transaction id. They are also
 * uploaded to, downloaded from or deleted in an S3 bucket named by Firebase Remote Config, and
 * each upload is recorded as a pending sync in DBDataSource.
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
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Auth.AuthSource;
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier;
import com.galbetra.familyorganizer.MemoryDataSource.MemoryDataSource;
import com.galbetra.familyorganizer.Model2.WalletTransaction;
import com.galbetra.familyorganizer.Model2.WalletTransactionRepeat;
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

public class DBDataSourceWalletTransaction extends AbstractDBDataSource {

    /**
     * Created by the first getInstance call and shared afterwards; later calls return it and
     * ignore the arguments they pass.
     */
    private static DBDataSourceWalletTransaction ourInstance;

    /**
     * Read once, when the class is initialised, so the bucket is whatever Remote Config holds at
     * that moment.
     */
    private static final String WALLET_RECEIPT_BUCKET_NAME = FirebaseRemoteConfig.getInstance().getString("S3_IMAGE_BUCKET_WALLET_RECEIPT");
    /**
     * Slashes on both sides let this be appended to getFilesDir() and then followed directly by a
     * file name.
     */
    private static final String WALLET_RECEIPT_DIRECTORY = "/wallet_receipt_images/";

    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;

    public static DBDataSourceWalletTransaction getInstance( DBDataSource ds, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceWalletTransaction(ds, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceWalletTransaction( DBDataSource ds, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = ds;
    }

    //-- Wallet Transaction DB Query
    Query allWalletTransactionsQuery() {
        // The map function is registered only when the view has none yet, and the version string
        // "1" goes with it; in Couchbase Lite the index is rebuilt only when that version changes,
        // so edits to the map logic need a new version.
        View view = couchbaseManager.getView("allWalletTransactionsQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Keys are the raw dateGMT strings, so range bounds must be built with
                    // CgUtils.convertToDateString to compare against them the same way.
                    if ("DOC_TYPE_WALLET_TRANSACTION".equals(type) && !couchbaseManager.markDeleted(document))
                        emitter.emit(document.get("dateGMT"), document);
                }
            };
            view.setMap(map, "1");
        }
        Query query = view.createQuery();
        return query;
    }

    Query allWalletTransactionsWithRepeatQuery(){
        View view = couchbaseManager.getView("allWalletTransactionsWithRepeatQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    // Keeps only transactions whose transactionRepeat is present and non-empty,
                    // and emits that repeat id as the key so one repeat's transactions can be
                    // fetched by exact key.
                    if ("DOC_TYPE_WALLET_TRANSACTION".equals(type) && !couchbaseManager.markDeleted(document) && document.get("transactionRepeat") != null && !((String) document.get("transactionRepeat")).isEmpty())
                        emitter.emit(document.get("transactionRepeat"), document);
                }
            };
            view.setMap(map, "1");
        }
        Query query = view.createQuery();
        return query;
    }

    //-- Wallet Transaction Query Return ArrayList Methods
    public ArrayList<WalletTransaction> getWalletTransactionsWithRepeat(WalletTransactionRepeat repeat) {
        // One date converter is made per call and reused to parse every row this call maps.
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query allWalletRepeatTransactions = allWalletTransactionsWithRepeatQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        // A row that fails to map is logged and skipped. Any other exception is logged and ends
        // the scan; the caller gets the rows mapped so far, which may be none.
        try {
            // Equal start and end keys select only rows emitted with exactly this repeat's id.
            allWalletRepeatTransactions.setStartKey(repeat._id);
            allWalletRepeatTransactions.setEndKey(repeat._id);

            QueryEnumerator queryEnumerator = allWalletRepeatTransactions.run();

            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                try {
                    results.add(walletTransactionMapper(converter, doc));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return results;
    }

    public List<WalletTransaction> getWalletTransactionsBetweenWithFamilyMembers(Date startDate, Date endDate, final List<String> memberIds) {
        // Finds the transactions in the date range whose memberIds include every id in memberIds.
        // Example: a document with [a, b, c] is kept for the request [a, c] and dropped for [a,
        // d]. An empty request keeps every transaction in the range.
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();

        // Any exception is swallowed without logging and ends the scan, and the caller gets
        // whatever rows were mapped before it; the same pattern holds in the other date getters
        // below.
        try {
            // The bounds are normalised with CgUtils.midnight and CgUtils.endOfDay before
            // conversion, so the scan covers the whole days between them as those helpers define
            // them.
            startDate = CgUtils.midnight(startDate);
            endDate = CgUtils.endOfDay(endDate);

            walletTransQ.setStartKey(CgUtils.convertToDateString(startDate));
            walletTransQ.setEndKey(CgUtils.convertToDateString(endDate));

            QueryEnumerator queryEnumerator = walletTransQ.run();

            List<String> familyfilter;
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();

                Map document =doc.getProperties();
                // A missing or non-list memberIds becomes an empty list, which only an empty
                // memberIds request can match.
                familyfilter = parseStringList(document.get("memberIds"));
                if (familyfilter.containsAll(memberIds)) {
                    results.add(walletTransactionMapper(converter, doc));
                }
            }
        } catch (Exception ignored) {
        }
        return results;
    }

    /**
     * Like the member-filtered version but without a filter; rows come back in view key order and,
     * unlike the single-day and month getters, are not re-sorted.
     */
    public ArrayList<WalletTransaction> getWalletTransactionsBetween(Date startDate, Date endDate) {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            startDate = CgUtils.midnight(startDate);
            endDate = CgUtils.endOfDay(endDate);

            walletTransQ.setStartKey(CgUtils.convertToDateString(startDate));
            walletTransQ.setEndKey(CgUtils.convertToDateString(endDate));

            QueryEnumerator queryEnumerator = walletTransQ.run();
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                results.add(walletTransactionMapper(converter, doc));
            }
        } catch (Exception ignored) {
        }

        return results;
    }

    public ArrayList<WalletTransaction> getAllWalletTransactions() {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            // No keys are set, so the whole view is scanned in key order.
            QueryEnumerator queryEnumerator = walletTransQ.run();
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                results.add(walletTransactionMapper(converter, doc));
            }
        } catch (Exception ignored) {
        }

        return results;
    }

    public ArrayList<WalletTransaction> getWalletTransactionsBefore(Date endDate) {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            // The lower bound is epoch time 0, so the range runs from before any stored date up to
            // the end of endDate's day.
            Date startDate = new Date();
            startDate.setTime(0);
            endDate = CgUtils.endOfDay(endDate);

            walletTransQ.setStartKey(CgUtils.convertToDateString(startDate));
            walletTransQ.setEndKey(CgUtils.convertToDateString(endDate));

            QueryEnumerator queryEnumerator = walletTransQ.run();
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                results.add(walletTransactionMapper(converter, doc));
            }
        } catch (Exception ignored) {
        }

        return results;
    }

    public ArrayList<WalletTransaction> getWalletTransactionsOnMonth(Date today) {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            // Example: for 14 March, firstDay is 1 March and lastDay is 31 March, pushed to that
            // day's end, so the whole month is scanned.
            today = CgUtils.midnight(today);

            Date firstDay = CgUtils.getFirstDateOfMonthFrom(today);
            Date lastDay = CgUtils.getLastDateOfMonthFor(today);
            lastDay = CgUtils.endOfDay(lastDay);

            walletTransQ.setStartKey(CgUtils.convertToDateString(firstDay));
            walletTransQ.setEndKey(CgUtils.convertToDateString(lastDay));

            QueryEnumerator queryEnumerator = walletTransQ.run();

            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                results.add(walletTransactionMapper(converter, doc));
            }
            // Re-sorts by the parsed dateGMT Date values rather than leaving them in the view's
            // string-key order.
            Collections.sort(results, new Comparator<WalletTransaction>() {
                @Override
                public int compare(WalletTransaction one, WalletTransaction other) {
                    return one.dateGMT.compareTo(other.dateGMT);
                }
            });
        } catch (Exception ignored) {
        }

        return results;
    }

    public ArrayList<WalletTransaction> getWalletTransactionsOn(Date today) {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            today = CgUtils.midnight(today);

            // firstSecond is the same Date object as the normalised today, not a copy.
            Date firstSecond = today;
            Date lastSecond = CgUtils.endOfDay(today);

            walletTransQ.setStartKey(CgUtils.convertToDateString(firstSecond));
            walletTransQ.setEndKey(CgUtils.convertToDateString(lastSecond));

            QueryEnumerator queryEnumerator = walletTransQ.run();

            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                results.add(walletTransactionMapper(converter, doc));
            }
            Collections.sort(results, new Comparator<WalletTransaction>() {
                @Override
                public int compare(WalletTransaction one, WalletTransaction other) {
                    return one.dateGMT.compareTo(other.dateGMT);
                }
            });
        } catch (Exception ignored) {
        }

        return results;
    }

    /**
     * Same single-day scan as getWalletTransactionsOn, but keeps only transactions whose memberIds
     * list contains the one given id.
     */
    public ArrayList<WalletTransaction> getWalletTransactionsOnFiltered(Date today, String filter) {
        SimpleDateFormat converter = CgUtils.getNewDateStringConverter();
        Query walletTransQ = allWalletTransactionsQuery();
        ArrayList<WalletTransaction> results = new ArrayList<>();

        try {
            today = CgUtils.midnight(today);

            Date firstSecond = today;
            Date lastSecond = CgUtils.endOfDay(today);

            walletTransQ.setStartKey(CgUtils.convertToDateString(firstSecond));
            walletTransQ.setEndKey(CgUtils.convertToDateString(lastSecond));

            QueryEnumerator queryEnumerator = walletTransQ.run();

            List<String> filterCheck;
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();

                Map map = doc.getProperties();
                filterCheck = parseStringList(map.get("memberIds"));
                if (filterCheck.contains(filter)) {
                    results.add(walletTransactionMapper(converter, doc));
                }
            }
            Collections.sort(results, new Comparator<WalletTransaction>() {
                @Override
                public int compare(WalletTransaction one, WalletTransaction other) {
                    return one.dateGMT.compareTo(other.dateGMT);
                }
            });
        } catch (Exception ignored) {
        }

        return results;
    }

    //-- Wallet Transaction New Object Creator
    public WalletTransaction getNewWalletTransaction(boolean expense) {
        return new WalletTransaction(expense);
    }

    //-- Wallet Transaction Model Mapper
    WalletTransaction walletTransactionMapper(SimpleDateFormat converter, Document doc) {
        // Builds the model field by field from the document's properties. The converter comes from
        // the calling getter so one instance serves a whole query.
        WalletTransaction obj = new WalletTransaction();

        Map map = doc.getProperties();

        //Date
        obj.dateGMT = CgUtils.convertFromDateString(converter, (String) map.get("dateGMT"));
        obj.created_at = CgUtils.convertFromDateString(converter, (String) map.get("created_at"));

        //Strings
        obj._id = parseString(map.get("_id"));
        obj.notes = parseString(map.get("notes"));
        obj.category = parseString(map.get("category"));
        obj.transactionRepeat = parseString(map.get("transactionRepeat"));
        obj.type = parseString(map.get("type"));

        //lists
        obj.memberIds = parseStringList(map.get("memberIds"));
        obj.tags = parseStringList(map.get("tags"));

        //Numbers
        obj.amount = parseNumber(map.get("amount"));

        //Booleans
        obj.expense = parseBoolean(map.get("expense"));

        //Attachment
        obj.receiptImageName = parseStringNullable(map.get("receiptImageName"));

        // Unlike amount, a missing or unparseable value stays null instead of 0.
        obj.s3Conversion = parseNumberNullable(map.get("s3Conversion"));

        return obj;
    }

    //Parsers
    private Number parseNumberNullable(Object numberObject) {

        // true gives 1, false gives 0, and null or any other type gives null.
        if (numberObject == null) {
            return null;
        } else if (numberObject instanceof Number) {
            return (Number) numberObject;
        } else if (numberObject instanceof Boolean) {
            return ((Boolean) numberObject ? 1 : 0);
        }
        return null;
    }

    /**
     * Any non-List value, like null, yields a new empty list; a List is cast unchecked, so a list
     * holding non-Strings would fail only when an element is read as a String.
     */
    List<String> parseStringList(Object listObject) {

        if (listObject == null) {
            return new ArrayList<>();
        } else if (listObject instanceof List) {
            return (List<String>) listObject;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the value only if it is a String; null or any other type gives "".
     */
    String parseString(Object stringObject) {
        if (stringObject == null) {
            return "";
        } else if (stringObject instanceof String) {
            return (String) stringObject;
        } else {
            return "";
        }
    }

    /**
     * Only a real Boolean counts, so the String "true" gives false, as does null.
     */
    Boolean parseBoolean(Object booleanObject) {
        if (booleanObject == null) {
            return false;
        } else if (booleanObject instanceof Boolean) {
            return (Boolean) booleanObject;
        } else {
            return false;
        }
    }

    /**
     * Example: 12.5 stays 12.5, true gives 1, and null or the String "5" gives 0.
     */
    Number parseNumber(Object numberObject) {
        if (numberObject == null) {
            return 0;
        } else if (numberObject instanceof Number) {
            return (Number) numberObject;
        } else if (numberObject instanceof Boolean) {
            return ((Boolean) numberObject ? 1 : 0);
        }

        return 0;
    }

    //-- Wallet Transaction Attachment Methods
    void saveBitmapToFile(WalletTransaction walletTransaction, Bitmap bitmap) {
        // Nothing happens, not even logging, if either argument is null.
        if (walletTransaction != null && bitmap != null) {
            try {
                // The receipt directory is created on first use.
                File imageDir = new File(StartApp.INSTANCE.getFilesDir() + WALLET_RECEIPT_DIRECTORY);
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }

                String filename = generateFilename(walletTransaction);

                File file = new File(StartApp.INSTANCE.getFilesDir() + WALLET_RECEIPT_DIRECTORY + filename);
                // JPEG at quality 100; try-with-resources closes the stream even if compress
                // throws.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                // The old file and both cached bitmaps are removed only after the new file is
                // written, so a failed write leaves the previous receipt in place. Clearing the
                // thumbnail too makes generateThumbnailImage rebuild it from the new image.
                if (walletTransaction.receiptImageName != null) {
                    try {
                        File oldFile = new File(StartApp.INSTANCE.getFilesDir() + WALLET_RECEIPT_DIRECTORY + walletTransaction.receiptImageName);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData");
                        MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "thumbnailData");
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                // Only the in-memory model changes here; this method does not save the transaction
                // document.
                walletTransaction.receiptImageName = filename;

                // The pending-sync entry is added before the upload starts and removed only in
                // onComplete. After onFailure, or when logged out, the entry stays recorded.
                if (AuthSource.getInstance().isLoggedIn()) {
                    dbDataSource.addPendingSync(WALLET_RECEIPT_DIRECTORY + filename, WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction));
                    S3ClientUtil.INSTANCE.upload(file, WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction), new S3ClientUtil.Listener() {
                        @Override
                        public void onComplete() {
                            // Rebuilds the set string from the same three values used in
                            // addPendingSync so that entry is the one removed.
                            String itemSet = dbDataSource.getPendingSyncSetString(WALLET_RECEIPT_DIRECTORY + filename, WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction));
                            dbDataSource.removePendingSync(itemSet);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                } else {
                    dbDataSource.addPendingSync(WALLET_RECEIPT_DIRECTORY + filename, WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction));
                }
            } catch (Exception e) {
                Timber.e(e);
                // On any failure above, the new bitmap is not cached and receiptImageName may or
                // may not have been updated, depending on where it failed.
                return;
            }

            // Only the full image is cached here; the thumbnail is built later by
            // generateThumbnailImage.
            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData", bitmap);
        }
    }

    void getAttachmentWithListener(WalletTransaction walletTransaction, BitmapLoadListener listener) {
        // On a cache hit the listener is called at once on the caller's thread; otherwise the work
        // moves to a background task.
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData");
        if (bitmap != null) {
            listener.onCompleted(bitmap);
            return;
        }

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            // If receiptImageName is null, the task returns without calling the listener.
            if (walletTransaction == null || walletTransaction.receiptImageName == null) {
                return;
            }

            try {
                final File imageFile = new File(StartApp.INSTANCE.getFilesDir() + WALLET_RECEIPT_DIRECTORY + walletTransaction.receiptImageName);

                Bitmap image = null;
                // A local file is decoded directly; otherwise the image is downloaded from S3 to
                // that same path and then decoded.
                if (imageFile.exists()) {
                    // BitmapFactory.decodeFile returns null for an unreadable file; the
                    // listener then gets a failure instead.
                    image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    if (image == null) {
                        listener.onFailure("Could not decode image.");
                        return;
                    }
                    listener.onCompleted(image);
                } else {
                    S3ClientUtil.INSTANCE.download(imageFile, WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction), new S3ClientUtil.Listener() {
                        @Override
                        public void onComplete() {
                            // Runs in the download callback, so this path caches the image itself;
                            // the outer image variable stays null here.
                            Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            if (image == null) {
                                listener.onFailure("Could not decode image.");
                                return;
                            }
                            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData", image);
                            listener.onCompleted(image);
                        }

                        @Override
                        public void onFailure() {
                            listener.onFailure("Download failed.");
                        }
                    });
                }

                // Reached with a non-null image only on the local-file path, where the listener
                // has already been called before caching.
                if (image != null) {
                    MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData", image);
                }
            } catch (Exception e) {
                // The exception's message, which may be null, is passed to the listener.
                Timber.e(e);
                listener.onFailure(e.getMessage());
            }
        });
    }

    /**
     * A thumbnail at a quarter of the loaded size is cached only if the display size is unknown or
     * the bitmap is at least a quarter of the display in both dimensions. Example: on a 1080x1920
     * display, a 400x600 bitmap qualifies (400 ≥ 270, 600 ≥ 480) and gives a 100x150 thumbnail. A
     * 200x600 bitmap does not. The listener gets the thumbnail when one is made, else the loaded
     * bitmap.
     */
    void generateThumbnailImage(final WalletTransaction walletTransaction, final BitmapLoadListener listener) {
        // A cached thumbnail is returned at once on the caller's thread.
        Bitmap thumbnail = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "thumbnailData");
        if (thumbnail != null) {
            listener.onCompleted(thumbnail);
            return;
        }

        // Loading runs on a background task, and getAttachmentWithListener may schedule another
        // task, so the callbacks can arrive on a different background thread.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> getAttachmentWithListener(walletTransaction, new BitmapLoadListener() {
            @Override
            public void onCompleted(Bitmap bitmap) {
                if (AppConstants.DISPLAY_WIDTH == 0 || AppConstants.DISPLAY_HEIGHT == 0 ||
                        (bitmap.getHeight() >= AppConstants.DISPLAY_HEIGHT / 4
                                && bitmap.getWidth() >= AppConstants.DISPLAY_WIDTH / 4)) {

                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4);

                    MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "thumbnailData", thumbnail);

                    listener.onCompleted(thumbnail);
                } else {
                    // The full bitmap is passed back but not cached as a thumbnail, so each later
                    // call goes through the loader again; that loader then hits the imageData
                    // cache.
                    listener.onCompleted(bitmap);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // The loader's own error message is replaced by this fixed text.
                listener.onFailure("Could not load bitmap");
            }
        }));
    }

    void deleteAttachment(WalletTransaction walletTransaction) {
        // The local file and both cached bitmaps are removed and the model's image name is cleared
        // first. A failure here is only logged and does not stop the S3 delete below.
        try {
            File oldFile = new File(StartApp.INSTANCE.getFilesDir() + WALLET_RECEIPT_DIRECTORY + walletTransaction.receiptImageName);
            oldFile.delete();
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "imageData");
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_WALLET_TRANSACTION", walletTransaction._id, "thumbnailData");

            walletTransaction.receiptImageName = null;
        } catch (Exception e) {
            Timber.e(e);
        }

        // The S3 delete runs in the background; its errors are only logged, and no pending-sync
        // entry records a failed delete.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            try {
                S3ClientUtil.INSTANCE.delete(WALLET_RECEIPT_BUCKET_NAME, generateS3Filename(walletTransaction));
            } catch (Exception e) {
                Timber.e(e);
            }
        });
    }

}
