/*
 * Runs the password-reset screen: a button press closes the keyboard, shows a loading dim and asks
 * AuthSource to send a reset email to the typed address. Failure shows the invalid-email dialog
 * and success shows the success dialog; both clear the dim, and so does onResume. Two handlers
 * move focus away from the custom edit text when the user backs out of it or presses the IME done
 * key.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import com.galbetra.familyorganizer.Activities.SyncForgotPasswordActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedEditText

class SyncForgotPasswordPresenter(val syncForgotPasswordActivity: SyncForgotPasswordActivity) {

    val dbDataSource = DBDataSource.getInstance(syncForgotPasswordActivity.applicationContext)
    val authSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume(){
        syncForgotPasswordActivity.disableLoadingDim()
    }

    fun notifyPresenterOfSyncForgotButtonClicked(){
        syncForgotPasswordActivity.notifyViewToCloseKeyboard()

        val loading = syncForgotPasswordActivity.getString(R.string.reset_loading_message)
        syncForgotPasswordActivity.enableLoadingDim(loading)

        // The address is passed as typed, with no trimming or local format check, so the server
        // result alone decides validity.
        val email = syncForgotPasswordActivity.findViewById<ExtendedEditText>(R.id.emailForgotEditText).text.toString()
        authSource.sendPasswordResetEmail(email, object : InterfaceNetworkCallback{
            override fun onFailed() {
                syncForgotPasswordActivity.disableLoadingDim()
                syncForgotPasswordActivity.displayInvalidEmailDialog()
            }

            override fun onSuccess() {
                syncForgotPasswordActivity.displaySuccessForgotDialog()
                syncForgotPasswordActivity.disableLoadingDim()
            }
        })
    }


    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedEditText, focusedView: View){
        // Only moves focus; the keyboard is not hidden here, unlike the IME done handler below.
        focusedView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedEditText, focusedView: View){
        // The keyboard is hidden before focus leaves the edit text.
        syncForgotPasswordActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }
}
