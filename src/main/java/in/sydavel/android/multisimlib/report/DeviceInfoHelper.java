/*
 * Builds one JSON debug report for the device: getDeviceInfo calls each section builder in turn
 * and nests its object under a fixed key in a single JSONObject. Each builder catches its own
 * exceptions and writes them through error() as a short "error: ClassName" string in place of the
 * value, so the type of a value shows whether its lookup worked. The telephony, SIM-table and
 * reflection sections all ask about slots 0 and 1, so their answers can be compared side by side.
 * All state is local to one call. The DeviceInfo wrapper only turns the finished object into text.
 */
package in.sydavel.android.multisimlib.report;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import in.sydavel.android.multisimlib.CompatDataHelper;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.DualSimManager;
import in.sydavel.android.multisimlib.LiveBalanceConstants;
import in.sydavel.android.multisimlib.ReflectionHelper;
import in.sydavel.android.multisimlib.UssdAccessibilityService;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.SmsInbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device part of the live-balance debug report (ReportAlarm): the Build fields and what
 * each dual-SIM detection path of multisimlib finds on this device (telephony manager, SIM table,
 * reflection, data SIM, SMS and call broadcast extras, SMS inbox SIM columns), plus the
 * permissions and the accessibility state the live balance needs.
 * <p/>
 * No SIM serial, device id or phone number goes into the report: for a serial only whether one
 * was read and whether the app knows that SIM.
 */
public class DeviceInfoHelper {
    private static final String LOG_TAG = DeviceInfoHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * getReflection reports, for each name, whether ReflectionHelper.isClassExist finds it. The
     * names are written in binary form, with $ before a nested class name.
     */
    private static final String[] DUAL_SIM_CLASSES = {
            "android.telephony.SubscriptionManager",
            "android.telephony.MSimTelephonyManager",
            "android.telephony.MultiSimTelephonyManager",
            "com.mediatek.telephony.TelephonyManagerEx",
            "android.provider.Telephony$SIMInfo"
    };

    /**
     * getPermissions keys each result by the text after the last dot, so
     * "android.permission.READ_SMS" is reported as "READ_SMS".
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    /**
     * The collected report.
     */
    public static class DeviceInfo {
        private final JSONObject report;

        DeviceInfo(JSONObject report) {
            this.report = report;
        }

        /**
         * The report as JSON text.
         */
        public String getReport() {
            // Serialises the object anew on each call. Calling it twice gives the same text, since
            // nothing changes the report once it is built.
            return report.toString();
        }
    }

