/*
 * Relays balance values parsed from an SMS as a BALANCE_UPDATE broadcast, but only while an SMS
 * balance check is pending. onHandleIntent reads the pending flag, its start time and its slot
 * from default shared preferences. If the flag is set and no more than three minutes have passed,
 * broadcastMessage packs the intent's service, circle and any balance extras into JSON and
 * broadcasts it with the slot id. resetSharedPref then clears the flag, so a later SMS is not
 * relayed for the same check.
 */
package in.sydavel.android.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import in.sydavel.android.multisimlib.BalanceType;
import in.sydavel.android.multisimlib.LiveBalanceConstants;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBalanceProcessingService extends IntentService {
    private static final String LOG_TAG = "SmsBalProcService";
    private static final boolean DEBUG = false;

    private static final String SERVICE_THREAD_NAME = "SmsBalanceProcessingService";
    private static final String USSD_EVENT_SOURCE_SMS_BALANCE_CHECK = "smsBalanceCheck";

    /**
     * In seconds: 180, compared against the elapsed time converted to seconds.
     */
    private static final long BALANCE_SMS_RESPONSE_TIMEOUT = 3 * 60;

    public SmsBalanceProcessingService() {
        super(SERVICE_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if(intent == null) {
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);


        boolean isSmsBalanceCheck = sharedPref.getBoolean(LiveBalanceConstants.PREF_IS_BALANCE_CHECK_BY_SMS, false);
        long smsBalanceCheckTime = sharedPref.getLong(LiveBalanceConstants.PREF_IS_BALANCE_CHECK_BY_SMS_TIME, 0);

        // Example: a check started 120 s ago is relayed, and one started 200 s ago is ignored. A
        // missing start time defaults to 0, which gives a huge difference.
        long diff = System.currentTimeMillis() - smsBalanceCheckTime;
        diff = TimeUnit.MILLISECONDS.toSeconds(diff);

        if (isSmsBalanceCheck  && diff <= BALANCE_SMS_RESPONSE_TIMEOUT) {
            int slotId = sharedPref.getInt(LiveBalanceConstants.PREF_BALANCE_CHECK_BY_SMS_SLOT_ID, -1);
            broadcastMessage(intent, slotId);
            // Only the flag is cleared; the stored time and slot stay as they are.
            resetSharedPref(USSD_EVENT_SOURCE_SMS_BALANCE_CHECK);
        }
    }

    /**
     * Each balance type present becomes a nested object keyed by its BalanceType name. A
     * JSONException drops only that part.
     */
    private void broadcastMessage(Intent intent, int slotId) {
        Intent balanceUpdateIntent = new Intent();
        JSONObject balanceJson = new JSONObject();
        JSONObject balanceDataJson;
        try {
            balanceJson.put("in.sydavel.android.extras.service",
                    intent.getExtras().getString("in.sydavel.android.extras.service"));
            balanceJson.put("in.sydavel.android.extras.circle",
                    intent.getExtras().getString("in.sydavel.android.extras.circle"));
        } catch (JSONException e) {
        }

        // Absent extras leave their key out, so receivers see only the balance types that were
        // parsed. The SMS object carries no unit.
        if (intent.getExtras().containsKey("in.sydavel.extras.dataBalance")) {
            try {
                balanceDataJson = new JSONObject();
                balanceDataJson.put("in.sydavel.extras.dataBalance",
                        intent.getExtras().getDouble("in.sydavel.extras.dataBalance"));
                balanceDataJson.put("in.sydavel.extras.dataBalanceUnit",
                        intent.getExtras().getString("in.sydavel.extras.dataBalanceUnit"));
                balanceJson.put(BalanceType.DATA.name(), balanceDataJson);
            } catch (JSONException e) {
            }
        }

        if (intent.getExtras().containsKey("in.sydavel.extras.talktimeBalance")) {
            try {
                balanceDataJson = new JSONObject();
                balanceDataJson.put("in.sydavel.extras.talktimeBalance",
                        intent.getExtras().getDouble("in.sydavel.extras.talktimeBalance"));
                balanceDataJson.put("in.sydavel.extras.talktimeBalanceUnit",
                        intent.getExtras().getString("in.sydavel.extras.talktimeBalanceUnit"));
                balanceJson.put(BalanceType.MAIN.name(), balanceDataJson);
            } catch (JSONException e) {
            }
        }

        if (intent.getExtras().containsKey("in.sydavel.extras.smsBalance")) {
            try {
                balanceDataJson = new JSONObject();
                balanceDataJson.put("in.sydavel.extras.smsBalance",
                        intent.getExtras().getDouble("in.sydavel.extras.smsBalance"));
                balanceJson.put(BalanceType.SMS.name(), balanceDataJson);
            } catch (JSONException e) {
            }
        }

        // The JSON travels as a string extra named "balance", together with the slot id and the
        // SMS source marker.
        balanceUpdateIntent.putExtra("balance", balanceJson.toString());
        balanceUpdateIntent.putExtra(LiveBalanceConstants.SLOT_ID, slotId);

        balanceUpdateIntent.putExtra(
                LiveBalanceConstants.BROADCAST_BALANCE_SOURCE,
                LiveBalanceConstants.BROADCAST_BALANCE_SOURCE_SMS);
        balanceUpdateIntent.setAction("in.sydavel.android.BALANCE_UPDATE");
        sendBroadcast(balanceUpdateIntent);
    }

    /**
     * Only the smsBalanceCheck source clears the flag; any other source string does nothing.
     */
    private void resetSharedPref(String source) {
        if (source.equals(USSD_EVENT_SOURCE_SMS_BALANCE_CHECK)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(LiveBalanceConstants.PREF_IS_BALANCE_CHECK_BY_SMS, false).apply();
        }
    }
}
