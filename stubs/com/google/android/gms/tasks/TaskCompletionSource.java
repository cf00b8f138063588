/* Stand-in for Google Play services' TaskCompletionSource: the producer side of a Task; set a result or an exception once. */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null);
    }

    public void setException(@NonNull Exception e) {
        if (!task.complete(null, e)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetException(@NonNull Exception e) {
        return task.complete(null, e);
    }
}
