/*
 * Keeps a per-SIM record (service, circle, operator codes and the latest main, data and SMS
 * balances) in app preferences and reports SIM details to analytics. processSims is the entry
 * point for discovery: it reads each slot's serial through CompatTelephonyManager, hashes it with
 * getKey, and creates and saves a record only for serials not yet stored. Every reader and writer
 * here parses the same "st" JSON string, edits one entry and writes the whole string back. save,
 * updateCircle and updateBalance each read and rewrite that string without locking, so a later
 * write can replace an earlier one.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.BalanceInfo;
import in.sydavel.android.multisimlib.BalanceType;
import in.sydavel.android.multisimlib.BalanceUnit;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of one SIM as stored on the device. All profiles live in one JSON object saved under
 * "st" in the "in.sydavel.android.prefs" preferences, keyed by the simId that getKey derives from
 * the serial, so the raw serial itself is never stored.
 */
public class SimInfo {

    /**
     * Two values for updateCircle's source argument; whatever string is passed becomes the first
     * segment of the label that reportCircleLookupUpdateToGA sends.
     */
    public static final String CIRCLE_UPDATE_SOURCE_USER = "user";
    public static final String CIRCLE_UPDATE_SOURCE_LOCATION = "location";
    /**
     * JSON field names inside one SIM entry; the public balance field names are the keys of the
     * nested balance objects written by updateBalance and read by getSimInfo.
     */
    private static final String ATTR_SERVICE = "service";
    private static final String ATTR_CIRCLE = "circle";
    private static final String ATTR_SIM_OPERATOR = "simOperator";
    private static final String ATTR_SIM_OPERATOR_NAME = "simOperatorName";
    private static final String ATTR_MAIN_BALANCE_INFO = "mainBalanceInfo";
    private static final String ATTR_DATA_BALANCE_INFO = "dataBalanceInfo";
    private static final String ATTR_SMS_BALANCE_INFO = "smsBalanceInfo";
    public static final String ATTR_BALANCE_INFO_FILED_LAST_UPDATED = "lastUpdated";
    public static final String ATTR_BALANCE_INFO_FILED_BALANCE_TYPE = "balanceType";
    public static final String ATTR_BALANCE_INFO_FILED_BALANCE_UNIT = "balanceUnit";
    public static final String ATTR_BALANCE_INFO_FILED_BALANCE = "balance";

    /**
     * Stays null when SimUtil could not resolve a service; processSims never saves a new record in
     * that case.
     */
    private ServiceEnum service;
    private CircleEnum circle;
    /**
     * The three balance fields are filled only by getSimInfo from stored JSON; records built in
     * processSims leave them null.
     */
    private BalanceInfo mainBalanceInfo;
    private BalanceInfo dataBalanceInfo;
    private BalanceInfo smsBalanceInfo;
    private String simOperator;
    private String simOperatorName;

    /**
     * The getKey hash of the serial, used as the entry's key in the "st" object.
     */
    private String simId;

