/* Stand-in for Crashlytics' Crashlytics kit: logged exceptions go to android.util.Log through its core; nothing is reported anywhere. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics(CrashlyticsCore.getInstance());
        }
        return instance;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        /** The built kit becomes the one the static calls use. */
        public Crashlytics build() {
            Crashlytics kit = new Crashlytics(core != null ? core : CrashlyticsCore.getInstance());
            synchronized (Crashlytics.class) {
                instance = kit;
            }
            return kit;
        }
    }
}
