package in.sydavel.android;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import in.sydavel.android.data.model.PushNotification;

/**
 * Listen for Downstream messages.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // We only handle SYDAVEL specific messages
        String sydavel = "sydavel";
        // Messages without an "sydavel" key are ignored.
        if (bundle.containsKey(sydavel)) {
            PushNotification pn = new PushNotification(this, bundle);
            // The notification is saved before processing, so it is stored even if process()
            // throws.
            pn.save();
            pn.process();
        }
    }
}
