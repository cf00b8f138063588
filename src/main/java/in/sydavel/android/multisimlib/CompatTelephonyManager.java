package in.sydavel.android.multisimlib;

import android.content.Intent;

/**
 * Interface of Telephony Manager which provides compatability features like SIM serial numbers,
 * operator info and dial intents for dual sim interfaces unlike android.telephony.TelephonyManager class
 */
public abstract interface CompatTelephonyManager {

    /**
     * @return true if dual sim interface is present on device through TelephonyManager
     */
    public abstract boolean hasDualInterface();

    /**
     * @return number of advertised sim interfaces in device
     */
    public abstract int getPhoneCount();

    /**
     * @param simTableId - SIM_Id retrieved from SIM table
     * @return int - slot id of sim
     */
    public abstract int getSlotIdForSubId(int simTableId);

    /**
     * @param slotId - phone slot id 0/1/2..
     * @return int - sim table id updated in sim table
     */
    public abstract int getSubIdForSlot(int slotId);

    /**
     * @param simSerialNumber - sim serial number
     * @return int - sim table id updated in sim table corresponding to given serial number
     */
    public abstract int getSubIdForSimSerial(String simSerialNumber);

    /**
     * @param slotId  - phone slot id 0/1/2..
     * @return String - simSerialNumber of sim placed in the corresponding slot
     */
    public abstract String getSimSerialNumberForSlot(int slotId);

    /**
     * @return String - simSerialNumber for default sim (without sim slot)
     */
    public abstract String getSimSerialNumber();

    /**
     * returns operator name of default SIM
     */
    public abstract String getSimOperatorName();

    /**
     * returns operator name of SIM in the given slot
     *
     * @param slot - sim slot
     */
    public abstract String getSimOperatorName(int slot);

    /**
     * Slot form of getSimOperator(). The slot uses the same 0/1/2.. phone slot numbering as the
     * rest of this interface, not a sim table id, so a sub id must be converted with
     * getSlotIdForSubId first.
     */
    public abstract String getSimOperator(int slot);

    /**
     * Reads the default SIM without a slot, like getSimOperatorName() and getSimSerialNumber(). On
     * a dual sim device it may differ from either slot's value.
     */
    public abstract String getSimOperator();

    /**
     * @param sim - sim to dial from
     * @return Intent - intent to make an outgoing call
     */
    public abstract Intent getDialIntent(int sim);

    /**
     * @param slotId  - phone slot id 0/1/2..
     */
    public String getSimSerialNumber(int slotId);

}
