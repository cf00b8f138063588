/*
 * Uploads the recorder's stored events in the background through GcmNetworkManager. scheduleSelf
 * queues a one-off run, and onInitializeTasks queues it again when the scheduler asks for tasks to
 * be re-created. onRunTask submits every saved record and asks for a retry when the upload fails.
 */
package in.sydavel.android.util;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.TimeUnit;

public class KinesisUploadBgTask extends GcmTaskService {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = KinesisUploadBgTask.class.getSimpleName();

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        scheduleSelf(this);
    }

    /**
     * Runs once, between 2 and 3 hours (7200 to 10800 seconds) after scheduling, only with a
     * network connection, and survives reboots. With setUpdateCurrent(false), a task already
     * scheduled under this tag is kept rather than replaced.
     */
    public static void scheduleSelf(Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(KinesisUploadBgTask.class)
                .setExecutionWindow(TimeUnit.HOURS.toSeconds(2),
                        TimeUnit.HOURS.toSeconds(3))
                .setPersisted(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setTag(KinesisUploadBgTask.class.getSimpleName())
                .setUpdateCurrent(false)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            KinesisManager.getInstance(this)
                    .getRecorder()
                    .submitAllRecords();

            return GcmNetworkManager.RESULT_SUCCESS;
        } catch (AmazonClientException ignore) {
            // RESULT_RESCHEDULE has GcmNetworkManager run the task again later instead of dropping
            // it.
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
    }
}
