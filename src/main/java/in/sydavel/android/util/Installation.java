/*
 * Reads and writes the installation id in the preferences file the referrer receiver also uses;
 * id() returns null until setNewId has saved one.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Installation {
    private static final String INSTALLATION_ID_PREF_KEY = "installationId";

    public synchronized static String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs",
                Context.MODE_PRIVATE);
        return prefs.getString(INSTALLATION_ID_PREF_KEY, null);
    }

    public synchronized static void setNewId(Context context, String uid) {
        SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs",
                Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but id() sees the new value at once.
        prefs.edit().putString(INSTALLATION_ID_PREF_KEY, uid).apply();
    }
}
