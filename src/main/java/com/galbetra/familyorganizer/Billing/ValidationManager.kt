package com.galbetra.familyorganizer.Billing

import com.galbetra.familyorganizer.Models.PurchaseModel

/**
 * Stand-in for the client of the purchase-validation server. That server can't be had here: the
 * project names it only by a placeholder endpoint (com.galbetra.awsclientsdk.GalbetraSClient),
 * its API Gateway client library is not available, and its requests and answers are not in the
 * project. So this stand-in knows no purchase: none is validated, exists or matches a user, and
 * storing, updating or invalidating one fails. The app stays unpaid; nothing here grants premium,
 * and nothing here goes to the network.
 */
object ValidationManager {

    /**
     * No receipt can be validated, so the purchase is left without an expiration date: callers
     * count it as no valid purchase.
     */
    fun getLatestPurchaseDataFromApple(purchaseModel: PurchaseModel) {
        purchaseModel.expirationDate = null
    }

    /**
     * Same as getLatestPurchaseDataFromApple, for a Play Store purchase token.
     */
    fun getLatestPurchaseDataFromGoogle(purchaseModel: PurchaseModel) {
        purchaseModel.expirationDate = null
    }

    fun getDoesPurchaseExist(purchaseUDID: String): Boolean = false

    /**
     * @return true if the purchase was stored; never, here
     */
    fun createPurchase(purchaseUDID: String, productId: String, platform: String,
                       receiptBlob: String, recipient: String): Boolean = false

    /**
     * @return true if the token was updated; never, here
     */
    fun updatePurchaseToken(purchaseUDID: String, recipientEmail: String, purchaseToken: String): Boolean = false

    fun getDoesPurchaseMatchRecipient(purchaseUDID: String, recipientEmail: String): Boolean = false

    fun getAllPurchases(recipientEmail: String): List<PurchaseModel> = emptyList()

    /**
     * @return true if a purchase was invalidated; there is none to invalidate
     */
    fun invalidatePurchase(purchaseUDID: String): Boolean = false
}
