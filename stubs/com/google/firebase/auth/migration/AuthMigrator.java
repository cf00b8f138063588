/* Stand-in for Firebase's legacy AuthMigrator: there is never a legacy (Firebase 2.x) session to migrate, so migrate() succeeds with null. */
package com.google.firebase.auth.migration;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;

public class AuthMigrator {
    private static AuthMigrator instance;
    private final FirebaseApp app;

    private AuthMigrator(FirebaseApp app) {
        this.app = app;
    }

    @NonNull
    public static synchronized AuthMigrator getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new AuthMigrator(app);
        return instance;
    }

    public boolean hasLegacyAuth() {
        return false;
    }

    public void clearLegacyAuth() {
    }

    @NonNull
    public Task<AuthResult> migrate() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
