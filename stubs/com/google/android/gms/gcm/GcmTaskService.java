/*
 * Stand-in for GCM Network Manager's GcmTaskService: on an execute-task intent it runs
 * onRunTask(TaskParams) on a background thread, runs it again after a short delay (a few times at
 * most) while it returns RESULT_RESCHEDULE, and stops itself when no task is left running.
 * An initialize intent calls onInitializeTasks().
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private static final String TAG = "GcmTaskService";
    private static final int MAX_RESCHEDULES = 3;
    private static final long RESCHEDULE_DELAY_MS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            Bundle given = intent.getBundleExtra(EXTRA_EXTRAS);
            final Bundle extras = given != null ? given : new Bundle();
            running++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runTask(tag, extras);
                }
            }, "GcmTaskService-" + tag).start();
        } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            onInitializeTasks();
        }
        if (running == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void runTask(String tag, Bundle extras) {
        try {
            for (int attempt = 0; ; attempt++) {
                int result = onRunTask(new TaskParams(tag, extras));
                Log.d(TAG, getClass().getSimpleName() + " task " + tag + " returned " + result);
                // A RESCHEDULE result reruns the task on this thread, at most three more times,
                // after waits of 5, 10 and 15 seconds; the library instead hands the task back to
                // the scheduler to retry under its back-off policy.
                if (result != GcmNetworkManager.RESULT_RESCHEDULE || attempt >= MAX_RESCHEDULES) {
                    break;
                }
                Thread.sleep(RESCHEDULE_DELAY_MS * (attempt + 1));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            GcmNetworkManager.taskFinished(getClass().getName(), tag);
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
