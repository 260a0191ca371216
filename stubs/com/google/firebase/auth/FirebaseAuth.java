/*
 * Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth), which no registry
 * reachable here serves, and whose service can't be reached from here anyway. It keeps the
 * accounts created on this device in a private SharedPreferences file, together with the signed-in
 * account, so "logged in" survives a restart. Sign-in needs the password given at creation; a new
 * account stays unverified until markEmailVerified is called (verification happens outside the
 * app). Results come as completed gms Tasks.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(@NonNull FirebaseAuth auth);
    }

    private static final String PREFS_NAME = "firebase_auth_accounts";
    private static final String KEY_CURRENT = "current";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth instance;

    /** Null when no application context could be found; the accounts then live in memory only. */
    @Nullable
    private final SharedPreferences prefs;
    private final Map<String, String> memory = new HashMap<>();
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth(applicationContext());
        }
        return instance;
    }

    private FirebaseAuth(@Nullable Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String current = read(KEY_CURRENT);
        if (current != null && hasAccount(current)) {
            currentUser = userFor(current);
        }
    }

    /** getInstance() takes no Context, so the running application's one is looked up. */
    @Nullable
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        authStateListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void addIdTokenListener(@NonNull IdTokenListener listener) {
        idTokenListeners.add(listener);
        listener.onIdTokenChanged(this);
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
            write(KEY_CURRENT, null);
        }
        notifyListeners();
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        requireNonEmpty(email, password);
        String key = normalize(email);
        synchronized (this) {
            if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Tasks.forException(new IllegalArgumentException("The email address is badly formatted"));
            }
            if (password.length() < MIN_PASSWORD_LENGTH) {
                return Tasks.forException(new IllegalArgumentException("The password is too weak"));
            }
            if (hasAccount(key)) {
                return Tasks.forException(new IllegalStateException("The email address is already in use"));
            }
            String uid = UUID.randomUUID().toString().replace("-", "");
            write(key + ".uid", uid);
            write(key + ".password", hash(uid, password));
            write(key + ".verified", "false");
        }
        return signIn(key);
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        requireNonEmpty(email, password);
        String key = normalize(email);
        synchronized (this) {
            if (!hasAccount(key) || !hash(read(key + ".uid"), password).equals(read(key + ".password"))) {
                return Tasks.forException(new IllegalArgumentException("Wrong email or password"));
            }
        }
        return signIn(key);
    }

    /**
     * No mail can be sent from here; succeeds for a known account and fails for an unknown address.
     */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        requireNonEmpty(email);
        if (!hasAccount(normalize(email))) {
            return Tasks.forException(new IllegalArgumentException("No account for this email address"));
        }
        return Tasks.forResult(null);
    }

    /**
     * Marks an account's email as verified, as following the verification link would. Takes effect
     * for a signed-in user at its next reload() or sign-in.
     */
    public synchronized void markEmailVerified(@NonNull String email) {
        String key = normalize(email);
        if (hasAccount(key)) {
            write(key + ".verified", "true");
        }
    }

    synchronized boolean hasAccount(String email) {
        return read(normalize(email) + ".uid") != null;
    }

    synchronized boolean isAccountVerified(String email) {
        return "true".equals(read(normalize(email) + ".verified"));
    }

    private Task<AuthResult> signIn(String key) {
        synchronized (this) {
            currentUser = userFor(key);
            write(KEY_CURRENT, key);
        }
        notifyListeners();
        return Tasks.forResult(new AuthResult() {
        });
    }

    private FirebaseUser userFor(String key) {
        return new FirebaseUser(this, read(key + ".uid"), key, isAccountVerified(key));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(authStateListeners)) {
            listener.onAuthStateChanged(this);
        }
        for (IdTokenListener listener : new ArrayList<>(idTokenListeners)) {
            listener.onIdTokenChanged(this);
        }
    }

    private static void requireNonEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
        }
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private String read(String key) {
        return prefs != null ? prefs.getString(key, null) : memory.get(key);
    }

    private void write(String key, @Nullable String value) {
        if (prefs != null) {
            // commit, not apply: the state must be on disk before the app can be stopped.
            if (value == null) {
                prefs.edit().remove(key).commit();
            } else {
                prefs.edit().putString(key, value).commit();
            }
        } else if (value == null) {
            memory.remove(key);
        } else {
            memory.put(key, value);
        }
    }
}
