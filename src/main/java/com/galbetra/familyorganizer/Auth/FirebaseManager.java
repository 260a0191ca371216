/*
 * Wraps FirebaseAuth for email and password sign-up, sign-in, sign-out, email verification and
 * password reset, turning each outcome into onSuccess or onFailed on an InterfaceNetworkCallback.
 * A single lazily created instance registers an auth-state listener and an ID-token listener in
 * its constructor. Each call fetches the FirebaseAuth singleton again and reads the current user
 * from it, so this class keeps no user state of its own. getUserId hands out the uid only once the
 * email is verified, and AuthSource relies on that rule to build channel names.
 */
package com.galbetra.familyorganizer.Auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseManager {
    private static final String TAG = "FirebaseManager";

    private static FirebaseManager instance;

    public static FirebaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseManager();
        }

        return instance;
    }

    /**
     * Listeners are attached here, so they are registered once when the singleton is created;
     * calling the public setupListeners again would add a second pair.
     */
    private FirebaseManager() {
        setupListeners();
    }

    public void setupListeners() {
        getAuthInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            }
        });

        getAuthInstance().addIdTokenListener(new FirebaseAuth.IdTokenListener() {
            @Override
            public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {

            }
        });
    }

    private FirebaseAuth getAuthInstance() {
        return FirebaseAuth.getInstance();
    }

    /**
     * signOut works locally, so the current user can be checked straight away: a null user gives
     * onSuccess, anything else gives onFailed, both on the calling thread.
     */
    public void logout(final InterfaceNetworkCallback interfaceNetworkCallback) {
        getAuthInstance().signOut();
        if (getAuthInstance().getCurrentUser() == null) {
            interfaceNetworkCallback.onSuccess();
        } else {
            interfaceNetworkCallback.onFailed();
        }
    }

    /**
     * Failure is reported in two ways: when the completed task is unsuccessful, and when starting
     * the request throws, for example because FirebaseAuth rejects its arguments before sending
     * anything.
     */
    public void createAccount(String email, String password, final InterfaceNetworkCallback interfaceNetworkCallback) {
        try {
            getAuthInstance().createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                interfaceNetworkCallback.onSuccess();
                            } else {
                                interfaceNetworkCallback.onFailed();
                            }
                        }
                    });
        } catch (Exception ignored) {
            interfaceNetworkCallback.onFailed();
        }
    }

    /**
     * Maps success and failure the same way as createAccount, but for signing in to an existing
     * account.
     */
    public void login(String email, String password, final InterfaceNetworkCallback interfaceNetworkCallback) {
        try {
            getAuthInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                interfaceNetworkCallback.onSuccess();
                            } else {
                                interfaceNetworkCallback.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            interfaceNetworkCallback.onFailed();
        }
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Returns false when no user is signed in. The reload Task is not awaited, so the flag read
     * next is the value cached by the latest reload that has already finished;
     * reloadIsEmailVerified lets callers wait for a fresh value.
     */
    public boolean isEmailVerified() {
        boolean res = false;

        if (getCurrentUser() != null) {
            getCurrentUser().reload();
            res = getCurrentUser().isEmailVerified();
        }

        return res;
    }

    /**
     * onSuccess fires when the reload completes, whatever the task's outcome; onFailed fires only
     * when no user is signed in.
     */
    public void reloadIsEmailVerified(final InterfaceNetworkCallback interfaceNetworkCallback) {
        if (getCurrentUser() != null) {
            getCurrentUser().reload().addOnCompleteListener(task -> interfaceNetworkCallback.onSuccess());
        } else {
            interfaceNetworkCallback.onFailed();
        }
    }

    /**
     * With no signed-in user there is no one to send the email to, so it fails at once and returns
     * before starting any task.
     */
    public void sendEmailVerification(final InterfaceNetworkCallback interfaceNetworkCallback) {
        if (getCurrentUser() == null) {
            interfaceNetworkCallback.onFailed();
            return;
        }

        try {
            getCurrentUser().sendEmailVerification()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                interfaceNetworkCallback.onSuccess();
                            } else {
                                interfaceNetworkCallback.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            interfaceNetworkCallback.onFailed();
        }

    }

    /**
     * Needs no signed-in user, because the caller supplies the address.
     */
    public void sendPasswordResetEmail(String email, final InterfaceNetworkCallback interfaceNetworkCallback) {
        try {
            getAuthInstance().sendPasswordResetEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                interfaceNetworkCallback.onSuccess();
                            } else {
                                interfaceNetworkCallback.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            interfaceNetworkCallback.onFailed();
        }
    }

    // region User Info
    public String getUserId() {
        // An absent or unverified user yields "", so callers such as AuthSource's channel methods
        // treat a signed-in but unverified account like a signed-out one.
        return isEmailVerified() ? getCurrentUser().getUid() : "";
    }

    public boolean verifiedUserSynced() {
        // Gives the same answer as isEmailVerified, including its use of the cached verification
        // flag.
        return isEmailVerified();
    }

    public String getCurrentUserEmail() {
        // Returns an empty string instead of null when no user is signed in.
        return getCurrentUser() != null ? getCurrentUser().getEmail() : "";
    }

    private FirebaseUser getCurrentUser() {
        return getAuthInstance().getCurrentUser();
    }
    // endregion
}