    /**
     * Runs only when getPhoneCount is non-zero; a phone count of 0 leaves preferences and
     * analytics untouched.
     */
    public static void processSims(Context context) {
        CompatTelephonyManager mgr = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        int phones = mgr.getPhoneCount();
        boolean newSimFound = false;

        if (phones != 0) {
            if (mgr.hasDualInterface()) {
                // Checks exactly slots 0 and 1, resolving each slot to a subscription id before
                // reading its serial.
                for (int i = 0; i <= 1; i++) {
                    int subid = mgr.getSubIdForSlot(i);
                    String simSerial = mgr.getSimSerialNumber(subid);

                    if (simSerial != null && !simSerial.isEmpty()) {
                        SimInfo simInfo = fromSimSerial(simSerial, context);
                        // A null result means no entry exists yet for this serial's hash, so a
                        // stored SIM is never rebuilt or reported again.
                        if (simInfo == null) {
                            simInfo = new SimInfo();
                            simInfo.simOperator = mgr.getSimOperator(subid);
                            simInfo.simOperatorName = mgr.getSimOperatorName(subid);
                            simInfo.simId = getKey(simSerial);
                            SimUtil simUtil = SimUtil.getInstance(context);
                            simInfo.service = simUtil.getService(i);

                            // A slot whose service cannot be resolved is skipped without saving,
                            // and the other slot is still checked.
                            if (simInfo.service == null) {
                                continue;
                            }
                            simInfo.circle = simUtil.getCircle(i);
                            simInfo.save(simInfo, context);

                            // The event goes out once per newly saved SIM, so two new SIMs in a
                            // dual phone produce two events.
                            reportSimChangeEvent(context, simInfo.getService(), simInfo.getCircle());
                            newSimFound = true;
                        }
                    }
                }
            } else {
                // Single-interface phones expose one serial with no slot or subscription id.
                String simSerial = mgr.getSimSerialNumber();
                if (simSerial != null && !simSerial.isEmpty()) {
                    SimInfo simInfo = fromSimSerial(simSerial, context);
                    if (simInfo == null) {
                        simInfo = new SimInfo();
                        simInfo.simOperator = mgr.getSimOperator();
                        simInfo.simOperatorName = mgr.getSimOperatorName();
                        simInfo.simId = getKey(simSerial);
                        SimUtil simUtil = SimUtil.getInstance(context);
                        simInfo.service = simUtil.getService();

                        if (simInfo.service == null) {
                            // Returns early, so neither the "fssvr" flag nor reportInstalledSims
                            // runs for this call.
                            return;
                        }
                        simInfo.circle = simUtil.getCircle();
                        simInfo.save(simInfo, context);

                        reportSimChangeEvent(context, simInfo.getService(), simInfo.getCircle());
                        newSimFound = true;
                    }
                }
            }
            // The flag and the user-property report run once per call, after all slots are
            // handled, and only if at least one record was added.
            if (newSimFound){
                context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putBoolean("fssvr", true).apply();
                reportInstalledSims(context);
            }
        }
    }

    /**
     * Looks up by the hash of the serial, matching how processSims keyed the entry; returns null
     * when no entry exists.
     */
    public static SimInfo fromSimSerial(String simSerial, Context context) {
        String simId = getKey(simSerial);
        return getSimInfo(simId, context);
    }

    /**
     * For callers that already hold the hashed key, such as one returned by getSim1Key or
     * getSim2Key.
     */
    public static SimInfo fromSimId(String simId, Context context) {
        return getSimInfo(simId, context);
    }

