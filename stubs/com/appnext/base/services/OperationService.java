/* Stand-in for Appnext's internal OperationService: logs the task key it is started with and stops; it runs no operation. */
package com.appnext.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OperationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent != null ? intent.getStringExtra("config_data_obj") : null;
        Log.i("OperationService", "task " + key + " (stand-in, nothing run)");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