    /**
     * Collects the report. Each section is read on its own, so a lookup that throws (a missing
     * permission, a vendor API) is reported as that section's error and the rest still comes.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        Context appContext = context.getApplicationContext();
        JSONObject report = new JSONObject();
        put(report, "build", getBuild());
        put(report, "permissions", getPermissions(appContext));
        // The value is either a Boolean or an error string, so a reader can tell "not enabled"
        // apart from "could not be checked".
        put(report, "accessibilityEnabled", safeAccessibility(appContext));
        put(report, "telephony", getTelephony(appContext));
        put(report, "simTable", getSimTable(appContext));
        put(report, "reflection", getReflection(appContext));
        put(report, "data", getData(appContext));
        put(report, "sms", getSms(appContext));
        put(report, "liveBalance", getLiveBalancePrefs(appContext));
        return new DeviceInfo(report);
    }

    private static JSONObject getBuild() {
        JSONObject build = new JSONObject();
        put(build, "manufacturer", Build.MANUFACTURER);
        put(build, "brand", Build.BRAND);
        put(build, "model", Build.MODEL);
        put(build, "device", Build.DEVICE);
        put(build, "product", Build.PRODUCT);
        put(build, "hardware", Build.HARDWARE);
        put(build, "board", Build.BOARD);
        put(build, "display", Build.DISPLAY);
        put(build, "sdkInt", Build.VERSION.SDK_INT);
        put(build, "release", Build.VERSION.RELEASE);
        put(build, "incremental", Build.VERSION.INCREMENTAL);
        return build;
    }

    private static JSONObject getPermissions(Context context) {
        JSONObject permissions = new JSONObject();
        for (String permission : PERMISSIONS) {
            // lastIndexOf gives -1 for a name with no dot, and adding 1 gives 0, so such a name is
            // kept whole. checkCallingOrSelfPermission checks this app's own grant when no IPC
            // call is in progress.
            put(permissions, permission.substring(permission.lastIndexOf('.') + 1),
                    context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return permissions;
    }

    private static Object safeAccessibility(Context context) {
        try {
            return UssdAccessibilityService.isAccessibilityServiceEnabled(context);
        } catch (Exception e) {
            return error(e);
        }
    }

    private static JSONObject getTelephony(Context context) {
        JSONObject telephony = new JSONObject();
        CompatTelephonyManager manager;
        try {
            // If the compat manager cannot be obtained, only its error is recorded and the rest of
            // the telephony section is skipped, including the platform fields.
            manager = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        } catch (Exception e) {
            put(telephony, "error", error(e));
            return telephony;
        }
        // The simple class name shows which CompatTelephonyManager implementation the helper
        // picked for this device.
        put(telephony, "implementation", manager.getClass().getSimpleName());
        try {
            put(telephony, "phoneCount", manager.getPhoneCount());
        } catch (Exception e) {
            put(telephony, "phoneCount", error(e));
        }
        boolean dual = false;
        try {
            dual = manager.hasDualInterface();
            put(telephony, "hasDualInterface", dual);
        } catch (Exception e) {
            put(telephony, "hasDualInterface", error(e));
        }
        try {
            TelephonyManager platform = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (platform != null) {
                // TelephonyManager.getPhoneCount exists only from API 23, so on older releases the
                // platformPhoneCount key is left out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    put(telephony, "platformPhoneCount", platform.getPhoneCount());
                }
                // These are the raw int constants and operator code string of the platform
                // TelephonyManager, kept as they are for comparison with the compat manager's
                // answers.
                put(telephony, "simState", platform.getSimState());
                put(telephony, "phoneType", platform.getPhoneType());
                put(telephony, "networkOperator", platform.getNetworkOperator());
            }
        } catch (Exception e) {
            put(telephony, "platform", error(e));
        }

        JSONObject defaultSim = new JSONObject();
        // The three reads share one try block. If a later read throws, the keys already written
        // stay, and error is added beside them.
        try {
            put(defaultSim, "simOperator", manager.getSimOperator());
            put(defaultSim, "simOperatorName", manager.getSimOperatorName());
            describeSerial(context, defaultSim, manager.getSimSerialNumber());
        } catch (Exception e) {
            put(defaultSim, "error", error(e));
        }
        put(telephony, "defaultSim", defaultSim);

        JSONArray slots = new JSONArray();
        // Only slots 0 and 1 are probed. Each slot gets its own try block, so a failure on one
        // slot still leaves the other slot's entry in the array.
        for (int slot = 0; slot <= 1; slot++) {
            JSONObject slotInfo = new JSONObject();
            put(slotInfo, "slot", slot);
            try {
                // The sub id is fed back through getSlotIdForSubId as a round-trip check. A
                // consistent implementation gives, for example, slot 1 to sub id 3 and back to
                // slot 1, so slotForSubId equals slot.
                int subId = manager.getSubIdForSlot(slot);
                put(slotInfo, "subId", subId);
                put(slotInfo, "slotForSubId", manager.getSlotIdForSubId(subId));
                // Called with the sub id, as SimInfo.processSims and BalanceCodeDialService do.
                put(slotInfo, "simOperator", manager.getSimOperator(subId));
                put(slotInfo, "simOperatorName", manager.getSimOperatorName(subId));
                describeSerial(context, slotInfo, manager.getSimSerialNumber(subId));
                // This reads the serial by slot rather than by sub id. Only a boolean is stored,
                // so the report shows whether the two lookups disagree on whether a serial is
                // available.
                put(slotInfo, "serialForSlotRead", notEmpty(manager.getSimSerialNumberForSlot(slot)));
            } catch (Exception e) {
                put(slotInfo, "error", error(e));
            }
            slots.put(slotInfo);
        }
        put(telephony, "slots", slots);
        return telephony;
    }

    /**
     * Whether a serial was read, and the service and circle the app stored for that SIM.
     */
    private static void describeSerial(Context context, JSONObject target, String serial) {
        // When no serial was read, simInfoKnown, service and circle are all left out, so only
        // serialRead appears.
        put(target, "serialRead", notEmpty(serial));
        if (notEmpty(serial)) {
            SimInfo simInfo = SimInfo.fromSimSerial(serial, context);
            put(target, "simInfoKnown", simInfo != null);
            if (simInfo != null) {
                // The enum name() is stored. A null service or circle becomes JSON null through
                // put, so the key is still present.
                put(target, "service", simInfo.getService() != null ? simInfo.getService().name() : null);
                put(target, "circle", simInfo.getCircle() != null ? simInfo.getCircle().name() : null);
            }
        }
    }

