/*
 * Acts as the app's single data-access facade over a Couchbase Lite database, the Android calendar
 * provider and shared preferences. Models become property maps through the manager's Jackson
 * ObjectMapper, get a sync channel chosen from their document type, and are saved as new
 * revisions; saved Schedule models are then copied into the device calendar. Image attachments are
 * stored on documents as JPEG, and reduced copies are cached in MemoryDataSource under the
 * document type, id and attachment name. Most typed queries are forwarded to per-type helper
 * singletons that receive this instance and a manager. A preference-backed queue drives
 * one-at-a-time S3 uploads, and a background patch hands attachment images of four model types to
 * their helpers' saveBitmapToFile and marks each one converted.
 */
package com.galbetra.familyorganizer.DB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Auth.AuthSource;
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback;
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource;
import com.galbetra.familyorganizer.Managers.PermissionManager;
import com.galbetra.familyorganizer.MemoryDataSource.MemoryDataSource;
import com.galbetra.familyorganizer.Model2.BackgroundPhoto;
import com.galbetra.familyorganizer.Model2.BackgroundPhotoData;
import com.galbetra.familyorganizer.Model2.BaseModel;
import com.galbetra.familyorganizer.Model2.DailyWeather;
import com.galbetra.familyorganizer.Model2.FamilyMember;
import com.galbetra.familyorganizer.Model2.Journal;
import com.galbetra.familyorganizer.Model2.Recipe;
import com.galbetra.familyorganizer.Model2.RecipeIngredient;
import com.galbetra.familyorganizer.Model2.Schedule;
import com.galbetra.familyorganizer.Model2.ScheduleRepeat;
import com.galbetra.familyorganizer.Model2.ShoppingList;
import com.galbetra.familyorganizer.Model2.ShoppingListItem;
import com.galbetra.familyorganizer.Model2.Sticky;
import com.galbetra.familyorganizer.Model2.TagToken;
import com.galbetra.familyorganizer.Model2.Todo;
import com.galbetra.familyorganizer.Model2.WalletCategory;
import com.galbetra.familyorganizer.Model2.WalletTransaction;
import com.galbetra.familyorganizer.Model2.WalletTransactionRepeat;
import com.galbetra.familyorganizer.Models.AndroidCalendarModel;
import com.galbetra.familyorganizer.Models.AndroidSchedule;
import com.galbetra.familyorganizer.StartApp;
import com.galbetra.familyorganizer.utils.BitmapLoadListener;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.S3ClientUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import timber.log.Timber;

/**
 * Lazily created singleton whose only state is its four collaborators and two public listener
 * slots; every helper call passes this instance back, so helpers can reach shared methods such as
 * saveModel and the attachment readers.
 */
public class DBDataSource {
    /**
     * Set on the first getInstance call and never cleared in this class, so the collaborators
     * chosen then stay for the life of the process.
     */
    private static DBDataSource ourInstance;
    /**
     * Public slots that callers may set, replace or null at any time; the constructor's forwarding
     * wrappers read them when each replication event arrives, and an event is dropped while its
     * slot is null.
     */
    public ReplicationChangeListener iPullListener;
    public ReplicationChangeListener iPushListener;
    CouchbaseManager couchbaseManager;
    CalendarProviderManager calendarProviderManager;
    AuthSource authSource;
    LocalDataSource localDataSource;

    /**
     * The check is not synchronized, so the first completed call fixes the instance. The context
     * passed on that call is the one the managers and LocalDataSource are created from; context
     * arguments on later calls are ignored.
     */
    public static DBDataSource getInstance(Context context) {
        if (ourInstance == null) {
            CouchbaseManager couchbaseManager = CouchbaseManager.getInstance(context);
            CalendarProviderManager calendarProviderManager = CalendarProviderManager.getInstance(context);
            LocalDataSource localDataSource = LocalDataSource.Companion.getInstance(context);

            ourInstance = new DBDataSource(couchbaseManager, calendarProviderManager, localDataSource);
        }
        return ourInstance;
    }


    /**
     * canDocumentBePushedListener is a field initializer, so it already holds its instance when
     * the constructor body passes it to the manager.
     */
    private DBDataSource(CouchbaseManager couchbaseManager, CalendarProviderManager calendarProviderManager, LocalDataSource localDataSource) {
        this.couchbaseManager = couchbaseManager;
        this.couchbaseManager.setListener(canDocumentBePushedListener);
        this.calendarProviderManager = calendarProviderManager;
        this.authSource = AuthSource.getInstance();
        this.localDataSource = localDataSource;
        // The manager always gets a non-null wrapper, while the outer slot it forwards to is
        // looked up at event time, so a listener assigned after construction still receives
        // events.
        this.couchbaseManager.iPushListener = new CouchbaseManager.ReplicationChangeListener() {
            @Override
            public void onChange(Replication.ChangeEvent event) {
                if (iPushListener != null) {
                    iPushListener.onChange(event);
                }
            }
        };
        this.couchbaseManager.iPullListener = new CouchbaseManager.ReplicationChangeListener() {
            @Override
            public void onChange(Replication.ChangeEvent event) {
                if (iPullListener != null) {
                    iPullListener.onChange(event);
                }
            }
        };
    }

    public void stopPull() {
        couchbaseManager.stopPull();
    }

    /**
     * Models are saved one by one, not atomically. A failed save still adds "" at its index, so
     * the result has one entry per input model; a null list gives an empty list.
     */
    public List<String> saveModel(List<BaseModel> models) {
        List<String> documentIds = new ArrayList<>();
        if (models != null) {
            for (BaseModel model : models) {
                documentIds.add(this.saveModel(model));
            }
        }
        return documentIds;
    }

    /**
     * isNew must be read before generateUnsavedRevision runs, because that method gives a new
     * model its id; afterwards _id is never empty and every model would look like an update. Any
     * failure during conversion or save returns "", and the calendar copy is made only after the
     * Couchbase save succeeded.
     */
    public String saveModel(BaseModel model) {
        boolean isNew = model._id == null || model._id.equals("");
        UnsavedRevision newRevision = generateUnsavedRevision(model);
        if (newRevision != null) {
            try {
                SavedRevision rev = newRevision.save();
                // The id is taken from the saved revision's document so the caller's model matches
                // what was stored.
                model._id = rev.getDocument().getId();
                saveModelIntoAndroidScheduleIfNeeded(isNew, model);
                return rev.getDocument().getId();
            }
            catch (Exception e) {
            }
        }
        return "";
    }


