package in.sydavel.android.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the activities of this process that are started and not yet stopped, so the application
 * can tell whether any of its screens is in the foreground. Callbacks arrive on the main thread.
 */
public class MyActivityLifecycleCallbackHandler implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = MyActivityLifecycleCallbackHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Started minus stopped. During a switch between two activities the new one starts before the
     * old one stops, so the count does not drop to 0 in between.
     */
    private int numStarted = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        numStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never below 0, e.g. for an activity that started before this handler was registered.
        if (numStarted > 0) {
            numStarted--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public int getNumStarted() {
        return numStarted;
    }
}
