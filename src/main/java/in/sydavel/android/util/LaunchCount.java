/*
 * Keeps a persistent count of app launches in SharedPref under the key "lc". increment reads the
 * count, adds one and writes it back, and getCount reads it, returning 0 before the first write.
 */
package in.sydavel.android.util;

import android.content.Context;

public class LaunchCount {

    private static final String LOG_TAG = "LaunchCount";
    private static final boolean DEBUG = false;

    public static void increment(Context context) {
        int launchCount = SharedPref.read(context, "lc", 0);
        {
            ++launchCount;
            SharedPref.write(context, "lc", launchCount);
        }
    }

    public static int getCount(Context context) {
        int launchCount = SharedPref.read(context, "lc", 0);
        return launchCount;
    }

}
