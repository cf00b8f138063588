/*
 * Lazily creates one process-wide CompatSmsManager, choosing the 5.1-and-later or the older
 * implementation by API level. It is synchronized so that concurrent first calls share the same
 * instance.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.os.Build;

public class CompatSmsHelper {
    private static CompatSmsManager mCompatSmsManager;

    public static synchronized CompatSmsManager getDefaultSmsManager(
            Context context) {

        if (mCompatSmsManager != null)
            return mCompatSmsManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mCompatSmsManager = new CompatSmsManagerLollipopMR1(context);
        } else {
            mCompatSmsManager = new CompatSmsManagerIceCreamSandwich(context);
        }
        return mCompatSmsManager;
    }

}
