/*
 * Mutable holder for store purchase and receipt data. Strings start empty, both dates start null,
 * and both boolean flags start true.
 */
package com.galbetra.familyorganizer.Models;

import java.util.Date;

public class PurchaseModel {
    public String recipient = "";
    public String receiptBlob = "";
    public String platform = "";
    public String productId = "";
    public String purchaseUDID = "";
    public String packageName = "";
    public Date expirationDate = null;
    public Date purchaseDate = null;
    public String originalTransactionId = "";
    public String receiptBlobFromApple = "";
    public boolean doesRecipientCorrespondsToPurchaseUDID = true;
    public boolean autoRenewing = true;
}
