package in.sydavel.android.multisimlib;

/**
 * Provides compatibility support for dual sim mobile phones for data related
 * functionality. This interface deals only with the default manufacturer
 * specific implementations of the android dual sim phone.
 *
 */
public interface CompatDataManager {

    /**
     * Gets the active data SIM.
     *
     * @return the slot of the active data SIM, or -1 if unknown
     */
    int getActiveDataSim();
}
