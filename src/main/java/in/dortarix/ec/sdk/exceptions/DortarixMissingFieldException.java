package in.dortarix.ec.sdk.exceptions;

/**
 * Thrown when a payment object lacks a field the server needs. The message names the field.
 */
public class DortarixMissingFieldException extends Exception {

    public DortarixMissingFieldException(String fieldName) {
        super("Missing field: " + fieldName);
    }
}
