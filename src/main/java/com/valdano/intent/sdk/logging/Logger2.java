/*
 * Routes the SDK's static logging calls to one of two LogSink implementations, chosen once by
 * init. Both extend LevelLogger, which writes to android.util.Log only when the SDK's object
 * factory supplies an SdkConfig whose preferences switch logging on and set a threshold the call's
 * level meets. DebugLogger also writes every message without any check after the gated call, while
 * ReleaseLogger keeps only the gated output. init must run before any other method, since every
 * static method dereferences delegate.
 */
package com.valdano.intent.sdk.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.core.SdkConfig;

public final class Logger2 {

    /**
     * Set only by init and null until then, so calling any logging method first throws
     * NullPointerException.
     */
    private static LogSink delegate;
    /**
     * Compared, ignoring case, with the string stored under prefKey; a match selects DebugLogger.
     */
    private static String expectedValue = "7e5586c0-3158-4c93-9065-a963788ec154";
    private static String prefKey = "528d20fb-7629-419d-a900-c00fa9df68c3";

    // Always-on logging is used only when the expected value has been stored in preferences.
    public static void init(@NonNull Context context) {
        // A missing prefKey yields the empty default, which does not equal the non-empty
        // expectedValue, so ReleaseLogger is chosen.
        SharedPreferences sharedPreferences = context.getSharedPreferences("041f5b3b-3c24-4c58-91f5-e86e66514541", Context.MODE_PRIVATE);
        // The literal comparison of "debug" with "release" is always false, so its negation is
        // always true and the branch depends only on the stored value. Calling init again re-reads
        // the preference and replaces delegate.
        if (!"debug".equalsIgnoreCase("release") && !expectedValue.equalsIgnoreCase(sharedPreferences.getString(prefKey, "")))
            delegate = new ReleaseLogger();
        else
            delegate = new DebugLogger();
    }

    /**
     * Each static method forwards unchanged to delegate; filtering and formatting happen in the
     * chosen LogSink.
     */
    public static void debug(String tag, String message) {

        delegate.debug(tag, message);
    }

    public static void verboseWithLocation(String tag, String message, int lineNumber, String sourceId) {

        delegate.verboseWithLocation(tag, message, lineNumber, sourceId);
    }

    /**
     * Maps onto errorWithThrowable, so Log.e receives the exception along with the message.
     */
    public static void e(String tag, String message, Exception e) {

        delegate.errorWithThrowable(tag, message, e);
    }

    public static void error(String tag, String message) {

        delegate.error(tag, message);
    }

    public static void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {

        delegate.warnWithLocation(tag, message, lineNumber, sourceId);
    }

    public static void verbose(String tag, String message) {

        delegate.verbose(tag, message);
    }

    public static void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {

        delegate.infoWithLocation(tag, message, lineNumber, sourceId);
    }

    public static void wtf(String tag, String message) {

        delegate.wtf(tag, message);
    }

    public static void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {

        delegate.errorWithLocation(tag, message, lineNumber, sourceId);
    }

    public static void warn(String tag, String message) {

        delegate.warn(tag, message);
    }

    /**
     * Gated and formatted exactly as infoWithLocation is.
     */
    public static void infoWithTrace(String tag, String message, int lineNumber, String sourceId) {

        delegate.infoWithTrace(tag, message, lineNumber, sourceId);
    }

    public static void info(String tag, String message) {
        delegate.info(tag, message);
    }

    /**
     * Base sink in which every method checks a gate before writing: plain methods use isEnabled,
     * and the location variants use isLocationEnabled, each with its own preference threshold.
     */
    private static class LevelLogger implements LogSink {

        /**
         * Looked up again from the object factory on each gate check rather than kept between
         * calls.
         */
        SdkConfig config;

        /**
         * Passes when logging is switched on and the stored KEY_LOG_LEVEL is numerically at or
         * below the requested level; a missing level defaults to LOG_LEVEL_ERROR. Returns false if
         * the factory is null or any lookup throws, so messages logged before the SDK is set up
         * are dropped silently.
         */
        private boolean isEnabled(int level) {
            try {
                if (PhonePe.getObjectFactory() != null) {
                    config = PhonePe.getObjectFactory().get(SdkConfig.class);

                    return config.preferences.getBoolean(SdkConfig.KEY_LOGGING_ENABLED, false) && config.preferences.getInt(SdkConfig.KEY_LOG_LEVEL, SdkConfig.LOG_LEVEL_ERROR) <= level;

                }
            } catch (Exception e) {

            }
            return false;
        }

        /**
         * Same pattern as isEnabled, but it checks isLocationLoggingEnabled and the separate
         * KEY_LOCATION_LOG_LEVEL threshold.
         */
        private boolean isLocationEnabled(int level) {
            try {
                if (PhonePe.getObjectFactory() != null) {
                    config = PhonePe.getObjectFactory().get(SdkConfig.class);

                    return config.isLocationLoggingEnabled() && config.preferences.getInt(SdkConfig.KEY_LOCATION_LOG_LEVEL, SdkConfig.LOG_LEVEL_ERROR) <= level;

                }
            } catch (Exception e) {

            }
            return false;
        }

