/*
 * Opens one local Couchbase Lite database and keeps a push and a pull replication between it and a
 * Sync Gateway URL, all held by a single shared instance. The constructor runs initManager,
 * initAuthenticator, initReplication and initObjectMapper in that order, because the replications
 * need the open database and the authenticator. Each revision the push replication considers
 * passes through the registered FilterListener. Change events from both replications are forwarded
 * to the optional push and pull listeners. Callers start replication with startSync or
 * startInitialSync, use the document, view and transaction helpers to read and write, and use the
 * shared ObjectMapper for JSON conversion.
 */
package com.galbetra.familyorganizer.DB;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Singleton: getInstance builds it once, and later calls ignore their Context argument.
 */
public class CouchbaseManager {
    private static final String SYNC_USERNAME = "YOUR_SYNC_USERNAME";
    private static final String SYNC_PASSWORD = "YOUR_SYNC_PASSWORD";
    private static final String SYNC_USERNAME_PROD = "YOUR_SYNC_USERNAME";
    private static final String SYNC_PASSWORD_PROD = "YOUR_SYNC_PASSWORD";
    private static final String STORAGE_TYPE = "SQLite";
    private static final String SYNC_URL_HTTP = "http://203.0.113.1:4984/family_organizer/";
    private static final String SYNC_URL_HTTP_PROD = "https://sync-gateway.example/family_organizer";
    public static final String DATABASE_NAME = "family-organizer-cb";
    public static final String DATABASE_NAME_SYNC_TEMP = "family-organizer-cb-temp";
    /**
     * Document type names exposed for other classes; this class itself only checks whether a
     * document's "type" field is present, never its value.
     */
    public static final String DEFAULT_SYNCED_EMAIL = "DEFAULT_SYNCED_EMAIL";
    public static final String DEFAULT_CBL_CHANNEL_ID = "DEFAULT_CBL_CHANNEL_ID";
    public static final String DOC_TYPE_USER_PROFILE = "DOC_TYPE_USER_PROFILE";
    public static final String DOC_TYPE_FAMILY_MEMBER = "DOC_TYPE_FAMILY_MEMBER";
    public static final String DOC_TYPE_USER_CALENDAR = "DOC_TYPE_USER_CALENDAR";
    public static final String DOC_TYPE_DEVICE_TOKEN = "DOC_TYPE_DEVICE_TOKEN";
    public static final String DOC_TYPE_WALLET_CATEGORY = "DOC_TYPE_WALLET_CATEGORY";
    public static final String DOC_TYPE_WALLET_TRANSACTION = "DOC_TYPE_WALLET_TRANSACTION";
    public static final String DOC_TYPE_WALLET_TRANSACTION_REPEAT = "DOC_TYPE_WALLET_TRANSACTION_REPEAT";
    public static final String DOC_TYPE_SHOPPING_LIST = "DOC_TYPE_SHOPPING_LIST";
    public static final String DOC_TYPE_SHOPPING_LIST_ITEM = "DOC_TYPE_SHOPPING_LIST_ITEM";
    public static final String DOC_TYPE_TODO = "DOC_TYPE_TODO";
    public static final String DOC_TYPE_SCHEDULE = "DOC_TYPE_SCHEDULE";
    public static final String DOC_TYPE_STICKY = "DOC_TYPE_STICKY";
    public static final String DOC_TYPE_JOURNAL = "DOC_TYPE_JOURNAL";
    public static final String DOC_TYPE_TAG_TOKEN = "DOC_TYPE_TAG_TOKEN";
    public static final String DOC_TYPE_TAG_TOKEN_LIST = "DOC_TYPE_TAG_TOKEN_LIST";
    public static final String DOC_TYPE_DAILY_WEATHER = "DOC_TYPE_DAILY_WEATHER";
    public static final String DOC_TYPE_EXPENSE_ITEM = "DOC_TYPE_EXPENSE_ITEM";
    public static final String DOC_TYPE_RECIPE = "DOC_TYPE_RECIPE";
    public static final String DOC_TYPE_RECIPE_INGREDIENT = "DOC_TYPE_RECIPE_INGREDIENT";
    public static final String DOC_TYPE_SCHEDULE_REPEAT = "DOC_TYPE_SCHEDULE_REPEAT";
    public static final String DOC_TYPE_BACKGROUND_PHOTO_DATA="DOC_TYPE_BACKGROUND_PHOTO_DATA";
    public static final String DOC_TYPE_BACKGROUND_PHOTO="DOC_TYPE_BACKGROUND_PHOTO";
    public static final String DOC_TYPE_USER_SETTINGS = "DOC_TYPE_USER_SETTINGS";

