package com.jaldevel.sdk;

/**
 * Receives the device location that the bundled location page finds (its IP location, as the
 * page reports it).
 */
public interface LocationCallback {

    void onLocationReceived(String location);
}
