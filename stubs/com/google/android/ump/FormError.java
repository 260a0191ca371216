/*
 * Stand-in for the User Messaging Platform's FormError (com.google.android.ump:user-messaging-platform),
 * which no registry reachable here serves. The consent stand-in never fails, so none is ever made;
 * the app only names the type in its callbacks.
 */
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
