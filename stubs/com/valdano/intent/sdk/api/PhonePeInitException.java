/* Stand-in for the PhonePe intent SDK's PhonePeInitException: thrown when the SDK is used before init. */
package com.valdano.intent.sdk.api;

public class PhonePeInitException extends Exception {

    public PhonePeInitException(String message) {
        super(message);
    }
}
