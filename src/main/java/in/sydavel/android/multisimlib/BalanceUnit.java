/*
 * Lists units for a balance amount; NONE also marks unrecognized units.
 */
package in.sydavel.android.multisimlib;

public enum BalanceUnit {
    INR, KB, MB, GB, MINUTES, NONE
}
