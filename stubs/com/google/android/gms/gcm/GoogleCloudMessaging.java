/* Stand-in for GCM's GoogleCloudMessaging: only the scope name used when asking InstanceID for a GCM token. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
