/*
 * Six forms a slot reference can take; SlotInfo pairs one with a number.
 */
package in.sydavel.android.multisimlib;

public enum SlotIdentifierEnum {

    SLOT_ID,
    SLOT_PLUS10,
    SUB_ID,
    IMSI,
    SIM_SERIAL,
    SLOT_PLUS1;
}
