/*
 * Lazily builds one process-wide CompatDataManager, using the 5.1-and-later implementation or the
 * reflection-table one by API level. Later calls return the cached instance and ignore their
 * context.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.os.Build;

public class CompatDataHelper {
    private static CompatDataManager mCompatDataManager;

    public static synchronized CompatDataManager getDefaultDataManager(Context context) {

        if (mCompatDataManager != null)
            return mCompatDataManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            mCompatDataManager = new CompatDataManagerLollipopMR1(context);
        else
            mCompatDataManager = new CompatDataManagerIceCreamSandwich(context);

        return mCompatDataManager;
    }

}
