/*
 * Static helpers that read and write typed values in one private preferences file. Every method
 * here opens that same file, so a key written with one type should be read back with the matching
 * overload. Reads return the given default when the key is absent. Writes use apply, which updates
 * the in-memory copy at once and saves to disk in the background.
 */
package in.sydavel.android.util;

import android.content.Context;

public class SharedPref {

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type. This
     * holds for every read overload.
     */
    public static String read(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static boolean read(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    public static float read(Context context, String key, float defaultValue) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .getFloat(key, defaultValue);
    }

    public static int read(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .getInt(key, defaultValue);
    }

    /**
     * The Long default is unboxed for getLong, and the stored long is boxed again on return.
     */
    public static Long read(Context context, String key, Long defaultValue) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .getLong(key, defaultValue);
    }

    /**
     * Each write opens its own editor and commits one key, so writing several keys takes one apply
     * per key.
     */
    public static void write(Context context, String key, String value) {
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    public static void write(Context context, String key, boolean value) {
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public static void write(Context context, String key, int value) {
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .apply();
    }

    public static void write(Context context, String key, float value) {
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putFloat(key, value)
                .apply();
    }

    /**
     * The long overload matches primitive longs, while read takes a boxed Long. Both still map to
     * the same getLong and putLong storage.
     */
    public static void write(Context context, String key, long value) {
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .apply();
    }

    /**
     * Returns true for a key of any stored type, so it does not show which read overload will
     * succeed.
     */
    public static boolean contains(Context context, String key) {
        return context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .contains(key);
    }

}
