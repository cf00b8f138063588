/*
 * Finds which SIM slot, given as "0" or "1", carries the requested service and circle, or returns
 * null when none does. On dual-interface devices it checks slot 0 and then slot 1, resolving each
 * through its subscription id, SIM serial and SimInfo. On single-interface devices it checks the
 * one SIM, so the answer can only be "0". When no dual-SIM slot matches and the last slot checked
 * failed a lookup step, that step is sent as an analytics error, once per step name.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.os.Build;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;

public class CallingOptionUtil {

    public static String getCallingOption(Context context, ServiceEnum service, CircleEnum circle) {
        String callingOption = null;

        // The telephony manager comes from the application context, while the context argument is
        // used for SimInfo and error reporting.
        final CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(MyApplication.getAppContext());
        if (telephonyManager.hasDualInterface()) {
            //dual sim
            String errorReason = null;
            // errorReason holds only the latest slot's failure, and a slot that resolves fully
            // clears it. For example, if slot 0 has no subscription and slot 1 resolves but does
            // not match, nothing is reported. If slot 0 resolves and slot 1 has no serial,
            // "getSimSerial" is reported.
            for(int slot : new int[]{0, 1}) {
                int subId = telephonyManager.getSubIdForSlot(slot);

                if (subId == -1) {
                    errorReason = "getSubIdForSlot";
                    continue;
                }

                String simSerial = telephonyManager.getSimSerialNumber(subId);
                if (simSerial == null || simSerial.isEmpty()) {
                    errorReason = "getSimSerial";
                    continue;
                }

                SimInfo simInfo = SimInfo.fromSimSerial(simSerial, context);
                if (simInfo == null) {
                    errorReason = "getSimServiceCircle";
                    continue;
                }
                CircleEnum simCircle = simInfo.getCircle();
                ServiceEnum simService = simInfo.getService();
                if (simCircle == null || simService == null) {
                    errorReason = "getSimServiceCircle";
                    continue;
                }

                errorReason = null;

                if(simService == service && simCircle == circle) {
                    if (slot == 0) {
                        callingOption = "0";
                    } else if (slot == 1) {
                        callingOption = "1";
                    }
                    // The first matching slot wins, so slot 1 is not examined when slot 0 matches.
                    break;
                }
            }

            if (callingOption == null && errorReason != null) {
                reportDualsimLibraryError(context, errorReason);
            }

        } else {
            String simSerial = telephonyManager.getSimSerialNumber();
            if (simSerial != null && !simSerial.isEmpty()) {
                SimInfo simInfo = SimInfo.fromSimSerial(simSerial, context);
                //return null instead of crashing in case of failure
                if (simInfo != null) {
                    CircleEnum simCircle = simInfo.getCircle();
                    ServiceEnum simService = simInfo.getService();
                    // Only the circle is null-checked on this path; a null SIM service fails the
                    // equality test unless the requested service is also null.
                    if (simCircle != null) {
                        if (simService == service && simCircle == circle) {
                            callingOption = "0";
                        }
                    }
                }
            }

        }

        return callingOption;
    }

    /**
     * Each label is sent at most once, tracked by a flag such as "r_getSimSerial" in private
     * preferences. The flag is written with commit, synchronously, and only after the event has
     * been tracked.
     */
    private static void reportDualsimLibraryError(Context context, String eventLabel) {
        final String ignoreKey = "r_" + eventLabel;
        boolean ignore = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getBoolean(ignoreKey, false);
        if (ignore) {
            return; //already reported event
        }

        String model = android.os.Build.MODEL;
        // The event details join the device model and Installation.id with " | ".
        String details = model + " | " + Installation.id(context);

        MyApplication application = (MyApplication)context.getApplicationContext();
        application.trackEvent("Error", eventLabel, details, null);

        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ignoreKey, true)
                .commit();
    }
}