    private static final String TAG = "CouchbaseEvents";
    public static final int SAVE_LATER_THRESHOLD = 2;
    private static CouchbaseManager sharedInstance = null;
    /**
     * UTC format with millisecond precision and a literal Z, installed on the ObjectMapper by
     * initObjectMapper.
     */
    private SimpleDateFormat mapperDateFormat;
    // Lets the registered listener decide whether a document may be pushed
    ReplicationFilter replicationFilter = new ReplicationFilter() {
        @Override
        public boolean filter(SavedRevision savedRevision, Map<String, Object> map) {
            // With no listener registered every revision is pushed. mListener is read on each
            // call, so setListener affects later revisions without recreating the replication.
            return mListener != null ?
                mListener.canDocumentBePushed(savedRevision.getDocument()) : true;
        }
    };
    /**
     * Optional receivers for push and pull change events, set directly by callers; while null,
     * events are dropped.
     */
    public ReplicationChangeListener iPushListener;
    public ReplicationChangeListener iPullListener;
    /**
     * Added to mPush once in initReplication, so it stays attached across stop and start and
     * forwards every push event to iPushListener when one is set.
     */
    Replication.ChangeListener replicationPushChangeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent changeEvent) {
            if (iPushListener != null) {
                iPushListener.onChange(changeEvent);
            }
        }
    };
    Replication.ChangeListener replicationPullChangeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent changeEvent) {
            if (iPullListener != null) {
                iPullListener.onChange(changeEvent);
            }
        }
    };
    private Date mLastSavedDate = null;
    private FilterListener mListener = null;
    private Boolean mSyncPullCompleted = false;
    private Throwable mSyncPullLastError = null;
    private Boolean mSyncPushCompleted = mSyncPullCompleted;
    private Throwable mSyncPushLastError = null;
    private Manager mManager;
    private Database mDatabase;
    private Replication mPush;
    private Replication mPull;
    private Authenticator mAuthenticator;
    private ObjectMapper mObjectMapper;

    public ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    //region initializers
    private CouchbaseManager(Context context) {
        // Order matters: initReplication uses mDatabase from initManager and mAuthenticator from
        // initAuthenticator, so it must run after both.
        initManager(context);
        initAuthenticator();
        initReplication();
        initObjectMapper();
    }

    /**
     * Only the first Context passed is used to build the database; later calls return the same
     * instance whatever Context they pass.
     */
    public static CouchbaseManager getInstance(Context context) {
        if (null == sharedInstance) {
            sharedInstance = new CouchbaseManager(context);
        }
        return sharedInstance;
    }

    /**
     * Opens or creates the SQLite-backed database and registers replicationFilter under
     * "PushFilter", the name initReplication later gives the push replication. Any failure is
     * rethrown unchecked, so constructing the singleton fails rather than leaving mDatabase null.
     */
    public void initManager(Context context) {
        try {
            mManager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);

            DatabaseOptions options = new DatabaseOptions();
            options.setCreate(true);
            options.setStorageType(STORAGE_TYPE);
            mDatabase = mManager.openDatabase(DATABASE_NAME, options);
            mDatabase.setFilter("PushFilter", replicationFilter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AppConstants.USE_PRODUCTION_SERVERS picks the production or development basic-auth
     * credentials here. The same flag picks the URL in getSyncURL, so the credentials and the
     * server stay paired.
     */
    void initAuthenticator() {
        if (AppConstants.USE_PRODUCTION_SERVERS) {
            mAuthenticator = AuthenticatorFactory.createBasicAuthenticator(SYNC_USERNAME_PROD, SYNC_PASSWORD_PROD);
        } else {
            mAuthenticator = AuthenticatorFactory.createBasicAuthenticator(SYNC_USERNAME, SYNC_PASSWORD);
        }
    }

    void initReplication() {
        //Replication additions for push sync object
        mPush = mDatabase.createPushReplication(getSyncURL());
        mPush.addChangeListener(replicationPushChangeListener);
        // Links the push to the filter registered in initManager; the two names must match.
        mPush.setFilter("PushFilter");
        // Both replications are set continuous here, but neither starts until startSync or
        // startInitialSync is called.
        mPush.setContinuous(true);
        mPush.setAuthenticator(mAuthenticator);

        // The pull has no filter; the channels set when it is started limit which documents
        // arrive.
        mPull = mDatabase.createPullReplication(getSyncURL());
        mPull.addChangeListener(replicationPullChangeListener);
        mPull.setContinuous(true);
        mPull.setAuthenticator(mAuthenticator);
    }

    void initObjectMapper() {
        mObjectMapper = new ObjectMapper();
        // Unknown JSON properties and invalid subtypes are ignored on read, and null fields are
        // left out on write, so documents carrying extra fields still deserialize.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The mapper and CgUtils's query format get the same UTC zone, so stored dates and query
        // dates agree.
        TimeZone tzUtc = TimeZone.getTimeZone("UTC");
        mapperDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        mapperDateFormat.setTimeZone(tzUtc);
        mObjectMapper.setDateFormat(mapperDateFormat);
        CgUtils.initQueryDateFormat(tzUtc);
    }
    //endregion

    private URL getSyncURL() {
        // Stays null if the URL cannot be parsed; the replications are then created with a null
        // URL. The system property familyorganizer.syncUrl, where set, takes the URL's place.
        URL result = null;
        try {
            if (AppConstants.USE_PRODUCTION_SERVERS) {
                result = new URL(System.getProperty("familyorganizer.syncUrl", SYNC_URL_HTTP_PROD));
            } else {
                result = new URL(System.getProperty("familyorganizer.syncUrl", SYNC_URL_HTTP));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Starts a continuous pull on the given channels and, when canPush allows, a continuous push.
     * It returns whether sync started, which as written is always true because canSync returns
     * true unconditionally.
     */
    public boolean startSync(List<String> channelsToWatch) {
        boolean result = false;
        if (canSync()) {
            startContinuousPull(channelsToWatch);
            if(canPush())
                startContinuousPush();
            result = true;
        }
        return result;
    }

    /**
     * Runs one one-shot pull (and push), then switches to continuous replication once the pull
     * stops. onFailed is called when canSync refuses or when the one-shot pull stops with an error.
     */
    public boolean startInitialSync(final List<String> channelsToWatch, final InterfaceNetworkCallback nwCallback) {
        boolean result = false;
        if (canSync()) {
            // Once the one-shot pull stops, switch over to continuous replication
            mPull.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    if (event.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                        if (null != nwCallback) {
                            // Success or failure is judged from the pull's last error only; push
                            // errors don't change which callback runs.
                            if (mPull.getLastError() != null) {
                                nwCallback.onFailed();
                            } else {
                                nwCallback.onSuccess();
                            }
                        }
                        // Removed before switching so this listener runs once; the continuous pull
                        // started next emits its own STOPPED events later and must not trigger the
                        // switch again.
                        mPull.removeChangeListener(this);
                        startContinuousPull(channelsToWatch);
                        if(canPush()) {
                            // A push only watches for new changes when it starts as continuous, so
                            // a one-shot push still running is switched over once it stops.
                            Replication.ChangeListener pushStopListener = new Replication.ChangeListener() {
                                @Override
                                public void changed(Replication.ChangeEvent pushEvent) {
                                    if (pushEvent.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                                        mPush.removeChangeListener(this);
                                        startContinuousPush();
                                    }
                                }
                            };
                            // The listener is attached before the running check so a push that
                            // stops in between is still caught. If the push has already stopped,
                            // the listener is removed and the continuous push starts directly.
                            mPush.addChangeListener(pushStopListener);
                            if (!mPush.isRunning()) {
                                mPush.removeChangeListener(pushStopListener);
                                startContinuousPush();
                            }
                        }
                    }
                }
            });
            // The stop listener is attached before the one-shot pull starts, so even a pull that
            // stops at once is seen.
            startNonContinuousPull(channelsToWatch);
            if(canPush())
                startNonContinuousPush();
            result = true;
        } else {
            // With a null callback a refused sync is silent and only the false result reports it.
            if (null != nwCallback) {
                nwCallback.onFailed();
            }

        }
        return result;
    }

    public boolean canSync() {
        boolean result = true;
        return result;
    }

    public boolean canPush() {
        return true;
    }

    //region push/pull replication methods
    public void stopSync() {
        stopPush();
        stopPull();
    }

    /**
     * Only sets the continuous flag and starts; unlike the one-shot variants, it doesn't stop the
     * replication first.
     */
    public void startContinuousPush() {
        mPush.setContinuous(true);
        mPush.start();
    }

    public void startContinuousPull(List<String> channelsToWatch) {
        mPull.setContinuous(true);
        mPull.setChannels(channelsToWatch);
        mPull.start();
    }

    /**
     * Sets one-shot mode, then stops and restarts, so a push that is already running starts over
     * in that mode.
     */
    public void startNonContinuousPush() {
        mPush.setContinuous(false);
        mPush.stop();
        mPush.start();
    }

    /**
     * Channels are set before the restart, so the one-shot pull fetches only those channels.
     */
    public void startNonContinuousPull(List<String> channelsToWatch) {
        mPull.setContinuous(false);
        mPull.setChannels(channelsToWatch);
        mPull.stop();
        mPull.start();
    }

    public void stopPush() {
        mPush.stop();
    }

    public void stopPull() {
        mPull.stop();
    }

    private void syncComplete() {
    }

    /**
     * Callback type for iPushListener and iPullListener; it receives the raw Couchbase Lite change
     * event.
     */
    interface ReplicationChangeListener {
        void onChange(Replication.ChangeEvent event);
    }
    //endregion

    //region document methods
    public Document documentWithId(String documentId) {
        // Database.getDocument returns the document with this ID, creating an unsaved one if none
        // exists yet.
        return mDatabase.getDocument(documentId);
    }

    /**
     * Unlike documentWithId, a missing ID yields a new document with a generated ID, not one with
     * the requested ID, so callers must read the ID from the returned document.
     */
    public Document getDocumentForId(String documentId) {
        Document doc = mDatabase.getExistingDocument(documentId);
        doc = null == doc ? mDatabase.createDocument() : doc;
        return doc;
    }

    public Boolean markDeleted(Map<String, Object> documentProperties) {
        // A document counts as marked deleted when its markDocDeletedDate property is present and
        // non-null, whatever its value.
        return documentProperties.get("markDocDeletedDate") != null;
    }

    public Query allMarkDeletedQuery() {
        // The map is set only when the view has none yet in this process. The version string "1"
        // is what Couchbase Lite compares to decide whether the index must be rebuilt after the
        // map changes.
        com.couchbase.lite.View markDeletedView = mDatabase.getView("allMarkDeletedQuery");
        if (markDeletedView.getMap() == null) {
            markDeletedView.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    // Emits every document that has a type field, keyed and valued by its whole
                    // property map; the map does no markDocDeletedDate check.
                    String type = (String) document.get("type");
                    if (type != null) {
                        emitter.emit(document, document);
                    }
                }
            }, "1");
        }
        return markDeletedView.createQuery();
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must null-check the
     * result.
     */
    public QueryEnumerator markDeletedDocuments() {
        try {
            QueryEnumerator results = allMarkDeletedQuery().run();
            return results;
        } catch (Exception e) {
            return null;
        }
    }

    public Query allEmptyDocTypeQuery() {
        // This map emits only documents without a type, and it is registered under its own view
        // name.
        com.couchbase.lite.View allEmptyDocView = mDatabase.getView("allEmptyDocTypeQuery");
        if (allEmptyDocView.getMap() == null) {
            allEmptyDocView.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if (type == null) {
                        emitter.emit(document, document);
                    }
                }
            }, "2");
        }
        return allEmptyDocView.createQuery();
    }

    /**
     * Like markDeletedDocuments, returns null when the query fails.
     */
    public QueryEnumerator allEmptyDoc() {
        try {
            QueryEnumerator results = allEmptyDocTypeQuery().run();
            return results;
        } catch (Exception e) {
            return null;
        }
    }

    public Document createDocument() {
        return mDatabase.createDocument();
    }

    public View getView(String viewName) {
        return mDatabase.getView(viewName);
    }

    public Query createAllDocumentsQuery() {
        return mDatabase.createAllDocumentsQuery();
    }

    /**
     * Replaces any previous listener; passing null makes the push filter accept every revision.
     */
    public void setListener(FilterListener listener) {
        mListener = listener;
    }

    public Replication getMPull() {
        return mPull;
    }

    public Replication getMPush() {
        return mPush;
    }

    /**
     * Saves all revisions in one transaction. The first save that fails calls onFailed once and
     * returns false, which rolls back the saves already made, and onSuccess is not called. On
     * success, onSuccess receives the saved document IDs in list order, or an empty list for an
     * empty input. Both callbacks run inside the transaction.
     */
    public void runInTransaction(final List<UnsavedRevision> unsavedRevisionList, final TransactionCallback transactionCallback) {
        mDatabase.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                List<String> docIdList = new ArrayList<>();
                for (UnsavedRevision unsavedRevision : unsavedRevisionList) {
                    try {
                        String docId = unsavedRevision.save().getDocument().getId();
                        docIdList.add(docId);
                    } catch (CouchbaseLiteException e) {
                        if (transactionCallback != null) {
                            transactionCallback.onFailed();
                        }
                        return false;
                    }
                }
                if (transactionCallback != null) {
                    transactionCallback.onSuccess(docIdList);
                }
                return true;
            }
        });
    }
    //endregion
}
