package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Names and codes of Google Play services' SMS Retriever broadcast, so the SDK can read an OTP
 * message without compiling against Play services. When the app has Play services'
 * auth-api-phone library, startRetriever asks it to deliver the next matching SMS; without it
 * nothing is delivered and OTPs are typed by hand.
 */
final class SmsRetrieverHelper {
    private static final String TAG = SmsRetrieverHelper.class.getSimpleName();

    private static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    private static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    private static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    private static final String SMS_RETRIEVER_CLASS = "com.google.android.gms.auth.api.phone.SmsRetriever";

    /** Play services' CommonStatusCodes. */
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;
    private static final int TIMEOUT = 15;

    private SmsRetrieverHelper() {
    }

    static String getRetrievedAction() {
        return SMS_RETRIEVED_ACTION;
    }

    static int getSuccessCode() {
        return SUCCESS;
    }

    static int getTimeoutCode() {
        return TIMEOUT;
    }

    /**
     * The status code of a retrieved broadcast. Play services sends a Status object, read here
     * through its getStatusCode(); a plain int is taken as it is. Anything else reads as an error.
     */
    static int getStatusCode(Bundle extras) {
        Object status = extras == null ? null : extras.get(EXTRA_STATUS);
        if (status instanceof Integer) {
            return (Integer) status;
        }
        if (status != null) {
            try {
                Method getStatusCode = status.getClass().getMethod("getStatusCode");
                return (Integer) getStatusCode.invoke(status);
            } catch (Exception e) {
                Log.w(TAG, "unreadable SMS retriever status: " + e);
            }
        }
        return ERROR;
    }

    /** The SMS text of a successful broadcast, or "" when there is none. */
    static String getMessage(Bundle extras) {
        String message = extras == null ? null : extras.getString(EXTRA_SMS_MESSAGE);
        return message == null ? "" : message;
    }

    /**
     * Asks Play services to deliver the next SMS that carries this app's hash (see
     * AppSignatureHasher). Returns false when Play services' SMS Retriever is not in the app.
     */
    static boolean startRetriever(Context context) {
        try {
            Class<?> retriever = Class.forName(SMS_RETRIEVER_CLASS);
            Object client = retriever.getMethod("getClient", Context.class)
                    .invoke(null, context.getApplicationContext());
            client.getClass().getMethod("startSmsRetriever").invoke(client);
            return true;
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "SMS Retriever is not available; the OTP is typed by hand");
            return false;
        } catch (Exception e) {
            Log.w(TAG, "SMS Retriever not started: " + e);
            return false;
        }
    }
}
