/* Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: last fetch time and status, and the current settings. */
package com.google.firebase.remoteconfig;

import android.support.annotation.NonNull;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();

    int getLastFetchStatus();

    @NonNull
    FirebaseRemoteConfigSettings getConfigSettings();
}
