/*
 * Looks up SIM details on dual-SIM phones. Most methods read the telephony content provider's
 * siminfo table; two call platform telephony classes by name through ReflectionHelper. Four table
 * lookups first run an unfiltered query only to learn which columns exist (sim_id versus slot, mcc
 * and mnc, carrier_name versus display_name) and close it at once. They then run a filtered query,
 * and its single matching row supplies the value. One shared instance, built by getInstance, holds
 * the Context used for every content resolver call. When the provider returns no cursor, the four
 * methods that declare Exception throw SimTableNotFoundException, while the operator lookups
 * return null.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DualSimManager {

	private static final String LOG_TAG = "DualSimManager";

	/**
	 * Content URI of the siminfo table that every table lookup in this class queries.
	 */
	private static Uri simInfo = Uri.parse("content://telephony/siminfo/");

	/**
	 * Public lists of key names under which SMS cursors, SMS broadcasts and call broadcasts may
	 * carry a slot or subscription value, offered to callers as candidates to probe one by one.
	 */
	public static final String[] SMS_CURSOR_SLOT_IDS = {"sim_slot", "phone_id"};

	public static final String[] SMS_CURSOR_SUB_IDS = {"sub_id", "sim_id"};

	public static final String SMS_BROADCAST_SLOT_IDS[] = {"simSlot", "simId", "phone_id", "phone_slot", "phoneIdKey"};

	public static final String SMS_BROADCAST_SUB_IDS[] = {"subscription"};

	public static final String CALL_BROADCAST_SIM_IDS[] = {"sim_id", "simSlot", "subscription", "extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot",
			"sim_slot", "Subscription", "phone", "com.android.phone.DialingMode", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx", "phone_id", "subscription_id",
			"sub_id", "phone_slot"};

	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static DualSimManager dualSimManager;

	private Context mContext;

	private boolean debug = false;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DualSimManager(Context context) {
		mContext = context;
	}

	/**
	 * Stores the application context rather than the given one, so the shared instance does not
	 * hold on to the caller's own context. Later calls ignore their argument and return the
	 * instance made on the first call.
	 */
	public static DualSimManager getInstance(Context context) {
		if (null == dualSimManager) {
			dualSimManager = new DualSimManager(context.getApplicationContext());
		}
		return dualSimManager;
	}

	/**
	 * Returns NULL if no matching SIM entry is found.
	 */
	public String getSimSerialFromSimTable(int subId) throws Exception {
		String simSerial = null;
		// Unfiltered query made only to read the column layout; its cursor is closed before any
		// row is read.
		Cursor c = mContext.getContentResolver().query(simInfo, null, null, null, null);

		Cursor cursor = null;
		if(null != c) {
			int indexSimId = c.getColumnIndex("sim_id");
			int indexSlot = c.getColumnIndex("slot");
			c.close();
			// Tables with a sim_id column filter on it, others on slot. The >= 0 condition keeps
			// only rows whose slot value is non-negative, so a subscription stored with, say,
			// sim_id -1 yields null.
			if (indexSimId != -1) { // sim_id field exist
				cursor = mContext.getContentResolver().query(simInfo, null, "_id =? AND sim_id >= ?", new String[]{String.valueOf(subId), String.valueOf(0)}, null);
				// Exactly one row must match; zero or several matches fall through to the null
				// return.
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						if (debug) {
							Log.d(LOG_TAG, "Serial for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("icc_id")));
						}
						simSerial = cursor.getString(cursor.getColumnIndex("icc_id"));
                        cursor.close();
						return simSerial;
					}
				}
			} else if (indexSlot != -1) { // slot table.
				cursor = mContext.getContentResolver().query(simInfo, null, "_id =? AND slot >= ?", new String[]{String.valueOf(subId), String.valueOf(0)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						if (debug) {
							Log.d(LOG_TAG, "Serial for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("icc_id")));
						}
						simSerial = cursor.getString(cursor.getColumnIndex("icc_id"));
                        cursor.close();
						return simSerial;
					}
				}
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			if (debug) {
				Log.d(LOG_TAG, "getSimSerialFromSimTable() returning null");
			}
		} else {
			if (debug) {
				Log.d(LOG_TAG, "getSimSerialFromSimTable() Sim table not found");
			}
			// A null cursor means the provider or table could not be queried, which callers see as
			// an exception rather than a null serial.
			throw new SimTableNotFoundException();
		}
		return simSerial;
	}

	/**
	 * @return -1 if no single matching SIM entry is found.
	 */
	public int getSimSlotFromSimTable(int subId) throws Exception {
		int simSlot = -1;
		// Reads sim_id when that column exists and slot otherwise, from the single row whose _id
		// equals subId. For example, subId 3 with sim_id 1 returns 1, and no matching row returns
		// -1. Unlike the serial lookup there is no non-negative filter, so a stored -1 comes back
		// unchanged.
		Cursor c = mContext.getContentResolver().query(simInfo, null, "_id =?", new String[]{String.valueOf(subId)}, null);
		if(null != c) {
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					int indexSimId = c.getColumnIndex("sim_id");
					if (indexSimId != -1) {
						simSlot = c.getInt(indexSimId);
						if (debug) {
							Log.d(LOG_TAG, "slotID for subIb " + subId + " :" + simSlot);
						}
                        c.close();
						return simSlot;
					} else {
						int simId = c.getInt(c.getColumnIndex("slot"));
						if (debug) {
							Log.d(LOG_TAG, "slotID for subIb " + subId + " :" + simId);
						}
						c.close();
						return simId;
					}
				}
			}
			c.close();
		}else{
			if (debug) {
				Log.d(LOG_TAG, "getSimSlotFromSimTable() Sim table not found");
			}
			throw new SimTableNotFoundException();
		}
		return simSlot;
	}

	public int getSimSubIdForSimSerial(String serial) throws Exception {
		// Matches the row whose icc_id equals serial and returns its _id. The finally block closes
		// the cursor on every exit, including one that throws.
		Cursor c = mContext.getContentResolver().query(simInfo, null, "icc_id =?", new String[]{serial}, null);
		if(null != c) {
			try {
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					if (debug) {
						Log.d(LOG_TAG, "SubId for serial for subscription " + serial + " :" + c.getInt(c.getColumnIndex("_id")));
					}
				}
			}
			return c.getInt(c.getColumnIndex("_id"));
			} finally {
				c.close();
			}
		} else {
			if (debug) {
				Log.d(LOG_TAG, "getSimSubIdForSimSerial() Sim table not found");
			}
			throw new SimTableNotFoundException();
		}
	}

	/**
	 * Maps a slot back to its subscription _id using the same column probing as
	 * getSimSerialFromSimTable. Only a single matching row with a non-negative _id is returned. No
	 * match, two rows for one slot, or a negative _id all give -99.
	 */
	public int getSimSubIdForSlotId(int slotId) throws Exception {
		int subId;
		Cursor c = mContext.getContentResolver().query(simInfo, null, null, null, null);
		if(null != c) {

			Cursor cursor = null;
			int indexSimId = c.getColumnIndex("sim_id");
			int indexSlot = c.getColumnIndex("slot");
			c.close();
			if (indexSimId != -1) { // sim_id field exist
				cursor = mContext.getContentResolver().query(simInfo, null, "sim_id =?", new String[]{String.valueOf(slotId)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						int indexId = cursor.getColumnIndex("_id");
						subId = cursor.getInt(indexId);
						if (subId >= 0) {
							if (debug) {
								Log.d(LOG_TAG, "subId for slot " + slotId + " :" + subId);
							}
                            cursor.close();
							return subId;
						}
					}
				}
			} else if (indexSlot != -1) { // slot table.
				cursor = mContext.getContentResolver().query(simInfo, null, "slot =?", new String[]{String.valueOf(slotId)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						int indexId = cursor.getColumnIndex("_id");
						subId = cursor.getInt(indexId);
						if (subId >= 0) {
							if (debug) {
								Log.d(LOG_TAG, "subId for slot " + slotId + " :" + subId);
							}
							cursor.close();
							return subId;
						}
					}
				}
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			// -99 is the not-found value, the same one the reflection lookups return.
			return -99;
		} else {
			if (debug) {
				Log.d(LOG_TAG, "getSimSubIdForSlotId() Sim table not found");
			}
			throw new SimTableNotFoundException();
		}
	}

	/**
	 * for multi sim
	 *
	 * @param slotId
	 * @return subid or -99
	 */
	public int getSimSubIdUsingReflection(int slotId) {
		// Tries SubscriptionManager first, and getSubIdUsingSlotId's result wins over getSubId's.
		// Both are looked up with an int parameter because slotId is boxed as Integer, which
		// findMethod maps to int.class. The first element of the returned long array is narrowed
		// to int. A result of any other type makes the cast throw, which is swallowed and leaves
		// -99.
		int subId = -99;
		try {
			String siminfoClass = "android.telephony.SubscriptionManager";

			if (ReflectionHelper.isClassExist(siminfoClass)) {
				Object[] objParameter = new Object[1];
				objParameter[0] = slotId;
				Object obj = ReflectionHelper.runMethod(null, siminfoClass, "getSubId", objParameter);
				Object slotSubIds = ReflectionHelper.runMethod(null, siminfoClass, "getSubIdUsingSlotId", objParameter);
				if (slotSubIds != null) {
					long[] subIds = (long[]) slotSubIds;
					if (subIds != null && subIds.length > 0) {
						return (int) subIds[0];
					}
				} else if (obj != null) {
					long[] subIds = (long[]) obj;
					if (subIds != null && subIds.length > 0) {
						return (int) subIds[0];
					}
				}
			} else {
				// Fallback when SubscriptionManager is absent: reads the mSimId field of
				// getSIMInfoBySlot's result and treats -1 as no match.
				siminfoClass = "android.provider.Telephony$SIMInfo";
				if (ReflectionHelper.isClassExist(siminfoClass)) {
					Object obj = null;
					obj = ReflectionHelper.runMethod(null, siminfoClass, "getSIMInfoBySlot", mContext, slotId);
					if (obj != null) {
						Object field = ReflectionHelper.getField(obj, "mSimId");
						if (field != null) {
							long mSlotId = (Long) field;
							if (mSlotId != -1) {
								return (int) mSlotId;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return subId;
	}

	/**
	 * for multi sim
	 *
	 * @param subId
	 * @return slot id or -99
	 */
	public int getSimSlotIdUsingReflection(int subId) {
		// subId is passed boxed as Long, so findMethod looks up getSlotId(long). The fallback
		// reads the mSlot field of getSIMInfoById's result. Any failure is printed and gives -99.
		int slotId = -99;
		try {
			String siminfoClass = "android.telephony.SubscriptionManager";

			if (ReflectionHelper.isClassExist(siminfoClass)) {
				Object obj = null;
				obj = ReflectionHelper.runMethod(null, siminfoClass, "getSlotId", (long) subId);
				if (obj != null) {
					slotId = (Integer) obj;
					return slotId;
				}
			} else {
				siminfoClass = "android.provider.Telephony$SIMInfo";
				if (ReflectionHelper.isClassExist(siminfoClass)) {
					Object obj = null;
					obj = ReflectionHelper.runMethod(null, siminfoClass, "getSIMInfoById", mContext, (long) subId);
					if (obj != null) {
						Object field = ReflectionHelper.getField(obj, "mSlot");
						if (field != null) {
							slotId = (Integer) field;
							return slotId;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return slotId;
	}

	/**
	 * Joins mcc and mnc, e.g. "404" + "45" gives "40445"; a one-digit mnc is padded to two, e.g.
	 * "404" + "5" gives "40405". Results shorter than 4 characters become
	 * null. Only a single row with this _id and a non-negative sim_id is read.
	 */
	public String getSimOperatorFromSimTable(int subId) {
		String simOperator = null;
		// Column probe as in the other lookups. If the provider returns no cursor, this method
		// returns null instead of throwing.
		Cursor c = mContext.getContentResolver().query(simInfo, null, null, null, null);

		Cursor cursor = null;
		if(null != c) {
			int indexMcc = c.getColumnIndex("mcc");
			int indexMnc = c.getColumnIndex("mnc");
			c.close();
			if (indexMcc != -1 && indexMnc != -1) {
				cursor = mContext.getContentResolver().query(simInfo, null, "_id =? AND sim_id >= ?", new String[]{String.valueOf(subId), String.valueOf(0)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						if (debug) {
							Log.d(LOG_TAG, "mcc for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("mcc")));
							Log.d(LOG_TAG, "mnc for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("mnc")));
						}
						String operatorMcc = cursor.getString(cursor.getColumnIndex("mcc"));
						String operatorMnc = cursor.getString(cursor.getColumnIndex("mnc"));

						// Either part being null gives null.
						simOperator = (null != operatorMcc && null != operatorMnc) ? operatorMcc + (operatorMnc.length() == 1 ? "0" + operatorMnc : operatorMnc) : null;
                        cursor.close();

						if (null != simOperator) {
							if (simOperator.length() < 4) {
								simOperator = null;
							}
						}
					}
				}
			}
		}
		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}
		return simOperator;
	}

	/**
	 * Prefers carrier_name and uses display_name only when the carrier_name column is absent. A
	 * null carrier_name value comes back as null and does not fall back. A missing table or an
	 * unmatched _id also yields null, since nothing is thrown.
	 */
	public String getSimOperatorNameFromSimTable(int subId) {
		String simOperatorName = null;
		Cursor c = mContext.getContentResolver().query(simInfo, null, null, null, null);

		Cursor cursor = null;
		if(null != c) {
			int indexName = c.getColumnIndex("carrier_name");
			int indexDispName = c.getColumnIndex("display_name");
			c.close();
			if (indexName != -1) {
				cursor = mContext.getContentResolver().query(simInfo, null, "_id =?", new String[]{String.valueOf(subId)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						if (debug) {
							Log.d(LOG_TAG, "carrier_name for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("carrier_name")));
						}
						simOperatorName = cursor.getString(cursor.getColumnIndex("carrier_name"));
                        cursor.close();
					}
				}
			} else if (indexDispName != -1) {
				cursor = mContext.getContentResolver().query(simInfo, null, "_id =?", new String[]{String.valueOf(subId)}, null);
				if (null != cursor && cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						if (debug) {
							Log.d(LOG_TAG, "display_name for subId " + subId + " :" + cursor.getString(cursor.getColumnIndex("display_name")));
						}
						simOperatorName = cursor.getString(cursor.getColumnIndex("display_name"));
                        cursor.close();
					}
				}
			}
		}
		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}
		return simOperatorName;
	}

	/**
	 * Inner, non-static class, so each instance is tied to a DualSimManager; the throwing methods
	 * supply their own instance implicitly.
	 */
	public class SimTableNotFoundException extends Exception {
	}
}
