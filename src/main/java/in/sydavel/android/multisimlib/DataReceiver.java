/*
 * Tracks which SIM carries a mobile data session and records each finished session. When the
 * parent receiver reports a session start, findSimForData stores the slot and sub id in static
 * fields; when it reports the end, those ids and the start and end times are written to the
 * default shared preferences. The static fields survive between broadcasts only within the same
 * process, and the end record uses whatever ids the latest start set.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class DataReceiver extends DataBroadcastReceiver{
	private static final boolean DEBUG = false;

	private static final String LOG_TAG = "DataReceiver";
	/**
	 * slotId becomes -1 when no source names a SIM, while subId keeps its previous value in that
	 * case.
	 */
	private static int slotId = -1, subId = -1; 
	
	@Override
	protected void onDataSessionStarted(Context context, Date sessionStartTime, Intent intent) {
		slotId = findSimForData(context, intent);
	}

	@Override
	protected void onDataSessionEnded(Context context, Date sessionStartTime, Date sessionEndTime) {
		saveSessionDetails(context, sessionStartTime, sessionEndTime);
	}
	
	/**
	 * Save the Data session details to persistent store
	 * @param context
	 * @param sessionStartTime
	 * @param sessionEndTime
	 */
	private void saveSessionDetails(Context context, Date sessionStartTime, Date sessionEndTime){
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(LiveBalanceConstants.PREF_IS_DATA_USAGE, true);
		editor.putInt(LiveBalanceConstants.PREF_DATA_SLOT_ID, slotId);
		editor.putInt(LiveBalanceConstants.PREF_DATA_SUB_ID, subId);
		editor.putLong(LiveBalanceConstants.PREF_DATA_SESSION_START_TIME, sessionStartTime.getTime());
		editor.putLong(LiveBalanceConstants.PREF_DATA_SESSION_END_TIME, sessionEndTime.getTime());
		// apply() commits the edits in the background without blocking the receiver.
		editor.apply();
	}
	
	/**
	 * Find the active Sim for data usage
	 * @param context
	 * @param intent Optional
	 * @return
	 */
	private int findSimForData(Context context, Intent intent){
		final Context appContext = context.getApplicationContext();
		int dataSubId = -1;
		
		// Sources are tried in order: the intent's "simId" extra, the global multi_sim_data_call
		// setting, then CompatDataHelper; the intent must not be null.
		if(intent.hasExtra("simId")){
			if((dataSubId = intent.getIntExtra("simId", -1)) != -1){
				subId = dataSubId;
				return dataSubId;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				// The setting holds a sub id, so the returned slot is derived from it while subId
				// keeps the raw value.
				dataSubId = Settings.Global.getInt(context.getContentResolver(), "multi_sim_data_call", -1);
				if(dataSubId != -1){
					subId = dataSubId;
					return CompatTelephonyHelper.getDefaultTelephonyManager(context).getSlotIdForSubId(dataSubId);
				}
			} catch (Exception e) {
			}
		}
		
		// Here the same value serves as both slot and sub id.
		dataSubId = CompatDataHelper.getDefaultDataManager(appContext).getActiveDataSim();
		if(dataSubId != -1){
			subId = dataSubId;
			return dataSubId;
		}
		return -1;
	}
	
	/**
     * Helper to dump the contents of the specified Intent.
     */
	private void dumpIntentExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Set<String> keys = extras.keySet();
			Iterator<String> iterator = keys.iterator();
			Log.d(LOG_TAG, "Dumping Intent start");
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = extras.get(key);
				Log.d(LOG_TAG, "[" + key + "=" + value + "]");
			}
			Log.d(LOG_TAG, "Dumping Intent end");
		}
	}
}
