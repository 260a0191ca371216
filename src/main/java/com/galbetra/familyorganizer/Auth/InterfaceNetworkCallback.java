/*
 * Two-outcome callback that the auth layer uses to report asynchronous results, without error
 * details.
 */
package com.galbetra.familyorganizer.Auth;

public interface InterfaceNetworkCallback {
    void onSuccess();
    void onFailed();
}
