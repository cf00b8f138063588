/*
 * Stand-in for Google Sign-In's GoogleSignInClient: nobody is ever signed in, so signOut() and
 * revokeAccess() have nothing to do and give an already successful Task.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String TAG = "GoogleSignInClient";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<Void> signOut() {
        Log.d(TAG, "signOut: no account signed in");
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        Log.d(TAG, "revokeAccess: no account signed in");
        return Tasks.forResult(null);
    }
}
