/* Stand-in for the PhonePe intent SDK's SdkConfig: logging switches and levels read from the SDK's preferences. */
package com.valdano.intent.sdk.core;

import android.content.SharedPreferences;

/**
 * Wraps the given preferences; only the location-logging switch is read, false when absent.
 */
public class SdkConfig {

    public static final String KEY_LOGGING_ENABLED = "logging_enabled";
    public static final String KEY_LOG_LEVEL = "log_level";
    public static final String KEY_LOCATION_LOG_LEVEL = "location_log_level";
    private static final String KEY_LOCATION_LOGGING_ENABLED = "location_logging_enabled";

    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;

    public final SharedPreferences preferences;

    public SdkConfig(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isLocationLoggingEnabled() {
        return preferences.getBoolean(KEY_LOCATION_LOGGING_ENABLED, false);
    }
}
