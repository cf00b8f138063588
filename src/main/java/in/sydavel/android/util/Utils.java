/*
 * Groups stateless helpers used across the app: building a case-insensitive word-boundary regex
 * from a pipe-separated list, reading an asset into a string, truncating and checking strings,
 * formatting relative times and number strings, converting dp to pixels, and querying Play
 * services, installed packages and running services. Each method stands alone. Only getTimeAgo
 * uses the millisecond constants, and CURRENCY_FORMAT is a single shared public instance.
 */
package in.sydavel.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class Utils {
    /**
     * Groups thousands and keeps at most two fraction digits, e.g. 1234.5 gives "1,234.5" and 1000
     * gives "1,000".
     */
    public static DecimalFormat CURRENCY_FORMAT = new DecimalFormat("#,##0.##");
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Splits on "|" and prefixes each part with (?i), so "sale|offer" becomes
     * \b((?i)sale|(?i)offer)\b; the parts go in as regex syntax, not quoted.
     */
    public static String getRegexString(String words) {
        String string = "";
        String[] parts = words.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1) {
                string = string + "(?i)" + parts[i];
            } else {
                string = string + "(?i)" + parts[i] + "|";
            }
        }
        return "\\b(" + string + ")\\b";
    }

    /**
     * Reads the whole asset one char at a time with the platform default charset; on any exception
     * it returns whatever was read up to that point.
     */
    public static String getAssetFile(Context context, String fileName) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(fileName)));

            // read character by character until end of file
            while (true) {
                int ch = reader.read();
                if (ch != -1) {
                    builder.append((char) ch);
                } else {
                    break;
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        return builder.toString();
    }

    public static String truncate40(String value) {
        return truncate(value, 40);
    }

    public static String truncate100(String value) {
        return truncate(value, 100);
    }

    /**
     * null comes back as null and shorter strings are returned unchanged, while ("abcdef", 3)
     * gives "abc".
     */
    public static String truncate(String value, int length) {
        String truncatedValue = value;

        if (value != null) {
            truncatedValue = value.substring(0, Math.min(value.length(), length));
        }

        return truncatedValue;
    }


    /**
     * Tells whether a string is non-null and not blank.
     *
     * @param value Value to check
     * @return Whether the value has non-whitespace content
     */
    public static boolean isStringNotEmpty(final String value) {
        // Whitespace-only strings such as "  " count as empty.
        return value != null && value.trim().length() > 0;
    }


    /**
     * If Google Play services is available
     *
     * @param context Context
     * @return google play service available
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Convert DP to pixel
     *
     * @param context Context
     * @param dp      dp metric
     * @return converted value
     */
    public static int dpToPixel(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Get Time Ago String
     *
     * @param time UTC milliseconds
     * @return formatted ago string
     */
    public static String getTimeAgo(long time) {
        long now = System.currentTimeMillis();
        // Future times and non-positive values give null.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;

        // Units are floored by integer division: 30 min gives "30 minutes ago", 55 min gives "an
        // hour ago", 5 h 59 min gives "5 hours ago", 30 h gives "yesterday" and 50 h gives "2 days
        // ago".
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    /**
     * Is app exist
     *
     * @param context     Context
     * @param packageName Package Name
     * @return app exist
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException when the package is absent, which the catch turns into
            // false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getStringWithoutDotIfApplicable(@NonNull String data) {
        int pointIndex = data.indexOf(".");
        // Only an exact ".0" tail is removed: "5.0" becomes "5", while "5.00" and "5.05" stay
        // unchanged.
        if (pointIndex >= 0 && data.substring(pointIndex, data.length()).equals(".0")) {
            data = data.substring(0, pointIndex);
        }
        return data;
    }

    /*Check for service is running*/
    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the ActivityManager
        // reports.
        for (ActivityManager.RunningServiceInfo service1 : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(service1.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
