/* Stand-in for Firebase's FirebaseApp: the default app is created lazily for the running Application (as Firebase's init provider does); other Firebase stand-ins keep their state per app. */
package com.google.firebase;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Creates the default app for this context's application when there is none yet (or it belongs to another application). */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(initializeApp(context));
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.context != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    @NonNull
    public static synchronized FirebaseApp getInstance() {
        Context current = currentApplication();
        if (current != null) return initializeApp(current);
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    @NonNull
    public Context getApplicationContext() {
        return context;
    }

    @NonNull
    public String getName() {
        return DEFAULT_APP_NAME;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + DEFAULT_APP_NAME + "}";
    }
}
