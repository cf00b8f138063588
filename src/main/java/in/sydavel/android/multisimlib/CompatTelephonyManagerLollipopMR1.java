/*
 * Answers multi-SIM questions (subscription counts, operator codes and names, SIM serials, slot
 * and subscription ids, the dial intent for a chosen SIM) on devices at API level 22 and above.
 * The constructor runs once and reads a reflection table from the "refm" asset. It probes every
 * slot each entry covers and keeps the entries that return non-empty strings, along with the
 * values they returned. Most queries go to SubscriptionManager first. When it has no answer or
 * throws, they fall back to the DualSimManager SIM table, then those probed reflection entries,
 * then the default TelephonyManager. The subscriptionManager field is fetched again by each method
 * that uses it, so no call order is needed after construction.
 */
package in.sydavel.android.multisimlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import in.sydavel.android.MyApplication;
import in.sydavel.android.util.SharedPref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * {@code CompatTelephonyManager} for Lollipop 5.1
 */
class CompatTelephonyManagerLollipopMR1 implements CompatTelephonyManager {
    /**
     * Tag reserved for logging; no shown code reads it.
     */
    private static final String LOG_TAG = "CompatTMMR1";
    private Context mContext;
    /**
     * Entries from the asset that returned a non-empty serial for at least one slot; filled only
     * by the constructor.
     */
    private HashSet<ReflectionInfo> simSerialInfo;
    /**
     * Operator-code entries that answered during the constructor's probe; getSimOperator iterates
     * them when SubscriptionInfo has no MCC.
     */
    private HashSet<ReflectionInfo> simOperatorInfo;
    /**
     * Operator-name entries that answered during the constructor's probe; getSimOperatorName
     * iterates them as a fallback.
     */
    private HashSet<ReflectionInfo> simOperatorNameInfo;
    /**
     * Every SIMSERIAL entry with an API version above 21, kept whether or not it returned a value.
     */
    private List<ReflectionInfo> simSerialReflectionMethods;
    /**
     * Distinct serials found while probing, plus the default SIM serial that getPhoneCount may
     * add; its size is getPhoneCount's fallback count.
     */
    private HashSet<String> simSerials;
    private HashSet<String> simOperators;
    private HashSet<String> simOperatorNames;
    private final boolean DEBUG = false;
    /**
     * Lower bound of the slot range being probed for the current asset entry; set per line in the
     * constructor.
     */
    private int startValue;
    /**
     * Inclusive upper bound of the slot range being probed for the current asset entry.
     */
    private int endValue;
    private SubscriptionManager subscriptionManager;