    /**
     * Rebuilds a SimInfo from the stored entry, or returns null when "st" is absent, the key is
     * missing or the JSON fails to parse.
     */
    private static SimInfo getSimInfo(String simId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String sim_totals = preferences.getString("st", null);

        if (sim_totals != null) {
            try {
                JSONObject json = new JSONObject(sim_totals);

                if (json.has(simId)) {
                    JSONObject infoJson = (JSONObject) json.get(simId);
                    SimInfo simInfo = new SimInfo();
                    simInfo.simId = new String(simId);
                    // optString returns "" for a missing key, so empty and absent fields both
                    // leave the matching field null. A stored name that matches no enum constant
                    // makes valueOf throw IllegalArgumentException, which the JSONException catch
                    // below does not handle.
                    if (!infoJson.optString(ATTR_SERVICE).isEmpty()) {
                        simInfo.service = ServiceEnum.valueOf(infoJson.getString(ATTR_SERVICE));
                    }

                    if (!infoJson.optString(ATTR_CIRCLE).isEmpty()) {
                        simInfo.circle = CircleEnum.valueOf(infoJson.getString(ATTR_CIRCLE));
                    }

                    if (!infoJson.optString(ATTR_SIM_OPERATOR).isEmpty()) {
                        simInfo.simOperator = infoJson.getString(ATTR_SIM_OPERATOR);
                    }
                    if (!infoJson.optString(ATTR_SIM_OPERATOR_NAME).isEmpty()) {
                        simInfo.simOperatorName = infoJson.getString(ATTR_SIM_OPERATOR_NAME);
                    }

                    // isNull is true for a missing key as well as a JSON null, so a SIM with no
                    // saved balance of this kind keeps a null BalanceInfo.
                    if (!infoJson.isNull(ATTR_MAIN_BALANCE_INFO)) {
                        JSONObject balanceInfoJson = infoJson.getJSONObject(ATTR_MAIN_BALANCE_INFO);
                        BalanceInfo mainBalInfo = new BalanceInfo();
                        // Each balance object must carry all four fields; a missing one throws
                        // JSONException, which is caught below and turns the whole lookup into
                        // null.
                        mainBalInfo.setBalance(balanceInfoJson.getDouble(ATTR_BALANCE_INFO_FILED_BALANCE));
                        mainBalInfo.setBalanceType(BalanceType.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE)));
                        mainBalInfo.setBalanceUnit(BalanceUnit.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT)));
                        mainBalInfo.setLastUpdated(balanceInfoJson.getLong(ATTR_BALANCE_INFO_FILED_LAST_UPDATED));
                        simInfo.mainBalanceInfo = mainBalInfo;
                    }
                    if (!infoJson.isNull(ATTR_DATA_BALANCE_INFO)) {
                        JSONObject balanceInfoJson = infoJson.getJSONObject(ATTR_DATA_BALANCE_INFO);
                        BalanceInfo dataBalInfo = new BalanceInfo();
                        dataBalInfo.setBalance(balanceInfoJson.getDouble(ATTR_BALANCE_INFO_FILED_BALANCE));
                        dataBalInfo.setBalanceType(BalanceType.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE)));
                        dataBalInfo.setBalanceUnit(BalanceUnit.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT)));
                        dataBalInfo.setLastUpdated(balanceInfoJson.getLong(ATTR_BALANCE_INFO_FILED_LAST_UPDATED));
                        simInfo.dataBalanceInfo = dataBalInfo;
                    }
                    if (!infoJson.isNull(ATTR_SMS_BALANCE_INFO)) {
                        JSONObject balanceInfoJson = infoJson.getJSONObject(ATTR_SMS_BALANCE_INFO);
                        BalanceInfo smsBalInfo = new BalanceInfo();
                        smsBalInfo.setBalance(balanceInfoJson.getDouble(ATTR_BALANCE_INFO_FILED_BALANCE));
                        smsBalInfo.setBalanceType(BalanceType.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE)));
                        smsBalInfo.setBalanceUnit(BalanceUnit.valueOf(balanceInfoJson.getString(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT)));
                        smsBalInfo.setLastUpdated(balanceInfoJson.getLong(ATTR_BALANCE_INFO_FILED_LAST_UPDATED));
                        simInfo.smsBalanceInfo = smsBalInfo;
                    }
                    return simInfo;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the record passed as simInfo, not this instance, into the shared "st" object,
     * creating that object on first use.
     */
    public void save(SimInfo simInfo, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        String sim_totals = preferences.getString("st", null);
        try {
            JSONObject json = (sim_totals != null ? new JSONObject(sim_totals) : new JSONObject());
            // The entry is rebuilt from scratch, so balance objects stored earlier under this
            // simId are not copied into the new entry and are lost when it replaces the old one.
            JSONObject infoJson = new JSONObject();

            if (simInfo.service != null) {
                infoJson.put(ATTR_SERVICE, simInfo.service.name());
            } else {
                // org.json's put with a null value removes the key, so null fields are simply
                // absent from the entry; getSimInfo's optString checks read that back as null.
                infoJson.put(ATTR_SERVICE, null);
            }

            if (simInfo.circle != null) {
                infoJson.put(ATTR_CIRCLE, simInfo.circle.name());
            } else {
                infoJson.put(ATTR_CIRCLE, null);
            }

            if (simInfo.simOperator != null) {
                infoJson.put(ATTR_SIM_OPERATOR, simInfo.simOperator);
            } else {
                infoJson.put(ATTR_SIM_OPERATOR, null);
            }

            if (simInfo.simOperatorName != null) {
                infoJson.put(ATTR_SIM_OPERATOR_NAME, simInfo.simOperatorName);
            } else {
                infoJson.put(ATTR_SIM_OPERATOR_NAME, null);
            }
            // An existing entry with the same simId is replaced; entries for other SIMs in the
            // object are kept.
            json.put(simInfo.simId, infoJson);
            edit.putString("st", String.valueOf(json));
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the serial's bytes (platform default charset) with MD5 and Base64-encodes the 16-byte
     * digest URL-safe without line breaks. 16 bytes give 6 groups of 4 characters, so every key is
     * 24 characters, ending in "==" because padding is kept.
     */
    public static String getKey(String simSerial) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(simSerial.getBytes());
            return Base64.encodeToString(m.digest(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public String getSimId() {
        return simId;
    }

    public ServiceEnum getService() {
        return service;
    }

    public CircleEnum getCircle() {
        return circle;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSimOperator() {
        return simOperator;
    }

    /**
     * Changes only the circle of an entry that already exists; with no "st" data or no entry for
     * simId, nothing is written or reported.
     */
    public static void updateCircle(Context context, String simId, CircleEnum circle, String source) {
        SharedPreferences preferences = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        String sim_totals = preferences.getString("st", null);

        if (sim_totals == null)
            return;

        try {
            JSONObject json = new JSONObject(sim_totals);
            if (json.has(simId)) {
                JSONObject simInfo = (JSONObject) json.get(simId);
                simInfo.put(ATTR_CIRCLE, circle.name());
                edit.putString("st", String.valueOf(json));
                edit.apply();

                // Reports the modified entry object, so the label carries the new circle.
                reportCircleLookupUpdateToGA(context, simInfo, source);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds "source|operator|operatorName|circle" from the stored entry and sends it as a
     * "Debug"/"NewLookup" event.
     */
    private static void reportCircleLookupUpdateToGA(Context context, JSONObject simInfo, String source) {
        try {
            // getString throws when the key is absent, and save leaves out null operators, so
            // entries without an operator or operator name fall into the catch and send nothing.
            String operator = simInfo.getString(ATTR_SIM_OPERATOR);
            if (operator == null || operator.isEmpty())
                return;

            String simCircle = String.format("%s|%s|%s|%s", source, operator, simInfo.getString(ATTR_SIM_OPERATOR_NAME), simInfo.getString(ATTR_CIRCLE));
            ((MyApplication) context.getApplicationContext()).trackEvent("Debug", "NewLookup", simCircle, null);
        } catch (Exception e) {
        }
    }


    /**
     * Publishes service and circle names of the SIMs currently inserted as analytics user
     * properties, reading them from stored records rather than from SimUtil.
     */
    public static void reportInstalledSims(Context context) {

        CompatTelephonyManager mgr = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        // Empty strings mark "no value"; properties are set only for non-empty values, so a
        // missing SIM or field leaves any earlier property value unchanged.
        String sim1Service = "";
        String sim2Service = "";
        String sim1Circle = "";
        String sim2Circle = "";
        // Single-interface phones report through the sim1 properties only; the sim2 values stay
        // empty.
        if (CompatTelephonyHelper.getDefaultTelephonyManager(context).hasDualInterface() == false) {
            String simSerial = mgr.getSimSerialNumber();
            if (simSerial != null && !simSerial.equals("")) {
                String simId = getKey(simSerial);
                if (simId != null && !simId.equals("")) {
                    SimInfo simInfo = getSimInfo(simId, context);
                    if (simInfo != null) {
                        if (simInfo.service != null) {
                            sim1Service = simInfo.service.name();
                        }
                        if (simInfo.circle != null) {
                            sim1Circle = simInfo.circle.name();
                        }
                    }
                }
            }
        } else {
            // Slot 0 maps to the sim1 properties and slot 1 to sim2. An unstored serial leaves
            // that slot's values empty.
            int subid = mgr.getSubIdForSlot(0);
            String simSerial = mgr.getSimSerialNumber(subid);
            if (simSerial != null && !simSerial.equals("")) {
                String simId = getKey(simSerial);
                if (simId != null && !simId.equals("")) {
                    SimInfo simInfo = getSimInfo(simId, context);
                    if (simInfo != null) {
                        if (simInfo.service != null) {
                            sim1Service = simInfo.service.name();
                        }
                        if (simInfo.circle != null) {
                            sim1Circle = simInfo.circle.name();
                        }
                    }
                }
            }
            subid = mgr.getSubIdForSlot(1);
            simSerial = mgr.getSimSerialNumber(subid);
            if (simSerial != null && !simSerial.equals("")) {
                String simId = getKey(simSerial);
                if (simId != null && !simId.equals("")) {
                    SimInfo simInfo = getSimInfo(simId, context);
                    if (simInfo != null) {
                        if (simInfo.service != null) {
                            sim2Service = simInfo.service.name();
                        }
                        if (simInfo.circle != null) {
                            sim2Circle = simInfo.circle.name();
                        }
                    }
                }
            }
        }

        if(sim1Service.equals("") == false) {
            FirebaseAnalytics.getInstance(context).setUserProperty("sim1_service", sim1Service);
        }

        if(sim2Service.equals("") == false) {
            FirebaseAnalytics.getInstance(context).setUserProperty("sim2_service", sim2Service);
        }

        if(sim1Circle.equals("") == false) {
            FirebaseAnalytics.getInstance(context).setUserProperty("sim1_circle", sim1Circle);
        }

        if(sim2Circle.equals("") == false) {
            FirebaseAnalytics.getInstance(context).setUserProperty("sim2_circle", sim2Circle);
        }
    }

    /**
     * Builds the label from the service name, then "-" and the circle's short name; a null circle
     * gives just the service name, and both null give an empty label.
     */
    private static void reportSimChangeEvent(Context context, ServiceEnum service, CircleEnum circle) {
        StringBuilder serviceCircle = new StringBuilder("");
        if (service != null) {
            serviceCircle.append(service.name());
        }

        if (circle != null) {
            serviceCircle.append("-" + circle.getShortName());
        }

        ((MyApplication) context.getApplicationContext()).trackEvent("User", "SIM", serviceCircle.toString(), null);
    }

    /**
     * Returns the hashed key for slot 0, or null when there is no valid subscription id or serial.
     * This uses getPhoneCount() == 2 to pick the dual path, while processSims uses
     * hasDualInterface.
     */
    public static String getSim1Key(Context aCtx) {
        String simId = null;
        if (CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getPhoneCount() == 2) {
            int subid = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSubIdForSlot(0);
            // A negative subscription id means no subscription was found for slot 0, so the serial
            // is not read and null is returned.
            if (subid > -1) {
                String simSerial = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSimSerialNumber(subid);
                if (simSerial != null && !simSerial.equals("")) {
                    simId = getKey(simSerial);
                }
            }
        } else {
            String simSerial = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSimSerialNumber();
            // On phones not reporting two phones, the default serial is hashed; a null serial
            // returns null through getKey's catch.
            simId = getKey(simSerial);
        }
        return simId;
    }

    /**
     * Mirrors getSim1Key for slot 1. On phones not reporting two phones it hashes the same default
     * serial, so it returns the same key as getSim1Key.
     */
    public static String getSim2Key(Context aCtx) {
        String simId = null;
        if (CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getPhoneCount() == 2) {
            int subid = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSubIdForSlot(1);
            if (subid > -1) {
                String simSerial = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSimSerialNumber(subid);
                if (simSerial != null && !simSerial.equals("")) {
                    simId = getKey(simSerial);
                }
            }
        } else {
            String simSerial = CompatTelephonyHelper.getDefaultTelephonyManager(aCtx).getSimSerialNumber();
            simId = getKey(simSerial);
        }
        return simId;
    }

    /**
     * Looks up the stored record for the default serial; null when the serial is empty or the SIM
     * was never saved.
     */
    public static SimInfo fromSlot(Context context) {
        CompatTelephonyManager mgr = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        String simSerial = mgr.getSimSerialNumber();
        if (simSerial != null && !simSerial.isEmpty()) {
            return fromSimSerial(simSerial, context);
        }
        return null;
    }

    /**
     * Same lookup for a given slot index, resolved to a subscription id first; unlike getSim1Key,
     * no check on the subscription id is made here.
     */
    public static SimInfo fromSlot(int slot, Context context) {
        CompatTelephonyManager mgr = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        String simSerial = mgr.getSimSerialNumber(mgr.getSubIdForSlot(slot));
        if (simSerial != null && !simSerial.isEmpty()) {
            return fromSimSerial(simSerial, context);
        }
        return null;
    }

    /**
     * Stores one balance into the entry for simId, choosing the nested key from the balance type:
     * DATA, MAIN or SMS. Other fields of the entry are kept.
     */
    public static void updateBalance(Context context, BalanceInfo updatedBal, String simId) {
        SharedPreferences preferences = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        String sim_totals = preferences.getString("st", null);
        if (sim_totals != null) {

            try {
                JSONObject json = new JSONObject(sim_totals);
                if (json.has(simId)) {
                    JSONObject infoJson = (JSONObject) json.get(simId);
                    // The three type checks are independent, and exactly one can match. A type
                    // outside these three leaves the entry's balances as they were, though the
                    // string is still rewritten.
                    if (updatedBal.getBalanceType().equals(BalanceType.DATA)) {
                        JSONObject balJson = new JSONObject();
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE, updatedBal.getBalance());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT, updatedBal.getBalanceUnit());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE, updatedBal.getBalanceType());
                        // lastUpdated is stored as given; getSimInfo reads it back with getLong
                        // and the other fields with getDouble and valueOf.
                        balJson.put(ATTR_BALANCE_INFO_FILED_LAST_UPDATED, updatedBal.getLastUpdated());
                        infoJson.put(ATTR_DATA_BALANCE_INFO, balJson);
                    }
                    if (updatedBal.getBalanceType().equals(BalanceType.MAIN)) {
                        JSONObject balJson = new JSONObject();
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE, updatedBal.getBalance());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT, updatedBal.getBalanceUnit());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE, updatedBal.getBalanceType());
                        balJson.put(ATTR_BALANCE_INFO_FILED_LAST_UPDATED, updatedBal.getLastUpdated());
                        infoJson.put(ATTR_MAIN_BALANCE_INFO, balJson);
                    }
                    if (updatedBal.getBalanceType().equals(BalanceType.SMS)) {
                        JSONObject balJson = new JSONObject();
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE, updatedBal.getBalance());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_UNIT, updatedBal.getBalanceUnit());
                        balJson.put(ATTR_BALANCE_INFO_FILED_BALANCE_TYPE, updatedBal.getBalanceType());
                        balJson.put(ATTR_BALANCE_INFO_FILED_LAST_UPDATED, updatedBal.getLastUpdated());
                        infoJson.put(ATTR_SMS_BALANCE_INFO, balJson);
                    }
                    // Because infoJson is the same object held by json, this put only reassigns
                    // the same entry; the write that persists it is the putString below.
                    json.put(simId, infoJson);
                    edit.putString("st", String.valueOf(json));
                    edit.apply();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * The balance getters return null unless this instance came from getSimInfo and the entry held
     * that balance kind.
     */
    public BalanceInfo getMainBalanceInfo() {
        return mainBalanceInfo;
    }

    public BalanceInfo getDataBalanceInfo() {
        return dataBalanceInfo;
    }

    public BalanceInfo getSmsBalanceInfo() {
        return smsBalanceInfo;
    }

}
