/*
 * Stand-in for GCM's InstanceID: a random id and random tokens (one per sender and scope) created
 * on first use and kept in SharedPreferences, so they stay the same until the app data is cleared.
 * No network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.standin";
    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new InstanceID(app != null ? app : context);
        }
        return instance;
    }

    public String getId() {
        return stored("id", UUID.randomUUID().toString().replace("-", "").substring(0, 11));
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String id = getId();
        return stored("token|" + authorizedEntity + "|" + scope,
                id + ":" + UUID.randomUUID().toString().replace("-", ""));
    }

    private synchronized String stored(String key, String fresh) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = fresh;
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
