/*
 * Gson model of one element of AppleAPI.pendingRenewalInfo, linking a product and its original
 * transaction id to the renewal product and the auto-renew status, all kept as strings.
 */
package com.galbetra.familyorganizer.Billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PendingRenewalInfo {

    @SerializedName("auto_renew_product_id")
    @Expose
    public String autoRenewProductId;
    @SerializedName("original_transaction_id")
    @Expose
    public String originalTransactionId;
    @SerializedName("auto_renew_status")
    @Expose
    public String autoRenewStatus;
    @SerializedName("product_id")
    @Expose
    public String productId;

}
