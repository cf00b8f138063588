/*
 * Receives phone-state and outgoing-call broadcasts and turns them into call events through a
 * small state machine. Each broadcast is first scanned for a known SIM key, which fills subId and
 * broadcastKey. The string "state" extra is then mapped to a TelephonyManager call-state code and
 * fed to onCallStateChanged, which fires the overridable hooks (ringing, outgoing started, missed,
 * incoming ended, outgoing ended). All call state is kept in static fields, so it carries over
 * between receiver instances in one process. An outgoing call's number is only known if
 * NEW_OUTGOING_CALL arrives before its off-hook state.
 */
package in.sydavel.android.multisimlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import in.sydavel.android.util.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class CallBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "CallBroadcastReceiver";
	private static final boolean DEBUG = false;

	/**
	 * Previous state seen by onCallStateChanged. It starts idle, so the first ringing or off-hook
	 * broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	/**
	 * Set by NEW_OUTGOING_CALL, or on ringing from idle. It is reported to every later hook until
	 * one of those overwrites it.
	 */
	private static String savedNumber;
	private static CompatTelephonyManager compatTelephonyHelper;

	/**
	 * Filled by findSubscriptionId and never reset to -1. A broadcast with no matching key
	 * therefore leaves the previous value in place.
	 */
	private static int subId = -1;
	/**
	 * Set on each off-hook by getActiveSim. Depending on API level, it holds either a subscription
	 * id or a slot index.
	 */
	private static int activeSubId = -1;
	private static String broadcastKey;
	/**
	 * Accumulates a text description of broadcast extras until the "isCallBroadcastAvailable"
	 * preference is true. CallReceiver reads and clears it.
	 */
	public static HashSet extras=new HashSet<String>();








	@Override
	public void onReceive(Context context, Intent intent) {
		// 0 equals CALL_STATE_IDLE, so an idle string or any unrecognised string leaves the state
		// as idle.
		int state=0;
		String stateStr;
		String callerNumber;

		if (intent != null && intent.getExtras() != null) {
			// Runs before the action check, so SIM keys are captured from both outgoing-call and
			// phone-state broadcasts.
			findSubscriptionId(intent, context);

			//if call is outgoing call
			if (intent.getAction().equals(
					"android.intent.action.NEW_OUTGOING_CALL")) {
				// Only the number is stored here. The state machine is not run for this action;
				// the following off-hook phone-state broadcast starts the call.
				savedNumber = intent.getExtras().getString(
						Intent.EXTRA_PHONE_NUMBER);
			}
			else{
				stateStr = intent.getExtras().getString("state");
				callerNumber = intent.getExtras().getString("incoming_number");
				if(!stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
					if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
						state=TelephonyManager.CALL_STATE_OFFHOOK;
						// Probing happens only when a call goes off-hook, the state the probes
						// test for. The value holds until the next off-hook.
						activeSubId=getActiveSim(context);
					}
					else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
						state=TelephonyManager.CALL_STATE_RINGING;
					}
				}
				onCallStateChanged(context, state, callerNumber, intent);
			}
		} else {
			Logger.getInstance().saveInfo("CBR intent NULL");
		}
	}


	/**
	 * Returns the first candidate whose per-SIM call state is OFFHOOK, or -1 when none is found or
	 * any probe throws. From Lollipop on, it tests slot 0's then slot 1's subscription id and
	 * returns that id. Before Lollipop it returns slot index 0 or 1, trying three families of
	 * per-slot reflective calls in order.
	 */
	private int getActiveSim(Context context) {
		try {
			compatTelephonyHelper = CompatTelephonyHelper.getDefaultTelephonyManager(context);
			TelephonyManager tm= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			// Local array shadowing the static subId. The broadcast-derived value is not touched
			// here.
			int[] subId = new int[2];
			subId[0]= compatTelephonyHelper.getSubIdForSlot(0);
			subId[1]= compatTelephonyHelper.getSubIdForSlot(1);
			Object typeOfParamsObj=null;

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				Object ret=null;
				// First tries getCallState with an int argument. If the reflective call yields
				// null, the branch at 106 repeats both probes with long arguments.
				typeOfParamsObj=subId[0];
				ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallState",typeOfParamsObj);

				if(ret!=null){
					if(ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
						return subId[0];
					}
					else{
						typeOfParamsObj=subId[1];
						ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallState",typeOfParamsObj);
						if(ret!=null && ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
							return subId[1];
						}
					}
				}
				else{
					typeOfParamsObj=(long)subId[0];
					ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallState",typeOfParamsObj);
					if(ret!=null){
						if(ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
							return subId[0];
						}
						else{
							typeOfParamsObj=(long)subId[1];
							ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallState",typeOfParamsObj);
							if(ret!=null && ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
								return subId[1];
							}
						}
					}
				}

			}
			else{
				Object ret=null;

				// Arguments 1 and 2 map to returned slots 0 and 1. The later probes use 0/1 and
				// 1/5 for the same two slots.
				typeOfParamsObj=1;
				ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallStateGemini",typeOfParamsObj);
				if(ret!=null){
					if(ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
						return 0;
					}
					else{
						typeOfParamsObj=2;
						ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallStateGemini",typeOfParamsObj);

						if(ret!=null && ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
							return 1;
						}
					}
				}

				typeOfParamsObj= 0;
				// Only tried when the getCallStateGemini probes found no off-hook slot. The same
				// holds for the getCallStateExt probe after it.
				Object tmEx= ReflectionHelper.runMethod(null,"com.mediatek.telephony.TelephonyManagerEx","getDefault");
				if(tmEx!=null){
					ret=ReflectionHelper.runMethod(tmEx,null,"getCallState",typeOfParamsObj);
					if(ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
						return 0;
					}
					else{
						typeOfParamsObj= 1;

						ret=ReflectionHelper.runMethod(tmEx,null,"getCallState",typeOfParamsObj);

						if(ret!=null && ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
							return 1;
						}
					}
				}

				typeOfParamsObj=1;
				ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallStateExt",typeOfParamsObj);
				if(ret!=null){
					if(ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
						return 0;
					}
					else{
						typeOfParamsObj=5;
						ret=ReflectionHelper.runMethod(tm,"android.telephony.TelephonyManager","getCallStateExt",typeOfParamsObj);
						if(ret!=null && ret instanceof Integer && (Integer)ret== TelephonyManager.CALL_STATE_OFFHOOK){
							return 1;
						}
					}
				}

			}
		}
		catch (Exception e) {
		}
		Logger.getInstance().saveInfo("CBR getActiveSim() retuning -1");
		return -1;

	}
	/**
	 * Stops at the first extras key that is listed in DualSimManager.CALL_BROADCAST_SIM_IDS. A
	 * Long value is narrowed to int only when strictly inside the int range. An Integer value is
	 * used as is, except for the HTC remap. matchFound becomes true even when the value type is
	 * unrecognised, so the search still ends there.
	 */
	private void findSubscriptionId(Intent intent,Context context) {
		Bundle bundle = intent.getExtras();
		boolean matchFound = false;
		for (String key : bundle.keySet()) {
			for (String simKey : DualSimManager.CALL_BROADCAST_SIM_IDS) {
				if (key.equals(simKey)) {
					// fetch Data type
					String dataType = bundle.get(key).getClass().getName();

					try {
						if (dataType
								.equalsIgnoreCase("java.lang.Long")) {
							Long tempSubId = (Long) bundle
									.get(key);
							if (tempSubId < Integer.MAX_VALUE
									&& tempSubId > Integer.MIN_VALUE) {
								subId = Integer
										.valueOf(String.
												valueOf(tempSubId));
								broadcastKey = key;
							}
						} else if (dataType
								.equalsIgnoreCase("java.lang.Integer")) {
							subId = (Integer) bundle.get(key);
							broadcastKey = key;
							// For "phone_slot" on HTC devices before 5.1, the values 10 and 11 are
							// mapped to slots 0 and 1. For example, a value of 11 gives subId 1;
							// any other value is kept unchanged.
							if(key.equals("phone_slot") && android.os.Build.MANUFACTURER.toLowerCase().contains("htc") && android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
								if(subId==10){
									subId=0;
								}
								else if(subId==11){
									subId=1;
								}
							}
						} else {
							Logger.getInstance()
							.saveInfo("CBR findSubscriptionId() Unknown dataType");
						}

						matchFound = true;
						break;
					} catch (Exception e1) {
					}

				}
			}

			if (matchFound)
				break;

		}
		// Extras are recorded only while the stored flag is false or absent.
		if(!isCallBroadcastSaved(context)){
			saveCallBroadcast(intent,matchFound);
		}
	}


	private boolean isCallBroadcastSaved(Context context) {
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);

		boolean prevRecord=sharedPreferences.getBoolean("isCallBroadcastAvailable",false);
		return prevRecord;
	}


	/**
	 * Adds a "MatchFound:true|" or "MatchFound:false|" marker and one "key:className:value" entry
	 * per extra. The two phone-number keys and the original-URI key have their values replaced by
	 * "*". Because extras is a set, entries keep no order and identical entries collapse. A null
	 * value makes getClass throw, and the exception is swallowed, so any remaining keys are
	 * skipped.
	 */
	private void saveCallBroadcast(Intent intent, boolean matchFound) {
		try{
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				Iterator<String> keys = bundle.keySet().iterator();
				extras.add("MatchFound:"+matchFound+"|");
				while(keys.hasNext()){
					String KEY=keys.next();
					if(KEY!=null){
						if(KEY.equals("android.intent.extra.PHONE_NUMBER")||KEY.equals("incoming_number")||KEY.equals("android.phone.extra.ORIGINAL_URI")){
							extras.add(KEY+":"+bundle.get(KEY).getClass().getName()+":"+"*");
						}
						else{
							extras.add(KEY+":"+bundle.get(KEY).getClass().getName()+":"+bundle.get(KEY));

						}
					}
				}
			}
		}catch(Exception e){
		}
	}




	/**
	 * Dumps contents of an Intent. Contents include key, value pairs and possibly a phone number.
	 */
	public static void dumpIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			Iterator<String> keys = bundle.keySet().iterator();
			Log.d(LOG_TAG, "Dumping Intent start");
			while (keys.hasNext()) {
				String key = keys.next();
				Log.d(LOG_TAG, '[' + key + '='
						+ bundle.get(key) + ']');
			}
			Log.d(LOG_TAG, "Dumping Intent end");
		}
	}


	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end, Intent intent){}
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end, Intent intent, int subId, String broadcastKey, int activeSubId){}
	protected void onMissedCall(Context ctx, String number, Date start, Intent intent){}
	protected void onOutgoingCallStarted(Context ctx, String number, Date start, Intent intent){}
	protected void onRingingStarted(Context ctx, String number, Date start, Intent intent){}

	//Deals with actual events
	private void onCallStateChanged(Context context, int state, String number, Intent intent) {
		// Repeated broadcasts for the same state are dropped. Returning early also leaves
		// lastState untouched.
		if (lastState == state) {
			//No change, do nothing
			return;
		}

		//Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
		//Goes from idle->offhook if they pick up a number
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// A call waiting during an active call keeps the active call's details.
			if (lastState == TelephonyManager.CALL_STATE_IDLE) {
				isIncoming = true;
				callStartTime = new Date();
				savedNumber = number;
				onRingingStarted(context, savedNumber, callStartTime, intent);
			}
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			//Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				isIncoming = false;
				callStartTime = new Date();
				onOutgoingCallStarted(context, savedNumber, callStartTime, intent);
			}

			break;
		// Example: an incoming call goes RINGING from IDLE (number saved), then OFFHOOK (nothing),
		// then IDLE with isIncoming true, which calls onIncomingCallEnded. RINGING straight to
		// IDLE is a missed call. NEW_OUTGOING_CALL, then OFFHOOK from IDLE, then IDLE reaches
		// onOutgoingCallEnded.
		case TelephonyManager.CALL_STATE_IDLE:
			//Went to idle-  this is the end of a call.  What type depends on previous state(s)

			if (lastState == TelephonyManager.CALL_STATE_RINGING) {

				//Ring but no pickup-  a miss
				onMissedCall(context, savedNumber, callStartTime, intent);
			}
			else if (isIncoming) {

				onIncomingCallEnded(context, savedNumber, callStartTime, new Date(), intent);
			} else {

				// Only outgoing-call endings receive the SIM identifiers. They come from the
				// static fields and may be left over from earlier broadcasts.
				onOutgoingCallEnded(context, savedNumber, callStartTime, new Date(), intent,subId,broadcastKey,activeSubId);
			}

			break;
		default:
			break;
		}

		// Recorded after dispatch, so each hook sees the previous state in lastState.
		lastState = state;
	}

}
