/*
 * Gson model of one element of AppleAPI.latestReceiptInfo, describing a single transaction with
 * its product, transaction ids, purchase and expiry times and offer flags. Every value is kept as
 * a String exactly as it appears in the JSON, so numeric and boolean fields need parsing before
 * use.
 */
package com.galbetra.familyorganizer.Billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LatestReceiptInfo {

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
     * Expiry in milliseconds, held as a string; it must be parsed with Long.parseLong before it
     * can be checked against System.currentTimeMillis.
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
     * This flag is stored as text rather than as a boolean, so callers compare strings.
     */
    @SerializedName("is_trial_period")
    @Expose
    public String isTrialPeriod;
    @SerializedName("is_in_intro_offer_period")
    @Expose
    public String isInIntroOfferPeriod;

}
