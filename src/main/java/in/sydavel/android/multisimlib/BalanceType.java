/*
 * Lists the kinds of balance a reading can describe: main, data, SMS, voice.
 */
package in.sydavel.android.multisimlib;

public enum BalanceType {
    MAIN, DATA, SMS, VOICE
}
