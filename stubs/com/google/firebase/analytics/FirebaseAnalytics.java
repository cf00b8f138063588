/* Stand-in for Firebase Analytics: sends nothing; records every event, user property, user id and screen in memory and logs it. */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + (params == null ? "" : " " + params);
        }
    }

    private static final List<LoggedEvent> events = new ArrayList<>();
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static String userId;
    private static String currentScreen;
    private static boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        // The context is ignored in this stub and one shared instance is returned; Firebase uses
        // the context to start its analytics service for the app.
        return INSTANCE;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        checkName("event", name, 40);
        synchronized (FirebaseAnalytics.class) {
            // Events are recorded here even after setAnalyticsCollectionEnabled(false), whereas
            // Firebase collects nothing while collection is disabled.
            events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        }
        Log.i(TAG, "logEvent " + name + (params == null ? "" : " " + params));
    }

    public void setUserProperty(@NonNull String name, @Nullable String value) {
        checkName("user property", name, 24);
        if (value != null && value.length() > 36) {
            Log.w(TAG, "User property value longer than 36 characters: " + name);
        }
        synchronized (FirebaseAnalytics.class) {
            if (value == null) userProperties.remove(name);
            else userProperties.put(name, value);
        }
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setUserId(@Nullable String id) {
        synchronized (FirebaseAnalytics.class) {
            userId = id;
        }
        Log.i(TAG, "setUserId " + id);
    }

    public void setCurrentScreen(@NonNull Activity activity, @Nullable String screenName, @Nullable String screenClassOverride) {
        // No main-thread check is made here, unlike Firebase, which ignores calls made from other
        // threads; screenClassOverride only reaches the log and is not stored.
        synchronized (FirebaseAnalytics.class) {
            currentScreen = screenName != null ? screenName : activity.getClass().getSimpleName();
        }
        Log.i(TAG, "setCurrentScreen " + screenName + " (" + screenClassOverride + ")");
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        synchronized (FirebaseAnalytics.class) {
            collectionEnabled = enabled;
        }
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    /** Names Firebase would reject are still recorded, with a warning. */
    private static void checkName(String kind, String name, int max) {
        if (name == null || name.isEmpty() || name.length() > max || !name.matches("[A-Za-z][A-Za-z0-9_]*")
                || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.w(TAG, "Invalid " + kind + " name (1-" + max + " letters, digits or _, starting with a letter): " + name);
        }
    }

    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized String getCurrentScreen() {
        return currentScreen;
    }

    public static synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public static synchronized void clearRecorded() {
        events.clear();
        userProperties.clear();
        userId = null;
        currentScreen = null;
    }
}
