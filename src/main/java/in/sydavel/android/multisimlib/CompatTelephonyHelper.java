/*
 * Creates and caches a single CompatTelephonyManager for the process, chosen by SDK level: API 22
 * and above gets the LollipopMR1 version and earlier versions get the IceCreamSandwich one.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.os.Build;

public class CompatTelephonyHelper {

    private static CompatTelephonyManager mCompatTelephonyManager;

    /**
     * @param appContext - application context
     * @return - returns default telephony manager instance
     */
    public synchronized static CompatTelephonyManager getDefaultTelephonyManager(Context appContext) {
        // The method is synchronized, so concurrent first calls build only one instance; every
        // later call returns it, whatever context is passed.
        if (mCompatTelephonyManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mCompatTelephonyManager = new CompatTelephonyManagerLollipopMR1(
                        appContext.getApplicationContext());
            } else {
                mCompatTelephonyManager = new CompatTelephonyManagerIceCreamSandwich(
                        appContext.getApplicationContext());
            }
        }
        return mCompatTelephonyManager;
    }
}
