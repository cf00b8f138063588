/*
 * Mutable wrapper around one message string; the field is package-visible, so same-package code
 * can change it directly.
 */
package in.sydavel.android.multisimlib;

public class UssdMessage {
    String message;

    public UssdMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
