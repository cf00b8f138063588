/* Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: no Cognito call; the identity id is a random one made once and kept in shared preferences. */
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private static final String PREFS = "com.amazonaws.android.auth";

    private final SharedPreferences prefs;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    /** The same id is returned on every call and after restarts, until the app data is cleared. */
    public synchronized String getIdentityId() {
        String key = identityPoolId + ".identityId";
        String id = prefs.getString(key, null);
        if (id == null) {
            id = region.getName() + ":" + UUID.randomUUID();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
