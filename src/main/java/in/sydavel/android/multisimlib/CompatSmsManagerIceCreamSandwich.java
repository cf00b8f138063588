/*
 * Works out which SIM an incoming SMS belongs to, from either the broadcast extras or a message
 * cursor, and returns a SlotInfo holding the number read and the kind of identifier it is. For a
 * bundle, slot keys from DualSimManager are searched before subscription keys. Each value is
 * converted to an int, and the "phone_slot" key is remapped by a device check. The first bundle
 * seen while the stored dump is empty also has all its extras written as text to shared
 * preferences, through a static set that is filled and then cleared. Returns null when nothing
 * matches.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

class CompatSmsManagerIceCreamSandwich implements CompatSmsManager {

    private Context mContext;

    private String cursorColumnName = null;

    public CompatSmsManagerIceCreamSandwich(Context appContext) {
        this.mContext = appContext.getApplicationContext();
    }

    @Override
    public SlotInfo getSlotInfoForSms(Bundle bundle) {
        if (bundle != null) {

            // Runs before any lookup, so the extras dump is written even when no known key is
            // present and null is returned.
            saveSmsBroadcast(bundle);

            Set<String> keySet = bundle.keySet();

            // Keys are the outer loop, so if a bundle holds several slot keys, the bundle's own
            // key iteration order decides which one wins, not the order of SMS_BROADCAST_SLOT_IDS.
            for (String key : keySet) {
                for (String identifier : DualSimManager.SMS_BROADCAST_SLOT_IDS) {
                    if (key.equals(identifier)) {
                        int slotValue = getSlotValueFromBundle(bundle, key);
                        slotValue = getHTCCorrection(slotValue, key);
                        SlotInfo info = new SlotInfo();
                        info.setSlotValue(slotValue);
                        // The value read under "phoneIdKey" is stored as is; only the type tag
                        // SLOT_PLUS1 tells consumers it is read differently from SLOT_ID.
                        if (key.equals("phoneIdKey")) {
                            info.setType(SlotIdentifierEnum.SLOT_PLUS1);
                        } else {
                            info.setType(SlotIdentifierEnum.SLOT_ID);
                        }
                        return info;
                    }
                }
            }

            // Subscription keys are reached only when no slot key was found in the whole key set.
            for (String key : keySet) {
                for (String identifier : DualSimManager.SMS_BROADCAST_SUB_IDS) {
                    if (key.equals(identifier)) {
                        int slotValue = getSlotValueFromBundle(bundle, key);
                        slotValue = getHTCCorrection(slotValue, key);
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

    // HTC devices below API 22 report "phone_slot" as 10/11; any other "phone_slot" value is treated as unknown
    private int getHTCCorrection(int slot, String identifier) {
        // Keys other than "phone_slot" pass through unchanged. Example: "phone_slot" = 11 on an
        // HTC device below API 22 gives 1, the value 2 there gives -1, and on any other device
        // every "phone_slot" value gives -1.
        if (identifier.equals("phone_slot")) {
            if (Build.MANUFACTURER.toLowerCase().contains("htc") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (slot == 10) {
                    slot = 0;
                } else if (slot == 11) {
                    slot = 1;
                } else {
                    slot = -1;
                }
            } else {
                slot = -1;
            }
        }
        return slot;
    }

    private int getSlotValueFromBundle(Bundle bundle, String key) {
        // The value is fetched outside the try, so a key mapped to null throws
        // NullPointerException out to the caller.
        String className = bundle.get(key).getClass().getName();
        int slotValue = -1;
        try {
            // Long and String values go through their decimal text, for example Long 1 becomes "1"
            // and then 1. Text that isn't a number, or a Long beyond int range, throws
            // NumberFormatException, which is caught and leaves -1; any other value type also
            // leaves -1.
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
     * Accepts only 0 or 1 from the DualSimManager lookup and returns -1 for any other result. The
     * raw id is used as the slot only when the lookup throws and the id itself is 0 or 1.
     */
    private int getSlotId(int simTableId) {
        try {
            int slotId = DualSimManager.getInstance(mContext).getSimSlotFromSimTable(simTableId);
            if (slotId == 0 || slotId == 1) {
                return slotId;
            }
        } catch (Exception e) {
            if (simTableId == 0 || simTableId == 1) {
                return simTableId;
            }
        }
        return -1;
    }

    @Override
    public SlotInfo getSlotInfoForSms(Cursor smsCursor) {
        try {
            if (smsCursor != null) {
                String[] columnNames = smsCursor.getColumnNames();
                // Identifiers are the outer loop here, so the order of SMS_CURSOR_SLOT_IDS sets
                // the priority. The value comes from the cursor's current row, so the cursor must
                // already be on a row; otherwise getInt throws, the catch below swallows it, and
                // null is returned.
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

                // Subscription columns are the fallback when no slot column exists.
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
     * Static scratch buffer shared by every instance of this class; filled by
     * getSmsBroadcastExtras and emptied again by saveSmsBroadcast.
     */
    private static HashSet extras = new HashSet();

    private void saveSmsBroadcast(Bundle extras) {
        SharedPreferences prefs = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String saveBroadcast = prefs.getString("smsBroadcast", "");
        // Once "smsBroadcast" holds any text, nothing more is written. An empty bundle still
        // stores "[]", so the dump happens at most once while that value stays.
        if (saveBroadcast.isEmpty()) {
            getSmsBroadcastExtras(extras);
            SharedPreferences.Editor editor = prefs.edit();
            // HashSet.toString yields the "[a, b]" form, with entries in no guaranteed order.
            editor.putString("smsBroadcast", CompatSmsManagerIceCreamSandwich.extras.toString());
            editor.putBoolean("isSmsBroadcastAvailable", true);
            editor.putBoolean("isSmsBroadcastReportingRequired", true);
            editor.apply();
            // Clearing keeps entries from this bundle out of any later dump.
            CompatSmsManagerIceCreamSandwich.extras.clear();
        }
    }

    private void getSmsBroadcastExtras(Bundle extras) {
        if (extras != null) {
            try {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    if (key != null) {
                        // Each entry has the form "key:class:value", for example
                        // "slot:java.lang.Integer:1". A null value throws on getClass; entries
                        // added before it are kept, and the remaining keys are skipped.
                        String value = key + ":" + extras.get(key).getClass().getName() + ":"
                                + extras.get(key);
                        CompatSmsManagerIceCreamSandwich.extras.add(value);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

}
