/*
 * Stand-in for GCM's GcmListenerService: when started with a c2dm RECEIVE intent it calls
 * onMessageReceived(from, data) on a background thread, data being the intent's extras without
 * "from", and stops itself when no message is left being handled.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String TAG = "GcmListenerService";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "message from " + from + " not handled");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Only RECEIVE intents reach the app here; unlike the library, there are no
        // onDeletedMessages, onMessageSent or onSendError callbacks, and other actions are
        // dropped.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = data.getString("from");
            data.remove("from");
            running++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(from, data);
                    } finally {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                running--;
                                if (running == 0) {
                                    stopSelf(lastStartId);
                                }
                            }
                        });
                    }
                }
            }, "GcmListenerService").start();
        }
        if (running == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
