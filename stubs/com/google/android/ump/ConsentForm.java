/*
 * Stand-in for the User Messaging Platform's ConsentForm (com.google.android.ump:user-messaging-platform),
 * which no registry reachable here serves. The app only uses its dismissal listener.
 */
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
