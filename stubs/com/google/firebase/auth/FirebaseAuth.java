/* Stand-in for Firebase Auth: signs in locally. A custom token is taken as the uid, or for a JWT-like a.b.c token the "uid" claim of its
   base64url JSON middle part. The signed-in uid is kept in the app's shared preferences, as Firebase keeps its user across restarts. */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static final String PREFS = "com.google.firebase.auth.standin";
    private static FirebaseAuth instance;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private final FirebaseApp app;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        if (uid != null) currentUser = new FirebaseUser(uid, prefs.getBoolean("anonymous", false));
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @NonNull
    public Task<AuthResult> signInWithCustomToken(@NonNull String token) {
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        // A token that is not three dot-separated parts is taken whole as the uid in this stub,
        // whereas Firebase rejects such a token as malformed.
        String uid = token;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                // Only the middle part is read, so the header and signature are never checked,
                // whereas Firebase's servers verify the token's signature before signing the user
                // in.
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                uid = claims.optString("uid", null);
            } catch (Exception e) {
                uid = null;
            }
        }
        if (uid == null || uid.isEmpty()) {
            // Firebase fails a malformed custom token with
            // FirebaseAuthInvalidCredentialsException, a subclass of FirebaseException; this stub
            // completes the task with a plain FirebaseException.
            return complete(null, new FirebaseException("The custom token format is incorrect. Please check the documentation."));
        }
        return complete(new FirebaseUser(uid, false), null);
    }

    @NonNull
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = getCurrentUser();
        if (user == null || !user.isAnonymous()) user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), true);
        return complete(user, null);
    }

    public void signOut() {
        setUser(null);
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        notifyListener(listener);
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs the user in on the main looper, then completes the task. */
    private Task<AuthResult> complete(final FirebaseUser user, final Exception error) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
                return;
            }
            setUser(user);
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    private void setUser(FirebaseUser user) {
        List<AuthStateListener> toNotify;
        synchronized (this) {
            boolean changed = currentUser == null ? user != null : user == null || !currentUser.getUid().equals(user.getUid());
            currentUser = user;
            SharedPreferences.Editor editor = prefs().edit();
            if (user == null) editor.clear();
            else editor.putString("uid", user.getUid()).putBoolean("anonymous", user.isAnonymous());
            editor.apply();
            if (!changed) return;
            toNotify = new ArrayList<>(listeners);
        }
        for (AuthStateListener l : toNotify) notifyListener(l);
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (this) {
                registered = listeners.contains(listener);
            }
            if (registered) listener.onAuthStateChanged(this);
        });
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
