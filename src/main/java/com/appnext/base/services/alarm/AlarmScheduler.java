/*
 * Schedules and cancels alarms that start OperationService for a TaskInfo through the system
 * AlarmManager. All three schedule variants call scheduleAlarm, which builds a PendingIntent keyed
 * by the task id's hashCode and carrying the task key as an extra. cancelTask rebuilds a
 * PendingIntent with the same request code and target, so AlarmManager matches it and removes that
 * alarm. Both fields are set once in the constructor and shared by every call, and every method
 * catches any Throwable, so failures are silent.
 */
package com.appnext.base.services.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appnext.base.data.model.TaskInfo;
import com.appnext.base.services.OperationService;

import java.util.List;

public final class AlarmScheduler extends TaskScheduler {

    private AlarmManager alarmManager;
    private Context      mContext;

    // ---------- constructors ----------

    public AlarmScheduler(Context context) {
        // If these lookups throw, both fields stay null, and every later call fails inside its own
        // catch and does nothing.
        try {
            this.mContext = context.getApplicationContext();
            this.alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        } catch (Throwable ignored) {
        }
    }

    // ---------- public methods ----------

    @Override
    public final void cancelTask(TaskInfo task) {
        try {
            final Intent intent = new Intent(mContext, OperationService.class);
            // PendingIntent matching ignores extras, so this bare intent with the same request
            // code finds the alarm that scheduleAlarm set.
            final PendingIntent pendingIntent =
                    PendingIntent.getService(mContext, task.getId().hashCode(), intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);

            // stop the running service
            final Intent messageIntent = new Intent(mContext, OperationService.class);
            // This stops the whole OperationService, not only the work for this task.
            mContext.stopService(messageIntent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void cancelTasks(List<TaskInfo> tasks) {
        try {
            if (tasks != null) {
                for (TaskInfo task : tasks) {
                    cancelTask(task);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------- protected methods ----------

    /**
     * Schedule the task repeatedly every "interval" milliseconds.
     */
    @Override
    protected final void scheduleWithInterval(TaskInfo task, long triggerAtMillis,
                                              long interval) {
        scheduleAlarm(task.getId(), task.getKey(), triggerAtMillis, interval, null);
    }

    @Override
    protected final void scheduleDaily(TaskInfo task, long triggerAtMillis, long interval) {
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, and it is used in place of the interval
        // argument.
        scheduleAlarm(task.getId(), task.getKey(), triggerAtMillis, 86400000L, null);
    }

    /**
     * Schedule the task once at "triggerAtMillis".
     */
    @Override
    protected final void scheduleOnce(TaskInfo task, long triggerAtMillis, Bundle extraData) {
        scheduleAlarm(task.getId(), task.getKey(), triggerAtMillis, 0, extraData);
    }

    // ---------- private methods ----------

    /**
     * Schedule the service; repeats every "repeatInterval" milliseconds when it is positive,
     * otherwise fires once.
     */
    private void scheduleAlarm(String id, String key, long triggerAtMillis, long repeatInterval,
                               Bundle extraData) {
        try {
            final Intent intent = new Intent(mContext, OperationService.class);
            intent.putExtra("config_data_obj", key);
            if (extraData != null) {
                // add more params
                intent.putExtra("more_data", extraData);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // rescheduling a task refreshes its key and data. Two ids with the same hashCode share
            // one alarm.
            final PendingIntent pendingIntent = PendingIntent
                    .getService(mContext, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC uses wall-clock time and does not wake the device, and the system may batch
            // inexact repeats. A zero or negative interval, which scheduleOnce passes, sets a
            // one-shot alarm.
            if (repeatInterval > 0) {
                alarmManager.setInexactRepeating(AlarmManager.RTC, triggerAtMillis,
                        repeatInterval, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
            }
        } catch (Throwable ignored) {
        }
    }
}
