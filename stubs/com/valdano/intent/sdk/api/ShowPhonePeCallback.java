/* Stand-in for the PhonePe intent SDK's ShowPhonePeCallback: tells whether PhonePe may be offered. */
package com.valdano.intent.sdk.api;

public interface ShowPhonePeCallback {

    void onResponse(boolean show);
}
