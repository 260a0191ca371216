/*
 * Stand-in for the User Messaging Platform's ConsentInformation
 * (com.google.android.ump:user-messaging-platform), which no registry reachable here serves, and
 * whose consent service can't be reached from here anyway.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);
}
