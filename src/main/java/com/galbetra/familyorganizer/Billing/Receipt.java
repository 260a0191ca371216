package com.galbetra.familyorganizer.Billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson mapping of the receipt object of a receipt-validation answer (AppleAPI.receipt).
 */
public class Receipt {

    /**
     * Stays null when the key is absent from the JSON.
     */
    @SerializedName("in_app")
    @Expose
    public List<InApp> inApp = null;

}
