/*
 * Gson model of a receipt validation response that maps its snake_case JSON keys to fields and
 * nests per-transaction and renewal entries as lists. Each field carries @Expose, so it takes part
 * even when Gson is set to exclude fields without that annotation.
 */
package com.galbetra.familyorganizer.Billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppleAPI {

    @SerializedName("environment")
    @Expose
    public String environment;
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("latest_receipt_info")
    @Expose
    public List<LatestReceiptInfo> latestReceiptInfo = null;
    @SerializedName("receipt")
    @Expose
    public Receipt receipt;
    @SerializedName("pending_renewal_info")
    @Expose
    public List<PendingRenewalInfo> pendingRenewalInfo = null;
    @SerializedName("latest_receipt")
    @Expose
    public String latestReceipt;

}