    /**
     * The manager supplies a document for the model's id; for a model without an id, the id of the
     * supplied document is adopted. The channel is set before conversion so that it lands in the
     * property map. Model values overwrite keys of the same name in the revision's properties, and
     * keys the model does not produce keep whatever the revision already held. Any exception,
     * including one from conversion, yields null.
     */
    private UnsavedRevision generateUnsavedRevision(BaseModel model) {
        ObjectMapper objectMapper = couchbaseManager.getObjectMapper();
        Map<String, Object> modelMap = new HashMap<>();
        try {
            Document document = couchbaseManager.getDocumentForId(model._id);
            if (model._id == null || model._id.isEmpty()) {
                model._id = document.getId();
            }
            // Depends on model.type through getCblChannel, so a model must have its type set
            // before it is saved.
            model.cblChannel = getCblChannel(model);
            modelMap.putAll(objectMapper.convertValue(model, Map.class));
            UnsavedRevision newRevision = document.createRevision();
            (newRevision.getProperties()).putAll(modelMap);
            // Runs after the model values are copied in, so anything it changes in the revision is
            // what gets saved.
            model.checkForNulls(newRevision);
            return newRevision;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Conversion happens here for every model first; the save itself is left to the manager's
     * runInTransaction. isNew is captured per index before each conversion, for the same reason as
     * in the single-model saveModel.
     */
    public void saveModelsAsSingleTrasaction(List<BaseModel> baseModelsList, TransactionCallback transactionCallback) {
        List<UnsavedRevision> unsavedRevisionList = new ArrayList<>();
        List<Boolean> isNewList = new ArrayList<>();
        if (baseModelsList != null) {
            for (BaseModel baseModel : baseModelsList) {
                isNewList.add(baseModel._id == null || baseModel._id.equals(""));
                unsavedRevisionList.add(generateUnsavedRevision(baseModel));
            }

            couchbaseManager.runInTransaction(unsavedRevisionList, new TransactionCallback() {
                @Override
                public void onSuccess(List<String> documentIds) {
                    // Ids are written back and calendar copies made only when the manager returns
                    // one id per model. For example, three models with two ids returned leave all
                    // three models unchanged, yet the caller's onSuccess still receives the two
                    // ids.
                    if (documentIds.size() == baseModelsList.size()) {
                        for (int location = 0; location < baseModelsList.size(); ++location) {
                            boolean isNew = isNewList.get(location);
                            baseModelsList.get(location)._id = documentIds.get(location);
                            // Uses the flag captured before conversion, so a schedule that was new
                            // when the call began is inserted into the device calendar, not
                            // updated.
                            saveModelIntoAndroidScheduleIfNeeded(isNew, baseModelsList.get(location));
                        }
                    }
                    if (transactionCallback != null) {
                        transactionCallback.onSuccess(documentIds);
                    }
                }

                @Override
                public void onFailed() {
                    if (transactionCallback != null) {
                        transactionCallback.onFailed();
                    }
                }
            });
        } else {
            // A null list is reported as a failure straight away, without starting a transaction.
            if (transactionCallback != null) {
                transactionCallback.onFailed();
            }
        }
    }


    /**
     * Models that are not Schedule are ignored. New schedules are inserted into the device
     * calendar and existing ones updated there.
     */
    private void saveModelIntoAndroidScheduleIfNeeded(boolean isNew, BaseModel baseModel) {
        if (baseModel instanceof Schedule) {
            if (isNew) {
                this.saveScheduleToAndroidDB((Schedule) baseModel);
            } else {
                this.updateScheduleToAndroidDB((Schedule) baseModel);
            }
        }
    }


    /**
     * Deletes each model on its own; a null list does nothing.
     */
    public void deleteModel(List<BaseModel> models) {
        if (models != null) {
            for (BaseModel model : models) {
                this.deleteModel(model);
            }
        }
    }


    /**
     * A shopping list's items are deleted first, each inside its own try, so a failure on one item
     * does not stop the others or the list itself. Then the model's own document is deleted.
     */
    public void deleteModel(BaseModel model) {
        if (model.docType() == "DOC_TYPE_SHOPPING_LIST" && model instanceof ShoppingList) {
            ShoppingList shoppingList = (ShoppingList) model;
            List<ShoppingListItem> shoppingListItems = shoppingList.getShoppingListItems();
            for (ShoppingListItem shoppingListItem : shoppingListItems) {
                try {
                    Document document = couchbaseManager.getDocumentForId(shoppingListItem._id);
                    document.delete();
                } catch (CouchbaseLiteException cle) {

                }
            }
        }
        try {
            Document document = couchbaseManager.getDocumentForId(model._id);
            document.delete();
            // Inside the same try as the Couchbase delete, so the calendar copy is removed only
            // when that delete did not throw; the Couchbase document id is the key for the
            // calendar row.
            if (model instanceof Schedule) {
                this.deleteAndroidSchedule(model._id);
            }
        } catch (CouchbaseLiteException cle) {

        }
    }


    /**
     * Uses the manager's documentWithId and returns null when that yields no document.
     */
    public <T> T modelForId(String documentId, Class<T> clazz) {
        Document document = couchbaseManager.documentWithId(documentId);
        if (document != null) {
            return this.modelForDocument(document, clazz);
        }
        return null;
    }

    /**
     * The whole property map, including Couchbase bookkeeping keys, is converted through the
     * shared ObjectMapper, so that mapper's settings decide how keys without a matching field in
     * clazz are treated.
     */
    public <T> T modelForDocument(Document document, Class<T> clazz) {
        Map<String, Object> documentMap = document.getProperties();
        ObjectMapper objectMapper = couchbaseManager.getObjectMapper();
        return objectMapper.convertValue(documentMap, clazz);
    }

    /**
     * Returns the reduced bitmap that was cached, not the one passed in. When the document, its id
     * or the name is missing, nothing is cached and null is returned, so a caller that replaces
     * its decoded bitmap with this result ends up with null.
     */
    private Bitmap saveAttachmentIntoCache(Document document, String attachmentName, Bitmap attachmentBitmap) {
        if (attachmentBitmap != null) {
            if (document != null && !document.getId().isEmpty() && attachmentName != null && !attachmentName.isEmpty()) {
                Bitmap convertedBitmap = this.convertBitmapToThumbnailBitmap(attachmentBitmap);
                String docType = (String) document.getProperty("type");
                // The cache key uses the document's stored "type" property, the same key that
                // getThumbnailImageAttachment reads with.
                MemoryDataSource.INSTANCE.setBitmap(docType, document.getId(), attachmentName, convertedBitmap);
                return convertedBitmap;
            }
        }
        return null;
    }

    /**
     * Stores the full image under imageDataAttachment and, when a thumbnail name is given, a
     * reduced JPEG under that name; each store saves a separate revision. The cache receives the
     * reduced bitmap under imageDataAttachment, so a later cached lookup by that name returns the
     * small version without decoding. Nothing happens unless the bitmap, the model id and the
     * image name are all present.
     */
    public void saveAttachmentIntoDBAndCache(BaseModel model, String imageDataAttachment, String thumbnailAttachment, Bitmap attachmentBitmap) {
        if (attachmentBitmap != null && model._id != null && !model._id.isEmpty() && imageDataAttachment != null && !imageDataAttachment.isEmpty()) {
            ByteArrayInputStream byteArrayInputStream = convertBitmapToFullSizeInputStream(attachmentBitmap);
            if (byteArrayInputStream != null) {
                this.saveAttachmentIntoDB(model, imageDataAttachment, byteArrayInputStream);
                Bitmap thumbnailBitmap = convertBitmapToThumbnailBitmap(attachmentBitmap);
                ByteArrayInputStream byteArrayThumbnailInputStream = convertBitmapToFullSizeInputStream(thumbnailBitmap);
                if (byteArrayThumbnailInputStream != null) {
                    if (thumbnailAttachment != null && !thumbnailAttachment.isEmpty()) {
                        this.saveAttachmentIntoDB(model, thumbnailAttachment, byteArrayThumbnailInputStream);
                    }
                }
                // Keyed with model.docType(), while cached reads key on the document's stored type
                // property; the two must agree for later lookups to find this entry.
                MemoryDataSource.INSTANCE.setBitmap(model.docType(), model._id, imageDataAttachment, thumbnailBitmap);
            }
        }
    }


    /**
     * Writes only the full JPEG; no thumbnail is stored and the cache is not touched, so any
     * bitmap already cached under this name stays as it was.
     */
    public void saveAttachmentIntoDBWithoutCache(BaseModel model, String imageDataAttachment, Bitmap attachmentBitmap) {
        if (attachmentBitmap != null && model._id != null && !model._id.isEmpty() && imageDataAttachment != null && !imageDataAttachment.isEmpty()) {
            ByteArrayInputStream byteArrayInputStream = this.convertBitmapToFullSizeInputStream(attachmentBitmap);
            if (byteArrayInputStream != null) {
                this.saveAttachmentIntoDB(model, imageDataAttachment, byteArrayInputStream);
            }
        }
    }


    /**
     * Starts from the current revision when there is one, otherwise from the document itself, so a
     * document that has never been saved can still receive its first attachment. Every attachment
     * is tagged image/jpeg, and any failure is silently dropped.
     */
    private void saveAttachmentIntoDB(BaseModel model, String attachmentName, InputStream fullImageAttachment) {
        try {
            Document document = this.couchbaseManager.getDocumentForId(model._id);
            UnsavedRevision newRev = null;
            if (document.getCurrentRevision() != null) {
                newRev = document.getCurrentRevision().createRevision();
            } else {
                newRev = document.createRevision();
            }
            newRev.setAttachment(attachmentName, "image/jpeg", fullImageAttachment);
            newRev.save();
        } catch (Exception e) {
        }
    }

    /**
     * Encodes as JPEG at quality 100 into memory and wraps the bytes, so the whole encoded image
     * is held as one byte array. Returns null for a null bitmap or when compress reports failure.
     */
    private ByteArrayInputStream convertBitmapToFullSizeInputStream(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                byte[] bitmapData = stream.toByteArray();
                return new ByteArrayInputStream(bitmapData);
            }
        }
        return null;
    }

