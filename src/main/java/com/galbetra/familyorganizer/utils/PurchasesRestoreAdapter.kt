/*
 * Connects a billing purchase query to a restore listener. On success it restores purchases,
 * confirms the active one on the server if needed, and then reports it, all on a background
 * executor. Errors pass straight through.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Billing.BillingSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Models.PurchaseModel

class PurchasesRestoreAdapter(
        private val billingSource: BillingSource,
        private val localDataSource: LocalDataSource,
        private val authSource: AuthSource,
        private val purchasesRestoreListener: BillingSource.PurchasesRestoreListener): BillingSource.PurchasesListener {

    override fun onSuccess(purchaseModelList: List<PurchaseModel>) {
        val executor = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
        // The listener's onSuccess is therefore called on a background thread, not the caller's.
        executor.execute{
            val activePurchaseModel = DateDataGenerator.purchaseRestoreAndInvalidateServerIfNeeded(billingSource, localDataSource, purchaseModelList)
            DateDataGenerator.confirmAndStorePurchaseModelOnServerIfNeeded(authSource, billingSource, activePurchaseModel)
            purchasesRestoreListener.onSuccess(activePurchaseModel)
        }
    }

    /**
     * Forwarded on the caller's thread, unlike onSuccess.
     */
    override fun onError() {
        purchasesRestoreListener.onError()
    }
}
