/*
 * Reads recipe documents from a Couchbase Lite view into Recipe objects and manages each recipe's
 * picture in three places: a JPEG under the app's files directory, an in-memory bitmap cache keyed
 * by document type, recipe id and slot ("imageData" or "thumbnailData"), and an S3 bucket named in
 * Firebase Remote Config. Saving writes the file, drops stale cache entries, records a pending
 * sync and uploads when the user is logged in. Loading tries the cache, then the local file, then
 * an S3 download. Thumbnails are built on top of that load, and deletion clears file, cache and
 * the remote copy.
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
import com.galbetra.familyorganizer.Model2.Recipe;
import com.galbetra.familyorganizer.StartApp;
import com.galbetra.familyorganizer.utils.BitmapLoadListener;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.S3ClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * DB interactions for Recipes
 */
public class DBDataSourceRecipe extends AbstractDBDataSource {

    /**
     * Being static final, this is read from Remote Config once, when the class is first
     * initialised, and is not refreshed afterwards.
     */
    private final static String RECIPE_BUCKET_NAME = FirebaseRemoteConfig.getInstance().getString("S3_IMAGE_BUCKET_RECIPE");
    /**
     * Both slashes are needed because the path is built by plain string concatenation with
     * getFilesDir() and, in deleteAttachment, directly with the file name.
     */
    private final static String RECIPE_DIRECTORY = "/recipe_images/";

    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;
    private static DBDataSourceRecipe ourInstance;

    /**
     * Lazy singleton: the arguments are used only on the first call, and later calls return the
     * existing instance unchanged.
     */
    public static DBDataSourceRecipe getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceRecipe(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceRecipe(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    /**
     * The map function is registered only while the view has none. The version string "1" tells
     * Couchbase Lite when to rebuild the index, so a change to the map logic needs a new version
     * to take effect on existing data.
     */
    private Query allRecipeQuery() {
        View v = couchbaseManager.getView("allRecipeQuery");
        if (v.getMap() == null) {
            Mapper map = new Mapper() {

                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String)document.get("type");
                    if ("DOC_TYPE_RECIPE".equals(type)) {
                        // Documents for which markDeleted returns true are left out. Keying by
                        // recipeName makes query rows come back sorted by name.
                        if (!couchbaseManager.markDeleted(document)) {
                            emitter.emit(document.get("recipeName"), document);
                        }
                    }
                }
            };
            v.setMap(map, "1");
        }
        return v.createQuery();
    }

