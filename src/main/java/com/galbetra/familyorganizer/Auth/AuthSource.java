/*
 * Exposes the app's authentication operations through one lazily created shared instance that
 * forwards each call to the FirebaseManager singleton, and derives sync channel names from the
 * signed-in user's id. Asynchronous operations report back through an InterfaceNetworkCallback
 * instead of returning a value. The channel methods depend on FirebaseManager.getUserId returning
 * an empty string when there is no verified user, which turns into an empty list.
 */
package com.galbetra.familyorganizer.Auth;

import java.util.ArrayList;
import java.util.List;

public class AuthSource {
    /**
     * Built by the first getInstance call and reused for every later call.
     */
    private static AuthSource ourInstance;
    FirebaseManager firebaseManager;

    public static AuthSource getInstance() {
        if (ourInstance == null) {
            ourInstance = new AuthSource(FirebaseManager.getInstance());
        }

        return ourInstance;
    }

    private AuthSource(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
    }

    public void logout(InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.logout(interfaceNetworkCallback);
    }

    public void createAccount(String email, String password, InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.createAccount(email, password, interfaceNetworkCallback);
    }

    public void login(String email, String password, InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.login(email, password, interfaceNetworkCallback);
    }

    public boolean isLoggedIn() {
        return firebaseManager.isLoggedIn();
    }

    /**
     * Returns a one-element list holding the user id, for example ["abc123"], or an empty list
     * when FirebaseManager reports no verified user.
     */
    public List<String> getCblChannel() {
        List<String> res = new ArrayList<>();
        String userId = firebaseManager.getUserId();

        if (!userId.isEmpty()) {
            res.add(userId);
        }

        return res;
    }

    /**
     * Follows the same rule as getCblChannel but appends "_NOPULL", so user id "abc123" yields
     * ["abc123_NOPULL"]; the list is empty when there is no verified user.
     */
    public List<String> getCblChannelNoPull() {
        List<String> res = new ArrayList<>();
        String userId = firebaseManager.getUserId();

        if (!userId.isEmpty()) {
            res.add(String.format("%s_NOPULL", userId));
        }

        return res;
    }

    public String getCurrentUserEmail() {
        return firebaseManager.getCurrentUserEmail();
    }

    /**
     * Delegates to FirebaseManager.isEmailVerified, which returns false when nobody is signed in.
     */
    public boolean getIsEmailVerified() {
        return firebaseManager.isEmailVerified();
    }

    public void reloadIsEmailVerified(InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.reloadIsEmailVerified(interfaceNetworkCallback);
    }

    public void sendEmailVerification(InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.sendEmailVerification(interfaceNetworkCallback);
    }

    public void sendPasswordResetEmail(String email, InterfaceNetworkCallback interfaceNetworkCallback) {
        firebaseManager.sendPasswordResetEmail(email, interfaceNetworkCallback);
    }
}
