/* Part of the Google Play services Task stand-in: the Task behind TaskCompletionSource; every listener is posted to the main looper. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    boolean complete(TResult value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) post(r);
        return true;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private Task<TResult> whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return this;
            }
        }
        post(r);
        return this;
    }

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    @Override
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        final boolean[] stopped = {false};
        final Application app = activity.getApplication();
        final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity a) {
                if (a == activity) {
                    stopped[0] = true;
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        };
        if (app != null) app.registerActivityLifecycleCallbacks(callbacks);
        return whenComplete(() -> {
            if (app != null) app.unregisterActivityLifecycleCallbacks(callbacks);
            if (!stopped[0] && !activity.isDestroyed()) listener.onComplete(this);
        });
    }

    @Override
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    @Override
    public <R> Task<R> continueWith(final Continuation<TResult, R> continuation) {
        final TaskImpl<R> next = new TaskImpl<>();
        whenComplete(() -> {
            try {
                next.complete(continuation.then(this), null);
            } catch (RuntimeExecutionException e) {
                Throwable cause = e.getCause();
                next.complete(null, cause instanceof Exception ? (Exception) cause : e);
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }
}
