/*
 * Keeps one process-wide Kinesis Firehose recorder that stores its unsent records in an "events"
 * folder under the app's cache directory. Credentials come from a Cognito caching provider, and
 * the provider and the recorder both use the AP_SOUTHEAST_1 region.
 */
package in.sydavel.android.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisManager {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = KinesisManager.class.getSimpleName();

    /**
     * Built by the first getInstance call with that call's context and reused afterwards.
     * getInstance is synchronized, so concurrent first calls create only one instance.
     */
    private static KinesisManager sInstance;
    private KinesisFirehoseRecorder mRecorder;

    private KinesisManager(Context context) {
        File dir = new File(context.getCacheDir(), "events");
        if (!dir.exists()) {
            dir.mkdir();
        }

        CognitoCachingCredentialsProvider provider =
                new CognitoCachingCredentialsProvider(
                        context,
                        "COGNITO_IDENTITY_POOL_ID",
                        Regions.AP_SOUTHEAST_1
        );
        mRecorder = new KinesisFirehoseRecorder(dir,
                Regions.AP_SOUTHEAST_1,
                provider);
    }

    public static synchronized KinesisManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KinesisManager(context);
        }

        return sInstance;
    }

    public KinesisFirehoseRecorder getRecorder() {
        return mRecorder;
    }
}
