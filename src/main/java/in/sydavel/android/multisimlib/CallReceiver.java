/*
 * Subclass that acts only on the end of an outgoing call, writing it to the default shared
 * preferences. It stores an outgoing flag, the number, the start and end times in epoch
 * milliseconds, and a SIM identifier. The identifier is taken from the broadcast key when one was
 * found, and otherwise from the reflective off-hook probe. It also stores the parent's collected
 * extras description once under "cbr".
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.sydavel.android.util.Logger;

import java.util.Date;

public class CallReceiver extends CallBroadcastReceiver {

	private static final String LOG_TAG = "CallReceiver";
	private static final boolean DEBUG = false;

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number,
			Date start, Intent intent) {
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number,
			Date start, Date end, Intent intent, int subId,
			String broadcastKey, int activeSubId) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(LiveBalanceConstants.PREF_IS_OUTGOING, true);
		editor.putString(LiveBalanceConstants.PREF_OUT_MOBILE_NUMBER, number);
		editor.putLong(LiveBalanceConstants.PREF_CALL_START_TIME, start.getTime());
		editor.putLong(LiveBalanceConstants.PREF_CALL_END_TIME, end.getTime());
		editor.apply();

		// Example: with key "subscription" and subId 2, SUB_ID is 2. With no key and activeSubId
		// 1, it is 1. If both are missing, only an error is logged and any earlier SUB_ID stays.
		if (broadcastKey != null && !broadcastKey.isEmpty() && subId != -1) {
			editor.putInt(LiveBalanceConstants.SUB_ID, subId);
			editor.commit();
		} else if (activeSubId != -1) {
			editor.putInt(LiveBalanceConstants.SUB_ID, activeSubId);
			editor.apply();
		} else {
			Logger.getInstance().saveError("CR:unable to identify slot");
		}

		if(CallBroadcastReceiver.extras != null && !CallBroadcastReceiver.extras.isEmpty()){
			String oldCBR=sharedPreferences.getString("cbr", "");
			// Only the first capture is stored. The set is cleared only in that case, so once
			// "cbr" is filled, later extras keep accumulating in memory.
			if(oldCBR.isEmpty()){
				editor.putString("cbr", extras.toString());
				editor.apply();
				CallBroadcastReceiver.extras.clear();
			}
		}


	}

	@Override
	protected void onRingingStarted(Context ctx, String number, Date start,
			Intent intent) {
	}


}
