/*
 * When the instance ID token is refreshed, starts GcmRegistrationIntentService to register the app
 * again; any exception from starting that service is caught and ignored.
 */
package in.sydavel.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "GcmListenerService";

    @Override
    public void onTokenRefresh() {
        try {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        } catch(Exception e) {
        }
    }
}
