/*
 * Reads family-member documents from a Couchbase Lite view and turns each one into a FamilyMember,
 * and manages each member's profile image across memory, local files and S3. Every list, map,
 * count and lookup method runs allFamilyMembersQuery and, where it builds objects,
 * familyMemberMapper; the variants differ only in the container returned and in which rows they
 * keep. Images are written as JPEG files under the app's files directory and cached in
 * MemoryDataSource under the keys imageData and thumbnailData. When images change, S3 uploads are
 * recorded as pending syncs in DBDataSource, and loading checks memory first, then the local file,
 * then S3.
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
import com.galbetra.familyorganizer.Model2.FamilyMember;
import com.galbetra.familyorganizer.StartApp;
import com.galbetra.familyorganizer.utils.BitmapLoadListener;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.S3ClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A single instance serves the whole app, holding the CouchbaseManager used for views and the
 * DBDataSource used for pending-sync bookkeeping.
 */
public class DBDataSourceFamilyMember extends AbstractDBDataSource {
    private static DBDataSourceFamilyMember ourInstance;
    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;

    /**
     * The instance is built on the first call only, so the arguments passed to any later call are
     * ignored.
     */
    public static DBDataSourceFamilyMember getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceFamilyMember(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceFamilyMember(DBDataSource dbDataSourceRef, CouchbaseManager cbm) {
        couchbaseManager = cbm;
        dbDataSource = dbDataSourceRef;
    }


    /**
     * Keys the result by document _id, so rows that share an _id collapse to the last one read. If
     * the query or mapping throws, the catch returns whatever had been collected up to that row.
     */
    Map<String, FamilyMember> getAllFamilyMembersAndBitmap() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();

        Map<String, FamilyMember> results = new HashMap<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());
                results.put(familyMember._id, familyMember);
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Runs the same query and mapping as getAllFamilyMembersAndBitmap, so it returns the same map;
     * no image data is loaded in either.
     */
    Map<String, FamilyMember> getAllFamilyMembersWithoutBitmaps() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();

