/*
 * Plain mutable bean of five fields: two int ids, a long time and two strings. With only the
 * implicit constructor, each field starts at zero or null until its setter runs, and getters
 * return values as stored, unchecked.
 */
package in.sydavel.android.util.eventBusEvents;

public class UssdStoreEvent {

    private int slotId;
    private int subId;
    private long ussdReceivedTime;
    private String ussdText;

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public long getUssdReceivedTime() {
        return ussdReceivedTime;
    }

    public void setUssdReceivedTime(long ussdReceivedTime) {
        this.ussdReceivedTime = ussdReceivedTime;
    }

    public String getUssdText() {
        return ussdText;
    }

    public void setUssdText(String ussdText) {
        this.ussdText = ussdText;
    }

    public String getUssdSource() {
        return ussdSource;
    }

    public void setUssdSource(String ussdSource) {
        this.ussdSource = ussdSource;
    }

    /**
     * Declared after its accessors but works like the others; starts null.
     */
    private String ussdSource;
}
