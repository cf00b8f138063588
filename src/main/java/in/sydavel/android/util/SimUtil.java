/*
 * Resolves a SIM's operator service and circle, per slot or for the default SIM, from
 * pipe-separated lookup tables. Each table is read from Firebase Remote Config, Base64-decoded and
 * decrypted through CryptoUtil. getCircle first gets the service from the operator name via
 * getService, then keeps the MCC/MNC table rows for the padded operator code and picks the row
 * whose service column matches. If no row matches, it falls back to the other slot's stored
 * SimInfo or to LocationUtil. Table and other-slot results are cached in two maps held by a lazily
 * created singleton.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.CompatSmsHelper;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.SlotInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimUtil {
    private static final String LOG_TAG = "SimUtil";
    private static final boolean DEBUG = false;

    private Context mContext;
    /**
     * Created on the first getInstance call; the context passed then is kept for the life of the
     * process.
     */
    private static SimUtil simUtil;

    private CompatTelephonyManager compatTelephonyManager;

    /**
     * Padded MCC+MNC to circle. Filled only on a table hit or an other-slot hit, so circles found
     * by location are looked up again on every call.
     */
    private Map<String, CircleEnum> mOperatorToCircleMap = new HashMap<>();
    /**
     * Raw operator name to service. Misses are not stored, so every miss decrypts and scans the
     * table again.
     */
    private Map<String, ServiceEnum> mOperatorNameToServiceMap = new HashMap<>();

    private SimUtil(Context context) {
        this.mContext = context;
        compatTelephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(context);
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static SimUtil getInstance(Context context) {
        if (simUtil == null) {
            simUtil = new SimUtil(context);
        }
        return simUtil;
    }

    /**
     * The operator code and the service both come from the same slot's subscription id. The slot
     * is passed on so the fallback can inspect the other slot.
     */
    public CircleEnum getCircle(int slotId) {
        int subId = compatTelephonyManager.getSubIdForSlot(slotId);
        String simOperator = compatTelephonyManager.getSimOperator(subId);
        ServiceEnum service = getService(slotId);
        return getCircle(simOperator, service, slotId);
    }

    public ServiceEnum getService(int slotId) {
        int subId = compatTelephonyManager.getSubIdForSlot(slotId);
        String simOperatorName = compatTelephonyManager.getSimOperatorName(subId);
        return getService(simOperatorName);
    }

    /**
     * Passes -1 as the slot, so a dual-slot fallback treats slot 0 as the other slot.
     */
    public CircleEnum getCircle() {
        String simOperator = compatTelephonyManager.getSimOperator();
        ServiceEnum service = getService();
        return getCircle(simOperator, service, -1);
    }

    public ServiceEnum getService() {
        String simOperatorName = compatTelephonyManager.getSimOperatorName();
        return getService(simOperatorName);
    }

    /**
     * Resolution order is: cache, then MCC/MNC table, then the other slot's SimInfo, then
     * location. Null means every step failed.
     */
    public CircleEnum getCircle(String simOperator, ServiceEnum service, int slotId) {
        // The MCC takes three characters and at least one MNC character is needed, so shorter
        // codes cannot be split.
        if (simOperator == null || simOperator.length() < 4) {
            return null;
        }

        // we need to pad mnc with zeros at the beginning.
        String paddedOperator = simOperator;
        // Example: "40410" becomes "404010"; codes of six characters or more are left as they are.
        if (simOperator.length() < 6) {
            paddedOperator = getPaddedOperator(simOperator);
        }

        if (mOperatorToCircleMap.containsKey(paddedOperator)) {
            return mOperatorToCircleMap.get(paddedOperator);
        }

        //get lookup table details
        byte[] mccMncBytes = FirebaseRemoteConfig.getInstance().getString("mcc_lookup").getBytes();
        String mccMncData = CryptoUtil.decrypt(Base64.decode(mccMncBytes, Base64.DEFAULT));

        // The event is only tracked and execution continues. With no data the loop below collects
        // no rows, and resolution moves on to the fallbacks.
        if (mccMncData == null || mccMncData.isEmpty()) {
            String query = Build.MODEL + "|" + Build.VERSION.RELEASE+ "|" + Build.VERSION.SDK_INT;
            ((MyApplication) mContext.getApplicationContext()).trackEvent("Error", "mccMncDataNull", query, null);
        }

        List<String> matchedLine = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringReader(mccMncData));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Columns are separated by '|' with optional surrounding spaces. Column 0 is the
                // MCC+MNC code, column 1 the service name and column 2 the circle name.
                String[] argsFromLine = line.split(" *\\| *");
                if (hasMatch(argsFromLine, paddedOperator)) {
                    matchedLine.add(line);
                } else if (Integer.valueOf(argsFromLine[0]) > Integer.valueOf(paddedOperator)) {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        CircleEnum circle = null;
        // One code can have several rows, one per service; findCircle picks the row for this
        // service.
        if ((circle = findCircle(matchedLine, service)) != null) {
            mOperatorToCircleMap.put(paddedOperator, circle);
            return circle;
        } else {
            //report that we couldn't find the circle for given mcc and mnc
            String val = String.format("%s->%s|%s", simOperator, paddedOperator, service);
            ((MyApplication) mContext.getApplicationContext()).trackEvent("MNCLookup", "CircleNotFound", val, null);
        }

        int phoneCount = compatTelephonyManager.getPhoneCount();
        if (phoneCount > 1) {
            // Slot 0 maps to 1, and any other value, including -1, maps to 0.
            int otherSlotId = slotId == 0 ? 1 : 0;
            int subId = compatTelephonyManager.getSubIdForSlot(otherSlotId);
            String serialNo = compatTelephonyManager.getSimSerialNumber(subId);
            SimInfo simInfo = SimInfo.fromSimSerial(serialNo, mContext);
            // The other slot's stored circle is cached under this operator code, so later calls
            // return it without rescanning.
            if (simInfo != null && (circle = simInfo.getCircle()) != null) {
                mOperatorToCircleMap.put(paddedOperator, circle);
                return circle;
            }
            // Location results are not cached.
            circle = getCircleUsingLocation(slotId);
            if (circle != null) {
                return circle;
            }
        } else if (phoneCount == 1) { //only one SIM slot is available
            // A single reported slot with a dual interface still needs the slot-specific serial.
            if (compatTelephonyManager.hasDualInterface()) { //dual interface phone
                circle = getCircleUsingLocation(slotId);
                if (circle != null) {
                    return circle;
                }
            } else {
                circle = getCircleUsingLocation();
                if (circle != null) {
                    return circle;
                }
            }
        }
        // Reached when the phone count is zero or every fallback returned null.
        return null;
    }

    /**
     * The caller guarantees at least four characters. Example: "4041" gives "404001" and "40410"
     * gives "404010".
     */
    private String getPaddedOperator(String mccMnc) {
        String mcc = mccMnc.substring(0, 3);
        String mnc = mccMnc.substring(3, mccMnc.length());
        StringBuilder mncPadded = new StringBuilder();

        if (mnc.length() == 1) {
            mncPadded.append("00" + mnc);
        } else if (mnc.length() == 2) {
            mncPadded.append("0" + mnc);
        } else {
            mncPadded.append(mnc);
        }
        return mcc + mncPadded;
    }

    private CircleEnum getCircleUsingLocation() {
        String serialNo = compatTelephonyManager.getSimSerialNumber();
        return LocationUtil.getCircleFromLocation(mContext, serialNo);
    }

    private CircleEnum getCircleUsingLocation(int simId) {
        int subId = compatTelephonyManager.getSubIdForSlot(simId);
        String serialNo = compatTelephonyManager.getSimSerialNumber(subId);
        return LocationUtil.getCircleFromLocation(mContext, serialNo);
    }
    
    /**
     * Splitting both codes after the third character makes this an exact match of the full code,
     * so six-character operators must match exactly.
     */
    private boolean hasMatch(String[] dataArray, String simOperator) {
        String mcc = dataArray[0].trim().substring(0, 3);
        String mnc = dataArray[0].trim().substring(3, dataArray[0].length());

        String mttMcc = simOperator.substring(0, 3);
        String mttMnc = simOperator.substring(3, simOperator.length()); 

        if (mcc.equals(mttMcc) && mnc.equals(mttMnc)) {
            return true;
        }
        return false;
    }


    /**
     * Returns the first row whose service column equals the enum name; a null service yields null.
     * A circle column that names no CircleEnum constant throws IllegalArgumentException out of
     * getCircle.
     */
    private CircleEnum findCircle(List<String> lines, ServiceEnum service) {
        for (String line : lines) {
            String[] dataArray = line.split(" *\\| *");
            if (service == null) {
                continue;
            }
            if (dataArray[1].equals(service.name())) {
                CircleEnum circle = CircleEnum.valueOf(dataArray[2]);
                return circle;
            }
        }
        return null;
    }


    /**
     * Column 0 of the op_name_lookup table is a ServiceEnum name and each later column is a regex
     * for operator names. The cache key is the raw name as passed in.
     */
    public ServiceEnum getService(String simOperatorName) {
        if (simOperatorName == null || simOperatorName.isEmpty()) {
            return null;
        }
        if (mOperatorNameToServiceMap.containsKey(simOperatorName)) {
            return mOperatorNameToServiceMap.get(simOperatorName);
        }

        BufferedReader reader = null;

        try {
            byte[] operatorBytes = FirebaseRemoteConfig.getInstance().getString("op_name_lookup").getBytes();
            String operatorData = CryptoUtil.decrypt(Base64.decode(operatorBytes, Base64.DEFAULT));

            reader = new BufferedReader(new StringReader(operatorData));
            String line = null;
            String[] dataArray;

            while ((line = reader.readLine()) != null) {
                dataArray = line.split(" *\\| *");

                if (findMatch(dataArray, simOperatorName)) {
                    ServiceEnum service = ServiceEnum.valueOf(dataArray[0]);
                    mOperatorNameToServiceMap.put(simOperatorName, service);
                    return service;
                }
            }
        } catch (Exception e) {
            // A failure returns null and nothing is cached. Failures include missing data, an
            // unknown enum name or an invalid pattern.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Each pattern is compiled on every call and must match the whole trimmed, lower-cased name.
     * Example: the pattern "abc.*" matches " ABC Net".
     */
    private boolean findMatch(String[] dataArray, String simOperatorName) {
        for (int i = 1; i < dataArray.length; i++) {
            Matcher ma = Pattern.compile(dataArray[i])
                .matcher(simOperatorName.trim().toLowerCase());
            if (ma.matches()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The bundle carries the SMS's slot or subscription data.
     */
    public String getSimId(Bundle bundle) {
        SlotInfo slotInfo = CompatSmsHelper.getDefaultSmsManager(mContext).getSlotInfoForSms(bundle);
        return slotInfo == null ? null : getSimId(slotInfo, "type_bundle");
    }

    public String getSimId(Cursor cursor) {
        SlotInfo slotInfo = CompatSmsHelper.getDefaultSmsManager(mContext).getSlotInfoForSms(cursor);
        return slotInfo == null ? null : getSimId(slotInfo, "type_cursor");
    }

    /**
     * SlotInfo holds either a slot index or a subscription id, with -1 meaning unknown. Unknown
     * values mostly fall back to the default SIM's serial.
     */
    private String getSimId(SlotInfo slotInfo, String type) {
        String simId = null;
        switch (slotInfo.getType()) {
            case SLOT_ID: {
                int simSlot = slotInfo.getSlotValue();
                if (simSlot == -1) {
                    reportIfApplicable();
                    simId = getSimSerialNo(compatTelephonyManager.getSimSerialNumber());
                } else {
                    int subId = compatTelephonyManager.getSubIdForSlot(simSlot);
                    // A slot with no active subscription also falls back to the default SIM.
                    if (subId == -1) {
                        reportIfApplicable();
                        simId = getSimSerialNo(compatTelephonyManager.getSimSerialNumber());
                    } else {
                        simId = getSimSerialNo(compatTelephonyManager.getSimSerialNumber(subId));
                    }
                }
                break;
            }
            case SUB_ID: {
                int simSubId = slotInfo.getSlotValue();
                if (simSubId == -1) {
                    // Bundles with an unknown subscription use the default SIM; cursors leave the
                    // id null.
                    switch (type) {
                    case "type_bundle":
                        reportIfApplicable();
                        simId = getSimSerialNo(compatTelephonyManager.getSimSerialNumber());
                        break;
                    case "type_cursor":
                        break;
                    }
                } else {
                    simId = getSimSerialNo(compatTelephonyManager.getSimSerialNumber(simSubId));
                }
                break;
            }
            default:
                break;
        }
        return simId;
    }

    private void reportIfApplicable() {
    }

    /**
     * A blank serial or a blank derived key both become null, so callers check a single "no SIM"
     * value.
     */
    private String getSimSerialNo(String serial) {
        String key = null;
        if (serial != null && serial.trim().length() != 0) {
            key = SimInfo.getKey(serial);
            if (key == null || key.trim().length() == 0) {
                key = null;
            }
        } else {
            key = null;
        }
        return key;
    }

    /**
     * The balance_check_codes table has columns for request, service, circle and code. This
     * returns the code of the first row matching all three. It returns null for null inputs,
     * missing data, no match or any failure.
     */
    public String getMainBalanceCheckCode(ServiceEnum service, CircleEnum circle, String request) {
        if (service == null || circle == null) {
            return null;
        }
        String code = null;

        BufferedReader reader = null;
        try {
            byte[] lookupBytes = FirebaseRemoteConfig.getInstance().getString("balance_check_codes").getBytes();
            String dataFromLookup = CryptoUtil.decrypt(Base64.decode(lookupBytes, Base64.DEFAULT));

            if (dataFromLookup == null || dataFromLookup.isEmpty()) {
                return code;
            }

            reader = new BufferedReader(new StringReader(dataFromLookup));

            String line = null;
            String[] dataArray;

            while((line = reader.readLine()) != null) {
                dataArray = line.split(" *\\| *");
                if (!dataArray[0].trim().equals(request)) {
                    continue;
                }
                String matchedOperator = dataArray[1].trim();
                if (service.name() != null && matchedOperator.equals(service.name())
                    && dataArray[2].equals(circle.name())) {
                    return dataArray[3];
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return code;
    }

    /**
     * Counts SIMs that have stored SimInfo, using a fresh telephony manager rather than the
     * singleton.
     */
    public static int getActualSimCountForView(Context context) {
        CompatTelephonyManager manager = CompatTelephonyHelper.getDefaultTelephonyManager(context);

        int phoneCount = manager.getPhoneCount();
        if (phoneCount == 2) {
            int subId1 = manager.getSubIdForSlot(0);
            SimInfo simInfo1 = SimInfo.fromSimSerial(manager.getSimSerialNumber(subId1), context);
            int subId2 = manager.getSubIdForSlot(1);
            SimInfo simInfo2 = SimInfo.fromSimSerial(manager.getSimSerialNumber(subId2), context);
            // With two slots, each slot counts once when its serial resolves to SimInfo.
            if (simInfo1 != null && simInfo2 != null) {
                return 2;
            } else if (simInfo1 == null && simInfo2 == null) {
                return 0;
            } else {
                return simInfo1 != null && simInfo2 == null
                    || simInfo1 == null && simInfo2 != null ? 1 : 0;
            }
        } else if (phoneCount == 1) {
            SimInfo simInfo = null;
            // Takes the first non-empty serial of slots 0 and 1, so the count is at most 1.
            if (manager.hasDualInterface()) {
                String serial1 = manager.getSimSerialNumber(manager.getSubIdForSlot(0));
                String serial2 = manager.getSimSerialNumber(manager.getSubIdForSlot(1));

                if (serial1 != null && !serial1.isEmpty()) {
                    simInfo = SimInfo.fromSimSerial(serial1, context);
                } else if (serial2 != null && !serial2.isEmpty()) {
                    simInfo = SimInfo.fromSimSerial(serial2, context);
                }
            } else {
                simInfo = SimInfo.fromSimSerial(manager.getSimSerialNumber(), context);
            }
            return simInfo != null ? 1 : 0;
        }
        return 0;
    }
}
