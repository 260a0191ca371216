/*
 * Gson model of one purchase transaction entry in a receipt validation response, with the same
 * keys as LatestReceiptInfo. Every value, counts, flags and dates alike, is kept as a String
 * exactly as the JSON gives it, and each field carries @Expose for Gson's exposure filtering.
 */
package com.galbetra.familyorganizer.Billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InApp {

    @SerializedName("quantity")
    @Expose
    public String quantity;
    @SerializedName("product_id")
    @Expose
    public String productId;
    @SerializedName("transaction_id")
    @Expose
    public String transactionId;
    @SerializedName("original_transaction_id")
    @Expose
    public String originalTransactionId;
    @SerializedName("purchase_date")
    @Expose
    public String purchaseDate;
    /**
     * Millisecond timestamps are stored as text, so they must be parsed, for example with
     * Long.parseLong, before they can be compared or used in arithmetic.
     */
    @SerializedName("purchase_date_ms")
    @Expose
    public String purchaseDateMs;
    @SerializedName("purchase_date_pst")
    @Expose
    public String purchaseDatePst;
    @SerializedName("original_purchase_date")
    @Expose
    public String originalPurchaseDate;
    @SerializedName("original_purchase_date_ms")
    @Expose
    public String originalPurchaseDateMs;
    @SerializedName("original_purchase_date_pst")
    @Expose
    public String originalPurchaseDatePst;
    @SerializedName("expires_date")
    @Expose
    public String expiresDate;
    /**
     * Expiry is also text; parse it before comparing it with System.currentTimeMillis.
     */
    @SerializedName("expires_date_ms")
    @Expose
    public String expiresDateMs;
    @SerializedName("expires_date_pst")
    @Expose
    public String expiresDatePst;
    @SerializedName("web_order_line_item_id")
    @Expose
    public String webOrderLineItemId;
    /**
     * This flag is stored as text, so callers compare strings rather than reading a boolean.
     */
    @SerializedName("is_trial_period")
    @Expose
    public String isTrialPeriod;
    @SerializedName("is_in_intro_offer_period")
    @Expose
    public String isInIntroOfferPeriod;

}
