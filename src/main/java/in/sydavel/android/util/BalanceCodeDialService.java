/*
 * Dials a balance-check USSD code or phone number on a chosen SIM slot from an IntentService
 * worker thread. onHandleIntent reads the slot, code and number from the intent extras and passes
 * them to updateBalance. updateBalance looks up the slot's operator through the multi-SIM
 * telephony wrapper and shows a toast on the main thread when none is found. Otherwise it starts a
 * dial activity and, once that launch succeeds, records in default shared preferences which kind
 * of check was started, for which slot and at what time.
 */
package in.sydavel.android.util;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.LiveBalanceConstants;

public class BalanceCodeDialService extends IntentService {
    private static final String LOG_TAG = "BalanceCodeDialService";
    private static final boolean DEBUG = false;

    public BalanceCodeDialService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // There is no work without an intent, so this returns quietly.
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();

        // A missing slot id reads as -1; the code and number may be null, and updateBalance
        // decides between them.
        updateBalance(extras.getInt(LiveBalanceConstants.SLOT_ID, -1)
                , extras.getString(LiveBalanceConstants.USSD_CODE)
                , extras.getString(LiveBalanceConstants.PHONE_NUMBER));
    }

    /**
     * A non-empty USSD code takes precedence over the phone number; if both are null or empty,
     * nothing is dialed and nothing is stored. For example, code "*123#" with number "55" dials
     * only the code.
     */
    public void updateBalance(int slotId, String ussdCode, String phoneNumber) {
        int subId = -1;
        String simOperator = null;
        final CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(this);
        // On dual-interface devices the slot is mapped to a subscription id, and the operator is
        // read for that id. Otherwise the slot plays no part in the lookup and subId stays -1.
        if (telephonyManager.hasDualInterface()) {
            subId = telephonyManager.getSubIdForSlot(slotId);
            simOperator = telephonyManager.getSimOperator(subId);
        } else {
            simOperator = telephonyManager.getSimOperator();
        }

        if (simOperator == null || simOperator.isEmpty()) {
            //this could be because sim not inserted in that slot or because flight mode on
            final String message;
            if (isAirplaneModeOn(this)) {
                message = "Please turn off flight mode";
            } else {
                message = "Make sure SIM is present in slot";
            }

            // This code runs on the IntentService worker thread, so the toast is posted to the
            // main looper.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message
                            , Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        // The telephony wrapper builds the dial intent for the slot; its data and flags are filled
        // in below for whichever path is taken.
        Intent intent = telephonyManager.getDialIntent(slotId);
        if (ussdCode != null && !ussdCode.isEmpty()) {
            //encode # else what follows # will be treated as fragment
            ussdCode = ussdCode.replace("#", Uri.encode("#"));

            try {
                intent.setData(Uri.parse("tel:" + ussdCode));
                // NEW_TASK is needed to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to dial balance code", e);
                return;
            }

            // On single-interface devices the stored subscription id is -1.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(LiveBalanceConstants.PREF_IS_BALANCE_SELF_CHECK, true);
            editor.putInt(LiveBalanceConstants.PREF_SELF_CHECK_SLOT_ID, slotId);
            editor.putInt(LiveBalanceConstants.PREF_SELF_CHECK_SUB_ID, subId);
            editor.putLong(LiveBalanceConstants.PREF_SELF_CHECK_TIME, System.currentTimeMillis());
            editor.apply();

        } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
            try {
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to dial balance number", e);
                return;
            }

            // The number path writes its own set of keys: a flag, the slot and a time, but no
            // subscription id.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(LiveBalanceConstants.PREF_IS_BALANCE_CHECK_BY_SMS, true);
            editor.putInt(LiveBalanceConstants.PREF_BALANCE_CHECK_BY_SMS_SLOT_ID, slotId);
            editor.putLong(LiveBalanceConstants.PREF_IS_BALANCE_CHECK_BY_SMS_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context)
    {
        // From API 17 the airplane-mode setting lives in Settings.Global, and before that in
        // Settings.System; the runtime check picks the matching table. A missing setting reads as
        // 0, meaning off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }
}