        Map<String, FamilyMember> results = new HashMap<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());
                results.put(familyMember._id, familyMember);
            }
        } catch (Exception e) {

        }
        return results;
    }

    /**
     * Unlike the map variants, every row is kept in query order, including rows that share an _id.
     */
    List<FamilyMember> getAllFamilyMembersAndBitmapInList() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();
        List<FamilyMember> results = new ArrayList<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());
                results.add(familyMember);
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Counts rows by walking the enumerator rather than mapping documents; an exception during the
     * query yields the count reached so far, which is 0 if run() itself fails.
     */
    int getAllFamilyMemberCount() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();
        int count = 0;
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                rows.next();
                count++;
            }
        } catch (Exception e) {
        }
        return count;
    }

    List<FamilyMember> getAllFamilyMembersWithoutBitmapInList() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();
        List<FamilyMember> results = new ArrayList<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());
                results.add(familyMember);
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Returns the family members that have a birthday set.
     */
    Map<String, FamilyMember> getAllFamilyMembersAndBitmapFromCompletedProfiles() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();

        Map<String, FamilyMember> results = new HashMap<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());

                if (familyMember.getBirthday() != null) {
                    results.put(familyMember._id, familyMember);
                }
            }
        } catch (Exception e) {

        }
        return results;
    }

    Map<String, FamilyMember> getAllFamilyMembersWithoutBitmapsFromCompletedProfiles() {
        SimpleDateFormat simpleDateFormat = CgUtils.getNewDateStringConverter();
        Query query = allFamilyMembersQuery();

        Map<String, FamilyMember> results = new HashMap<>();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                FamilyMember familyMember = familyMemberMapper(simpleDateFormat, row.getDocument());

                // parseString turns a missing or non-string userProfile into "", so only members
                // with a real non-empty userProfile string are kept.
                if (!familyMember.userProfile.equals("")) {
                    results.put(familyMember._id, familyMember);
                }
            }
        } catch (Exception e) {

        }
        return results;
    }

    /**
     * Builds the view lazily: the map function is registered only when the view has none, so each
     * call after the first just creates a fresh query over the existing index.
     */
    private Query allFamilyMembersQuery() {
        final View view = couchbaseManager.getView("allFamilyMembers");
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    // Only documents whose type is DOC_TYPE_FAMILY_MEMBER enter the index, and
                    // those for which couchbaseManager.markDeleted returns true are skipped.
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_FAMILY_MEMBER".equals(type)) {
                        if (couchbaseManager.markDeleted(document)) {
                            return;
                        }
                        // Rows are keyed by memberName and carry the whole document as value,
                        // while callers read the document through row.getDocument().
                        emitter.emit(document.get("memberName"), document);
                    }
                }
            }, "1");
        }

        Query query = view.createQuery();
        return query;
    }

    /**
     * Returns true when the view has at least one row; any exception is swallowed and reported as
     * false.
     */
    public boolean hasMembers() {
        boolean result = false;
        try {
            Query query = allFamilyMembersQuery();
            QueryEnumerator rows = query.run();
            if (rows.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    FamilyMember createNewFamilyMember() {
        FamilyMember familyMember = new FamilyMember();
        return familyMember;
    }


    /**
     * Loads every member and scans for the matching _id, so each lookup costs a full query. A null
     * or empty id returns null without querying, as does an id with no match.
     */
    FamilyMember getFamilyMemberWithBitmap(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        FamilyMember result = null;
        Map<String, FamilyMember> docs = getAllFamilyMembersAndBitmap();
        Iterator itr = docs.keySet().iterator();
        while (itr.hasNext()) {
            Object key = itr.next();
            FamilyMember familyMember = docs.get(key);
            if (familyMember != null && familyMember._id.equals(id)) {
                result = familyMember;
                break;
            }
        }
        return result;
    }


    /**
     * Same scan as getFamilyMemberWithBitmap, over the map from getAllFamilyMembersWithoutBitmaps.
     */
    FamilyMember getFamilyMemberWithoutBitmap(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        FamilyMember result = null;
        Map<String, FamilyMember> docs = getAllFamilyMembersWithoutBitmaps();
        Iterator itr = docs.keySet().iterator();
        while (itr.hasNext()) {
            Object key = itr.next();
            FamilyMember familyMember = docs.get(key);
            if (familyMember != null && familyMember._id.equals(id)) {
                result = familyMember;
                break;
            }
        }
        return result;
    }


    /**
     * Maps raw document properties leniently: missing or wrongly typed strings become "", lists
     * become an empty list, isInvited becomes false, ordering becomes 0, and the nullable fields
     * become null. The date fields are cast to String directly, so a non-string value there throws
     * ClassCastException, which the calling loop's catch absorbs.
     */
    FamilyMember familyMemberMapper(SimpleDateFormat simpleDateFormat, Document document) {
        Map<String, Object> properties = document.getProperties();
        FamilyMember familyMember = new FamilyMember();
        familyMember.setDob(CgUtils.convertFromDateString(simpleDateFormat, (String) document.getProperties().get("dob")));
        familyMember.created_at = CgUtils.convertFromDateString(simpleDateFormat, (String) document.getProperties().get("created_at"));

        familyMember._id = parseString(document.getProperties().get("_id"));

        familyMember.memberName = parseString(document.getProperties().get("memberName"));
        familyMember.memberRole = parseString(document.getProperties().get("memberRole"));
        familyMember.email = parseString(document.getProperties().get("email"));
        familyMember.userProfile = parseString(document.getProperties().get("userProfile"));
        familyMember.firebaseTokens = parseStringList(document.getProperties().get("firebaseTokens"));
        // parseNumberNullable also accepts booleans, so an isBoy stored as true reads as 1 and
        // false as 0, while a missing value stays null.
        familyMember.setIsBoy(parseNumberNullable(document.getProperties().get("isBoy")));
        familyMember.ordering = parseNumber(document.getProperties().get("ordering"));
        familyMember.setDobYear(parseNumberNullable(document.getProperties().get("dobYear")));
        familyMember.setDobMonth(parseNumberNullable(document.getProperties().get("dobMonth")));
        familyMember.setDobDay(parseNumberNullable(document.getProperties().get("dobDay")));
        familyMember.isInvited = parseBoolean(document.getProperties().get("isInvited"));
        familyMember.vendorIDs = parseStringList(properties.get("vendorIDs"));

        familyMember.locationStatus = parseNumberNullable(properties.get("locationStatus"));
        familyMember.locationDate = CgUtils.convertFromDateString(simpleDateFormat, (String) properties.get("locationDate"));
        familyMember.locationCountryCode = parseStringNullable(properties.get("locationCountryCode"));
        familyMember.locationCountry = parseStringNullable(properties.get("locationCountry"));
        familyMember.locationZip = parseStringNullable(properties.get("locationZip"));
        familyMember.locationCity = parseStringNullable(properties.get("locationCity"));
        familyMember.locationState = parseStringNullable(properties.get("locationState"));
        familyMember.locationAddress = parseStringNullable(properties.get("locationAddress"));
        familyMember.locationLatitude = parseNumberNullable(properties.get("locationLatitude"));
        familyMember.locationLongitude = parseNumberNullable(properties.get("locationLongitude"));
        familyMember.latestAppleVersion = parseStringNullable(properties.get("latestAppleVersion"));
        familyMember.latestAndroidVersion = parseStringNullable(properties.get("latestAndroidVersion"));
        familyMember.profileImageName = parseStringNullable(properties.get("profileImageName"));
        familyMember.latestAdId = parseStringNullable(properties.get("latestAdId"));
        familyMember.latestVendorId = parseStringNullable(properties.get("latestVendorId"));
        familyMember.latestDeviceModel = parseStringNullable(properties.get("latestDeviceModel"));
        familyMember.latestDeviceName = parseStringNullable(properties.get("latestDeviceName"));
        familyMember.latestDeviceOS = parseStringNullable(properties.get("latestDeviceOS"));
        familyMember.lastUsed = CgUtils.convertFromDateString(simpleDateFormat, (String) properties.get("lastUsed"));
        familyMember.latestFirebaseTokenID = parseStringNullable(properties.get("latestFirebaseTokenID"));
        familyMember.backgroundPushLocationDate = CgUtils.convertFromDateString(simpleDateFormat, (String) document.getProperties().get("backgroundPushLocationDate"));
        familyMember.backgroundRefreshStatus = parseNumberNullable(properties.get("backgroundRefreshStatus"));
        familyMember.shareLocation = parseNumberNullable(properties.get("shareLocation"));
        familyMember.s3Conversion = parseNumberNullable(properties.get("s3Conversion"));
        return familyMember;
    }

    /**
     * Returns the stored list object itself through an unchecked cast; its elements are not
     * checked to be strings.
     */
    private List<String> parseStringList(Object property) {
        if (property == null) {
            return new ArrayList<>();
        } else if (property instanceof List<?>) {
            return (List<String>) property;
        }
        return new ArrayList<>();
    }

    private String parseString(Object property) {
        if (property == null) {
            return "";
        } else {
            if (property instanceof String) {
                return (String) property;
            }
            return "";
        }
    }

    private Boolean parseBoolean(Object property) {
        if (property == null) {
            return false;
        } else {
            if (property instanceof Boolean) {
                return (Boolean) property;
            }
            return false;
        }
    }

    private Number parseNumberNullable(Object property) {
        if (property == null) {
            return null;
        } else {
            if (property instanceof Number) {
                return (Number) property;
            } else if (property instanceof Boolean) {
                boolean r = (Boolean) property;
                if (r) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return null;
        }
    }

    /**
     * Like parseNumberNullable, but uses 0 instead of null for missing or unsupported values, so
     * ordering is never null; for example, a stored true yields 1 and a stored string yields 0.
     */
    private Number parseNumber(Object property) {
        if (property == null) {
            return 0;
        } else {
            if (property instanceof Number) {
                return (Number) property;
            } else if (property instanceof Boolean) {
                boolean r = (Boolean) property;
                if (r) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Does nothing for a null member or bitmap. The member's profileImageName is changed only on
     * the object, and persisting the document is left to the caller.
     */
    void saveBitmapToFile(FamilyMember familyMember, Bitmap bitmap) {
        if (familyMember == null || bitmap == null) {
            return;
        }
        try {
            // MEMBER_DIRECTORY is created on first use, since FileOutputStream cannot create
            // missing parent directories.
            File file = new File(StartApp.INSTANCE.getFilesDir() + MEMBER_DIRECTORY);
            if (!file.exists()) {
                file.mkdirs();
            }

            final String filename = generateFilename(familyMember);
            File newFile = new File(StartApp.INSTANCE.getFilesDir() + MEMBER_DIRECTORY + filename);
            // The new JPEG is written at quality 100 before the old file is touched, so if writing
            // throws, the outer catch skips everything below and the member keeps its previous
            // image name.
            try (FileOutputStream outputStream = new FileOutputStream(newFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            // Removes the previous image file and both cached bitmaps, so a later thumbnail
            // request is rebuilt from the new image rather than served stale.
            if (familyMember.profileImageName != null) {
                try {
                    File oldFile = new File(StartApp.INSTANCE.getFilesDir() + MEMBER_DIRECTORY + familyMember.profileImageName);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData");
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "thumbnailData");
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            familyMember.profileImageName = filename;

            // The pending sync is recorded before the upload starts and removed only in
            // onComplete, so a failed upload leaves the entry in place. When logged out, only the
            // pending entry is recorded.
            if (AuthSource.getInstance().isLoggedIn()) {
                dbDataSource.addPendingSync(MEMBER_DIRECTORY + filename, PROFILE_BUCKET_NAME, generateS3Filename(familyMember));
                S3ClientUtil.INSTANCE.upload(newFile, PROFILE_BUCKET_NAME, generateS3Filename(familyMember), new S3ClientUtil.Listener() {
                    @Override
                    public void onComplete() {
                        // Rebuilds the key from the same three values that addPendingSync
                        // received, so it matches the entry recorded just above.
                        String key = dbDataSource.getPendingSyncSetString(MEMBER_DIRECTORY + filename, PROFILE_BUCKET_NAME, generateS3Filename(familyMember));
                        dbDataSource.removePendingSync(key);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                dbDataSource.addPendingSync(MEMBER_DIRECTORY + filename, PROFILE_BUCKET_NAME, generateS3Filename(familyMember));
            }

            // Caches the full image under imageData; the thumbnail cache stays empty until
            // generateThumbnailImage rebuilds it.
            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData", bitmap);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * On a memory-cache hit the listener is called right away on the caller's thread; otherwise
     * the work moves to a background executor and the listener is called from there or from the S3
     * callback.
     */
    void getAttachmentWithListener(final FamilyMember familyMember, BitmapLoadListener listener) {
        final Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData");
        if (bitmap != null) {
            listener.onCompleted(bitmap);
            return;
        }
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .execute(() -> {
                    Bitmap nullableBitmap = null;
                    try {
                        // With no profileImageName the listener gets null, so callers waiting on
                        // it, such as reminders, still go on.
                        if (familyMember == null || familyMember.profileImageName == null) {
                            listener.onCompleted(null);
                            return;
                        }
                        final File file = new File(StartApp.INSTANCE.getFilesDir() + MEMBER_DIRECTORY + familyMember.profileImageName);
                        // A local file is decoded without a download; if decoding fails, the
                        // listener receives null instead of onFailure.
                        if (file.exists()) {
                            nullableBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            listener.onCompleted(nullableBitmap);
                        } else {
                            // Downloads into the same local path, so later calls find the file and
                            // skip S3. An undecodable download is reported as a failure and is not
                            // cached.
                            S3ClientUtil.INSTANCE.download(file, PROFILE_BUCKET_NAME, generateS3Filename(familyMember), new S3ClientUtil.Listener() {
                                @Override
                                public void onComplete() {
                                    Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    if (newBitmap == null) {
                                        listener.onFailure("Could not decode image.");
                                        return;
                                    }
                                    MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData", newBitmap);
                                    listener.onCompleted(newBitmap);
                                }

                                @Override
                                public void onFailure() {
                                    listener.onFailure("Download failed.");
                                }
                            });
                        }
                        // Only the local-file branch reaches here with a bitmap, and it is cached
                        // after the listener has already been called.
                        if (nullableBitmap != null) {
                            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData", nullableBitmap);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                        listener.onFailure(e.getMessage());
                    }
                });
    }

    /**
     * Serves the thumbnailData cache when present; otherwise it loads the full image through
     * getAttachmentWithListener and derives a thumbnail from it.
     */
    void generateThumbnailImage(final FamilyMember familyMember, BitmapLoadListener listener) {
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "thumbnailData");
        if (bitmap != null) {
            listener.onCompleted(bitmap);
            return;
        }
        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .execute(() -> getAttachmentWithListener(familyMember, new BitmapLoadListener() {
                    @Override
                    public void onCompleted(Bitmap bitmap) {
                        // Images already small relative to the screen are returned unscaled and
                        // uncached: on a 1080x1920 display, a 200x600 bitmap has width 200 < 270,
                        // so it passes through. When either display dimension is 0, this check is
                        // skipped.
                        if (AppConstants.DISPLAY_WIDTH != 0 && AppConstants.DISPLAY_HEIGHT != 0 && (bitmap.getHeight() < AppConstants.DISPLAY_HEIGHT / 4 || bitmap.getWidth() < AppConstants.DISPLAY_WIDTH / 4)) {
                            listener.onCompleted(bitmap);
                            return;
                        }
                        // Shrinks to a quarter in each dimension, such as 2000x1600 to 500x400,
                        // and caches the result so later calls return at once.
                        final Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4);

                        MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "thumbnailData", thumbnailImage);

                        listener.onCompleted(thumbnailImage);
                    }

                    @Override
                    public void onFailure(String message) {
                        // Whatever message the image loader gave is replaced by a fixed one.
                        listener.onFailure("Could not load bitmap");
                    }
                }));
    }

    /**
     * Local cleanup runs first and synchronously: the file is deleted, both cached bitmaps are
     * cleared and profileImageName is nulled, with any exception logged so the remote delete is
     * still scheduled.
     */
    void deleteAttachment(final FamilyMember familyMember) {
        try {
            File file = new File(StartApp.INSTANCE.getFilesDir() + MEMBER_DIRECTORY + familyMember.profileImageName);
            file.delete();
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "imageData");
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_FAMILY_MEMBER", familyMember._id, "thumbnailData");
            familyMember.profileImageName = null;
        } catch (Exception e) {
            Timber.e(e);
        }

        // The S3 delete runs on the background executor, and its errors are only logged, so
        // callers get no signal of success.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            try {
                S3ClientUtil.INSTANCE.delete(PROFILE_BUCKET_NAME, generateS3Filename(familyMember));
            } catch (Exception e) {
                Timber.e(e);
            }
        });
    }

    /**
     * Read from Firebase Remote Config once, when the class is initialized, so later config
     * fetches do not change the bucket used in this process.
     */
    private static String PROFILE_BUCKET_NAME = FirebaseRemoteConfig.getInstance().getString("S3_IMAGE_BUCKET_PROFILE");
    /**
     * The leading and trailing slashes matter because paths are built by joining getFilesDir(),
     * this directory and a filename with no separators added.
     */
    private static String MEMBER_DIRECTORY = "/member_profile/";
}
