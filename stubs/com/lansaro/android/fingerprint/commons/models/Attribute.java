/* Stand-in for Simpl's Attribute: a name/value pair attached to a reported error. */
package com.lansaro.android.fingerprint.commons.models;

public class Attribute {

    private final String key;
    private final String value;

    public Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