    private static JSONObject getSimTable(Context context) {
        JSONObject simTable = new JSONObject();
        // The subscription-table lookup is the non-reflection path of DualSimManager. Each slot's
        // result or error goes under the same subIdForSlot key, so the two paths line up with the
        // reflection section.
        DualSimManager dualSimManager = DualSimManager.getInstance(context);
        for (int slot = 0; slot <= 1; slot++) {
            try {
                put(simTable, "subIdForSlot" + slot, dualSimManager.getSimSubIdForSlotId(slot));
            } catch (Exception e) {
                put(simTable, "subIdForSlot" + slot, error(e));
            }
        }
        return simTable;
    }

    private static JSONObject getReflection(Context context) {
        JSONObject reflection = new JSONObject();
        JSONObject classes = new JSONObject();
        for (String className : DUAL_SIM_CLASSES) {
            put(classes, className, ReflectionHelper.isClassExist(className));
        }
        put(reflection, "classes", classes);
        DualSimManager dualSimManager = DualSimManager.getInstance(context);
        for (int slot = 0; slot <= 1; slot++) {
            try {
                int subId = dualSimManager.getSimSubIdUsingReflection(slot);
                put(reflection, "subIdForSlot" + slot, subId);
                // The reverse lookup is added only when the sub id is not -99. Its key includes
                // the sub id itself, as in "slotForSubId5". A throw is recorded under "slot0" or
                // "slot1", not under the subIdForSlot key.
                if (subId != -99) {
                    put(reflection, "slotForSubId" + subId, dualSimManager.getSimSlotIdUsingReflection(subId));
                }
            } catch (Exception e) {
                put(reflection, "slot" + slot, error(e));
            }
        }
        return reflection;
    }

