/*
 * Stand-in for Firebase Auth's FirebaseUser (com.google.firebase:firebase-auth), which no registry
 * reachable here serves. A signed-in account of the local FirebaseAuth stand-in: its verified flag
 * is a snapshot taken at sign-in and refreshed by reload(), as the app's code expects.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String email, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        if (!auth.hasAccount(email)) {
            return Tasks.forException(new IllegalStateException("The account no longer exists"));
        }
        emailVerified = auth.isAccountVerified(email);
        return Tasks.forResult(null);
    }

    /**
     * No mail can be sent from here; succeeds while the account exists.
     */
    public Task<Void> sendEmailVerification() {
        if (!auth.hasAccount(email)) {
            return Tasks.forException(new IllegalStateException("The account no longer exists"));
        }
        return Tasks.forResult(null);
    }
}
