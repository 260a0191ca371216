/*
 * Drives the email verification screen shown after a login whose email is not yet verified. It
 * shows the current user's address and, on the verify button, reloads the verification status from
 * AuthSource. Once verified, it stores the email, tags database documents with the channel id and
 * runs an initial-sync sequence like the login screen's, without resetting tutorial flags or
 * reminders, before opening member selection. Other buttons resend the verification email or start
 * a logout and close the screen.
 */
package com.galbetra.familyorganizer.Presenter

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.galbetra.familyorganizer.Activities.SyncVerifyEmailActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R

class SyncVerifyEmailPresenter (syncVerifyEmailActivity: SyncVerifyEmailActivity) {

    //data sources
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(syncVerifyEmailActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncVerifyEmailActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    //View
    val syncVerifyEmailActivity: SyncVerifyEmailActivity = syncVerifyEmailActivity

    //***************** view lifecycle

    fun notifyPresenterOfOnResume() {

        // Refreshed on every resume, so the address shown matches whoever is signed in when the
        // screen returns.
        syncVerifyEmailActivity.findViewById<TextView>(R.id.emailAddressTextView).text = getUserEmailAddress()

        syncVerifyEmailActivity.disableLoadingDim()
    }

    //******************* verify email

    fun getUserEmailAddress(): String {

        // The inner return exits with a non-null email; a null email falls through to the run
        // block and yields an empty string, so the TextView is never given null.
        return authSource.getCurrentUserEmail()?.let { return it } ?: run {
            ""
        }
    }

    fun notifyPresenterOfSyncVerifyButtonClick () {

        syncVerifyEmailActivity.enableLoadingDim(syncVerifyEmailActivity.getString(R.string.verifying_loading))

        // The status is fetched again from the server rather than read from the cached flag, which
        // may still be false from the earlier login.
        authSource.reloadIsEmailVerified(object: InterfaceNetworkCallback {

            override fun onSuccess() {

                if (authSource.isEmailVerified) {

                    // The dim stays up and only its text changes to the syncing message.
                    syncVerifyEmailActivity.enableLoadingDim(syncVerifyEmailActivity.getString(R.string.syncing_loading))

                    //also set main email
                    localDataSource.mainEmail = authSource.currentUserEmail
                    // Stored only once verification passes.
                    localDataSource.wasPreviouslyLogin = true

                    dbDataSource.updateChannelIdInAllDBDocuments()

                    dbDataSource.startInitialSync(object: InterfaceNetworkCallback {
                        override fun onSuccess() {
                            // A missing key reads as false, so the image patch runs first and
                            // member selection opens only through its completion; when the key is
                            // true the steps run at once.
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
                                syncVerifyEmailActivity.disableLoadingDim()
                                syncVerifyEmailActivity.startMemberSelectionActivity()
                            }
                        }

                        private fun finishSyncOnMainThread() {
                            dbDataSource.beginUploadPendingSync()
                            dbDataSource.startSync()
                            syncVerifyEmailActivity.disableLoadingDim()
                            syncVerifyEmailActivity.startMemberSelectionActivity()
                        }

                        // A failed initial sync only lowers the dim; the user stays here and can
                        // press verify again.
                        override fun onFailed() {
                            syncVerifyEmailActivity.disableLoadingDim()
                        }
                    })
                }
                else {

                    // A reloaded status that is still unverified shows the same dialog as a failed
                    // reload.
                    syncVerifyEmailActivity.displayNotVerifiedDialog()

                    syncVerifyEmailActivity.disableLoadingDim()
                }
            }

            override fun onFailed() {

                syncVerifyEmailActivity.displayNotVerifiedDialog()

                syncVerifyEmailActivity.disableLoadingDim()
            }
        })
    }

    fun notifyPresenterOfSyncSendAgainButtonClick() {

        syncVerifyEmailActivity.enableLoadingDim(syncVerifyEmailActivity.getString(R.string.resending_loading))

        authSource.sendEmailVerification(object: InterfaceNetworkCallback {

            override fun onSuccess() {

                syncVerifyEmailActivity.displayResendSuccessDialog()

                syncVerifyEmailActivity.disableLoadingDim()
            }

            override fun onFailed() {

                // A failed resend lowers the dim without showing any dialog.
                syncVerifyEmailActivity.disableLoadingDim()
            }
        })
    }

    fun notifyPresenterOfSyncLogoutButtonClick() {

        // finish() is called right after the logout starts, not in its callbacks, so the screen
        // closes whatever the logout outcome.
        authSource.logout(object: InterfaceNetworkCallback {
            override fun onSuccess() {

            }

            override fun onFailed() {

            }
        })

        syncVerifyEmailActivity.finish()
    }
}
