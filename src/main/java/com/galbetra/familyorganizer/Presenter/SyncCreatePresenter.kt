/*
 * Runs the account-creation screen: it reads email, password and confirmation from the form,
 * validates them locally, then creates the account through AuthSource. While the network call
 * runs, a dim with a loading message covers the screen; both callbacks clear it, and so does
 * onResume. On success a verification email is sent without waiting for its result, and the verify
 * screen opens.
 */
package com.galbetra.familyorganizer.Presenter

import android.widget.EditText
import com.galbetra.familyorganizer.Activities.SyncCreateActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.R

class SyncCreatePresenter(val syncCreateActivity: SyncCreateActivity) {

    val dbDataSource = DBDataSource.getInstance(syncCreateActivity.applicationContext)
    val authSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume(){
        syncCreateActivity.disableLoadingDim()
    }

    fun notifyPresenterOfCreateClicked(){
        val email = syncCreateActivity.findViewById<EditText>(R.id.emailSignUpEditText).text.toString()
        val password = syncCreateActivity.findViewById<EditText>(R.id.passwordSignUpEditText).text.toString()
        val confirmPassword = syncCreateActivity.findViewById<EditText>(R.id.passwordConfirmSignUpEditText).text.toString()

        // The validator shows its own error dialog, so a failed check just returns with no dim
        // shown.
        if (!validCreationDataAndDisplayErrorIfNeeded(email, password, confirmPassword)){
            return
        }

        val loading = syncCreateActivity.getString(R.string.signup_loading)
        syncCreateActivity.enableLoadingDim(loading)

        authSource.createAccount(email, password, object : InterfaceNetworkCallback {
            override fun onFailed() {
                // A failed creation shows one generic invalid message, whatever the cause.
                syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_message), null)
                syncCreateActivity.disableLoadingDim()
            }
            override fun onSuccess() {
                // The send is fire-and-forget, so the verify screen opens before the email is
                // known to be sent.
                sendInitialEmailVerification()
                syncCreateActivity.startVerifyActivity()
                syncCreateActivity.disableLoadingDim()
            }
        })
    }


    private
    /**
     * Checks run in order and stop at the first failure, so at most one dialog appears. The email
     * check only tests for an '@' and a '.' anywhere: "a@b" fails, while "x.y@" passes. A
     * 5-character password fails the length check.
     */
    fun validCreationDataAndDisplayErrorIfNeeded(email: String, password: String, confirmPassword: String) : Boolean{
        if (email.isEmpty() || !email.contains('@') || !email.contains('.')) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_email_message), null)
            return false
        }

        if (password.isEmpty() || password.length < 6) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_password_length_message), null)
            return false
        }

        // The comparison is exact and case-sensitive: "Secret1" and "secret1" do not match.
        if (confirmPassword.isEmpty() || !password.equals(confirmPassword)) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.oops_title),
                syncCreateActivity.getString(R.string.invalid_password_match_message))
            return false
        }

        return true
    }


    private
    fun sendInitialEmailVerification(){
        // Initial send of the verification email; the result is ignored
        authSource.sendEmailVerification(object : InterfaceNetworkCallback {
            override fun onFailed() {
                // Do nothing
            }
            override fun onSuccess() {
                // Do nothing
            }
        })
    }
}
