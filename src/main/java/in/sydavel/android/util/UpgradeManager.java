/*
 * Runs ordered migration steps once after an app update, keyed on the version code stored under
 * "ciav" in the app's private preferences. On first launch it only records the current version. On
 * later launches, each step whose threshold is above the stored version runs in ascending order.
 * The new version is then written so the steps are not repeated.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.AuthStatusEnum;

/**
 * Runs one-time migration steps when the installed app version increases.
 */
public class UpgradeManager {

    private static final String LOG_TAG = "UpgradeManager";
    private static final boolean DEBUG = false;

    public static void upgrade(Context context) {
        int currentInstalledAppVersion = AppConstants.getAppVersionCode(context);
        SharedPreferences prefs = context.getSharedPreferences(
                "in.sydavel.android.prefs",
                Context.MODE_PRIVATE
        );

        if (AppConstants.isAppFirstLaunch(context)) {
            prefs.edit().putInt("ciav", currentInstalledAppVersion).apply();
        } else {
            // A missing value reads as 0, which makes every step below run.
            int prevInstalledAppVersion = prefs.getInt("ciav", 0);
            if (currentInstalledAppVersion > prevInstalledAppVersion) {
                try {
                    // Example: stored 50 and installed 60 runs the 52 and 56 steps but not 69; an
                    // exception stops the remaining steps.
                    if (prevInstalledAppVersion < 52) upgradeFor52(context, prefs);
                    if (prevInstalledAppVersion < 56) upgradeFor56(context, prefs);
                    if (prevInstalledAppVersion < 69) upgradeFor69(context, prefs);

                } catch (Exception e) {
                    final Exception fException = e;
                    if (!DEBUG) {
                        Crashlytics.logException(fException);
                    }
                }

                // The new version is stored even when a step threw, so no step runs twice.
                prefs.edit().putInt("ciav", currentInstalledAppVersion).apply();
            }
        }
    }

    private static void upgradeFor69(Context context, SharedPreferences prefs) {
        SharedPref.write(context, "utpmlc", 0);
        prefs.edit().remove("st").apply();
    }

    private static void upgradeFor56(Context context, SharedPreferences prefs) {
        SimInfo.processSims(context);

        // reschedule inbox processing for signed-in users
        if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.AUTH) {
            InboxProcessingBgTask.scheduleSelf(context);
        }
    }

    private static void upgradeFor52(Context context, SharedPreferences prefs) {
        // Runs when "ouic" was never stored or is true; only a stored false skips it.
        if (!prefs.contains("ouic") || prefs.getBoolean("ouic", false)) {
            String deviceId = Installation.id(context);
            // Without an id, neither tracker gets a user id.
            if (deviceId != null) {
                Tracker tracker = ((MyApplication) context.getApplicationContext()).getTracker();
                tracker.set("&uid", deviceId);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.setUserId(deviceId);
            }
        }
    }
}
