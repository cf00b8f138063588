/*
 * Mutable holder for a sender pattern, a message pattern and a type string, read and written
 * through plain getters and setters; each field is null until set.
 */
package in.sydavel.android.data.model;

/**
 * Model Class
 */
public class SMSPatternInfo {

    String senderPattern;
    String messagePattern;
    String type;

    public String getSenderPattern() {
        return senderPattern;
    }

    public void setSenderPattern(String senderPattern) {
        this.senderPattern = senderPattern;
    }

    public String getMessagePattern() {
        return messagePattern;
    }

    public void setMessagePattern(String messagePattern) {
        this.messagePattern = messagePattern;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