    /**
     * With the display size known, an image at least a quarter of the display in both dimensions
     * is cut to a quarter of its own size, and a smaller one is returned as the same object. With
     * either display dimension 0, every image is quartered. Example: a 1080x1920 display and a
     * 4000x3000 image pass 3000 >= 480 and 4000 >= 270, giving 1000x750; a 200x300 image fails 300
     * >= 480 and comes back unchanged.
     */
    private Bitmap convertBitmapToThumbnailBitmap(Bitmap attachmentBitmap) {
        return AppConstants.DISPLAY_WIDTH != 0 && AppConstants.DISPLAY_HEIGHT != 0 ? (attachmentBitmap.getHeight() >= AppConstants.DISPLAY_HEIGHT / 4 && attachmentBitmap.getWidth() >= AppConstants.DISPLAY_WIDTH / 4 ? ThumbnailUtils.extractThumbnail(attachmentBitmap, attachmentBitmap.getWidth() / 4, attachmentBitmap.getHeight() / 4) : attachmentBitmap) : ThumbnailUtils.extractThumbnail(attachmentBitmap, attachmentBitmap.getWidth() / 4, attachmentBitmap.getHeight() / 4);
    }


    /**
     * The new revision starts from the current revision's content, so its attachment names are the
     * ones to remove. Each removed name has its cache entry set to null before the save, whatever
     * the save's outcome; a failing save is silently dropped.
     */
    public void removeAllAttachments(BaseModel model) {
        Document document = this.couchbaseManager.getDocumentForId(model._id);
        UnsavedRevision newRev = null;
        if (document.getCurrentRevision() != null) {
            newRev = document.getCurrentRevision().createRevision();
        } else {
            newRev = document.createRevision();
        }
        List<String> attachmentNames = newRev.getAttachmentNames();
        if (attachmentNames != null && !attachmentNames.isEmpty()) {
            for (String attachmentName : attachmentNames) {
                newRev.removeAttachment(attachmentName);
                MemoryDataSource.INSTANCE.setBitmap(model.docType(), model._id, attachmentName, null);
            }
        }
        try {
            newRev.save();
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the "imageData" attachment at full size with no cache involved. The document must
     * already have a current revision, since that revision is used without a null check; decoding
     * errors are logged and give null.
     */
    public Bitmap getCouchbabseBitmapAttachment(BaseModel model) {
        Document document = couchbaseManager.getDocumentForId(model._id);
        SavedRevision rev = document.getCurrentRevision();
        Attachment attachment = rev.getAttachment("imageData");
        if (attachment != null) {
            try {
                return BitmapFactory.decodeStream(attachment.getContent());
            } catch (Exception e) {
                Timber.e(e);
                return null;
            }
        }
        return null;
    }


    /**
     * Looks in the cache first under the document's stored type, id and name. On a miss it decodes
     * the attachment from the current revision, reduces and caches it through
     * saveAttachmentIntoCache, and returns the reduced bitmap. Invalid arguments, a missing
     * revision or attachment, and any decoding error or OutOfMemoryError all give null.
     */
    public Bitmap getThumbnailImageAttachment(Document document, String attachmentName) {
        Bitmap attachmentBitmap = null;
        Bitmap thumbnailBitmap = null;
        if (document != null && attachmentName != null && !attachmentName.isEmpty()) {
            String docType = (String) document.getProperty("type");
            attachmentBitmap = MemoryDataSource.INSTANCE.getBitmap(docType, document.getId(), attachmentName);
            if (attachmentBitmap != null) {
                return attachmentBitmap;
            } else {
                SavedRevision rev = document.getCurrentRevision();
                if (rev == null) {
                    return null;
                } else {
                    Attachment attachment = rev.getAttachment(attachmentName);
                    if (attachment != null) {
                        try {
                            thumbnailBitmap = BitmapFactory.decodeStream(attachment.getContent());
                            thumbnailBitmap = this.saveAttachmentIntoCache(document, attachmentName, thumbnailBitmap);
                        } catch (OutOfMemoryError | Exception ignored) {
                        }
                    }
                    return thumbnailBitmap;
                }
            }
        } else {
            return attachmentBitmap;
        }
    }

    /**
     * Returns the raw stored attachment bytes as a stream, with no reduction and no cache lookup;
     * the caller is responsible for closing it. Null comes back for invalid arguments, no current
     * revision, no such attachment, or a failure opening the content.
     */
    public InputStream getThumbnailInputStreamImageAttachment(Document document, String attachmentName) {
        InputStream fullImageStream = null;
        if (document != null && attachmentName != null && !attachmentName.isEmpty()) {
            String docType = (String) document.getProperty("type");
            SavedRevision rev = document.getCurrentRevision();
            if (rev == null) {
                return null;
            } else {
                Attachment attachment = rev.getAttachment(attachmentName);
                if (attachment != null) {
                    try {
                        fullImageStream = attachment.getContent();
                    } catch (Exception ignored) {
                    }
                }
                return fullImageStream;
            }
        } else {
            return null;
        }
    }


    /**
     * Decodes the stored attachment at its stored size and neither reduces it nor touches the
     * cache. Errors, including OutOfMemoryError, give null.
     */
    private Bitmap getThumbnailImageAttachmentWithoutCache(Document document, String attachmentName) {
        Bitmap attachmentBitmap = null;
        Bitmap thumbnailBitmap = null;

        if (document != null && attachmentName != null && !attachmentName.isEmpty()) {
            SavedRevision rev = document.getCurrentRevision();
            if (rev == null) {
                return null;
            } else {
                Attachment attachment = rev.getAttachment(attachmentName);
                if (attachment != null) {
                    try {
                        thumbnailBitmap = BitmapFactory.decodeStream(attachment.getContent());
                    } catch (OutOfMemoryError | Exception ignored) {
                    }
                }
                return thumbnailBitmap;
            }
        } else {
            return attachmentBitmap;
        }
    }


    /**
     * Same lookup as the public stream reader: the raw stored bytes, or null on any missing piece
     * or failure.
     */
    private InputStream getThumbnailInputStreamImageAttachmentWithoutCache(Document document, String attachmentName) {
        InputStream fullImageStream = null;
        if (document != null && attachmentName != null && !attachmentName.isEmpty()) {
            SavedRevision rev = document.getCurrentRevision();
            if (rev == null) {
                return null;
            } else {
                Attachment attachment = rev.getAttachment(attachmentName);
                if (attachment != null) {
                    try {
                        fullImageStream = attachment.getContent();
                    } catch (Exception ignored) {
                    }
                }
                return fullImageStream;
            }
        } else {
            return null;
        }
    }


    /**
     * Returns the attachment content directly, or null on invalid arguments, no revision, no
     * attachment, or an exception while opening it.
     */
    private InputStream getThumbnailInputStreamAttachmentWithoutCache(Document document, String attachmentName) {
        if (document != null && attachmentName != null && !attachmentName.isEmpty()) {
            SavedRevision rev = document.getCurrentRevision();
            if (rev == null) {
                return null;
            } else {
                Attachment attachment = rev.getAttachment(attachmentName);
                if (attachment != null) {
                    try {
                        return attachment.getContent();
                    } catch (Exception ignored) {
                        return null;
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Defaults to the "imageData" attachment name used across this class.
     */
    public Bitmap getFullSizeImageAttachment(String documentId) {
        return getFullSizeImageAttachment(documentId, "imageData");
    }


    /**
     * Resolves the model's document by id and returns the raw "imageData" stream.
     */
    public InputStream getThumbnailInputStreamImageAttachment(BaseModel model) {
        return getThumbnailInputStreamImageAttachment(couchbaseManager.getDocumentForId(model._id), "imageData");
    }


    public InputStream getThumbnailInputStreamImageAttachmentWithoutCache(BaseModel model, String attachmentName) {
        return getThumbnailInputStreamImageAttachmentWithoutCache(couchbaseManager.getDocumentForId(model._id), attachmentName);
    }


    /**
     * Decodes the named attachment at its stored resolution without caching. A missing document,
     * revision or attachment gives null, and so does a decoding failure including
     * OutOfMemoryError.
     */
    public Bitmap getFullSizeImageAttachment(String documentId, String attachmentName) {
        Document document = this.couchbaseManager.getDocumentForId(documentId);
        Bitmap fullImageBitmap = null;
        if (document != null) {
            SavedRevision rev = document.getCurrentRevision();
            if (rev == null) {
                return null;
            } else {
                Attachment attachment = rev.getAttachment(attachmentName);
                if (attachment != null) {
                    try {
                        fullImageBitmap = BitmapFactory.decodeStream(attachment.getContent());
                    } catch (OutOfMemoryError | Exception ignored) {
                    }
                }
                return fullImageBitmap;
            }
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the document's type. Background photo data is decoded synchronously and handed
     * to the handler on the calling thread; journal, recipe and wallet documents are first mapped
     * to their models and then passed to each helper's listener-based loader. A missing,
     * non-string or unknown type never calls the handler, so callers must not wait on it.
     */
    public void getBitmapForViewPhotoFromDocument(String documentId, BitmapLoadListener handler) {
        final Document document = couchbaseManager.getDocumentForId(documentId);
        Object docTypeValue = document.getProperty("type");
        if (docTypeValue instanceof String) {
            // A fresh formatter per call, since SimpleDateFormat instances are not safe to share
            // between threads.
            SimpleDateFormat simpleDateFormat2 = CgUtils.getNewDateStringConverter();
            switch ((String) docTypeValue) {
                case "DOC_TYPE_BACKGROUND_PHOTO_DATA":
                    Bitmap bitmap = this.getFullSizeImageAttachment(documentId);
                    handler.onCompleted(bitmap);
                    break;
                case "DOC_TYPE_JOURNAL":
                    Journal journal = DBDataSourceJournal.getInstance(this, couchbaseManager).journalMapper(simpleDateFormat2, document);
                    getJournalAttachment(journal, handler);
                    break;
                case "DOC_TYPE_RECIPE":
                    Recipe recipe = DBDataSourceRecipe.getInstance(this, couchbaseManager).recipeMapper(simpleDateFormat2, document);
                    getRecipeAttachment(recipe, handler);
                    break;
                case "DOC_TYPE_WALLET_TRANSACTION":
                    WalletTransaction walletTransaction = DBDataSourceWalletTransaction.getInstance(this, couchbaseManager).walletTransactionMapper(simpleDateFormat2, document);
                    getWalletTransactionAttachment(walletTransaction, handler);
                    break;
                default:

            }
        }
    }

    /**
     * Cached, reduced read of the "imageData" attachment of a given document.
     */
    public Bitmap getThumbnailImageAttachment(Document document) {
        return this.getThumbnailImageAttachment(document, "imageData");
    }

    /**
     * Resolves the model's document by id and reads its "imageData" attachment through the cache.
     */
    public Bitmap getThumbnailImageAttachment(BaseModel model) {
        return this.getThumbnailImageAttachment(couchbaseManager.getDocumentForId(model._id),
                "imageData");
    }

    /**
     * Uncached, unreduced decode of a named attachment of the model's document.
     */
    public Bitmap getThumbnailImageAttachmentWithoutCache(BaseModel model, String attachmentName) {
        return this.getThumbnailImageAttachmentWithoutCache(couchbaseManager.getDocumentForId(model._id), attachmentName);
    }

    /**
     * Raw stream of any named attachment of a document found by id; null in the same cases as the
     * private reader.
     */
    public InputStream getInputStreamAttachment(String documentId, String attachmentName) {
        return getThumbnailInputStreamAttachmentWithoutCache(couchbaseManager.getDocumentForId(documentId), attachmentName);
    }

    /**
     * Cached, reduced "imageData" read for a document found by id.
     */
    public Bitmap getThumbnailImageAttachment(String documentId) {
        return this.getThumbnailImageAttachment(couchbaseManager.getDocumentForId(documentId),
                "imageData");
    }

    /**
     * Cached, reduced read of a named attachment of the model's document.
     */
    public Bitmap getThumbnailImageAttachment(BaseModel model, String attachmentName) {
        return this.getThumbnailImageAttachment(couchbaseManager.getDocumentForId(model._id), attachmentName);
    }

    public Bitmap getThumbnailImageAttachment(String documentId, String attachmentName) {
        return this.getThumbnailImageAttachment(couchbaseManager.getDocumentForId(documentId), attachmentName);
    }

    /**
     * Picks the channel from the model's type field, which must not be null.
     */
    private List<String> getCblChannel(BaseModel model) {
        return getCblChannel(model.type);
    }

    /**
     * Daily weather, user calendar, user profile and user settings documents get the no-pull
     * channel list; every other type, including "", gets the regular one. A null type throws.
     */
    private List<String> getCblChannel(String modelType) {
        if (modelType.equals("DOC_TYPE_DAILY_WEATHER") || modelType.equals("DOC_TYPE_USER_CALENDAR") || modelType.equals("DOC_TYPE_USER_PROFILE") || modelType.equals("DOC_TYPE_USER_SETTINGS")) {
            return this.authSource.getCblChannelNoPull();
        }
        return this.authSource.getCblChannel();
    }

    /**
     * Anything that is not a String, including null, becomes "", so callers can compare the result
     * without null checks.
     */
    String parseString(Object value) {
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            }
        }
        return "";
    }


    /**
     * Outward-facing listener type; the constructor adapts the manager's own listener type to it.
     */
    public interface ReplicationChangeListener {
        void onChange(Replication.ChangeEvent changeEvent);
    }

    /**
     * Decides per document whether replication may push it. A null document or one without a type
     * is pushed; background photos, background photo data and daily weather are held back, while
     * all other types are pushed.
     */
    public FilterListener canDocumentBePushedListener = new FilterListener() {
        @Override
        public boolean canDocumentBePushed(Document document) {
            if (document != null) {
                if (document.getProperty("type") == null) {
                    return true;
                }
                String type = parseString(document.getProperty("type"));
                return !type.equals("DOC_TYPE_BACKGROUND_PHOTO") && !type.equals("DOC_TYPE_BACKGROUND_PHOTO_DATA") && !type.equals("DOC_TYPE_DAILY_WEATHER");
            }
            return true;
        }
    };


    /**
     * Rewrites every document with the channel that getCblChannel gives for its type, saving a new
     * revision even when the channel is already right. The channel is recomputed only when the
     * type differs from the previous row or the last result was empty, so runs of the same type
     * reuse it. The first exception ends the loop; documents already rewritten keep their new
     * revisions.
     */
    public void updateChannelIdInAllDBDocuments() {
        Query allDocumentsQuery = couchbaseManager.createAllDocumentsQuery();
        String previousType = "";
        List<String> cblChannel = new ArrayList<>();
        try {
            QueryEnumerator result = allDocumentsQuery.run();
            // One map reused for all rows and cleared before each copy, so no values carry over
            // between documents.
            Map<String, Object> properties = new HashMap<>();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                Map<String, Object> documentPropertyMap = document.getProperties();
                String type = parseString(documentPropertyMap.get("type"));
                // On the first row previousType is "" and the list is empty, so the channel is
                // always computed at least once.
                if (!type.equals(previousType) || cblChannel.isEmpty()) {
                    previousType = type;
                    cblChannel = getCblChannel(type);
                }
                properties.clear();
                properties.putAll(documentPropertyMap);
                properties.put("cblChannel", cblChannel);
                UnsavedRevision newRev = document.createRevision();
                newRev.setProperties(properties);
                newRev.save();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Journal calls from here on are forwarded to the journal helper singleton with this instance
     * and the Couchbase manager.
     */
    public Journal createNewJournal() {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).createNewJournal();
    }

    public List<Journal> getAllJournal() {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getAllJournals();
    }

    public List<Journal> getJournal(Date date) {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getJournals(date);
    }

    public List<Journal> getJournalsWithThumbnails(Date endDate) {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getJournalsWithThumbnails(endDate);
    }

    public List<Journal> getJournalsBetweenDates(Date fromDate, Date toDate) {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getJournalsBetweenDates(fromDate, toDate);
    }

    public List<Journal> getJournalsBetweenDatesWithOnlyImageAttachment(Date fromDate, Date toDate) {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getJournalsBetweenDatesWithOnlyImageAttachment(fromDate, toDate);
    }

    public List<Journal> getJournalsBetweenDatesWithoutAnyAttachments(Date fromDate, Date toDate) {
        return DBDataSourceJournal.getInstance(this, this.couchbaseManager).getJournalsBetweenDatesWithoutAnyAttachments(fromDate, toDate);
    }

    /**
     * Storage of the image is left entirely to the journal helper's saveBitmapToFile.
     */
    public void saveAttachmentForJournal(Journal journal, Bitmap image) {
        DBDataSourceJournal.getInstance(this, this.couchbaseManager).saveBitmapToFile(journal, image);
    }

    public void getJournalAttachment(Journal journal, BitmapLoadListener loadListener) {
        DBDataSourceJournal.getInstance(this, this.couchbaseManager).getAttachmentWithListener(journal, loadListener);
    }

    public void getJournalThumbnail(Journal journal, BitmapLoadListener loadListener) {
        DBDataSourceJournal.getInstance(this, this.couchbaseManager).generateThumbnailImage(journal, loadListener);
    }

    public void deleteJournalAttachment(Journal journal) {
        DBDataSourceJournal.getInstance(this, this.couchbaseManager).deleteAttachment(journal);
    }

    /**
     * Schedule calls from here are forwarded to the schedule helper singleton.
     */
    public Schedule createNewSchedule() {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).createNewSchedule();
    }

    public List<Schedule> getScheduleOn(Date date) {
        // The helper is asked for schedules after the date with a limit of 1; how that limit
        // bounds the result is decided in the helper.
        final int limit = 1;
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesAfterDate(date, limit);
    }

    /**
     * Same limit of 1, with the tag id passed on so the helper can filter.
     */
    public List<Schedule> getScheduleOnFiltered(Date date, String tagId) {
        final int limit = 1;
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesAfterDateFiltered(date, limit, tagId);
    }

    public List<Schedule> getScheduleBetweenDates(Date startDate, Date endDate) {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesBetweenDates(startDate, endDate);
    }

    public List<Schedule> getScheduleBetweenDatesWithFamilyMembers(Date startDate, Date endDate, List<String> familyMembers) {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesBetweenDatesWithFamilyMembers(startDate, endDate, familyMembers);
    }

    public List<Schedule> getSchedulesWithRepeatFromDB(ScheduleRepeat repeat) {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesWithRepeatFromDB(repeat);
    }

    public List<Schedule> getSchedulesWithRemindersAfter(Date date) {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesWithRemindersAfter(date);
    }

    public Schedule getScheduleWithId(String scheduleId) {
        return DBDataSourceSchedule.getInstance(this, this.couchbaseManager).getSchedulesWithId(scheduleId);
    }

    /**
     * Calendar-provider calls use calendarProviderManager rather than Couchbase.
     */
    public List<AndroidCalendarModel> getAllAndroidCalendars() {
        return DBDataSourceAndroidCalendar.getInstance(this, this.calendarProviderManager).getAllAndroidCalendars();
    }

    public AndroidCalendarModel createNewAndroidCalendar() {
        return DBDataSourceAndroidCalendar.getInstance(this, this.calendarProviderManager).createNewAndroidCalendarModel();
    }

    public long saveAndroidCalendar(AndroidCalendarModel androidCalendarModel) {
        return DBDataSourceAndroidCalendar.getInstance(this, this.calendarProviderManager).saveAndroidCalendar(androidCalendarModel);
    }

    /**
     * Called by saveModelIntoAndroidScheduleIfNeeded for new schedules and open to direct callers
     * too.
     */
    public void saveScheduleToAndroidDB(Schedule schedule) {
        DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).saveScheduleToAndroidDB(schedule);
    }

    /**
     * Looks up the calendar-provider id recorded for a Couchbase document id.
     */
    public long getCalIdForDocumentId(String documentId) {
        return DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).getCalIdForDocumentId(documentId);
    }

    public void updateScheduleToAndroidDB(Schedule schedule) {
        DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).updateScheduleToAndroidDB(schedule);
    }

    /**
     * deleteModel passes the Couchbase document id here, so the calendar row is found by that id.
     */
    public void deleteAndroidSchedule(String androidScheduleId) {
        DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).deleteAndroidSchedule(androidScheduleId);
    }

    /**
     * Same limit of 1 as the Couchbase schedule lookup, restricted to the given calendar ids.
     */
    public List<AndroidSchedule> getAndroidScheduleOn(Set<Long> androidCalIdSet, Date date) {
        final int limit = 1;
        return DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).getAndroidScheduleAfterDate(androidCalIdSet, date, limit);
    }


    public List<AndroidSchedule> getAndroidScheduleAroundDate(Set<Long> androidCalIdSet, Date date, int limit) {
        return DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).getAndroidScheduleAroundDate(androidCalIdSet, date, limit);
    }

    public List<AndroidSchedule> getAndroidScheduleBetweenDates(Set<Long> androidCalIdSet, Date startDate, Date endDate) {
        return DBDataSourceAndroidSchedule.getInstance(this, this.calendarProviderManager).getAndroidScheduleBetweenDates(androidCalIdSet, startDate, endDate);
    }

    /**
     * Family member calls are forwarded to the family member helper singleton.
     */
    public FamilyMember createNewFamilyMember() {
        return DBDataSourceFamilyMember.getInstance(this, this.couchbaseManager).createNewFamilyMember();
    }

    /**
     * Maps whichever document the manager supplies for the id, with a fresh date formatter.
     */
    public FamilyMember getFamilyMemberFromDocumentId(String familyMemberDocumentId) {
        SimpleDateFormat format = CgUtils.getNewDateStringConverter();
        Document document = couchbaseManager.getDocumentForId(familyMemberDocumentId);
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).familyMemberMapper(format, document);
    }

