package in.dortarix.ec.sdk.api.core;

import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of one payment. getProperties returns the live map, not a copy:
 * ExpressCheckoutService.tokenize adds a key to it and reads it back with a second call.
 */
public abstract class AbstractPayment {

    private final Map<String, String> properties = new HashMap<>();

    protected void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Throws for the first required field that is missing or blank.
     */
    public void validate() throws DortarixMissingFieldException {
        for (String field : getRequiredFields()) {
            String value = properties.get(field);
            if (value == null || value.trim().length() == 0) {
                throw new DortarixMissingFieldException(field);
            }
        }
    }

    protected abstract String[] getRequiredFields();
}
