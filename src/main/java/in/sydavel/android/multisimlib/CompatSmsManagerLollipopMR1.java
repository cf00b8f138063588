/*
 * Works out which SIM an SMS belongs to on API 22 and above, reading either broadcast extras or a
 * message cursor and returning a SlotInfo with the value and its identifier kind. Bundle lookup
 * tries slot keys before subscription keys and converts values to int without any manufacturer
 * remapping. The first bundle seen while the stored dump is empty has its extras saved as text to
 * shared preferences through a static set. A private helper maps a subscription id to a slot index
 * through SubscriptionManager and falls back to DualSimManager only on an exception. Returns null
 * when nothing matches.
 */
package in.sydavel.android.multisimlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of SmsManager interface for devices with API 22 and above
 */
class CompatSmsManagerLollipopMR1 implements CompatSmsManager {

    private static final String LOG_TAG = "CompatSmsManagerMR1";

    private Context mContext;

    private SubscriptionManager subscriptionManager;

    private String cursorColumnName = null;

    /**
     * Turns on the debug log line in getSlotId.
     */
    private boolean DEBUG = false;

    public CompatSmsManagerLollipopMR1(Context appContext) {
        this.mContext = appContext.getApplicationContext();
    }

    @Override
    public SlotInfo getSlotInfoForSms(Bundle bundle) {
        if (bundle != null) {

            // The extras dump is written before the lookup, so it happens even when null is
            // returned.
            saveSmsBroadcast(bundle);

            Set<String> keySet = bundle.keySet();
            // With several slot keys present, the bundle's key iteration order picks the winner.
            for (String key : keySet) {
                for (String identifier : DualSimManager.SMS_BROADCAST_SLOT_IDS) {
                    if (key.equals(identifier)) {
                        int slotValue = getSlotValueFromBundle(bundle, key);
                        SlotInfo info = new SlotInfo();
                        info.setSlotValue(slotValue);
                        // The "phoneIdKey" value is kept unchanged; only the SLOT_PLUS1 tag marks
                        // that it is read differently from SLOT_ID.
                        if (key.equals("phoneIdKey")) {
                            info.setType(SlotIdentifierEnum.SLOT_PLUS1);
                        } else {
                            info.setType(SlotIdentifierEnum.SLOT_ID);
                        }
                        return info;
                    }
                }
            }

            // Reached only when no slot key exists anywhere in the bundle.
            for (String key : keySet) {
                for (String identifier : DualSimManager.SMS_BROADCAST_SUB_IDS) {
                    if (key.equals(identifier)) {
                        int slotValue = getSlotValueFromBundle(bundle, key);
                        SlotInfo info = new SlotInfo();
                        info.setSlotValue(slotValue);
                        info.setType(SlotIdentifierEnum.SUB_ID);
                        return info;
                    }
                }
            }
        }
        return null;
    }

    private int getSlotValueFromBundle(Bundle bundle, String key) {
        // get(key) sits outside the try, so a null value throws NullPointerException to the
        // caller.
        String className = bundle.get(key).getClass().getName();
        int slotValue = -1;
        try {
            // Long and String go through decimal text, for example "1" becomes 1. A non-numeric
            // string or an out-of-range Long is caught and leaves -1, as does any other value
            // type.
            if (className.equalsIgnoreCase("java.lang.Long") || className.equalsIgnoreCase("java.lang.String")) {
                slotValue = Integer.valueOf(String.valueOf(bundle.get(key)));
            } else if (className.equalsIgnoreCase("java.lang.Integer")) {
                slotValue = (Integer) bundle.get(key);
            }
        } catch (Exception e) {

        }
        return slotValue;
    }

    /**
     * The subscription id is looked up among active subscriptions and its slot index is returned
     * without a range check. No active subscription, or an SDK below 22, gives -1 with no
     * fallback. The SubscriptionManager field is fetched again on every call.
     */
    private int getSlotId(int simTableId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionManager = (SubscriptionManager) mContext
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo mSubInfo = subscriptionManager
                        .getActiveSubscriptionInfo(simTableId);
                if (mSubInfo != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG,
                                "getSlotIdForSubscription(), SlotId for subscription:" + simTableId
                                        + " is:" + mSubInfo.getSimSlotIndex());
                    }
                    return mSubInfo.getSimSlotIndex();
                }
            }
        } catch (Exception e) {
            // Reached only when the SubscriptionManager path throws. Here only 0 or 1 is accepted,
            // and any other result gives -1.
            try {
                int slotId = DualSimManager.getInstance(mContext)
                        .getSimSlotFromSimTable(simTableId);
                if (slotId == 0 || slotId == 1) {
                    return slotId;
                }
            } catch (Exception e1) {

            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public SlotInfo getSlotInfoForSms(Cursor smsCursor) {
        try {
            if (smsCursor != null) {
                String[] columnNames = smsCursor.getColumnNames();
                // The order of the identifier list, not the column order, decides priority. The
                // cursor must sit on a row, or getInt throws and null is returned.
                for (String identifier : DualSimManager.SMS_CURSOR_SLOT_IDS) {
                    for (String columnName : columnNames) {
                        if (columnName.equals(identifier)) {
                            int slotValue = smsCursor.getInt(smsCursor.getColumnIndex(columnName));
                            SlotInfo info = new SlotInfo();
                            info.setType(SlotIdentifierEnum.SLOT_ID);
                            info.setSlotValue(slotValue);
                            return info;
                        }
                    }
                }

                // Subscription columns are tried only when no slot column exists.
                for (String identifier : DualSimManager.SMS_CURSOR_SUB_IDS) {
                    for (String columnName : columnNames) {
                        if (columnName.equals(identifier)) {
                            int slotValue = smsCursor.getInt(smsCursor.getColumnIndex(columnName));
                            SlotInfo info = new SlotInfo();
                            info.setType(SlotIdentifierEnum.SUB_ID);
                            info.setSlotValue(slotValue);
                            return info;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Static buffer shared by all instances of this class and separate from the other SMS
     * manager's set; emptied after each dump.
     */
    private static HashSet extras = new HashSet();

    @TargetApi(9)
    private void saveSmsBroadcast(Bundle extras) {
        SharedPreferences prefs = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String saveBroadcast = prefs.getString("smsBroadcast", "");
        // Writes only while "smsBroadcast" is empty. Even an empty bundle stores "[]", which stops
        // later writes.
        if (saveBroadcast.isEmpty()) {
            getSmsBroadcastExtras(extras);
            SharedPreferences.Editor editor = prefs.edit();
            // The stored text is HashSet.toString output, "[a, b]", in no fixed order.
            editor.putString("smsBroadcast", CompatSmsManagerLollipopMR1.extras.toString());
            editor.putBoolean("isSmsBroadcastAvailable", true);
            editor.putBoolean("isSmsBroadcastReportingRequired", true);
            editor.apply();
            CompatSmsManagerLollipopMR1.extras.clear();
        }
    }

    private void getSmsBroadcastExtras(Bundle extras) {
        if (extras != null) {
            try {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    if (key != null) {
                        // Entries have the form "key:class:value". A null value throws on
                        // getClass, so the loop stops and later keys are left out of the dump.
                        String value = key + ":" + extras.get(key).getClass().getName() + ":"
                                + extras.get(key);
                        CompatSmsManagerLollipopMR1.extras.add(value);
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
