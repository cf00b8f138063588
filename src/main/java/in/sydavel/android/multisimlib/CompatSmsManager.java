package in.sydavel.android.multisimlib;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Provides compatibility support for dual sim mobile phones for sms related
 * functionality. This interface deals only with the default android(not
 * manufacturer specific) implementations of the dual sim phone.
 *
 */
public interface CompatSmsManager {

    /**
     * Given a sms provider {@link Cursor}, method returns the sim slot
     * information for sim slot populated.
     *
     * @param cur
     *            the sms provider {@link Cursor}
     * @return returns information for the sim used to receive the message
     */
    SlotInfo getSlotInfoForSms(Cursor cur);

    /**
     * Given the intent bundle, method returns the sim slot
     * information for sim slot populated.
     *
     * @param bundle
     *            the intent bundle
     * @return returns information for the sim used for the message
     */
    SlotInfo getSlotInfoForSms(Bundle bundle);

}