    /**
     * One date formatter is shared by all rows. Any exception ends the loop, so the caller gets
     * the recipes mapped so far, possibly an empty list.
     */
    List<Recipe> getAllRecipes() {
        Query query = allRecipeQuery();
        List<Recipe> recipes = new ArrayList<>();
        SimpleDateFormat sdf = CgUtils.getNewDateStringConverter();
        try {
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Document doc = row.getDocument();
                Recipe recipe = recipeMapper(sdf, doc);
                recipes.add(recipe);
            }
        } catch (Exception e) {

        }
        return recipes;
    }

    Recipe getRecipeFromId(String recipeId) {
        Document doc = this.couchbaseManager.getDocumentForId(recipeId);
        return recipeMapper(CgUtils.getNewDateStringConverter(), doc);
    }

    Recipe getNewRecipe() {
        return new Recipe();
    }

    /**
     * Tolerates missing or mistyped fields. Absent or non-string text becomes "", absent numbers
     * become 0 and booleans become 1 or 0, while recipeImageName and s3Conversion stay null when
     * absent. For example starRating true gives 1 and starRating "5" gives 0. created_at is cast
     * straight to String, so a non-string value there throws ClassCastException.
     */
    Recipe recipeMapper(SimpleDateFormat sdf, Document doc) {
        Recipe recipe = new Recipe();
        recipe.created_at = CgUtils.convertFromDateString(sdf, (String)doc.getProperties().get("created_at"));
        recipe._id = parseString(doc.getProperties().get("_id"));
        recipe.setInstructions(parseString(doc.getProperties().get("instructions")));
        recipe.setRecipeName(parseString(doc.getProperties().get("recipeName")));
        recipe.setRecipeLink(parseString(doc.getProperties().get("recipeLink")));
        recipe.type = parseString(doc.getProperties().get("type"));
        recipe.setOrdering(parseNumber(doc.getProperties().get("ordering")));
        recipe.setStarRating(parseNumber(doc.getProperties().get("starRating")));
        recipe.setRecipeImageName(parseStringNullable(doc.getProperties().get("recipeImageName")));
        recipe.setS3Conversion(parseNumberNullable(doc.getProperties().get("s3Conversion")));
        return recipe;
    }

    /**
     * Null or any non-String value, such as 42, yields "" rather than null.
     */
    private String parseString(Object object) {
        if (object == null) {
            return "";
        }
        if (object instanceof String) {
            return (String)object;
        }
        return "";
    }

    /**
     * Same conversion as parseNumber, except that a missing or unrecognised value, such as the
     * string "3", gives null instead of 0.
     */
    private Number parseNumberNullable(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Number) {
            return (Number)object;
        }
        if (object instanceof Boolean) {
            if ((Boolean)object) {
                return 1;
            } else {
                return 0;
            }
        }
        return null;
    }

    private Number parseNumber(Object object) {
        Number result = 0;
        if (object == null) {
            return result;
        }
        if (object instanceof Number) {
            return (Number)object;
        }
        if (object instanceof Boolean) {
            if ((Boolean)object) {
                return 1;
            } else {
                return 0;
            }
        }
        return result;
    }

    /**
     * The old image name must be read before the new one is written, so the previous file and its
     * cached bitmaps can be removed. Exceptions are logged, never thrown.
     */
    void saveBitmapToFile(Recipe recipe, Bitmap bitmap){
        if(recipe == null || bitmap == null){
            return;
        }
        try {
            // mkdirs creates the image directory on the first save.
            File dir = new File(StartApp.INSTANCE.getFilesDir() + RECIPE_DIRECTORY);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String filename = generateFilename(recipe);
            File file = new File(StartApp.INSTANCE.getFilesDir() + RECIPE_DIRECTORY, filename);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Quality 100, and try-with-resources closes the stream before the file is
                // uploaded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            if(recipe.getRecipeImageName() != null){
                try {
                    File file2 = new File(StartApp.INSTANCE.getFilesDir()+RECIPE_DIRECTORY, recipe.getRecipeImageName());
                    if(file2.exists()) {
                        file2.delete();
                    }
                    // Both the full image and the thumbnail are dropped so later loads cannot
                    // return the previous picture.
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData");
                    MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_RECIPE", recipe._id, "thumbnailData");
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            // Only the in-memory Recipe changes here. No document is written by this method.
            recipe.setRecipeImageName(filename);
            // A pending-sync entry is recorded in both branches. When logged in, a successful
            // upload removes it again, and a failed upload leaves it in place.
            if(AuthSource.getInstance().isLoggedIn()){
                dbDataSource.addPendingSync(RECIPE_DIRECTORY+filename, RECIPE_BUCKET_NAME, generateS3Filename(recipe));
                S3ClientUtil.INSTANCE.upload(file, RECIPE_BUCKET_NAME, generateS3Filename(recipe), new S3ClientUtil.Listener() {
                    @Override
                    public void onComplete() {
                        // The key is rebuilt from the same local path, bucket and S3 name passed
                        // to addPendingSync, so it matches that entry.
                        String key = dbDataSource.getPendingSyncSetString(RECIPE_DIRECTORY+filename, RECIPE_BUCKET_NAME, generateS3Filename(recipe));
                        dbDataSource.removePendingSync(key);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                dbDataSource.addPendingSync(RECIPE_DIRECTORY + filename, RECIPE_BUCKET_NAME, generateS3Filename(recipe));
            }
            // Only the full image is cached; the thumbnail is made later by
            // generateThumbnailImage.
            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData", bitmap);
        }catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * A cache hit calls the listener synchronously on the caller's thread. Otherwise the work
     * moves to a background executor, and a missing local file triggers an S3 download whose
     * callback runs the listener.
     */
    void getAttachmentWithListener(Recipe recipe, BitmapLoadListener listener){
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData");
        if(bitmap != null){
            listener.onCompleted(bitmap);
            return;
        }
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            if(recipe != null && recipe.getRecipeImageName() != null){
                try {
                    Bitmap bitmapReturn = null;
                    final File file = new File(StartApp.INSTANCE.getFilesDir()+RECIPE_DIRECTORY, recipe.getRecipeImageName());
                    if (!file.exists()) {
                        S3ClientUtil.INSTANCE.download(file, RECIPE_BUCKET_NAME, generateS3Filename(recipe), new S3ClientUtil.Listener() {
                            @Override
                            public void onComplete() {
                                // Decoding happens only after the download has written the file,
                                // and a null decode is reported as a failure.
                                Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (tempBitmap == null) {
                                    listener.onFailure("Could not decode image.");
                                    return;
                                }
                                MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData", tempBitmap);
                                listener.onCompleted(tempBitmap);
                            }

                            @Override
                            public void onFailure() {
                                listener.onFailure("Download failed.");
                            }
                        });

                    } else {
                        // BitmapFactory.decodeFile returns null for an unreadable file, and that
                        // null is passed to onCompleted as is.
                        bitmapReturn = BitmapFactory.decodeFile(file.getAbsolutePath());
                        listener.onCompleted(bitmapReturn);
                    }
                    // In the download branch bitmapReturn is still null here, so caching happens
                    // in the download callback instead.
                    if(bitmapReturn != null){
                        MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData", bitmapReturn);
                    }
                } catch (Exception e) {
                    // Errors thrown during the lookup or decode are logged and forwarded to the
                    // listener with the exception message.
                    Timber.e(e);
                    listener.onFailure(e.getMessage());
                }
            }
        });
    }
    
    /**
     * A cached thumbnail is returned synchronously. Otherwise the full image is loaded through
     * getAttachmentWithListener, which schedules further background work of its own.
     */
    void generateThumbnailImage(Recipe recipe, BitmapLoadListener listener){
        Bitmap bitmap = MemoryDataSource.INSTANCE.getBitmap("DOC_TYPE_RECIPE", recipe._id, "thumbnailData");
        if(bitmap != null){
            listener.onCompleted(bitmap);
        } else {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
                getAttachmentWithListener(recipe, new BitmapLoadListener() {
                    @Override
                    public void onCompleted(Bitmap bitmap) {
                        // A quarter-size thumbnail is made only when the display size is unknown
                        // (either side 0) or the image is at least a quarter of the display in
                        // both directions. For a 1080x1920 display, an 800x600 image passes (600
                        // >= 480, 800 >= 270) and becomes 200x150. A 200x300 image fails (300 <
                        // 480) and is returned uncached.
                        if(AppConstants.DISPLAY_WIDTH == 0 || AppConstants.DISPLAY_HEIGHT == 0 || (bitmap.getHeight() >= AppConstants.DISPLAY_HEIGHT/4 && bitmap.getWidth() >= AppConstants.DISPLAY_WIDTH/4)) {
                            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth()/4, bitmap.getHeight()/4);
                            MemoryDataSource.INSTANCE.setBitmap("DOC_TYPE_RECIPE", recipe._id, "thumbnailData", thumbnail);
                            listener.onCompleted(thumbnail);
                        } else {
                            listener.onCompleted(bitmap);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // The underlying error text is replaced by a fixed message.
                        listener.onFailure("Could not load bitmap");
                    }
                });
            });
        }
    }
    
    /**
     * Local cleanup errors are logged and do not stop the remote delete, which runs afterwards on
     * a background thread.
     */
    void deleteAttachment(Recipe recipe){
        try {
            File file = new File(StartApp.INSTANCE.getFilesDir()+RECIPE_DIRECTORY+recipe.getRecipeImageName());
            file.delete();
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_RECIPE", recipe._id, "imageData");
            MemoryDataSource.INSTANCE.removeBitmap("DOC_TYPE_RECIPE", recipe._id, "thumbnailData");
            recipe.setRecipeImageName(null);
        } catch (Exception e) {
            Timber.e(e);
        }
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            try {
                S3ClientUtil.INSTANCE.delete(RECIPE_BUCKET_NAME, generateS3Filename(recipe));
            } catch (Exception e) {
                Timber.e(e);
            }
        });
    }

}
