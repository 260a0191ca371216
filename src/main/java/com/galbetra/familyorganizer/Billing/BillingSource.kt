/*
 * Wraps the Google billing manager for purchase queries and the subscription purchase flow, and
 * passes server-side purchase records to ValidationManager. Billing callbacks are turned into
 * PurchaseModel lists and handed to a PurchasesListener, where a missing or empty result becomes
 * an empty list. Only updatePurchaseToken moves its work to a background executor; the other
 * ValidationManager calls run on the caller's thread and return their result directly.
 */
package com.galbetra.familyorganizer.Billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Models.PurchaseModel

import java.util.Date

/**
 * Singleton wrapping Google Billing and purchase validation.
 */
class BillingSource private constructor(context: Context) {

    val billingManager: GoogleBillingManager = GoogleBillingManager(context)
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(context)


    companion object {
        private var ourInstance: BillingSource? = null

        // The first call creates the instance from its context; later calls return that same
        // instance and ignore the context they pass.
        fun getInstance(context: Context): BillingSource {
            if (ourInstance == null) {
                ourInstance = BillingSource(context)
            }

            return ourInstance!!
        }
    }


    /**
     * The platform is always "Android", and the purchase time in milliseconds becomes the purchase
     * date.
     */
    private fun purchaseModelMapper(purchase: Purchase): PurchaseModel {
        val purchaseModel: PurchaseModel = PurchaseModel()

        purchaseModel.packageName = purchase.packageName
        purchaseModel.platform = "Android"
        // first() throws on an empty list, so a purchase with no products gets an empty product id
        // instead of failing the mapping.
        purchaseModel.productId = try { purchase.skus.first() } catch (e: Exception){ "" }
        purchaseModel.purchaseUDID = purchase.purchaseToken
        purchaseModel.purchaseDate = Date(purchase.purchaseTime)
        purchaseModel.receiptBlob = "Not Used" // not used on android.

        return purchaseModel
    }

    fun querySkuDetailsAsync(itemType: String,
                             skuList: List<String>,
                             listener: SkuDetailsResponseListener) {
        billingManager.querySkuDetailsAsync(itemType, skuList, SkuDetailsResponseListener { responseCode, skuDetailsList ->

        })
    }

    /**
     * Query Google Billing for purchases.
     */
    fun queryPurchasesFromGoogle(purchasesListener: PurchasesListener){
        billingManager.queryPurchases(object : GoogleBillingManager.BillingUpdatesListener{

            override fun onError() {
                purchasesListener.onError()
            }

            // Runs both for a successful query and for updates; null, empty or filled results all
            // reach onSuccess, never onError.
            override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
                val purchasesToReturn = arrayListOf<PurchaseModel>()
                if (purchases != null && purchases.size > 0) {
                    purchases.forEach { purchasesToReturn.add(purchaseModelMapper(it)) }
                }
                purchasesListener.onSuccess(purchasesToReturn)
            }

        })
    }

    /**
     * Starts the purchase flow for the premium monthly subscription.
     */
    fun initiatePurchaseFlowForPremium(activity: Activity, purchasesListener: PurchasesListener){
        // The product is requested as a subscription type; results are mapped the same way as in
        // queryPurchasesFromGoogle.
        billingManager.initiatePurchaseFlow(activity, "com.galbetra.familyorganizer.subscription.premium_monthly", BillingClient.SkuType.SUBS, object : GoogleBillingManager.BillingUpdatesListener{
            override fun onError() {
                purchasesListener.onError()
            }

            override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
                val purchasesToReturn = arrayListOf<PurchaseModel>()
                if (purchases != null && purchases.size > 0) {
                    purchases.forEach { purchasesToReturn.add(purchaseModelMapper(it)) }
                }
                purchasesListener.onSuccess(purchasesToReturn)
            }

        } )
    }

    /**
     * Both populate methods pass the model straight to ValidationManager and add no checks of
     * their own.
     */
    fun populateLatestPurchaseDataFromApple(purchaseModel: PurchaseModel) {
        ValidationManager.getLatestPurchaseDataFromApple(purchaseModel)
    }

    fun populateLatestPurchaseDataFromGoogle(purchaseModel: PurchaseModel) {
        ValidationManager.getLatestPurchaseDataFromGoogle(purchaseModel)
    }

    /**
     * Store PurchaseModel Details On Our Server ONLY If It Does Not Already Exist, and all fields are valid.
     * @return true if the model got created, false if it failed
     */
    fun storePurchaseModelOnServerIfNeeded(purchaseModel: PurchaseModel): Boolean {

        // Without a purchase id the server cannot be checked, so nothing is created.
        if (purchaseModel.purchaseUDID.isNullOrEmpty()) { return false }

        //data does not exist
        if (!ValidationManager.getDoesPurchaseExist(purchaseModel.purchaseUDID)){
            // Checked only for purchases the server does not yet hold; any empty id, product,
            // platform or recipient stops creation. The receipt blob is not checked.
            if (purchaseModel.purchaseUDID.isNullOrEmpty()) { return false }
            if (purchaseModel.productId.isNullOrEmpty()) { return false }
            if (purchaseModel.platform.isNullOrEmpty()) { return false }
            if (purchaseModel.recipient.isNullOrEmpty()) { return false }

            // True is returned once this call has been made; its outcome is not inspected.
            ValidationManager.createPurchase(purchaseModel.purchaseUDID, purchaseModel.productId, purchaseModel.platform, purchaseModel.receiptBlob, purchaseModel.recipient)

            return true
        }

        // Reached when the server already has this purchase id, so an existing record is never
        // created twice.
        return false
    }

    /**
     * Updates the purchase token of a purchase on a background thread.
     */
    fun updatePurchaseToken(purchasesUDID: String, receipientEmail: String, purchaseToken: String ){
        // The call returns at once; nothing reports whether the update succeeded.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute{
            ValidationManager.updatePurchaseToken(purchasesUDID,receipientEmail,purchaseToken)
        }
    }

    /**
     * Check if our server has a purchase UDID in its data associated to this user.
     */
    fun getDoesPurchaseMatchRecipient(purchasesUDID: String, receipientEmail: String): Boolean{
        return ValidationManager.getDoesPurchaseMatchRecipient(purchasesUDID,receipientEmail)
    }

    /**
     * Return any/all purchases we have for a user.
     */
    fun getAllPurchases(receipientEmail: String): List<PurchaseModel> {
        return ValidationManager.getAllPurchases(receipientEmail)
    }

    /**
     *  Invalidate the purchase on our Backend Server only.
     *  @return true if this succeeded
     */
    fun invalidatePurchaseIfExist(purchasesUDID: String): Boolean{
        return ValidationManager.invalidatePurchase(purchasesUDID)
    }

    /**
     * Unlike PurchasesListener, success here carries a single purchase that may be null.
     */
    interface PurchasesRestoreListener{
        fun onSuccess(purchase: PurchaseModel?)
        fun onError()
    }

    interface PurchasesListener{
        fun onSuccess(purchases: List<PurchaseModel>)
        fun onError()
    }
}
