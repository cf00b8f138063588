/* Stand-in for Simpl's ExceptionNotifier: writes reported errors to logcat; sends nothing anywhere. */
package com.lansaro.android.fingerprint.commons.exception;

import android.util.Log;

import com.lansaro.android.fingerprint.commons.models.Attribute;

public class ExceptionNotifier {

    private static final String TAG = "ExceptionNotifier";
    private static final ExceptionNotifier INSTANCE = new ExceptionNotifier();

    private ExceptionNotifier() {
    }

    public static ExceptionNotifier getSharedInstance() {
        return INSTANCE;
    }

    public void send(Throwable throwable) {
        Log.w(TAG, "reported error", throwable);
    }

    public void send(Throwable throwable, Attribute attribute) {
        Log.w(TAG, "reported error (" + attribute + ")", throwable);
    }
}