    /**
     * The application context is kept so later lookups do not hold an Activity.
     */
    public CompatTelephonyManagerLollipopMR1(Context context) {
        mContext = context.getApplicationContext();
        simSerialInfo = new HashSet<>();
        simOperatorInfo = new HashSet<>();
        simOperatorNameInfo = new HashSet<>();
        simSerials = new HashSet<>();
        simOperators = new HashSet<>();
        simOperatorNames = new HashSet<>();
        simSerialReflectionMethods = new ArrayList<>();
        if (simSerialInfo.isEmpty() || simOperatorInfo.isEmpty()) {
            BufferedReader reader = null;
            try {
                // Each line of the asset has nine pipe-separated fields: method type, accessor,
                // method name, slot min, slot max, slot value type, class name, method id and API
                // version.
                reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("refm")));

                String line;
                while ((line = reader.readLine()) != null) {
                    // The regex swallows spaces around each pipe, so "a | b|c" splits into "a",
                    // "b" and "c".
                    String[] fields = line.split(" *\\| *");
                    ReflectionInfo reflectionInfo = new ReflectionInfo();
                    // valueOf throws on an unknown type name, and a short line throws on the field
                    // index; either exception ends the read at the outer catch.
                    reflectionInfo.setMethodType(ReflectionInfo.MethodType.valueOf(fields[0].toUpperCase(Locale.US)));
                    reflectionInfo.setDefaultAccessor(fields[1]);
                    reflectionInfo.setMethodName(fields[2]);
                    reflectionInfo.setSlotIndexMin(Integer.valueOf(fields[3]));
                    reflectionInfo.setSlotIndexMax(Integer.valueOf(fields[4]));
                    reflectionInfo.setSlotIndexValueType(fields[5]);
                    reflectionInfo.setClassName(fields[6]);
                    reflectionInfo.setMethodId(Integer.valueOf(fields[7]));
                    reflectionInfo.setApiVersion(Integer.valueOf(fields[8]));

                    // Entries whose API version is 21 or lower are skipped entirely, so they are
                    // neither probed nor kept as serial methods.
                    if (reflectionInfo.getApiVersion() <= 21)
                        continue;
                    if (reflectionInfo.getMethodType() == ReflectionInfo.MethodType.SIMSERIAL)
                        simSerialReflectionMethods.add(reflectionInfo);
                    // The bounds are ordered so the loop always counts upward; for example min 1
                    // and max 0 probe slots 0 then 1.
                    if (reflectionInfo.getSlotIndexMin() > reflectionInfo.getSlotIndexMax()) {
                        startValue = reflectionInfo.getSlotIndexMax();
                        endValue = reflectionInfo.getSlotIndexMin();
                    } else {
                        startValue = reflectionInfo.getSlotIndexMin();
                        endValue = reflectionInfo.getSlotIndexMax();
                    }

                    for (int i = startValue; i <= endValue; i++) {
                        try {
                            // Each slot index in the range is tried, and every entry that yields a
                            // non-empty string for any slot is kept in the set for its type.
                            Object obj = ReflectionHelper.getValue(reflectionInfo.getDefaultAccessor(), reflectionInfo.getMethodName(), i, reflectionInfo.getSlotIndexValueType(), mContext);
                            // A non-null result that is not a String throws ClassCastException
                            // here, which escapes the inner catch and ends the whole read.
                            if (obj != null && !((String) obj).isEmpty()) {
                                if (reflectionInfo.getMethodType() == ReflectionInfo.MethodType.SIMSERIAL) {
                                    simSerialInfo.add(reflectionInfo);
                                    simSerials.add((String) obj);
                                } else if (reflectionInfo.getMethodType() == ReflectionInfo.MethodType.OPERATOR) {
                                    simOperatorInfo.add(reflectionInfo);
                                    simOperators.add((String) obj);
                                } else if (reflectionInfo.getMethodType() == ReflectionInfo.MethodType.OPERATORNAME) {
                                    simOperatorNameInfo.add(reflectionInfo);
                                    simOperatorNames.add((String) obj);

                                }
                            }
                        } catch (ReflectionHelper.GeminiMethodNotFoundException e) {
                            // Once the method is reported as not found, the remaining slots of
                            // this entry are skipped and reading moves to the next line.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Unreadable or malformed asset: keep whatever was loaded so far
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean hasReadPhoneStatePermission() {
        // checkCallingOrSelfPermission reports the permission as granted to either the caller or
        // this process.
        int hasPerm = mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
        return hasPerm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends one tracking event naming the failing function and whether READ_PHONE_STATE is
     * granted. The "pmrStateReported" preference limits this to a single event for as long as that
     * flag stays stored.
     */
    private void reportToGA(String functionName) {
        boolean permState = hasReadPhoneStatePermission();
        boolean reported = SharedPref.read(mContext, "pmrStateReported", false);
        if (!reported) {
            // The cast requires the application object to be MyApplication; otherwise a
            // ClassCastException reaches the caller.
            MyApplication applicationContext = (MyApplication) mContext.getApplicationContext();
            applicationContext.trackEvent("Debug", "SecurityException", functionName + "|ReadPhoneState:" + permState, null);
            SharedPref.write(mContext, "pmrStateReported", true);
        }
    }

    @TargetApi(22)
    @Override
    public Intent getDialIntent(int simNumber) {
        // ACTION_CALL is returned without a number; the caller must set the data URI and hold call
        // permission before starting it.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        try {
            List<PhoneAccountHandle> accounts = null;
            // From API 23 the public call-capable account list is used; on API 22 the hidden
            // getAllPhoneAccountHandles method is called by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                accounts = telecomManager.getCallCapablePhoneAccounts();
            } else {
                Object objTelecomManager = mContext.getSystemService(Context.TELECOM_SERVICE);
                Method getAllPhoneAccountHandles = objTelecomManager.getClass().getDeclaredMethod("getAllPhoneAccountHandles");
                getAllPhoneAccountHandles.setAccessible(true);
                accounts = (List<PhoneAccountHandle>) getAllPhoneAccountHandles.invoke(objTelecomManager);
            }
            // simNumber is used as a list index. If it is out of range, or any step above throws,
            // the intent comes back without a phone account extra.
            if (accounts != null)
                callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", accounts.get(simNumber));
        } catch (Exception e) {
        }
        return callIntent;
    }

    @TargetApi(22)
    @Override
    public int getPhoneCount() {
        try {
            // On success this returns the active subscription count directly; the serial-set path
            // below runs only after a Throwable.
            subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            return subscriptionManager.getActiveSubscriptionInfoCount();
        } catch (Throwable e) {
            // The default SIM serial is added only when the constructor's probe found none, so the
            // fallback count is at most 1 in that case.
            if (this.simSerials.size() == 0) {
                TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService("phone"));
                String simSerial = null;
                try {
                    simSerial = telephonyManager.getSimSerialNumber();
                } catch (Exception ex) {
                }
                if (simSerial != null && !simSerial.isEmpty()) {
                    this.simSerials.add(simSerial);
                }
            }
        }
        return this.simSerials.size();
    }

    @TargetApi(22)
    @Override
    public String getSimOperator(int subscriptionId) {
        // Ids of zero or below are rejected before any lookup.
        if (subscriptionId <= 0)
            return null;
        subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
        if (subscriptionInfo == null)
            return null;
        int mcc = subscriptionInfo.getMcc();
        int mnc = subscriptionInfo.getMnc();
        // An MCC of zero or less counts as unknown and moves on to the slot-based fallbacks in the
        // else branch.
        if (mcc > 0) {
            StringBuilder mccString = new StringBuilder();
            mccString.append(mcc);
            mccString.append(String.format(Locale.US, "%02d", mnc));
            // MCC and MNC are joined, with the MNC padded to at least two digits, e.g. MCC 310 and
            // MNC 260 give "310260" and MCC 404 and MNC 5 give "40405". A
            // result under four characters returns null without trying the reflection or
            // TelephonyManager fallbacks below.
            if (mccString.length() >= 4)
                return mccString.toString();
        } else {
            // A slot of -1 means the SIM table lookup failed or threw.
            int simSlot = -1;
            try {
                DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
                simSlot = dualSimManager.getSimSlotFromSimTable(subscriptionId);
            } catch (Exception e) {
            }
            for (ReflectionInfo reflectionInfo : simOperatorInfo) {
                try {
                    int accessSlotIndex = 0;
                    // Slot 0 reads each entry at its minimum index; any other slot, including -1,
                    // reads it at its maximum index.
                    if (simSlot == 0)
                        accessSlotIndex = reflectionInfo.getSlotIndexMin();
                    else
                        accessSlotIndex = reflectionInfo.getSlotIndexMax();
                    // The first entry that returns a non-empty string wins, and a failing entry is
                    // skipped rather than ending the search.
                    Object objOperator = ReflectionHelper.getValue(reflectionInfo.getDefaultAccessor(), reflectionInfo.getMethodName(), accessSlotIndex, reflectionInfo.getSlotIndexValueType(), mContext);
                    String operatorId = null;
                    if (objOperator != null) {
                        operatorId = (String) objOperator;
                        if (!operatorId.isEmpty())
                            return operatorId;
                    }
                } catch (ReflectionHelper.GeminiMethodNotFoundException e) {
                } catch (Exception e) {
                }
            }
            // The last fallback is the default TelephonyManager operator, which does not depend on
            // subscriptionId.
            String operatorId = ((TelephonyManager) mContext.getSystemService("phone")).getSimOperator();
            if (operatorId != null && !operatorId.isEmpty()) {
                return operatorId;
            }
        }
        return null;
    }

    @TargetApi(22)
    @Override
    public String getSimOperatorName(int subscriptionId) {
        if (subscriptionId <= 0)
            return null;
        subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
        if (subscriptionInfo == null)
            return null;
        // Any non-null carrier name is returned, even an empty one; the fallbacks below run only
        // when it is null.
        if (subscriptionInfo.getCarrierName() != null)
            return subscriptionInfo.getCarrierName().toString();
        else {
            int simSlot = -1;
            try {
                DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
                simSlot = dualSimManager.getSimSlotFromSimTable(subscriptionId);
            } catch (Exception e) {
            }
            // The fallback mirrors getSimOperator: slot 0 reads each entry at its minimum index,
            // other slots at its maximum, and the first non-empty name is returned.
            for (ReflectionInfo reflectionInfo : simOperatorNameInfo) {
                try {
                    int accessSlotIndex = 0;
                    if (simSlot == 0)
                        accessSlotIndex = reflectionInfo.getSlotIndexMin();
                    else
                        accessSlotIndex = reflectionInfo.getSlotIndexMax();
                    Object objOperator = ReflectionHelper.getValue(reflectionInfo.getDefaultAccessor(), reflectionInfo.getMethodName(), accessSlotIndex, reflectionInfo.getSlotIndexValueType(), mContext);
                    String operatorId = null;
                    if (objOperator != null) {
                        operatorId = (String) objOperator;
                        if (!operatorId.isEmpty())
                            return operatorId;
                    }
                } catch (ReflectionHelper.GeminiMethodNotFoundException e) {
                } catch (Exception e) {
                }
            }
            String operatorId = ((TelephonyManager) mContext.getSystemService("phone")).getSimOperatorName();
            if (operatorId != null && !operatorId.isEmpty()) {
                return operatorId;
            }
        }
        return null;
    }

    @TargetApi(22)
    @Override
    public String getSimSerialNumber(int subscriptionId) {
        // Unlike the operator methods, id 0 is accepted here; negative ids return null.
        if (subscriptionId >= 0)
            try {
                subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context
                        .TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
                if (subscriptionInfo != null)
                    return subscriptionInfo.getIccId();
            } catch (SecurityException e) {
                // A SecurityException is reported once and the method returns null.
                reportToGA("DualSim");

            }
        return null;
    }

    @TargetApi(22)
    @Override
    public String getSimSerialNumberForSlot(int slotIndex) {
        // No exception handling here, so a SecurityException from the subscription lookup reaches
        // the caller.
        subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        if (subscriptionInfo != null)
            return subscriptionInfo.getIccId();
        else
            return null;
    }

    @TargetApi(22)
    @Override
    public int getSlotIdForSubId(int subscriptionId) {
        subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        try {
            // Exceptions from the subscription lookup fall through to the SIM table.
            SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
            if (subscriptionInfo != null)
                return subscriptionInfo.getSimSlotIndex();
        } catch (Exception e) {
        }
        try {
            DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
            int simSlotIndex = dualSimManager.getSimSlotFromSimTable(subscriptionId);
            // A negative result from the SIM table means no match, giving -1.
            if (simSlotIndex >= 0)
                return simSlotIndex;
        } catch (Exception e) {
            // If the SIM table throws, ids 0 and 1 are returned unchanged as slot indexes; any
            // other id gives -1.
            if (subscriptionId == 0 || subscriptionId == 1)
                return subscriptionId;
        }
        return -1;
    }

    @TargetApi(22)
    @Override
    public int getSubIdForSimSerial(String simSerial) {
        subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
        if (infoList != null)
            for (SubscriptionInfo info : infoList) {
                // Matching uses exact equals on the ICCID, and the first active subscription that
                // matches returns its id.
                if (info.getIccId().equals(simSerial))
                    return info.getSubscriptionId();
            }
        return -1;
    }


    @Override
    public int getSubIdForSlot(int slotIndex) {
        DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
        SubscriptionInfo subscriptionInfo = null;
        // -99 is the value DualSimManager returns when no subscription id is found.
        int subId = -99;
        try {
            // From API 22 SubscriptionManager alone decides, and a null result goes straight to -1
            // without the DualSimManager lookups.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
                if (subscriptionInfo != null)
                    return subscriptionInfo.getSubscriptionId();
            } else {
                // Below API 22 the SIM table is tried first, then reflection.
                subId = dualSimManager.getSimSubIdForSlotId(slotIndex);
                if (subId != -99)
                    return subId;
                else {
                    subId = dualSimManager.getSimSubIdUsingReflection(slotIndex);
                    if (subId != -99)
                        return subId;
                }
            }
        } catch (Exception e) {
            // Any exception, on any API level, gets one more try through reflection before -1.
            subId = dualSimManager.getSimSubIdUsingReflection(slotIndex);
            if (subId != -99)
                return subId;
        }
        return -1;
    }

    @Override
    public boolean hasDualInterface() {
        // The device counts as dual-interface only when two distinct, non-empty device ids are
        // read for indexes 0 and 1.
        boolean dualInterface = false;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String deviceId1 = null;
            String deviceId2 = null;

            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= 23) {
                deviceId1 = telephonyManager.getDeviceId(0);
                deviceId2 = telephonyManager.getDeviceId(1);
            } else {
                // Below API 22 neither id is read, so both stay null and the result is false
                // without reaching the fallback.
                if (apiLevel >= 22 && apiLevel < 23) {
                    Class telephonyClass;
                    telephonyClass = Class.forName("android.telephony.TelephonyManager");

                    Method getDeviceIdMethod = telephonyClass.getMethod("getDeviceId", int.class);

                    Object[] params = new Object[1];
                    params[0] = 0;
                    Object ob_phone = getDeviceIdMethod.invoke(telephonyManager, params);
                    if (ob_phone != null)
                        deviceId1 = (String) ob_phone;
                    params[0] = 1;
                    ob_phone = getDeviceIdMethod.invoke(telephonyManager, params);
                    if (ob_phone != null)
                        deviceId2 = (String) ob_phone;
                }
            }
            Set<String> deviceIdSet = new HashSet<>();
            if ((deviceId1 != null) && !deviceId1.isEmpty())
                deviceIdSet.add(deviceId1);
            if ((deviceId2 != null) && !deviceId2.isEmpty())
                deviceIdSet.add(deviceId2);
            // Equal ids for both indexes collapse into one set entry and give false.
            dualInterface = (deviceIdSet.size() == 2);
        } catch (Exception e) {
            int numSims = 0;
            // When reading device ids throws, the phone count decides instead; below API 23 this
            // uses this class's getPhoneCount.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                numSims = telephonyManager.getPhoneCount();
            else
                numSims = getPhoneCount();
            dualInterface = (numSims == 2);
        }
        return dualInterface;
    }

    @TargetApi(22)
    @Override
    public String getSimSerialNumber() {
        TelephonyManager phoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A null or empty default serial returns null; the subscription fallback runs only on
            // SecurityException.
            String simSerialNumber = phoneManager.getSimSerialNumber();
            if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
                return simSerialNumber;
            }
        } catch (SecurityException e) {
            // Direct access refused: fall back to the active subscriptions
            try {
                subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
                // With exactly one active subscription its ICCID is returned. Otherwise slot 0 is
                // preferred over slot 1.
                if (infoList != null && infoList.size() == 1) {
                    SubscriptionInfo subscriptionInfo = infoList.get(0);
                    if (subscriptionInfo != null)
                        return subscriptionInfo.getIccId();
                } else {
                    SubscriptionInfo subscriptionInfo0 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                    SubscriptionInfo subscriptionInfo1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

                    if (subscriptionInfo0 != null)
                        return subscriptionInfo0.getIccId();
                    else if (subscriptionInfo1 != null)
                        return subscriptionInfo1.getIccId();
                }
            } catch (SecurityException e1) {
                // A second SecurityException is reported once, then null is returned.
                reportToGA("SingleSim");
            }
        }
        return null;
    }

    @Override
    public String getSimOperatorName() {
        String simSerialNumber = null;
        TelephonyManager phoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // An empty name from the default TelephonyManager is turned into null.
        simSerialNumber = phoneManager.getSimOperatorName();
        if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
            return simSerialNumber;
        }
        return null;
    }

    @Override
    public String getSimOperator() {
        String simSerialNumber = null;
        TelephonyManager phoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // An empty operator code from the default TelephonyManager is turned into null.
        simSerialNumber = phoneManager.getSimOperator();
        if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
            return simSerialNumber;
        }
        return null;
    }
}
