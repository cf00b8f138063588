/*
 * Gives per-SIM serial, operator and operator-name lookups for older Android releases by calling
 * telephony methods through reflection. The constructor reads candidate accessors from the app
 * asset "refm", probes each one across its slot range, and keeps those that returned a non-empty
 * string, grouped by kind; the ForSlot lookups later replay only those kept accessors. The SIM-id
 * methods first map an id to a slot through DualSimManager when the platform's subscription
 * classes exist, and fall back to its SIM table when that mapping yields -99. Most failures are
 * swallowed and reported as null or -1.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

class CompatTelephonyManagerIceCreamSandwich implements CompatTelephonyManager {

	private final static String LOG_TAG = "CompatTMICS";
	private final boolean debug = false;

	/**
	 * Accessors that returned a non-empty value during construction, one set per kind; HashSet
	 * iteration order is unspecified, so it decides which accessor a ForSlot lookup tries first.
	 */
	private HashSet<ReflectionInfo> simSerialInfo = new HashSet<>();
	private HashSet<ReflectionInfo> simOperatorInfo = new HashSet<>();
	private HashSet<ReflectionInfo> simOperatorNameInfo = new HashSet<>();
	/**
	 * Non-empty values seen during construction; getPhoneCount reports the size of simSerials.
	 */
	private HashSet<String> simSerials = new HashSet<>();
	private HashSet<String> simOperators = new HashSet<>();
	private HashSet<String> simOperatorNames = new HashSet<>();
	/**
	 * Every SIMSERIAL entry that passes the API filter, kept whether or not it returned anything;
	 * hasMultipleSubscriptions probes these.
	 */
	private List<ReflectionInfo> simSerialReflectionMethods = new ArrayList<>();
	private Context mContext;
	/**
	 * Loop bounds for the slot range of the entry being probed, overwritten for each entry.
	 */
	private int startValue,endValue;

	public CompatTelephonyManagerIceCreamSandwich(Context context) {
		mContext = context.getApplicationContext(); // get the context at object initiation
		if(simSerialInfo.isEmpty() || simOperatorInfo.isEmpty()){
			BufferedReader reader = null;
			try {
				// Each line holds nine fields separated by '|' with optional surrounding spaces:
				// type, accessor, method name, slot min, slot max, slot value type, class name,
				// method id, API version.
				reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("refm")));
				String mLine;
				while ((mLine = reader.readLine()) != null) {
					String[] reflectionInfoStr = mLine.split(" *\\| *");
					ReflectionInfo reflectionInfo = new ReflectionInfo();
					// The type must match a MethodType constant ignoring case; an unknown type, a
					// short line or a non-numeric field throws and, through the outer catch, stops
					// reading the remaining lines.
					reflectionInfo.setMethodType(ReflectionInfo.MethodType.valueOf(reflectionInfoStr[0].toUpperCase(Locale.US)));
					reflectionInfo.setDefaultAccessor(reflectionInfoStr[1]);
					reflectionInfo.setMethodName(reflectionInfoStr[2]);
					reflectionInfo.setSlotIndexMin(Integer.valueOf(reflectionInfoStr[3]));//Min
					reflectionInfo.setSlotIndexMax(Integer.valueOf(reflectionInfoStr[4]));//Max
					reflectionInfo.setSlotIndexValueType(reflectionInfoStr[5]);
					reflectionInfo.setClassName(reflectionInfoStr[6]);
					reflectionInfo.setMethodId(Integer.valueOf(reflectionInfoStr[7]));
					reflectionInfo.setApiVersion(Integer.valueOf(reflectionInfoStr[8]));
					// Entries for an API above Lollipop are parsed but never probed or stored.
					if(reflectionInfo.getApiVersion() <= Build.VERSION_CODES.LOLLIPOP){
						if(reflectionInfo.getMethodType() == ReflectionInfo.MethodType.SIMSERIAL){
							simSerialReflectionMethods.add(reflectionInfo);
						}
						// Normalises the range so the loop runs upward, e.g. min 1 and max 0 gives
						// slots 0 then 1.
						if(reflectionInfo.getSlotIndexMin() > reflectionInfo.getSlotIndexMax()){
							startValue = reflectionInfo.getSlotIndexMax();
							endValue = reflectionInfo.getSlotIndexMin();
						}else{
							startValue = reflectionInfo.getSlotIndexMin();
							endValue = reflectionInfo.getSlotIndexMax();
						}
						for (int slotValue = startValue;slotValue <= endValue;slotValue++){
						try{
							Object response = ReflectionHelper.getValue(
							reflectionInfo.getDefaultAccessor(),
							reflectionInfo.getMethodName(),
							slotValue,
							reflectionInfo.getSlotIndexValueType(),
							mContext);
							// Only a non-empty string keeps the accessor; a non-String response
							// throws ClassCastException, which ends reading of the whole list.
							if(response != null){
								String value = (String)response;
								if(!value.isEmpty()){
								if(reflectionInfo.getMethodType() == ReflectionInfo.MethodType.SIMSERIAL){
								simSerialInfo.add(reflectionInfo);
								simSerials.add(value);
								}else if(reflectionInfo.getMethodType() == ReflectionInfo.MethodType.OPERATOR){
								simOperatorInfo.add(reflectionInfo);
								simOperators.add(value);
								}else if(reflectionInfo.getMethodType() == ReflectionInfo.MethodType.OPERATORNAME){
								simOperatorNameInfo.add(reflectionInfo);
								simOperatorNames.add(value);
								}
								}
							}
						} catch (ReflectionHelper.GeminiMethodNotFoundException gmnfe) {
							// A missing method ends probing of this entry's remaining slots only;
							// the next line is still read.
							break; // Break the loop if exception occurs
						}
						}
					}

				}
			} catch (Exception e) {
				// Stop reading the reflection list on any failure
			} finally{
				// Closes the asset whether reading finished or stopped early.
				if(reader != null){
					try {
						reader.close();
					} catch (IOException ex) {}
				}
			}
		}
	}

	@Override
	public int getPhoneCount() {
		// If no accessor produced a serial, falls back to the default TelephonyManager serial, so
		// the count is then 0 or 1; a serial found this way stays in simSerials, so later calls
		// skip the lookup.
		if(simSerials.size() == 0){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String sn = tm.getSimSerialNumber();
			if(sn != null && !sn.isEmpty()){
				simSerials.add(sn);
			}
		}
		return simSerials.size();
	}

	@Override
	public String getSimSerialNumber(int simId) {
		// slotId stays -1 unless the reflective lookup runs, so the SIM-table fallback is reached
		// only when that lookup returned -99.
		int slotId = -1;
		DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
		if(ReflectionHelper.isClassExist("android.telephony.SubscriptionManager")
				|| ReflectionHelper.isClassExist("android.provider.Telephony$SIMInfo")){
				slotId = dualSimManager.getSimSlotIdUsingReflection(simId);
				//User may use SIMID as slot, check the slot is valid
				if(slotId == 0 || slotId == 1){
					return getSimSerialNumberForSlot(slotId);
				}
		}else if(simId == 0 || simId == 1){
			return getSimSerialNumberForSlot(simId);
		}
		// A failure in the SIM-table lookup is swallowed and yields null.
		if(slotId == -99){
			try {
				return dualSimManager.getSimSerialFromSimTable(simId);
			} catch (Exception ise) {
			}
		}
		return null;
	}

	@Override
	public String getSimSerialNumber() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String simSerial = tm.getSimSerialNumber();
		// Don't return empty serial
		if (simSerial == null || simSerial.isEmpty()) {
			return null;
		}else{
			return simSerial;
		}
	}

	@Override
	public String getSimOperator(int simId) {
		// Same mapping as getSimSerialNumber(int): reflective slot 0 or 1, direct id 0 or 1, or
		// the SIM table after -99.
		int slotId = -1;
			DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
		if(ReflectionHelper.isClassExist("android.telephony.SubscriptionManager")
				|| ReflectionHelper.isClassExist("android.provider.Telephony$SIMInfo")){
				slotId = dualSimManager.getSimSlotIdUsingReflection(simId);
				//User may use SIMID as slot, check the slot is valid
				if(slotId == 0 || slotId == 1){
					return getSimOperatorForSlot(slotId);
				}
		}else if(simId == 0 || simId == 1){
			return getSimOperatorForSlot(simId);
		}

		if(slotId == -99){
			try {
				return dualSimManager.getSimOperatorFromSimTable(simId);
			} catch (Exception ise) {
		}
		}
		return null;
	}

	@Override
	public String getSimOperator() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = tm.getSimOperator();
		// Don't return empty value
		if (simOperator == null || simOperator.isEmpty()) {
			return null;
		}else{
			return simOperator;
		}
	}

	@Override
	public String getSimOperatorName(int simId) {
		// Same id-to-slot mapping and SIM-table fallback as getSimSerialNumber(int).
		int slotId = -1;
		DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
		if(ReflectionHelper.isClassExist("android.telephony.SubscriptionManager")
				|| ReflectionHelper.isClassExist("android.provider.Telephony$SIMInfo")){
				slotId = dualSimManager.getSimSlotIdUsingReflection(simId);
				//User may use SIMID as slot, check the slot is valid
				if(slotId == 0 || slotId == 1){
					return getSimOperatorNameForSlot(slotId);
				}
		}else if(simId == 0 || simId == 1){
			return getSimOperatorNameForSlot(simId);
		}
		if(slotId == -99){
			try {
				return dualSimManager.getSimOperatorNameFromSimTable(simId);
			} catch (Exception ise) {
		}
		}
		return null;
	}

	/**
	 * Get network operator name at slotIndex
	 *
	 * @param slotIndex
	 *            ranged from {0..}
	 * @return String SIM Operator name at slotIndex index; null if unavailable
	 */
	private String getSimOperatorNameForSlot(int slotIndex){
		int i;
		// Returns the first non-empty name among the kept accessors; any exception moves on to the
		// next accessor, and null means none answered.
		for (ReflectionInfo simOperatorNameInfo : this.simOperatorNameInfo) {
			try {
				// Slot 0 uses the entry's min index and any other slot its max index; e.g. an
				// entry with min 1 and max 2 is called with 1 for slot 0 and with 2 for slot 1 or
				// slot 5.
				i = (slotIndex == 0) ? simOperatorNameInfo.getSlotIndexMin() : simOperatorNameInfo.getSlotIndexMax();
				Object response = ReflectionHelper.getValue(
						simOperatorNameInfo.getDefaultAccessor(),
						simOperatorNameInfo.getMethodName(),
						i,
						simOperatorNameInfo.getSlotIndexValueType(),
						mContext);
					if(response != null){
					String value = (String)response;
					if(!value.isEmpty()){
						return value;
					}else{
						continue;
					}
					} else {
					continue;
					}
            } catch (ReflectionHelper.GeminiMethodNotFoundException gmnfe) {
                // Try for another
				continue;
			}catch (Exception e){
				continue;
			}
		}
		return null;
	}

	@Override
	public String getSimOperatorName() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperatorName = tm.getSimOperatorName();
		// Don't return empty value
		if (simOperatorName == null || simOperatorName.isEmpty()) {
			return null;
		}else{
			return simOperatorName;
		}
	}

	private String getSimOperatorForSlot(int slotIndex) {
		int i;
		// Same search as getSimOperatorNameForSlot, over the operator accessors.
		for (ReflectionInfo simOperatorInfo : this.simOperatorInfo) {
			try {
				i = (slotIndex == 0) ? simOperatorInfo.getSlotIndexMin() : simOperatorInfo.getSlotIndexMax();
				Object response = ReflectionHelper.getValue(
							simOperatorInfo.getDefaultAccessor(),
							simOperatorInfo.getMethodName(),
						i,
							simOperatorInfo.getSlotIndexValueType(),
							mContext);
					if(response != null){
					String value = (String)response;
					if(!value.isEmpty()){
						return value;
					}else{
						continue;
					}
					} else {
					continue;
					}
            } catch (ReflectionHelper.GeminiMethodNotFoundException gmnfe) {
				continue;
			}catch (Exception e){
				continue;
			}
		}
		return null;
	}

	@Override
	public int getSubIdForSlot(int slotIndex) {
		DualSimManager dualSimManager = DualSimManager.getInstance(mContext);
		int phoneId = -1;
		// With the subscription classes, any reflective result other than -99 is returned as the
		// sub id, negatives included.
		if(ReflectionHelper.isClassExist("android.telephony.SubscriptionManager")
				|| ReflectionHelper.isClassExist("android.provider.Telephony$SIMInfo")){
			phoneId = dualSimManager.getSimSubIdUsingReflection(slotIndex);
			if(phoneId != -99){
				return phoneId;
			}
		} else if(slotIndex == 0 || slotIndex == 1){
			return slotIndex;
		}

		//Try to fetch the info from SimInfo table
		if(phoneId == -99){
			try {
				phoneId = dualSimManager.getSimSubIdForSlotId(slotIndex);
				if(phoneId != -99){
					return phoneId;
				}
			} catch (Exception ise) {
			}
		}
		return -1;
	}

	@Override
	public Intent getDialIntent(int slotIndex) {
		// Each extra name in CALL_BROADCAST_SIM_IDS carries the same slot index.
		Intent intent = new Intent(Intent.ACTION_CALL);
        for(String extra: DualSimManager.CALL_BROADCAST_SIM_IDS){
			intent.putExtra(extra, slotIndex);
		}
		try {
			// On Lollipop and later, attaches the phone account handle at position slotIndex in
			// the list; if the call fails or the index is out of range, the intent is returned
			// without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Object tm = mContext.getSystemService(Context.TELECOM_SERVICE);
				Method getAllPhoneAccountHandles = tm.getClass().getDeclaredMethod("getAllPhoneAccountHandles");
				getAllPhoneAccountHandles.setAccessible(true);
				List<?> phoneAccountHandles = (List<?>) getAllPhoneAccountHandles.invoke(tm);
				if (phoneAccountHandles != null) {
					intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, (Parcelable)phoneAccountHandles.get(slotIndex));
				}
			}
		}catch (Exception e){
		}
		return intent;
	}

	@Override
	public int getSubIdForSimSerial(String simSerial) {
			int subId = -1;
			try{
			// Matching against the serials for ids 0 and 1 happens only when the SIM-table lookup
			// throws; a returned value, even -1, is used as is.
			subId = DualSimManager.getInstance(mContext).getSimSubIdForSimSerial(simSerial);
			}catch (Exception e){
				if (simSerial != null && simSerial.equals(getSimSerialNumber(0))){
					subId = 0;
				} else if (simSerial != null && simSerial.equals(getSimSerialNumber(1))){
					subId = 1;
				} else {
					subId = -1;
				}
			}
		return subId;
	}

	@Override
	public int getSlotIdForSubId(int subId) {
		int slotId = -1;
		try{
			// A non-negative table slot is returned; a negative one is returned unchanged, and
			// only an exception maps sub ids 0 and 1 to the same slot.
			slotId = DualSimManager.getInstance(mContext).getSimSlotFromSimTable(subId);
			if(slotId >= 0){
				return slotId;
			}
		}catch (Exception e){
			if (subId == 0){
				slotId = 0;
			} else if (subId == 1){
				slotId = 1;
			} else {
				slotId = -1;
			}
		}
		return slotId;
	}

    /**
     * 
     * @return boolean true or false based on presence of multiple subscription available in the device
     */
	@Override
    public boolean hasDualInterface() {
		try {
			// On Lollipop and later the device counts as dual only when the reflective
			// getPhoneCount returns exactly 2; earlier releases probe the stored serial accessors,
			// and any exception gives false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                Method getPhoneCount = tm.getClass().getDeclaredMethod("getPhoneCount");
                getPhoneCount.setAccessible(true);
                Object retValObj = getPhoneCount.invoke(tm);
                int count = (Integer)retValObj;
                if(count == 2) {
                    return true;
				}
			}else{
				if (hasMultipleSubscriptions()){
	                return true;
	            }
			}
		} catch (Exception e) {}
        return false;
    }

	/**
	 * Get SIM serial number at slotIndex
	 *
	 * @param slotIndex
	 *            ranged from 0..
	 * @return String SIM Serial Number at slotIndex index; null if unavailable
	 */
	@Override
	public String getSimSerialNumberForSlot(int slotIndex) {
		int i;
		// Same search as getSimOperatorNameForSlot over the serial accessors; the first non-empty
		// serial wins.
		for (ReflectionInfo simSerialInfo : this.simSerialInfo) {
			try {
				i = (slotIndex == 0) ? simSerialInfo.getSlotIndexMin() : simSerialInfo.getSlotIndexMax();
				Object response = ReflectionHelper.getValue(
						simSerialInfo.getDefaultAccessor(),
						simSerialInfo.getMethodName(),
						i,
						simSerialInfo.getSlotIndexValueType(),
						mContext);
					if(response != null){
					String value = (String)response;
					if(!value.isEmpty()){
						return value;
					}else{
						continue;
					}
					} else {
					continue;
					}
				} catch (ReflectionHelper.GeminiMethodNotFoundException gmnfe) {
				continue;
			}catch (Exception e){
				continue;
				}
		}
		return null;
	}

	/**
	 * Method to test and invoke simSerialReflectionMethods
	 * @return true if the phone supports multiple sim, else false
	 */
	private boolean hasMultipleSubscriptions() {
		// Any non-null response counts, even an empty string; a missing method at the min index
		// still lets the max index be tried before moving to the next entry, while other
		// exceptions reach hasDualInterface.
		for (ReflectionInfo info : simSerialReflectionMethods) {
			Object response;
			try {
				response = ReflectionHelper.getValue(info.getDefaultAccessor(), info.getMethodName(),
						info.getSlotIndexMin(), info.getSlotIndexValueType(), mContext);
				if(response != null) {
					return true;
				}
			} catch (ReflectionHelper.GeminiMethodNotFoundException e) {
				// Still try the other slot index
			}
			try {
				response = ReflectionHelper.getValue(info.getDefaultAccessor(), info.getMethodName(),
						info.getSlotIndexMax(), info.getSlotIndexValueType(), mContext);
				if(response != null) {
					return true;
				}
			} catch (ReflectionHelper.GeminiMethodNotFoundException e) {
				continue;
			}
		}
		return false;
	}
}
