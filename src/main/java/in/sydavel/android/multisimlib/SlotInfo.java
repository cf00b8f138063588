/*
 * Pairs a SlotIdentifierEnum kind with an int value. type stays null and slotValue 0 until set,
 * with no check between them.
 */
package in.sydavel.android.multisimlib;

public class SlotInfo{

    private SlotIdentifierEnum type;
    private int slotValue;

    public int getSlotValue() {
        return slotValue;
    }

    public void setSlotValue(int slotValue) {
        this.slotValue = slotValue;
    }

    public SlotIdentifierEnum getType() {
        return type;
    }

    public void setType(SlotIdentifierEnum type) {
        this.type = type;
    }
}
