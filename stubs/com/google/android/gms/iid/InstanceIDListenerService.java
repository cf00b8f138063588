/*
 * Stand-in for GCM's InstanceIDListenerService: when started with the
 * com.google.android.gms.iid.InstanceID action it calls onTokenRefresh() on a background thread,
 * then stops itself.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class InstanceIDListenerService extends Service {
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            running++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTokenRefresh();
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
            }, "InstanceIDListenerService").start();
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
