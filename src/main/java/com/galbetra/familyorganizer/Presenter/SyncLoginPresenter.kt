/*
 * Drives the sync login screen: it prefills a stored email, sends the typed email and password to
 * AuthSource, and on success records the email and branches on whether that email is verified. A
 * verified login marks setup as done, reconciles purchase state with the server, tags database
 * documents with the channel id and runs the initial sync. Only after that sync succeeds are
 * pending uploads and continuous sync started, tutorial flags and reminders reset, and member
 * selection opened. An unverified login goes to the verify screen, whose OK result also reconciles
 * purchases before this screen closes.
 */
package com.galbetra.familyorganizer.Presenter

import android.os.Handler
import android.os.Looper
import android.view.View
import com.galbetra.familyorganizer.Activities.SyncLoginActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.Billing.BillingSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.SLUtils

class SyncLoginPresenter(syncLoginActivity: SyncLoginActivity) {

    //data sources
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(syncLoginActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncLoginActivity.applicationContext)
    val authSource : AuthSource = AuthSource.getInstance()
    val billingSource: BillingSource = BillingSource.getInstance(syncLoginActivity.applicationContext)

    //View
    val syncLoginActivity: SyncLoginActivity = syncLoginActivity

    fun notifyPresenterOfOnResume() {

        val mainEmail = localDataSource.mainEmail

        // Only a non-empty stored email is filled in and locked, so the user cannot type a
        // different address; with none stored the field stays editable.
        if (mainEmail != null && mainEmail != "") {

            syncLoginActivity.findViewById<ExtendedEditText>(R.id.emailLoginEditText).setText(mainEmail)

            syncLoginActivity.findViewById<ExtendedEditText>(R.id.emailLoginEditText).isEnabled = false
        }

        // Lowers the dim on every resume, so coming back to this screen never leaves it covered.
        syncLoginActivity.disableLoadingDim()
    }

    fun notifyPresenterOfSyncLoginButtonClick () {

        syncLoginActivity.enableLoadingDim(syncLoginActivity.getString(R.string.verifying_loading))
        syncLoginActivity.notifyViewToCloseKeyboard()

        val submittedEmail = syncLoginActivity.findViewById<ExtendedEditText>(R.id.emailLoginEditText).text.toString()
        val submittedPassword = syncLoginActivity.findViewById<ExtendedEditText>(R.id.passwordLoginEditText).text.toString()

        authSource.login(submittedEmail, submittedPassword, object: InterfaceNetworkCallback {

            override fun onSuccess() {

                //also set main email
                localDataSource.mainEmail = authSource.currentUserEmail
                // Recorded before the verification check, so the unverified branch also stores the
                // email and the field is locked on the next resume.
                localDataSource.wasPreviouslyLogin = true

                // AuthSource has just finished the login, so its current user and verification
                // flag refer to the account that was submitted.
                if (authSource.isEmailVerified) {

                    processSuccessfulLoginAndPassedVerification()
                }
                else {

                    processSuccessfulLoginAndFailedVerification()
                }
            }

            override fun onFailed() {

                syncLoginActivity.disableLoadingDim()
                syncLoginActivity.displayInvalidLoginDialog()
            }
        })
    }

    fun notifyPresenterOfSyncForgotButtonClick() {
        syncLoginActivity.startForgotPasswordActivity()
    }

    //succesfully loged in but email is not verified
    fun processSuccessfulLoginAndFailedVerification() {


        syncLoginActivity.disableLoadingDim()
        syncLoginActivity.startVerifyActivity()
    }

    fun processSuccessfulLoginAndPassedVerification() {

        // Set before the sync starts, so these flags stay true even if the initial sync fails and
        // the user stays on this screen.
        localDataSource.hasPassedInitialSetup = true
        localDataSource.hasPassedInitialCreateMember = true

        syncLoginActivity.enableLoadingDim(syncLoginActivity.getString(R.string.syncing_loading))

        //need to sync with server first
        restoreToOrFromServer()

        // Runs before the initial sync starts.
        dbDataSource.updateChannelIdInAllDBDocuments()

        dbDataSource.startInitialSync(object: InterfaceNetworkCallback {
            override fun onSuccess() {
                // A missing key reads as false, so the image patch runs first and the finishing
                // steps are reached only through its completion; when the key is true they run at
                // once.
                if (!localDataSource.sharedPreferences.getBoolean("PATCH_110_SYNC_KEY", false)) {
                    dbDataSource.applyPatchImages {
                        // ensure sync finishes on the main thread
                        Handler(Looper.getMainLooper()).post {
                            finishSyncOnMainThread()
                        }
                    }
                } else {
                    dbDataSource.beginUploadPendingSync()
                    dbDataSource.startSync()
                    syncLoginActivity.disableLoadingDim()
                    // Reset tutorial flags
                    resetTutorialFlags()
                    SLUtils.clearAndSetReminders(dbDataSource, syncLoginActivity.applicationContext, localDataSource)
                    syncLoginActivity.startMemberSelectionActivity()
                }
            }

            // Pending uploads begin before continuous sync, and tutorial flags and reminders are
            // reset before member selection opens, the same order as the already-patched branch.
            private fun finishSyncOnMainThread() {
                dbDataSource.beginUploadPendingSync()
                dbDataSource.startSync()
                syncLoginActivity.disableLoadingDim()
                // Reset tutorial flags
                resetTutorialFlags()
                SLUtils.clearAndSetReminders(dbDataSource, syncLoginActivity.applicationContext, localDataSource)
                syncLoginActivity.startMemberSelectionActivity()
            }

            // Setup flags set earlier stay true; only the dim is lowered.
            override fun onFailed() {
                syncLoginActivity.disableLoadingDim()
                // Stay on login screen
            }
        })
    }

    private fun resetTutorialFlags() {
        localDataSource.tutorialAllSet = false
        localDataSource.tutorialRotation = false
        localDataSource.tutorialCalendar = false
        localDataSource.tutorialSearch = false
    }

    /**
     * Called when the verify screen returns OK: purchase state is reconciled for the now verified
     * account, then this screen closes with an OK result.
     */
    fun notifyPresenterOfVerifyActivityResultOK() {

        //need to sync with server before moving on
        restoreToOrFromServer()

        syncLoginActivity.finishWithResultOK()
    }

    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedEditText, focusedView: View) {

        //give focus to the other view
        focusedView.requestFocus()
    }

    /**
     * The keyboard is hidden for the given field before focus moves away from it.
     */
    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedEditText, focusedView: View) {

        //close keyboard
        syncLoginActivity.hideKeyboard(editText)

        //give focus to the other view
        focusedView.requestFocus()
    }

    /**
     * The direction follows mustShowAds: while it is true, the purchase is restored from the
     * server for the current user's email; otherwise the local purchase model is confirmed and
     * stored on the server.
     */
    fun restoreToOrFromServer () {

        if (localDataSource.mustShowAds()) {

            //restore from server
            DateDataGenerator.purchaseRestoreFromServer(localDataSource, billingSource, null, authSource.currentUserEmail)
        }
        else {

            DateDataGenerator.confirmSaveAndStorePurchaseModelOnServer(authSource, billingSource, localDataSource, localDataSource.getPurchaseModelObject())
        }
    }
}
