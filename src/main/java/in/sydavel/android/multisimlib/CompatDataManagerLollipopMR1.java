package in.sydavel.android.multisimlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.lang.reflect.Method;

/**
 * Provides compatibility support for android 5.1 dual sim mobile phones. This
 * interface deals only with the default android(not manufacturer specific)
 * implementations of the dual sim phone.
 *
 */
class CompatDataManagerLollipopMR1 implements CompatDataManager {
    private static final String LOG_TAG = "CompatDataManagerMR1";
    private static final boolean DEBUG = false;

    private final Context mContext;

    public CompatDataManagerLollipopMR1(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int getActiveDataSim() {
        int defaultDataSim = getDefaultDataSim();
        if (defaultDataSim == -1)
            return -1;
        return defaultDataSim;
    }

    /**
     * Runs through various ways to find out the default data SIM slot of the
     * device. -1 if none of the ways are successful.
     *
     * @return the default data sim
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getDefaultDataSim() {
        // Sources are tried in order: the multi_sim_data_call global setting, then
        // getDefaultDataSubId by reflection. A Long result falls back to getDefaultDataPhoneId on
        // API 21 and up.
        int salSlot = -1;

        int SUB_ID = Settings.Global.getInt(mContext.getContentResolver(),
                "multi_sim_data_call", -1);

        // Once the setting is present, the reflective sources are never tried, even if getSlotId
        // returns -1.
        if (SUB_ID != -1) {
            return getSlotId(SUB_ID);
        }

        try {
            if (ReflectionHelper
                    .isClassExist("android.telephony.SubscriptionManager")) {
                Class<?> dataSMClass = Class
                        .forName("android.telephony.SubscriptionManager");
                Method mDefaultDataSubId = dataSMClass
                        .getDeclaredMethod("getDefaultDataSubId");
                mDefaultDataSubId.setAccessible(true);
                Object subId = mDefaultDataSubId.invoke(null);
                if (subId instanceof Integer) {
                    return getSlotId((Integer) subId);
                } else if (subId instanceof Long) {
                    long subId1 = (Long) subId;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // getDefaultDataSubId may return a long; ask for the
                        // phone id instead.
                        Method mDefaultDataSubId1 = dataSMClass
                                .getDeclaredMethod("getDefaultDataPhoneId");
                        mDefaultDataSubId1.setAccessible(true);
                        // The phone id is returned as the slot directly, without going through
                        // getSlotId. A non-Integer result throws and yields -1.
                        salSlot = (int) mDefaultDataSubId1.invoke(null);
                        return salSlot;
                    }
                }
            }
        } catch (Exception exc) {
        }
        return salSlot;
    }

    /**
     * Uses SubscriptionManager to get the slot index given the data sim
     * identifier.
     *
     * @param subId
     *            the sub id
     * @return the slot id
     */
    private int getSlotId(int subId) {
        // Returns -1 below API 22, or when the lookup for this sub id throws.
        int salSlot = -1;
        SubscriptionManager subscriptionManager = (SubscriptionManager) mContext
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionInfo sInfo = subscriptionManager
                        .getActiveSubscriptionInfo(subId);
                salSlot = sInfo.getSimSlotIndex();
            }
        } catch (Exception e) {
        }
        return salSlot;
    }
}
