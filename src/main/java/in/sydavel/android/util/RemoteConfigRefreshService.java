package in.sydavel.android.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-off background task that retries a failed remote config fetch once a network is available,
 * and activates the fetched values. A failed fetch asks GCM to reschedule the task.
 */
public class RemoteConfigRefreshService extends GcmTaskService {

    private static final String LOG_TAG = RemoteConfigRefreshService.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String BUNDLE_EXTRA_CACHE_EXPIRATION = "in.sydavel.android.extras.cacheExpiration";
    private static final String TASK_TAG = "remote_config_refresh";

    /**
     * Window end in seconds after the start: the task runs at most 3 days later.
     */
    private static final long EXECUTION_WINDOW_SECS = 3 * 24 * 3600L;

    /**
     * How long one run waits for the fetch to complete before asking for a reschedule.
     */
    private static final long FETCH_TIMEOUT_SECS = 60L;

    /**
     * @param cacheExpiration seconds passed on to FirebaseRemoteConfig.fetch
     * @param delaySecs       earliest start of the run, in seconds from now (0 = as soon as a network
     *                        is available)
     * @param updateCurrent   true replaces a pending refresh task; false keeps a pending one
     */
    public static void scheduleSelf(Context context, int cacheExpiration, int delaySecs, boolean updateCurrent) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_EXTRA_CACHE_EXPIRATION, cacheExpiration);

        long windowStart = Math.max(0, delaySecs);
        OneoffTask task = new OneoffTask.Builder()
                .setService(RemoteConfigRefreshService.class)
                .setExecutionWindow(windowStart, windowStart + EXECUTION_WINDOW_SECS)
                .setPersisted(true)
                .setRequiredNetwork(0) // connected network
                .setTag(TASK_TAG)
                .setUpdateCurrent(updateCurrent)
                .setExtras(bundle)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        int cacheExpiration = RemoteConfigHelper.getInstance(getApplicationContext()).getCacheExpiration();
        Bundle extras = taskParams.getExtras();
        if (extras != null && extras.containsKey(BUNDLE_EXTRA_CACHE_EXPIRATION)) {
            cacheExpiration = extras.getInt(BUNDLE_EXTRA_CACHE_EXPIRATION);
        }

        final CountDownLatch fetchLatch = new CountDownLatch(1);
        final AtomicBoolean fetched = new AtomicBoolean(false);
        FirebaseRemoteConfig.getInstance().fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values reach the getters only after activation.
                    FirebaseRemoteConfig.getInstance().activateFetched();
                    fetched.set(true);
                }
                fetchLatch.countDown();
            }
        });

        try {
            // onRunTask runs on a background thread, so waiting here does not block the UI.
            fetchLatch.await(FETCH_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return fetched.get() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
    }
}
