/*
 * Stand-in for the PhonePe intent SDK entry point: keeps the app context and an SdkConfig;
 * shouldShow always answers false (PhonePe not offered), posted on the main looper.
 */
package com.valdano.intent.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valdano.intent.sdk.core.SdkConfig;

public final class PhonePe {

    private static ObjectFactory objectFactory;

    private PhonePe() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        objectFactory = new ObjectFactory(new SdkConfig(
                app.getSharedPreferences("phonepe_intent_sdk", Context.MODE_PRIVATE)));
    }

    public static void prime() {
    }

    public static void shouldShow(final ShowPhonePeCallback callback) throws PhonePeInitException {
        if (objectFactory == null) {
            throw new PhonePeInitException("PhonePe.init(Context) was not called");
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(false);
                }
            });
        }
    }

    /** Null until init(Context) has run. */
    public static synchronized ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Hands out the SDK's shared objects; only SdkConfig is known here. */
    public static final class ObjectFactory {
        private final SdkConfig sdkConfig;

        ObjectFactory(SdkConfig sdkConfig) {
            this.sdkConfig = sdkConfig;
        }

        public <T> T get(Class<T> type) {
            return type.isInstance(sdkConfig) ? type.cast(sdkConfig) : null;
        }
    }
}
