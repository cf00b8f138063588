/* Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in, carrying the signed-in user. */
package com.google.firebase.auth;

import android.support.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