        @Override
        public void verbose(String tag, String message) {
            // Verbose shares the debug threshold.
            if (isEnabled(SdkConfig.LOG_LEVEL_DEBUG)) Log.v(tag, message);
        }

        @Override
        public void verboseWithLocation(String tag, String message, int lineNumber, String sourceId) {
            if (isLocationEnabled(SdkConfig.LOG_LEVEL_DEBUG)) {
                // Written at debug priority, not verbose. For message "x", lineNumber 5 and
                // sourceId "s" the entry is three lines: "Message: x", "Line Number: 5",
                // "SourceId: s".
                Log.d(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
            }
        }

        @Override
        public void errorWithThrowable(String tag, String message, Exception e) {
            if (isEnabled(SdkConfig.LOG_LEVEL_ERROR)) Log.e(tag, message, e);
        }

        @Override
        public void debug(String tag, String message) {
            if (isEnabled(SdkConfig.LOG_LEVEL_DEBUG)) Log.d(tag, message);
        }

        @Override
        public void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {
            // Location variants use the same three-line layout as verboseWithLocation.
            if (isLocationEnabled(SdkConfig.LOG_LEVEL_WARN)) {
                Log.w(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
            }
        }

        @Override
        public void info(String tag, String message) {
            if (isEnabled(SdkConfig.LOG_LEVEL_INFO)) Log.i(tag, message);
        }

        @Override
        public void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {
            if (isLocationEnabled(SdkConfig.LOG_LEVEL_INFO)) {
                Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
            }
        }

        @Override
        public void warn(String tag, String message) {
            if (isEnabled(SdkConfig.LOG_LEVEL_WARN)) Log.w(tag, message);
        }

        @Override
        public void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {
            if (isLocationEnabled(SdkConfig.LOG_LEVEL_ERROR)) {
                Log.e(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
            }
        }

        @Override
        public void error(String tag, String message) {
            if (isEnabled(SdkConfig.LOG_LEVEL_ERROR)) Log.e(tag, message);
        }

        @Override
        public void infoWithTrace(String tag, String message, int lineNumber, String sourceId) {
            if (isLocationEnabled(SdkConfig.LOG_LEVEL_INFO)) {
                Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
            }

        }

        @Override
        public void wtf(String tag, String message) {
            // wtf is gated at the error threshold.
            if (isEnabled(SdkConfig.LOG_LEVEL_ERROR)) Log.wtf(tag, message);
        }

    }

    /**
     * Each override runs the gated parent method and then writes the same entry again without any
     * check. Output therefore appears even when preferences turn logging off, and appears twice
     * when the gate also passes.
     */
    private final static class DebugLogger extends LevelLogger {


        @Override
        public final void verbose(String tag, String message) {
            super.verbose(tag, message);
            Log.v(tag, message);
        }

        @Override
        public final void verboseWithLocation(String tag, String message, int lineNumber, String sourceId) {
            super.verboseWithLocation(tag, message, lineNumber, sourceId);

            // Uses the same priority as the parent, debug rather than verbose.
            Log.d(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
        }

        @Override
        public final void errorWithThrowable(String tag, String message, Exception e) {
            super.errorWithThrowable(tag, message, e);
            Log.e(tag, message, e);
        }

        @Override
        public final void debug(String tag, String message) {
            super.debug(tag, message);
            Log.d(tag, message);
        }

        @Override
        public final void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {
            super.warnWithLocation(tag, message, lineNumber, sourceId);
            Log.w(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
        }

        @Override
        public final void info(String tag, String message) {
            super.info(tag, message);
            Log.i(tag, message);
        }

        @Override
        public final void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {
            super.infoWithLocation(tag, message, lineNumber, sourceId);

            Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
        }

        @Override
        public final void warn(String tag, String message) {
            super.warn(tag, message);
            Log.w(tag, message);
        }

        @Override
        public final void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {
            super.errorWithLocation(tag, message, lineNumber, sourceId);

            Log.e(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
        }

        @Override
        public final void error(String tag, String message) {
            super.error(tag, message);
            Log.e(tag, message);
        }

        @Override
        public final void infoWithTrace(String tag, String message, int lineNumber, String sourceId) {
            super.infoWithTrace(tag, message, lineNumber, sourceId);
            Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
        }

        @Override
        public final void wtf(String tag, String message) {
            super.wtf(tag, message);
            Log.wtf(tag, message);
        }
    }

    /**
     * Adds nothing, so release output is only what LevelLogger's gates allow.
     */
    private final static class ReleaseLogger extends LevelLogger {

    }

    /**
     * Contract shared by both sinks; each of the twelve static logging methods of the outer class
     * maps to one of these.
     */
    private interface LogSink {
        void verbose(String tag, String message);

        void verboseWithLocation(String tag, String message, int lineNumber, String sourceId);

        void errorWithThrowable(String tag, String message, Exception e);


        void debug(String tag, String message);

        void warnWithLocation(String tag, String message, int lineNumber, String sourceId);

        void info(String tag, String message);

        void infoWithLocation(String tag, String message, int lineNumber, String sourceId);

        void warn(String tag, String message);

        void errorWithLocation(String tag, String message, int lineNumber, String sourceId);

        void error(String tag, String message);

        void infoWithTrace(String tag, String message, int lineNumber, String sourceId);

        void wtf(String tag, String message);
    }
}
