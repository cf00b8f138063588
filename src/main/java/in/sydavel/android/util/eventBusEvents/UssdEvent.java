/*
 * Copies the message text and receipt time out of a UssdMessageInfo once, at construction, without
 * keeping the source object.
 */
package in.sydavel.android.util.eventBusEvents;

import in.sydavel.android.multisimlib.UssdMessageInfo;

public class UssdEvent {


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    String message;


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    long time;

    /**
     * info must be non-null, or the first getter call throws NullPointerException.
     */
    public UssdEvent(UssdMessageInfo info) {
        this.message = info.getUssdMessage();
        this.time = info.getUssdReceivedTime();
    }
}
