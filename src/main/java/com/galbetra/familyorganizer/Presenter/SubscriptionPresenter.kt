/*
 * Drives the subscription screen: it reads the stored purchase model from localDataSource to pick
 * which layout to show, and it starts purchase and restore flows through DateDataGenerator using
 * the shared billing, auth and local sources. Results come back through the two listener objects,
 * which clear the loading dim and re-run processLayoutVisibility on the UI thread.
 * notifyPresenterOfOnCreateComplete must run before the first processLayoutVisibility call,
 * because the free-trial branch reads the flag it sets. Restoring is a two-step path: a
 * restore-text click opens a choice dialog, and the chosen index comes back through
 * notifyPresenterOfRestoreSelection.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import com.galbetra.familyorganizer.Activities.SubscriptionActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Billing.BillingSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Models.PurchaseModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import java.util.Date

class SubscriptionPresenter(val activity: SubscriptionActivity) {

    val billingSource = BillingSource.getInstance(activity.applicationContext)
    val localDataSource =  LocalDataSource.getInstance(activity.applicationContext)
    val authSource = AuthSource.getInstance()

    /**
     * Billing callbacks may arrive off the main thread, so each hops to the UI thread and skips
     * all work once the activity is finishing. On success the layout is rebuilt from the stored
     * purchase model; on error the dim is removed and the error dialog shown.
     */
    val purchaseRestoreListener = object : BillingSource.PurchasesRestoreListener {
        override fun onSuccess(purchase: PurchaseModel?) {
            activity.runOnUiThread {
                if (activity.isFinishing){
                    return@runOnUiThread
                }
                activity.disableLoadingDim()
                // The purchase argument is ignored; the layout is rebuilt only from what
                // localDataSource holds.
                processLayoutVisibility()
            }
        }

        override fun onError() {
            activity.runOnUiThread {
                if (activity.isFinishing){
                    return@runOnUiThread
                }
                activity.disableLoadingDim()
                displayErrorDialog()
            }
        }
    }


    /**
     * As purchaseRestoreListener, without the error dialog; only the server restore uses this one.
     */
    val purchaseRestoreListener1 = object : BillingSource.PurchasesRestoreListener {
        override fun onSuccess(purchase: PurchaseModel?) {
            activity.runOnUiThread {
                if (activity.isFinishing){
                    return@runOnUiThread
                }
                activity.disableLoadingDim()
                processLayoutVisibility()
            }
        }
        override fun onError() {
            activity.runOnUiThread {
                if (activity.isFinishing){
                    return@runOnUiThread
                }
                activity.disableLoadingDim()
            }
        }
    }


    fun notifyPresenterOfOnCreateComplete(){
        // Defaults to false when the extra is absent, so only callers that set it get the initial
        // free-trial layout.
        activity.displayInitialFreeTrialScreen = activity.intent.getBooleanExtra("initial_subscription_boolean", false)
    }

    fun notifyPresenterOfOnResumeComplete(){
        processLayoutVisibility()
    }

    /**
     * Picks one layout from the stored expiration date and only ever sets a view to VISIBLE, never
     * hiding another. If the date equals the current time to the millisecond, neither after nor
     * before holds and nothing is shown.
     */
    fun processLayoutVisibility() {
        val purchaseModelObject = localDataSource.getPurchaseModelObject()
        val endDate = purchaseModelObject?.expirationDate
        // With no stored model this defaults to true, though it is only read in the branch where a
        // date exists.
        val autoRenewing: Boolean = purchaseModelObject?.autoRenewing
            ?: true
        // The initial free-trial layout needs both the intent flag and no expiration date; a user
        // with an expired date reaches the expired layout even from the initial flow.
        if (activity.displayInitialFreeTrialScreen && endDate == null) {
            activity.setVisiblityOfNotInitialUpgraded(View.VISIBLE)
        } else if (endDate == null) {
            activity.setVisiblityOfNotUpgraded(View.VISIBLE)
        } else if (endDate.after(Date())) {
            val expireString: String = DateUtility.digitDate(endDate)
            activity.setRenewalDateText(expireString)
            var renew = activity.getString(R.string.premium_auto_renew)
            // A future date with autoRenewing false switches the text to the expiry wording
            // instead of the renewal wording.
            if (!autoRenewing) {
                renew = activity.getString(R.string.premium_auto_renew_expires)
            }
            activity.setAutoRenewText(renew)
            activity.setVisiblityOfUpgraded(View.VISIBLE)
        } else if (endDate.before(Date())) {
            activity.setVisiblityOfUpgradeExpired(View.VISIBLE)
        }
    }



    fun notifyPresenterOfCloseClick(){
        // When opened as the initial screen, a progress bar is shown while the activity finishes.
        if (activity.displayInitialFreeTrialScreen) {
            activity.enableLoadingProgressBar()
        }
        activity.finish()
    }

    fun notifyOfBackButtonPressed(){
        notifyPresenterOfCloseClick()
    }

    fun notifyPresenterOfUpgradePremiumButtonClick(){
        // The dim stays until purchaseRestoreListener clears it in either callback.
        activity.enableLoadingDim()
        DateDataGenerator.initiatePurchaseFlowForPremiumAndNotifyServerIfNeeded(activity, authSource, billingSource, localDataSource, purchaseRestoreListener)
    }

    fun notifyPresenterOfRestoreTextViewClick(){
        val title = activity.getResources().getString(R.string.premium_restore)
        val cancel = activity.getResources().getString(R.string.cancel)
        val option1 = activity.getResources().getString(R.string.premium_use_google)
        val option2 = activity.getResources().getString(R.string.premium_use_family)
        val restoreItems = arrayOf<String>(option1, option2)
        activity.showRestoreDialog(title, cancel, restoreItems)
    }

    /**
     * Indices follow the order of restoreItems: 0 is the Google option and 1 the family option.
     * Any other value does nothing.
     */
    fun notifyPresenterOfRestoreSelection(selection : Int) {
        when(selection)
        {
            0 -> {
                // Play Store Restore
                activity.enableLoadingDim()
                // Play Store failures go through purchaseRestoreListener, so they show the server
                // error dialog.
                performPlayStoreRestore()
            }

            1 -> {
                // Server Restore
                performServerRestore()
            }
        }
    }


    fun performPlayStoreRestore() {
        DateDataGenerator.purchaseRestoreFromPlayStoreAndNotifyServerIfNeeded(authSource, localDataSource, billingSource, purchaseRestoreListener)
    }


    fun performServerRestore() {
        // If the user is not logged in or the email is unverified, nothing happens and no dim is
        // shown, which is why the dim is enabled here and not in the selection handler.
        if (authSource.isLoggedIn() && authSource.getIsEmailVerified()) {
            activity.enableLoadingDim()
            val currentUserEmail = authSource.getCurrentUserEmail()
            // purchaseRestoreListener1 only clears the dim on error, so a failed server restore
            // shows no dialog.
            DateDataGenerator.purchaseRestoreFromServer(localDataSource, billingSource, purchaseRestoreListener1, currentUserEmail)
        }
    }


    fun displayUnableToFindPurchaseDialog(){
        // The title is a fixed English string and the message is empty.
        activity.displayErrorDialog("Unable to find subscription", "")
    }

    fun displayErrorDialog(){
        // Called from purchaseRestoreListener.onError after the dim is removed.
        val title = activity.getString(R.string.premium_server_error)
        val message = activity.getString(R.string.premium_server_error_message)
        activity.displayErrorDialog(title, message)
    }
}
