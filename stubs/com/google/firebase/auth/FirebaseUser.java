/* Stand-in for Firebase Auth's FirebaseUser: a signed-in user known only by its uid (custom-token users have no name, email or phone). */
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class FirebaseUser {
    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Nullable
    public String getDisplayName() {
        return null;
    }

    @Nullable
    public String getEmail() {
        return null;
    }

    @Nullable
    public String getPhoneNumber() {
        return null;
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + "}";
    }
}