    private static JSONObject getData(Context context) {
        JSONObject data = new JSONObject();
        try {
            put(data, "activeDataSim", CompatDataHelper.getDefaultDataManager(context).getActiveDataSim());
        } catch (Exception e) {
            put(data, "activeDataSim", error(e));
        }
        // Settings.Global is available from API 17. getInt returns the default -1 when the setting
        // does not exist, which is different from a stored 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                put(data, "multiSimDataCall", Settings.Global.getInt(context.getContentResolver(), "multi_sim_data_call", -1));
            } catch (Exception e) {
                put(data, "multiSimDataCall", error(e));
            }
        }
        return data;
    }

    private static JSONObject getSms(Context context) {
        JSONObject sms = new JSONObject();
        // This is a named prefs file, separate from the default prefs that getLiveBalancePrefs
        // reads.
        SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        // The extras of the first SMS broadcast, saved by CompatSmsManager.getSlotInfoForSms.
        String smsBroadcast = prefs.getString("smsBroadcast", "");
        // The empty-string default stands for "nothing saved", and in that case the key is
        // omitted.
        if (!smsBroadcast.isEmpty()) {
            put(sms, "smsBroadcast", smsBroadcast);
        }
        put(sms, "isSmsBroadcastAvailable", prefs.getBoolean("isSmsBroadcastAvailable", false));

        // The inbox is queried only when READ_SMS is granted. Otherwise inboxColumns is absent
        // rather than reported as an error. Only the column names are read, never any rows.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                cursor = SmsInbox.getCursor(context, "callerDeviceInfoHelper");
                if (cursor != null) {
                    JSONArray columns = new JSONArray();
                    for (String column : cursor.getColumnNames()) {
                        columns.put(column);
                    }
                    put(sms, "inboxColumns", columns);
                }
            } catch (Exception e) {
                put(sms, "inboxColumns", error(e));
            } finally {
                // The finally block closes the cursor even when getColumnNames or a JSON step
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sms;
    }

    /**
     * The attribution state of the live balance; the dialled number is left out.
     */
    private static JSONObject getLiveBalancePrefs(Context context) {
        JSONObject liveBalance = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This flag comes from the default prefs, while isSmsBroadcastAvailable comes from the
        // named prefs file.
        put(liveBalance, "isCallBroadcastAvailable", prefs.getBoolean("isCallBroadcastAvailable", false));
        // The report keys are the pref keys themselves. The defaults (false, -1, 0) match those
        // UssdAccessibilityService.processUssdInfo uses, so a missing pref shows the same value
        // attribution would see.
        put(liveBalance, LiveBalanceConstants.PREF_IS_BALANCE_SELF_CHECK,
                prefs.getBoolean(LiveBalanceConstants.PREF_IS_BALANCE_SELF_CHECK, false));
        put(liveBalance, LiveBalanceConstants.PREF_SELF_CHECK_SLOT_ID,
                prefs.getInt(LiveBalanceConstants.PREF_SELF_CHECK_SLOT_ID, -1));
        put(liveBalance, LiveBalanceConstants.PREF_SELF_CHECK_SUB_ID,
                prefs.getInt(LiveBalanceConstants.PREF_SELF_CHECK_SUB_ID, -1));
        put(liveBalance, LiveBalanceConstants.PREF_SELF_CHECK_TIME,
                prefs.getLong(LiveBalanceConstants.PREF_SELF_CHECK_TIME, 0));
        put(liveBalance, LiveBalanceConstants.PREF_IS_OUTGOING,
                prefs.getBoolean(LiveBalanceConstants.PREF_IS_OUTGOING, false));
        put(liveBalance, LiveBalanceConstants.SUB_ID, prefs.getInt(LiveBalanceConstants.SUB_ID, -1));
        put(liveBalance, LiveBalanceConstants.PREF_CALL_END_TIME,
                prefs.getLong(LiveBalanceConstants.PREF_CALL_END_TIME, 0));
        put(liveBalance, LiveBalanceConstants.PREF_IS_DATA_USAGE,
                prefs.getBoolean(LiveBalanceConstants.PREF_IS_DATA_USAGE, false));
        put(liveBalance, LiveBalanceConstants.PREF_DATA_SLOT_ID,
                prefs.getInt(LiveBalanceConstants.PREF_DATA_SLOT_ID, -1));
        put(liveBalance, LiveBalanceConstants.PREF_DATA_SUB_ID,
                prefs.getInt(LiveBalanceConstants.PREF_DATA_SUB_ID, -1));
        put(liveBalance, LiveBalanceConstants.PREF_DATA_SESSION_END_TIME,
                prefs.getLong(LiveBalanceConstants.PREF_DATA_SESSION_END_TIME, 0));
        return liveBalance;
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Only the exception's class name is stored, for example "error: SecurityException", without
     * its message.
     */
    private static String error(Exception e) {
        return "error: " + e.getClass().getSimpleName();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // A null value passed to org.json's put removes the key, so null is mapped to
            // JSONObject.NULL. That keeps the key in the report with a JSON null value.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // Only a non-finite number is refused; the key is left out.
        }
    }
}
