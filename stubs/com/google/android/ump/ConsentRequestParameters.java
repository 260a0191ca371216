/*
 * Stand-in for the User Messaging Platform's ConsentRequestParameters
 * (com.google.android.ump:user-messaging-platform), which no registry reachable here serves.
 */
package com.google.android.ump;

/**
 * Stores the under-age flag, but nothing in these stubs reads it, unlike the real platform, which
 * acts on it in consent requests.
 */
public final class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(Builder builder) {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public static final class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
