/*
 * Stand-in for the User Messaging Platform's entry point (com.google.android.ump:user-messaging-platform),
 * which no registry reachable here serves, and whose consent service can't be reached from here
 * anyway. Every consent info update succeeds, no form is ever required, so none is shown. Callbacks
 * come on the main thread after the call returns, as they would from the service.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation CONSENT_INFORMATION = (activity, params, onSuccess, onFailure) ->
            mainThread().post(onSuccess::onConsentInfoUpdateSuccess);

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        mainThread().post(() -> listener.onConsentFormDismissed(null));
    }

    private static Handler mainThread() {
        return new Handler(Looper.getMainLooper());
    }
}
