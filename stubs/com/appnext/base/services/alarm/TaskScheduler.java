/* Stand-in for Appnext's internal TaskScheduler: the scheduling operations AlarmScheduler implements. */
package com.appnext.base.services.alarm;

import android.os.Bundle;

import com.appnext.base.data.model.TaskInfo;

import java.util.List;

public abstract class TaskScheduler {

    public abstract void cancelTask(TaskInfo task);

    public abstract void cancelTasks(List<TaskInfo> tasks);

    protected abstract void scheduleWithInterval(TaskInfo task, long triggerAtMillis, long interval);

    protected abstract void scheduleDaily(TaskInfo task, long triggerAtMillis, long interval);

    protected abstract void scheduleOnce(TaskInfo task, long triggerAtMillis, Bundle extraData);
}
