package in.sydavel.android.multisimlib;

/**
 * Text of one USSD reply or flash message, as read from its dialog, with the time it was read in
 * epoch milliseconds. The fuller form of UssdMessage; UssdEvent copies both values out of it.
 */
public class UssdMessageInfo {
    private String ussdMessage;
    private long ussdReceivedTime;

    public UssdMessageInfo(String ussdMessage, long ussdReceivedTime) {
        this.ussdMessage = ussdMessage;
        this.ussdReceivedTime = ussdReceivedTime;
    }

    public String getUssdMessage() {
        return ussdMessage;
    }

    public void setUssdMessage(String ussdMessage) {
        this.ussdMessage = ussdMessage;
    }

    public long getUssdReceivedTime() {
        return ussdReceivedTime;
    }

    public void setUssdReceivedTime(long ussdReceivedTime) {
        this.ussdReceivedTime = ussdReceivedTime;
    }
}
