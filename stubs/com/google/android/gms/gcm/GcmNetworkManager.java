/*
 * Stand-in for GCM Network Manager: schedule() starts the task's GcmTaskService at once with an
 * execute-task intent (the execution window, network and persistence constraints are accepted but
 * not waited for). A task whose tag is still running is kept, not run twice, unless the new one
 * asks for setUpdateCurrent(true).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmNetworkManager";
    private static GcmNetworkManager instance;
    private static final Set<String> pending = new HashSet<>();

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GcmNetworkManager(app != null ? app : context);
        }
        return instance;
    }

    public void schedule(Task task) {
        String key = task.getServiceName() + "/" + task.getTag();
        synchronized (pending) {
            if (pending.contains(key) && !task.isUpdateCurrent()) {
                Log.d(TAG, "keeping pending " + task);
                return;
            }
            pending.add(key);
        }
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.getServiceName())
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        if (task.getExtras() != null) {
            intent.putExtra(GcmTaskService.EXTRA_EXTRAS, task.getExtras());
        }
        Log.d(TAG, "running " + task);
        try {
            if (context.startService(intent) == null) {
                Log.w(TAG, "service not found for " + task);
                taskFinished(task.getServiceName(), task.getTag());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "could not start " + task, e);
            taskFinished(task.getServiceName(), task.getTag());
        }
    }

    static void taskFinished(String serviceName, String tag) {
        synchronized (pending) {
            pending.remove(serviceName + "/" + tag);
        }
    }
}
