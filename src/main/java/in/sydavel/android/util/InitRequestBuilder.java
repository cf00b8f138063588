/*
 * Assembles the JSON body of an init request from device, SIM, install and user data. A caller
 * creates the builder with a Context, chains setters that each write one or two keys into one
 * shared JSONObject, and finishes with build(). Every setter swallows its JSONException and
 * returns the builder, so a value that can't be read or stored just leaves its key out and the
 * chain carries on. build() hands over the object and drops the builder's reference to it, so it
 * must come last and each builder serves one request.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionManager;

import in.sydavel.android.MyApplication;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A builder to construct the JSONObject needed for the init api call
 */
public class InitRequestBuilder {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = InitRequestBuilder.class.getSimpleName();

    /**
     * Used to reach the application object, package manager, telephony and the installation id.
     * setAifa casts its application context to MyApplication, so the context must belong to that
     * application.
     */
    private Context mContext;
    /**
     * Receives every key the setters write; build() sets it to null.
     */
    private JSONObject mJsonObj;

    public InitRequestBuilder(Context context) {
        mContext = context;
        mJsonObj = new JSONObject();
    }

    /**
     * The finally block runs after the return value has been taken, so the caller gets the filled
     * object while the field becomes null; any setter called afterwards would dereference null.
     */
    public JSONObject build() {
        try {
            return mJsonObj ;
        } finally {
            mJsonObj = null;
        }
    }

    public InitRequestBuilder setDebugIfApplicable() {
        return this;
    }

    public InitRequestBuilder setAifa() {
        try {
            // The application's advertising id goes under "aifa"; org.json removes a key when put
            // is given null, so a null id leaves the key absent.
            mJsonObj.put("aifa",((MyApplication) mContext.getApplicationContext())
                    .getAdvertisingId());
        } catch (JSONException ignored) {
        }
        return this;
    }

    public InitRequestBuilder setAppVersion() {
        try {
            // Reads versionName for this app's own package; if the lookup fails the exception is
            // swallowed and "appVersion" is left out.
            mJsonObj.put("appVersion",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0)
                    .versionName);
        } catch (JSONException ignored) {
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return this;
    }

    public InitRequestBuilder setSimOperator() {
        try {
            // Nothing is written on a device without telephony.
            if (TelephonyUtil.getInstance(mContext.getApplicationContext()).hasTelephony()) {
                CompatTelephonyManager telephonyManager = CompatTelephonyHelper
                        .getDefaultTelephonyManager(mContext.getApplicationContext());

                // Dual-SIM path: slot 0 fills the keys ending in 1 and slot 1 those ending in 2. A
                // device with SIMs in both slots gets simOperator1, simOperatorName1, simOperator2
                // and simOperatorName2.
                if (telephonyManager.hasDualInterface()) {
                    int[] slotIds = new int[]{0, 1};
                    for (int slotId : slotIds) {
                        int subId = telephonyManager.getSubIdForSlot(slotId);

                        // A slot without a valid subscription, an empty or null serial, or a
                        // serial that SimInfo can't resolve is skipped, and that slot's keys stay
                        // out.
                        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                            String simSerial = telephonyManager
                                    .getSimSerialNumber(subId);

                            if (simSerial != null && !simSerial.isEmpty()) {
                                SimInfo simInfo = SimInfo.fromSimSerial(simSerial, mContext);

                                if (simInfo != null) {
                                    String simOperator = simInfo.getSimOperator();
                                    String simOperatorName = simInfo.getSimOperatorName();

                                    String idKey = null, nameKey = null;
                                    if (slotId == 0) {
                                        idKey = "simOperator1";
                                        nameKey = "simOperatorName1";
                                    } else if (slotId == 1) {
                                        idKey = "simOperator2";
                                        nameKey = "simOperatorName2";
                                    }

                                    // Unlike the single-SIM branch, the operator isn't checked for
                                    // null here; put with a null value just leaves that key out.
                                    if (idKey != null) {
                                        mJsonObj.put(idKey, simOperator);
                                        mJsonObj.put(nameKey, simOperatorName);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Single-SIM path: the default serial is reported as SIM 1.
                    String simSerial = telephonyManager.getSimSerialNumber();

                    if (simSerial != null && !simSerial.isEmpty()) {
                        SimInfo simInfo = SimInfo.fromSimSerial(simSerial, mContext);

                        if (simInfo != null) {
                            String simOperator = simInfo.getSimOperator();
                            String simOperatorName = simInfo.getSimOperatorName();

                            if (simOperator != null) {
                                mJsonObj.put("simOperator1", simOperator);
                                mJsonObj.put("simOperatorName1", simOperatorName);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ignore) {

        }
        return this;
    }

    public InitRequestBuilder setFetchPlans(boolean fetchPlans) {
        try {
            mJsonObj.put("fetchPlans",fetchPlans);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public InitRequestBuilder setUid() {
        try {
            // Installation.id returns null until an id has been saved, and put with null then
            // leaves "uid" out.
            mJsonObj.put("uid",Installation.id(mContext));
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * A null code is skipped, so no key is written. setUserType and setPhoneNumber pass null
     * straight to put, which also leaves their key absent.
     */
    public InitRequestBuilder setAccountKitAuthCode(String authCode) {
        if (authCode != null) {
            try {
                mJsonObj.put("accountKitAuthCode", authCode);
            } catch (JSONException ignored) {

            }
        }
        return this;
    }

    public InitRequestBuilder setAuthOtpCode(String authCode) {
        if (authCode != null) {
            try {
                mJsonObj.put("otp", authCode);
            } catch (JSONException ignored) {
            }
        }
        return this;
    }

    public InitRequestBuilder setUserType(String userType) {
        try {
            mJsonObj.put("userType", userType);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public InitRequestBuilder setBuildManufacturer() {
        try {
            mJsonObj.put("manufacturer", Build.MANUFACTURER);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public InitRequestBuilder setBuildModel() {
        try {
            mJsonObj.put("model", Build.MODEL);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public InitRequestBuilder setPhoneNumber(String msisdn) {
        try {
            mJsonObj.put("phone_no",msisdn);
        } catch (JSONException ignored) {
        }
        return this;
    }

    private native String getValue();

}
