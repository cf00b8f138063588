/*
 * Schedules a one-off background task that runs while the "rhpsipf" flag is unset. It waits up to
 * 60 seconds for two conditions: Firebase has finished its upgrade read, and a remote config fetch
 * has succeeded. It then starts InboxSmsProcessingService. A CountDownLatch of 2 joins the two
 * conditions, and an EventBus listener counts the upgrade if it has not happened yet; a timeout or
 * a failed start asks GcmNetworkManager to reschedule.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.events.FirebaseUpgradeCompleteEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InboxProcessingBgTask extends GcmTaskService {
    private final static String LOG_TAG = "InboxProcessingBgTask";
    private final static boolean DEBUG = false;
    private final static long READY_TIMEOUT_SECS = 60;
    CountDownLatch readyLatch;

    public static void scheduleSelf(Context context) {
        // Runs once within 0 to 3 × 24 × 3600 = 259200 seconds, only on a connected network,
        // persists across reboots and replaces any pending task with the same tag.
        OneoffTask task = new OneoffTask.Builder()
                .setService(InboxProcessingBgTask.class)
                .setExecutionWindow(0L, 3 * 24 * 3600L)
                .setPersisted(true)
                .setRequiredNetwork(0) // connected network
                .setTag("inbox_processing_background")
                .setUpdateCurrent(true)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        if (!SharedPref.read(this, "rhpsipf", false)) {
            // waits for both the firebase upgrade and the remote config fetch
            final CountDownLatch fetchLatch = readyLatch = new CountDownLatch(2);
            FirebaseUpgradeListener upgradeListener = null;
            // Counted at once when no legacy migration is pending and the "fsicv4" flag is set;
            // otherwise the count waits for FirebaseUpgradeCompleteEvent.
            if (!FirebaseManager.getInstance().isMigrating() && FirebaseManager.getInstance().isUpgraded()) {
                readyLatch.countDown();
            } else {
                upgradeListener = new FirebaseUpgradeListener(readyLatch);
                EventBus.getDefault().register(upgradeListener);
            }
            // Accepts cached values up to 30 × 60 = 1800 seconds old. Only a successful fetch
            // counts down, so a failure leaves the wait to time out.
            FirebaseRemoteConfig.getInstance().fetch(30 * 60L /* 30 mins */).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull final Task<Void> task) {
                    if (task.isSuccessful()) {
                        FirebaseRemoteConfig.getInstance().activateFetched();
                        fetchLatch.countDown();
                    }
                }
            });
            try {
                // onRunTask runs on a background thread, so blocking here does not stall the UI.
                // Bounded: the upgrade event may have been posted before the listener registered,
                // and a fetch may fail. The task is then tried again later.
                if (!readyLatch.await(READY_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    // A listener that already received its event has unregistered itself, hence
                    // the isRegistered check.
                    if (upgradeListener != null && EventBus.getDefault().isRegistered(upgradeListener)) {
                        EventBus.getDefault().unregister(upgradeListener);
                    }
                    return GcmNetworkManager.RESULT_RESCHEDULE;
                }
                // Checked again because the flag may have been set during the wait.
                if (!SharedPref.read(this, "rhpsipf", false)) {
                    try {
                        startService(new Intent(getApplicationContext(), InboxSmsProcessingService.class));
                    } catch (Exception e) {
                        return GcmNetworkManager.RESULT_RESCHEDULE;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status; the method then returns RESULT_SUCCESS.
                Thread.currentThread().interrupt();
            }
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Counts its latch down once, on the main thread, and unregisters itself so a later event
     * cannot count again.
     */
    static class FirebaseUpgradeListener {
        private CountDownLatch mCountDownLatch;

        FirebaseUpgradeListener(final CountDownLatch countDownLatch) {
            mCountDownLatch = countDownLatch;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onFirebaseUpgradeCompleteEvent(final FirebaseUpgradeCompleteEvent event) {
            EventBus.getDefault().unregister(this);
            mCountDownLatch.countDown();
        }
    }
}
