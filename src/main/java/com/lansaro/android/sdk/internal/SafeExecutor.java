package com.lansaro.android.sdk.internal;

import android.util.Log;

import com.lansaro.android.fingerprint.commons.exception.ExceptionNotifier;

/**
 * Designed to take in a Task and
 * run it immediately, wrapping the execution in a try-catch block.
 * Provides methods to handle different scenarios.
 */
class SafeExecutor {
    private static final String TAG = SafeExecutor.class.getSimpleName();

    /**
     * Unit of work whose result is returned to the caller.
     *
     * @param <T> Type of the result
     */
    interface Task<T> {
        T call();
    }

    /**
     * Fallback that receives the error message of a failed task.
     *
     * @param <T> Type of the result
     */
    interface ErrorHandler<T> {
        T handleError(String message);
    }

    /**
     * Runs the given Task in a try-catch block.
     * If the task throws an exception, will fall back
     * to the alternate Task provided, which will be run without protection.
     * Will also try to report the error and log a message.
     *
     * @param task           The Task to run
     * @param alternateTask  Any Task that will be run in case of failure - NOT protected.
     * @param <T>            Type of value returned from the task
     * @return The result of the task
     */
    static <T> T runOrElse(Task<T> task, Task<T> alternateTask) {
        // Catches Throwable, so Errors are handled too. The alternate task runs outside the try,
        // so anything it throws reaches the caller.
        T result;
        try {
            result = task.call();
        } catch (Throwable t) {
            // Logging and reporting happen before the fallback, so they run even when the fallback
            // throws.
            Log.e(TAG, String.valueOf(t.getMessage()));
            reportError(t);

            result = alternateTask.call();
        }
        return result;
    }

    /**
     * Runs the given Task in a try-catch block.
     * If the task throws an exception, will return the result of
     * the given ErrorHandler. Will also try to report the error
     * and log a message.
     *
     * @param task      The Task to run
     * @param onError   Handler that takes in the error message and returns a value of the task's type.
     * @param <T>       Type of value returned from the task
     * @return The result of the task or of the handled exception.
     */
    static <T> T runOrHandle(Task<T> task, ErrorHandler<T> onError) {
        // The handler receives t.getMessage(), which may be null for exceptions created without a
        // message.
        T result;
        try {
            result = task.call();
        } catch (Throwable t) {
            Log.e(TAG, String.valueOf(t.getMessage()));
            reportError(t);

            result = onError.handleError(t.getMessage());
        }
        return result;
    }

    /**
     * Runs the given Task in a try-catch block.
     * If the task throws an exception, will return the default value provided.
     * Will also try to report the error and log a message.
     *
     * @param task          The Task to run
     * @param defaultObj    Known type that will be returned if task fails
     * @param <T>           Type of value returned from the task
     * @return The result of the task or the defaultObj in case of failure.
     */
    static <T> T runOrDefault(Task<T> task, T defaultObj) {
        T result;
        try {
            result = task.call();
        } catch (Throwable t) {
            Log.e(TAG, String.valueOf(t.getMessage()));
            reportError(t);

            // A null default makes a failed call look the same as a task that returned null.
            result = defaultObj;
        }
        return result;
    }

    /**
     * Runs the given Task in a try-catch block.
     * If the task throws an exception, will do nothing.
     * Useful for void methods.
     * Will also try to report the error and log a message.
     *
     * @param task          The Task to run
     */
    static void runSafely(Task<Void> task) {
        // Failures are only logged and reported; the caller is never told.
        Void defaultObj = null;
        runOrDefault(task, defaultObj);
    }

    private static void reportError(Throwable t) {
        // Reporting is guarded itself, so a failing notifier cannot replace the original failure
        // or skip the fallback.
        try {
            ExceptionNotifier.getSharedInstance().send(t);
        } catch (Throwable t1) {
            Log.e(TAG, String.valueOf(t1.getMessage()));
        }
    }
}
