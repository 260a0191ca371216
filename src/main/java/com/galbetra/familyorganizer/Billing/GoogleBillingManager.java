/*
 * Drives the Play Billing client: it connects to the billing service, queries owned purchases,
 * launches the purchase flow for a product id and looks up product details. Each request is
 * wrapped in a Runnable and passed to executeServiceRequest, which runs it at once when connected,
 * or otherwise starts a connection and runs it afterwards on a background executor. Purchases from
 * live updates and from purchase queries both pass through one handler. That handler keeps only
 * signature-checked purchases, acknowledges the first one if it is unacknowledged, adds them to
 * mPurchases and passes the list to the current BillingUpdatesListener, which is replaced by
 * whichever public method last received one.
 */
package com.galbetra.familyorganizer.Billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class GoogleBillingManager {
    /**
     * Sentinel kept in mBillingClientResponseCode until the first setup attempt finishes.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private static final String TAG = "BillingManager";

    private BillingClient mBillingClient;
    /**
     * Set by startServiceConnection, initiatePurchaseFlow and queryPurchases; setup errors, query
     * errors and purchase updates all go to whichever listener was set last.
     */
    private BillingUpdatesListener mBillingUpdatesListener = null;
    /**
     * Holds the signature-checked purchases gathered so far; it is cleared only before a query's
     * results are applied, so live updates add to the existing list.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    private Set<String> mTokensToBeConsumed;

    /**
     * The client calls this for live purchase events, and onQueryPurchasesFinished also calls it
     * directly with a synthetic OK result.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Drops each purchase whose signature fails verification against
                // BASE_64_ENCODED_PUBLIC_KEY.
                List<Purchase> validPurchases = filterOnlyValidPurchases(purchases);
                mPurchases.addAll(validPurchases);

                if (validPurchases.size() > 0) {
                    // Only the first valid purchase is checked; if it is purchased but not yet
                    // acknowledged, it is acknowledged by its purchase token.
                    Purchase purchase = validPurchases.get(0);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {

                                }
                            });
                        }
                    }

                }
            }

            // Runs for every result code, errors and cancellations included, passing the
            // accumulated list even when nothing was added.
            if (null != mBillingUpdatesListener) {
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
            }
        }
    };

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
        void onError();
    }

    public GoogleBillingManager(Context context) {
        // Enables pending purchases and registers purchasesUpdatedListener as the client's update
        // listener when the client is built.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
    }

    /**
     * Connects and, once setup succeeds, queries owned purchases so the listener receives the
     * current inventory.
     */
    public void startServiceConnection(BillingUpdatesListener billingUpdatesListener) {
        mBillingUpdatesListener = billingUpdatesListener;
        Runnable executeOnConnectedService = new Runnable() {
            @Override
            public void run() {
                queryPurchases(mBillingUpdatesListener);
            }
        };

        startServiceConnection(executeOnConnectedService);
    }

    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String billingType, BillingUpdatesListener billingUpdatesListener) {
        mBillingUpdatesListener = billingUpdatesListener;
        // A null old-product list makes this a plain purchase rather than a replacement of
        // existing subscriptions.
        initiatePurchaseFlow(activity, skuId, null, billingType);
    }

    private void initiatePurchaseFlow(final Activity activity, final String skuId, final ArrayList<String> oldSkus,
                                      final @BillingClient.SkuType String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // Product details are fetched first because launchBillingFlow needs a SkuDetails
                // object, not just an id.
                List skuList = Arrays.asList(skuId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(billingType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                // When the list is null or does not contain skuId, no flow is
                                // launched and no listener is called.
                                if (skuDetailsList != null) {
                                    SkuDetails skuDetails = null;
                                    for (SkuDetails skuDetails1 : skuDetailsList
                                    ) {
                                        if (skuDetails1.getSku().equals(skuId)) {
                                            skuDetails = skuDetails1;
                                            break;
                                        }
                                    }

                                    if (skuDetails != null) {
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                                        // The purchase outcome arrives later through
                                        // purchasesUpdatedListener, not through this returned
                                        // result.
                                        BillingResult responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                    }
                                }
                            }
                        }
                );
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Ends only a ready client and then nulls it, so purchase query results that arrive later are
     * reported as errors by onQueryPurchasesFinished.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Passes the billing result and details list to the caller's listener unchanged, with no
     * filtering.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Returns BILLING_MANAGER_NOT_INITIALIZED until a setup attempt finishes, then the response
     * code of the latest attempt, whether OK or not.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Set true on successful setup and false on disconnection; executeServiceRequest reads it to
     * decide whether to connect first.
     */
    private boolean mIsServiceConnected;

    /**
     * Builds a new list of the purchases whose original JSON and signature pass verification; an
     * empty input gives an empty list.
     */
    private List<Purchase> filterOnlyValidPurchases(List<Purchase> purchases) {
        List<Purchase> validPurchases = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                validPurchases.add(purchase);
            }
        }

        return validPurchases;
    }

    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (null != mBillingUpdatesListener) {
                mBillingUpdatesListener.onError();
            }
            return;
        }

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Reuses the live-update handler with a synthetic OK result, so queried purchases get the
        // same filtering, acknowledgement and notification; because mPurchases was just cleared,
        // the listener receives only the queried purchases that pass verification.
        BillingResult okResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        purchasesUpdatedListener.onPurchasesUpdated(okResult, purchases);
    }

    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        return billingResult.getResponseCode() == (BillingClient.BillingResponseCode.OK);
    }

    public void queryPurchases(BillingUpdatesListener billingUpdatesListener) {
        mBillingUpdatesListener = billingUpdatesListener;
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams qpp = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).setProductType(BillingClient.SkuType.SUBS).build();
                mBillingClient.queryPurchasesAsync(qpp,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                // Hands the results to onQueryPurchasesFinished, which checks
                                // disposal and the response code before using them.
                                onQueryPurchasesFinished(billingResult, list);
                            }
                        });
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * On success it marks the service connected and runs executeOnSuccess on the lightweight
     * background executor. On failure only the listener's onError is called, and the pending
     * request does not run.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(executeOnSuccess);
                    }
                } else if (null != mBillingUpdatesListener) {
                    mBillingUpdatesListener.onError();
                }
                // Recorded after both branches, so getBillingClientResponseCode reflects this
                // attempt whether it succeeded or failed.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeServiceRequest reconnects when needed.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When connected, the request runs on the caller's thread right away; otherwise it waits for
     * setup and runs only if setup succeeds.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * An IOException from Security.verifyPurchase counts as an invalid signature, so that purchase
     * is filtered out.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Key passed to Security.verifyPurchase for every purchase signature check.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhvhPcGGYbilQAXcM9NmNeFsqkTj8XkUNXHDtDkcN2/xQMHnmNpTD9ng1zxc2c5VDSbqeKWpR4c3vTFWAbw/HYA6gnc/snbKlOOLH+JBbkseV780HgTjdSQTxZaRQ1NnN0zshpJNvYaa2AozJn4UIJluDO+DrLcIFnn0MOqCTQMTci/f7WKmrH6R7fKcSxyZv6loTNMvjhO5uekYmQcyParOKqG2HKq4fqpetAh3XsBb8qrL5e8iYCnd6x4n/4AyHxfar/4NbGc2ZGbxMhv0L/ZIxdjL/ZZRpjE4EhUE85Ji14TbxpfeUV5XSE6LI+DmWYMeNXtrMVUSg/JE5t5t4iQIDAQAB";
}
