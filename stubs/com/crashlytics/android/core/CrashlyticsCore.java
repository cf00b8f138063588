/* Stand-in for Crashlytics' CrashlyticsCore: logged exceptions go to android.util.Log; nothing is reported anywhere. */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";
    private static CrashlyticsCore instance;

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static synchronized CrashlyticsCore getInstance() {
        if (instance == null) {
            instance = new CrashlyticsCore(false);
        }
        return instance;
    }

    public void logException(Throwable throwable) {
        if (!disabled) {
            Log.w(TAG, "logException", throwable);
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /** The built core becomes the one getInstance() returns. */
        public CrashlyticsCore build() {
            CrashlyticsCore core = new CrashlyticsCore(disabled);
            synchronized (CrashlyticsCore.class) {
                instance = core;
            }
            return core;
        }
    }
}