    public FamilyMember getSelectedFamilyMemberWithBitmap() {
        // The selected member id comes from LocalDataSource, so the result depends on that locally
        // stored choice.
        String selectedFamilyMemberId = localDataSource.getSelectedFamilyMemberId();
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getFamilyMemberWithBitmap(selectedFamilyMemberId);
    }


    public FamilyMember getSelectedFamilyMemberWithoutBitmap() {
        String selectedFamilyMemberId = localDataSource.getSelectedFamilyMemberId();
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getFamilyMemberWithoutBitmap(selectedFamilyMemberId);
    }

    /**
     * Runs two separate saves, device data first and then location status, so the member gets two
     * new revisions. Nothing happens when the selected id does not resolve to a member.
     */
    public void updateSelectedFamilyMember(Context context) {
        String selectedFamilyMemberId = localDataSource.getSelectedFamilyMemberId();
        FamilyMember selectedFamilyMember = DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getFamilyMemberWithoutBitmap(selectedFamilyMemberId);
        if (selectedFamilyMember != null) {
            updateDeviceDataForFamilyMember(selectedFamilyMember, context);
            updateLocationStatusForFamilyMember(selectedFamilyMember, context);
        }
    }

    /**
     * Stamps last-use time and build details, then saves. AdvertisingIdClient.getAdvertisingIdInfo
     * blocks and refuses to run on the main thread; any exception there is dropped, so latestAdId
     * keeps its previous value and the save still happens.
     */
    public void updateDeviceDataForFamilyMember(FamilyMember familyMember, Context context) {
        if (familyMember != null) {
            familyMember.lastUsed = new Date();
            familyMember.latestDeviceOS = "Android";
            familyMember.latestDeviceName = Build.MODEL;
            familyMember.latestDeviceModel = Build.MODEL;
            familyMember.latestDeviceOS = Build.VERSION.RELEASE;
            familyMember.latestAndroidVersion = "1.1.13.20240830.1";
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                familyMember.latestAdId = adInfo.getId();
            } catch (Exception exception) {
            }
            this.saveModel(familyMember);
        }
    }

    /**
     * With fine location permission the member gets the first pair of status values and
     * shareLocation is left unchanged; without it, shareLocation is set to 0 as well. Nothing is
     * saved when the member or context is null.
     */
    public void updateLocationStatusForFamilyMember(FamilyMember familyMember, Context context) {
        if (familyMember != null && context != null) {
            if (PermissionManager.INSTANCE.checkFineLocationPermission(context)) {
                familyMember.locationStatus = 3;
                familyMember.backgroundRefreshStatus = 2;
            } else {
                familyMember.locationStatus = 2;
                familyMember.shareLocation = 0;
                familyMember.backgroundRefreshStatus = 1;
            }
            this.saveModel(familyMember);
        }
    }

    /**
     * The "AndBitmap" variants ask the helper for members with their images, the others for
     * members without them.
     */
    public Map<String, FamilyMember> getAllfamilyMembersAndBitmap() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersAndBitmap();
    }


    public Map<String, FamilyMember> getAllfamilyMembersWithoutBitmaps() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersWithoutBitmaps();
    }


    public List<FamilyMember> getAllfamilyMembersAndBitmapInList() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersAndBitmapInList();
    }

    /**
     * Count comes from the helper, not from loading the members here.
     */
    public int getFamilyMemberCount() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMemberCount();
    }

    public List<FamilyMember> getAllfamilyMembersWithoutBitmapInList() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersWithoutBitmapInList();
    }


    /**
     * Same choice of with or without images, limited by the helper to completed profiles.
     */
    public Map<String, FamilyMember> getAllFamilyMembersAndBitmapFromCompletedProfiles() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersAndBitmapFromCompletedProfiles();
    }


    public Map<String, FamilyMember> getAllFamilyMembersFromCompletedProfiles() {
        return DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAllFamilyMembersWithoutBitmapsFromCompletedProfiles();
    }

    /**
     * Image storage for a member is left to the helper's saveBitmapToFile.
     */
    public void saveAttachmentForFamilyMember(FamilyMember item, Bitmap image) {
        DBDataSourceFamilyMember.getInstance(this, couchbaseManager).saveBitmapToFile(item, image);
    }

    public void getFamilyMemberAttachment(FamilyMember item, BitmapLoadListener loadListener) {
        DBDataSourceFamilyMember.getInstance(this, couchbaseManager).getAttachmentWithListener(item, loadListener);
    }

    public void getFamilyMemberThumbnail(FamilyMember item, BitmapLoadListener loadListener) {
        DBDataSourceFamilyMember.getInstance(this, couchbaseManager).generateThumbnailImage(item, loadListener);
    }

    public void deleteFamilyMemberAttachment(FamilyMember item) {
        DBDataSourceFamilyMember.getInstance(this, couchbaseManager).deleteAttachment(item);
    }

    /**
     * Shopping lists and their items go to two separate helpers.
     */
    public ShoppingList createNewShoppingList() {
        return DBDataSourceShoppingList.getInstance(this, this.couchbaseManager).getNewShoppingList();
    }

    public ShoppingListItem createNewShoppingListItem() {
        return DBDataSourceShoppingListItem.getInstance(this, this.couchbaseManager).getNewShoppingListItem();
    }

    public List<ShoppingList> getAllShoppingLists() {
        return DBDataSourceShoppingList.getInstance(this, this.couchbaseManager).getAllShoppingLists();
    }

    public ShoppingList getShoppingListFromId(String shoppingListId) {
        return DBDataSourceShoppingList.getInstance(this, this.couchbaseManager).getShoppingListFromId(shoppingListId);
    }

    public List<ShoppingListItem> getAllShoppingListItemsForShoppingList(ShoppingList shoppingList) {
        return DBDataSourceShoppingListItem.getInstance(this, couchbaseManager).shoppingListItems(shoppingList);
    }

    public List<ShoppingListItem> getAllShoppingListItems() {
        return DBDataSourceShoppingListItem.getInstance(this, couchbaseManager).allShoppingListItems();
    }


    /**
     * Returns the item count together with a completion flag computed by the item helper.
     */
    public Pair<Integer, Boolean> getShoppingListItemsCountAndIsCompleted(ShoppingList shoppingList) {
        return DBDataSourceShoppingListItem.getInstance(this, this.couchbaseManager).shoppingListItemsCountAndIsCompleted(shoppingList);
    }

    public int getShoppingListItemsCount(String shoppingListDocumentId) {
        return DBDataSourceShoppingListItem.getInstance(this, couchbaseManager).shoppingListItemsCount(shoppingListDocumentId);
    }

    /**
     * Highest ordering number among shopping lists, as reported by the helper.
     */
    public int getHighestShoppingListOrderingNumber() {
        return DBDataSourceShoppingList.getInstance(this, this.couchbaseManager).getHighestOrderingNumber();
    }

    /**
     * Recipe calls go to the recipe helper, ingredients to the ingredient helper.
     */
    public Recipe createNewRecipe() {
        return DBDataSourceRecipe.getInstance(this, this.couchbaseManager).getNewRecipe();
    }

    public List<Recipe> getAllRecipe() {
        return DBDataSourceRecipe.getInstance(this, this.couchbaseManager).getAllRecipes();
    }

    public List<RecipeIngredient> getRecipeIngredientsForRecipe(Recipe recipe) {
        return DBDataSourceRecipeIngredient.getInstance(this, this.couchbaseManager).getRecipeIngredients(recipe);
    }

    public Recipe getRecipeFromId(String recipeId) {
        return DBDataSourceRecipe.getInstance(this, this.couchbaseManager).getRecipeFromId(recipeId);
    }

    public com.galbetra.familyorganizer.Model2.RecipeIngredient createNewRecipeIngredients(Recipe recipe) {
        return DBDataSourceRecipeIngredient.getInstance(this, this.couchbaseManager).getNewRecipeIngredient();
    }

    public void saveAttachmentForRecipe(Recipe recipe, Bitmap image) {
        DBDataSourceRecipe.getInstance(this, this.couchbaseManager).saveBitmapToFile(recipe, image);
    }

    public void getRecipeAttachment(Recipe recipe, BitmapLoadListener loadListener) {
        DBDataSourceRecipe.getInstance(this, this.couchbaseManager).getAttachmentWithListener(recipe, loadListener);
    }

    public void getRecipeThumbnail(Recipe recipe, BitmapLoadListener loadListener) {
        DBDataSourceRecipe.getInstance(this, this.couchbaseManager).generateThumbnailImage(recipe, loadListener);
    }

    public void deleteRecipeAttachment(Recipe recipe) {
        DBDataSourceRecipe.getInstance(this, this.couchbaseManager).deleteAttachment(recipe);
    }

    public Todo createNewToDo() {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getNewToDo();
    }

    public List<Todo> getTodoOn(Date date) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDos(date);
    }

    public List<Todo> getTodoOnFiltered(Date date, String tagId) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDosFiltered(date, tagId);
    }

    public List<Todo> getTodoBetweenDates(Date startDate, Date endDate) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDos(startDate, endDate);
    }

    public List<Todo> getTodoBetweenDatesWithFamilyMembers(Date startDate, Date endDate, List<String> familyMembers) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDosWithFamilyMembers(startDate, endDate, familyMembers);
    }

    public List<Todo> getAllToDos(boolean isCompleted) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDos(isCompleted);
    }

    public List<Todo> getToDosWithRemindersAfter(Date date) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDosWithRemindersAfter(date);
    }

    public int getCountOfOverdueToDos() {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getOverdueToDoCount();
    }

    public Todo getTodoWithId(String todoId) {
        return DBDataSourceTodo.getInstance(this, this.couchbaseManager).getToDoWithId(todoId);
    }

    /**
     * Sticky calls are forwarded to the sticky helper singleton.
     */
    public List<Sticky> getStickyOn(Date date) {
        return DBDataSourceSticky.getInstance(this, this.couchbaseManager).getStickies(date);
    }

    public List<Sticky> getStickysBetweenDates(Date startDate, Date endDate) {
        return DBDataSourceSticky.getInstance(this, this.couchbaseManager).stickies(startDate, endDate);
    }

    /**
     * Wallet transaction queries are forwarded to the wallet transaction helper.
     */
    public List<WalletTransaction> getWalletOnMonth(Date date) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsOnMonth(date);
    }

    public List<WalletTransaction> getWalletOn(Date date) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsOn(date);
    }

    public List<WalletTransaction> getWalletOnFiltered(Date date, String tagId) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsOnFiltered(date, tagId);
    }

    public List<WalletTransaction> getWalletBefore(Date date) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsBefore(date);
    }

    public List<WalletTransaction> getWalletBetween(Date startDate, Date date) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsBetween(startDate, date);
    }

    public List<WalletTransaction> getAllWallets() {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getAllWalletTransactions();
    }

    public List<WalletTransaction> getWalletBetweenWithFamilyMembers(Date startDate, Date endDate, List<String> familyMembers) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsBetweenWithFamilyMembers(startDate, endDate, familyMembers);
    }

    /**
     * Repeat records for schedules and wallet transactions each have their own helper.
     */
    public ScheduleRepeat getSchedulesRepeatFromDB(String repeatId) {
        return DBDataSourceScheduleRepeat.getInstance(this, this.couchbaseManager).getSchedulesRepeatFromDB(repeatId);
    }

    public ScheduleRepeat createNewScheduleRepeat() {
        return DBDataSourceScheduleRepeat.getInstance(this, this.couchbaseManager).createNewScheduleRepeat();
    }

    /**
     * The flag is passed on to the helper when the new transaction is built.
     */
    public WalletTransaction createNewWalletTransaction(boolean isAdded) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getNewWalletTransaction(isAdded);
    }

    public List<WalletTransaction> getWalletTransactionsWithRepeatFromDB(WalletTransactionRepeat repeat) {
        return DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getWalletTransactionsWithRepeat(repeat);
    }

    /**
     * Wallet categories come from their own helper, as a list or as a map.
     */
    public WalletCategory createNewWalletCategory() {
        return DBDataSourceWalletCategory.getInstance(this, this.couchbaseManager).getNewWalletCategory();
    }

    public List<WalletCategory> getWalletCategories() {
        return DBDataSourceWalletCategory.getInstance(this, this.couchbaseManager).walletCategories();
    }

    public Map<String, WalletCategory> getWalletCategoriesAsMap() {
        return DBDataSourceWalletCategory.getInstance(this, this.couchbaseManager).walletCategoriesAsMap();
    }

    public WalletTransactionRepeat getWalletTransactionRepeatFromDb(String repeatId) {
        return DBDataSourceWalletTransactionRepeat.getInstance(this, this.couchbaseManager).getWalletTransactionRepeatFromDB(repeatId);
    }

    public WalletTransactionRepeat createNewWalletTransactionRepeat() {
        return DBDataSourceWalletTransactionRepeat.getInstance(this, this.couchbaseManager).createNewWalletTransactionRepeat();
    }

    /**
     * Tag tokens can be read as a list or as maps keyed by name or by id.
     */
    public List<TagToken> getAllTagTokens() {
        return DBDataSourceTagToken.getInstance(this, this.couchbaseManager).getAllTagTokens();
    }

    public Map<String, TagToken> getAllTagTokensMapByName() {
        return DBDataSourceTagToken.getInstance(this, this.couchbaseManager).allTagTokensMapByName();
    }

    public Map<String, TagToken> getAllTagTokensMapById() {
        return DBDataSourceTagToken.getInstance(this, this.couchbaseManager).getTagTokensMapByID();
    }

    /**
     * Image storage for a wallet transaction is left to the helper's saveBitmapToFile.
     */
    public void saveAttachmentForWalletTransaction(WalletTransaction transaction, Bitmap image) {
        DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).saveBitmapToFile(transaction, image);
    }

    public void getWalletTransactionAttachment(WalletTransaction transaction, BitmapLoadListener loadListener) {
        DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).getAttachmentWithListener(transaction, loadListener);
    }

    public void getWalletTransactionThumbnail(WalletTransaction transaction, BitmapLoadListener loadListener) {
        DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).generateThumbnailImage(transaction, loadListener);
    }

    public void deleteWalletTransactionAttachment(WalletTransaction transaction) {
        DBDataSourceWalletTransaction.getInstance(this, this.couchbaseManager).deleteAttachment(transaction);
    }

    /**
     * Background photos can be read all together or split by their deleted flag.
     */
    public List<BackgroundPhoto> getAllBackgroundPhotos() {
        return DBDataSourceBackgroundPhoto.getInstance(this, this.couchbaseManager).allBackgroundPhotos();
    }

    public List<BackgroundPhoto> getAllBackgroundPhotosNotDeleted() {
        return DBDataSourceBackgroundPhoto.getInstance(this, this.couchbaseManager).allPhotosWithDeleteOption(false);
    }

    public List<BackgroundPhoto> getAllBackgroundPhotosDeleted() {
        return DBDataSourceBackgroundPhoto.getInstance(this, this.couchbaseManager).allPhotosWithDeleteOption(true);
    }

    /**
     * Looks up the data document that belongs to a background photo.
     */
    public BackgroundPhotoData getBackgroundPhotoDataForBackgroundPhoto(BackgroundPhoto backgroundPhoto) {
        return DBDataSourceBackgroundPhotoData.getInstance(this, this.couchbaseManager).backgroundPhotoData(backgroundPhoto);
    }

    /**
     * Sync starts only for a logged-in user with a verified email, using the regular channel list.
     * Otherwise the callback, when given, gets onFailed and false is returned.
     */
    public boolean startInitialSync(InterfaceNetworkCallback networkCallback) {
        if (this.authSource.isLoggedIn() && this.authSource.getIsEmailVerified()) {
            List<String> cblChannels = authSource.getCblChannel();
            this.couchbaseManager.startInitialSync(cblChannels, networkCallback);
            return true;
        } else {
            if (networkCallback != null) {
                networkCallback.onFailed();
            }
            return false;
        }
    }

    /**
     * Same gate as startInitialSync but with no callback; the return value alone tells whether
     * sync was started.
     */
    public boolean startSync() {
        if (this.authSource.isLoggedIn() && this.authSource.getIsEmailVerified()) {
            List<String> cblChannels = authSource.getCblChannel();
            this.couchbaseManager.startSync(cblChannels);
            return true;
        } else {
            return false;
        }
    }

    public void stopSync() {
        this.couchbaseManager.stopSync();
    }


    /**
     * Daily weather records go through their own helper, including bulk deletion.
     */
    public DailyWeather createNewDailyWeather() {
        return DBDataSourceDailyWeather.getInstance(this, this.couchbaseManager).createNewDailyWeather();
    }

    public DailyWeather getDailyWeather(Date date) {
        return DBDataSourceDailyWeather.getInstance(this, this.couchbaseManager).getDailyWeather(date);
    }

    public void deleteAllDailyWeatherModels() {
        DBDataSourceDailyWeather.getInstance(this, this.couchbaseManager).deleteAllDailyWeather();
    }

    /**
     * Drops every cached bitmap of the type, so later reads decode again from the stored
     * attachments.
     */
    public void clearCacheJournal() {
        MemoryDataSource.INSTANCE.clearBitmap("DOC_TYPE_JOURNAL");
    }


    public void clearCacheWalletTransaction() {
        MemoryDataSource.INSTANCE.clearBitmap("DOC_TYPE_WALLET_TRANSACTION");
    }

    public void clearCachePhotoData() {
        MemoryDataSource.INSTANCE.clearBitmap("DOC_TYPE_BACKGROUND_PHOTO_DATA");
    }

    public void clearCacheRecipe() {
        MemoryDataSource.INSTANCE.clearBitmap("DOC_TYPE_RECIPE");
    }


    /*S3 ASYNC start*/

    public static final String PREFS_KEY_PENDING_IMAGE_SYNC = "PREFS_KEY_PENDING_IMAGE_SYNC";
    /**
     * Field names inside each queued upload entry.
     */
    public static final String RELATIVE_PATH = "RELATIVE_PATH";
    public static final String BUCKET = "BUCKET";
    public static final String KEY = "KEY";


    /**
     * Adds a pending file upload to be synced with S3.
     */
    public void addPendingSync(String relativePath, String bucket, String key) {

        // Each queued upload is one JSON object mapping bucket plus key to its three fields;
        // bucket "b" and key "k/1.jpg" give the outer key "bk/1.jpg". removePendingSync matches by
        // exact text, so getPendingSyncSetString must build the same string for the same three
        // values.
        Map<String, Map<String, String>> pendingSync = new HashMap<>();
        Map<String, String> pendingSyncEntry = new HashMap<>();
        pendingSyncEntry.put(RELATIVE_PATH, relativePath);
        pendingSyncEntry.put(BUCKET, bucket);
        pendingSyncEntry.put(KEY, key);

        pendingSync.put(bucket + key, pendingSyncEntry);

        try {

            String pendingSyncString = couchbaseManager.getObjectMapper().writeValueAsString(pendingSync);

            Set<String> currentPendingSyncs = new HashSet<>();
            // The set from getStringSet is copied because Android does not allow the returned
            // instance to be modified. Adding an identical string leaves the set unchanged.
            currentPendingSyncs.addAll(localDataSource.getSharedPreferences().getStringSet(PREFS_KEY_PENDING_IMAGE_SYNC, new HashSet<String>()));

            currentPendingSyncs.add(pendingSyncString);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            localDataSource.getSharedPreferences()
                    .edit()
                    .putStringSet(PREFS_KEY_PENDING_IMAGE_SYNC, currentPendingSyncs)
                    .apply();

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Builds the same JSON text that addPendingSync stores, so the result can be handed to
     * removePendingSync; serialization failures are logged and give null.
     */
    public String getPendingSyncSetString(String relativePath, String bucket, String key) {
        Map<String, Map<String, String>> pendingSync = new HashMap<>();
        Map<String, String> pendingSyncEntry = new HashMap<>();
        pendingSyncEntry.put(RELATIVE_PATH, relativePath);
        pendingSyncEntry.put(BUCKET, bucket);
        pendingSyncEntry.put(KEY, key);
        pendingSync.put(bucket + key, pendingSyncEntry);

        try {
            return couchbaseManager.getObjectMapper().writeValueAsString(pendingSync);

        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * A null argument does nothing. A string not in the queue leaves the set as it was, though it
     * is still written back.
     */
    public void removePendingSync(String entryString) {
        if (entryString == null) {
            return;
        }


        Set<String> pendingSync = new HashSet<>();
        pendingSync.addAll(localDataSource.getSharedPreferences().getStringSet(PREFS_KEY_PENDING_IMAGE_SYNC, new HashSet<String>()));
        pendingSync.remove(entryString);


        // An emptied queue removes the preference key instead of storing an empty set.
        if (pendingSync.isEmpty()) {
            localDataSource.getSharedPreferences()
                    .edit()
                    .remove(PREFS_KEY_PENDING_IMAGE_SYNC)
                    .apply();
        } else {
            localDataSource.getSharedPreferences()
                    .edit()
                    .putStringSet(PREFS_KEY_PENDING_IMAGE_SYNC, pendingSync)
                    .apply();
        }

    }

    /**
     * Uploads the pending images to S3 one after another.
     */
    public void beginUploadPendingSync() {

        // While logged out the queue is kept untouched for a later call.
        if (!AuthSource.getInstance().isLoggedIn()) return;

        // This set is only read here, which the preferences contract permits without copying.
        Set<String> pendingSync = localDataSource.getSharedPreferences().getStringSet(PREFS_KEY_PENDING_IMAGE_SYNC, new HashSet<String>());
        if (pendingSync.isEmpty()) {
            return;
        }

        try {

            // Only the first entry of the set is handled per call. Each completion calls this
            // method again, so uploads run one after another; a failure ends the chain until the
            // next call.
            Map<String, Map<String, String>> pendingSyncObject =
                    couchbaseManager.getObjectMapper().readValue((String) pendingSync.toArray()[0], Map.class);


            // Each stored string holds exactly one outer entry, as built by addPendingSync, so
            // only the first value is used.
            Map<String, String> entryMap = (Map<String, String>)
                    pendingSyncObject.entrySet().iterator().next().getValue();


            String relativePath = entryMap.get(RELATIVE_PATH);
            String bucket = entryMap.get(BUCKET);
            String key = entryMap.get(KEY);

            // The relative path is appended to the files directory without a separator, so it must
            // begin with one; "/img/a.jpg" resolves to the files directory plus "/img/a.jpg".
            File file = new File(StartApp.INSTANCE.getFilesDir() + relativePath);
            S3ClientUtil.INSTANCE.upload(file, bucket, key, new S3ClientUtil.Listener() {
                @Override
                public void onComplete() {
                    removePendingSync((String) pendingSync.toArray()[0]);
                    beginUploadPendingSync();
                }

                @Override
                public void onFailure() {
                    // The entry stays in the set and is retried on the next call.
                }
            });

        } catch (Exception e) {
            // An entry that cannot be parsed or started is removed and the next one tried, so a
            // broken entry does not stall the queue.
            Timber.e(e);
            removePendingSync((String) pendingSync.toArray()[0]);
            beginUploadPendingSync();
        }
    }

    /*S3 ASYNC end*/

    /*Patch Images From CB Documents to S3 Files*/
    public void applyPatchImages(Runnable onComplete) {

        // The whole patch runs as a single task on a dedicated background HandlerThread. It
        // gathers family members, journals, recipes and wallet transactions whose current revision
        // has at least one attachment and whose s3Conversion is unset or 0, converts them, records
        // the patch flags, and posts onComplete to the main thread. Each of these documents must
        // have a current revision, as it is used without a null check.
        HandlerThread loadJournalsHandlerThread = new HandlerThread("PatchImagesBGThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loadJournalsHandlerThread.start();
        Looper loadJournalLooper = loadJournalsHandlerThread.getLooper();
        final Handler loadJournalsHandler = new Handler(loadJournalLooper);
        loadJournalsHandler.post(() -> {

            List<BaseModel> toProcess = new ArrayList<>();

            //Family Members
            List<FamilyMember> familyMembers = DBDataSourceFamilyMember.getInstance(DBDataSource.this, couchbaseManager).getAllFamilyMembersWithoutBitmapInList();
            for (FamilyMember fm : familyMembers) {
                SavedRevision revision = couchbaseManager.getDocumentForId(fm._id).getCurrentRevision();
                if (revision.getAttachmentNames() != null && revision.getAttachmentNames().size() > 0) {
                    // Null or 0 marks a model not yet converted; processImages sets 1, so a rerun
                    // skips models already handled.
                    if (fm.s3Conversion == null || fm.s3Conversion.intValue() == 0)
                        toProcess.add(fm);
                }
            }

            //Journal
            List<Journal> journals = DBDataSourceJournal.getInstance(DBDataSource.this, couchbaseManager).journalsWithImage();
            for (Journal j : journals) {
                SavedRevision revision = couchbaseManager.getDocumentForId(j._id).getCurrentRevision();
                if (revision.getAttachmentNames() != null && revision.getAttachmentNames().size() > 0) {
                    if (j.s3Conversion == null || j.s3Conversion.intValue() == 0)
                        toProcess.add(j);
                }
            }

            //Recipe
            List<Recipe> recipes = DBDataSourceRecipe.getInstance(DBDataSource.this, couchbaseManager).getAllRecipes();
            for (Recipe r : recipes) {
                SavedRevision revision = couchbaseManager.getDocumentForId(r._id).getCurrentRevision();
                if (revision.getAttachmentNames() != null && revision.getAttachmentNames().size() > 0) {
                    if (r.getS3Conversion() == null || r.getS3Conversion().intValue() == 0)
                        toProcess.add(r);
                }
            }

            //Wallet
            List<WalletTransaction> wallets = DBDataSourceWalletTransaction.getInstance(DBDataSource.this, couchbaseManager).getAllWalletTransactions();
            for (WalletTransaction w : wallets) {
                SavedRevision revision = couchbaseManager.getDocumentForId(w._id).getCurrentRevision();
                if (revision.getAttachmentNames() != null && revision.getAttachmentNames().size() > 0) {
                    if (w.s3Conversion == null || w.s3Conversion.intValue() == 0)
                        toProcess.add(w);
                }
            }

            // Conversion runs synchronously on this background thread, so the flags below are
            // written only after every model has been processed.
            processImages(toProcess);

            // The patch flag is set whatever each conversion did; the sync flag is added only for
            // a logged-in user with a verified email.
            localDataSource.getSharedPreferences().edit().putBoolean("PATCH_110_KEY", true).apply();
            if (authSource.isLoggedIn() && authSource.getIsEmailVerified()) {
                localDataSource.getSharedPreferences().edit().putBoolean("PATCH_110_SYNC_KEY", true).apply();
            }

            if (onComplete != null) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(onComplete);
            }
            // Quits after onComplete has been posted to the main looper; quitSafely lets messages
            // already due on this thread finish first.
            loadJournalsHandlerThread.quitSafely();

        });
    }


    /**
     * Handles the first model, then recurses on a copy of the rest, so models are handled in list
     * order and the caller's list is never changed. An empty or null list ends the recursion.
     */
    private void processImages(List<BaseModel> journals) {
        if (journals == null || journals.size() < 1) return;
        List<BaseModel> other = new ArrayList<>(journals);

        BaseModel j = journals.get(0);
        other.remove(0);

        /*Process*/
        if (j instanceof FamilyMember) {
            ((FamilyMember) j).s3Conversion = 1;
            // The conversion flag is set on the model before the image is read, so the saveModel
            // that follows the helper's file write stores the flag as 1.
            Bitmap bitmap = getCouchbabseBitmapAttachment(j);
            DBDataSourceFamilyMember.getInstance(this, couchbaseManager).saveBitmapToFile((FamilyMember) j, bitmap);
            // Saving also recomputes the channel and writes the flag, which keeps this model out
            // of later patch runs.
            saveModel(j);

        } else if (j instanceof Journal) {
            ((Journal) j).s3Conversion = 1;
            // Same steps for a journal: read "imageData", hand it to the journal helper, save with
            // the flag set.
            Bitmap bitmap = getCouchbabseBitmapAttachment(j);
            DBDataSourceJournal.getInstance(this, couchbaseManager).saveBitmapToFile((Journal) j, bitmap);
            saveModel(j);

        } else if (j instanceof Recipe) {
            ((Recipe) j).setS3Conversion(1);
            // Recipe uses accessor methods for the flag but follows the same order.
            Bitmap bitmap = getCouchbabseBitmapAttachment(j);
            DBDataSourceRecipe.getInstance(this, couchbaseManager).saveBitmapToFile((Recipe) j, bitmap);
            saveModel(j);

        } else if (j instanceof WalletTransaction) {
            ((WalletTransaction) j).s3Conversion = 1;
            // Wallet transactions follow the same read, store and save order.
            Bitmap bitmap = getCouchbabseBitmapAttachment(j);
            DBDataSourceWalletTransaction.getInstance(this, couchbaseManager).saveBitmapToFile((WalletTransaction) j, bitmap);
            saveModel(j);
        }

        // Continues with the remaining models once this one is saved.
        processImages(other);
    }


}
