package in.sydavel.android.survey;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaldevel.sdk.Jaldevel;
import com.jaldevel.sdk.JaldevelListener;

/**
 * The Jaldevel survey provider: a thin wrapper of the Jaldevel SDK that turns its listener
 * callbacks into SurveyListener calls.
 *
 * Every SurveyListener call is posted to the main thread and never made from inside load() or
 * show(): SurveyManager sets its loading flags right after calling load(), so a result reported
 * during that call would be overwritten. A fetch that reports nothing within FETCH_TIMEOUT_MS
 * (the SDK defers a fetch until it knows the device location) counts as failed, so SurveyManager
 * does not stay "loading" for ever; a result arriving after that is ignored.
 */
public class JaldevelSurvey implements SurveyProvider, JaldevelListener {

    private static final String LOG_TAG = JaldevelSurvey.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String PROVIDER_NAME = "Jaldevel";

    /**
     * The Jaldevel account of the app. The SDK derives its API host from the first five
     * characters of the app id, so it must be at least five letters or digits long.
     */
    private static final String PUBLISHER_KEY = "YOUR_JALDEVEL_PUBLISHER_KEY";
    private static final String APP_ID = "YOURJALDEVELAPPID";

    /**
     * The SDK's survey placement this app uses.
     */
    private static final String SURVEY_TAG = "Default";

    private static final long FETCH_TIMEOUT_MS = 60 * 1000;

    private final Activity mActivity;
    private final SurveyListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Jaldevel mJaldevel;

    private boolean mFetching;
    private int mRewardAmount;
    private String mSurveyId;

    private final Runnable mFetchTimeout = new Runnable() {
        @Override
        public void run() {
            if (mFetching) {
                if (DEBUG) Log.d(LOG_TAG, "Fetch timed out");
                mFetching = false;
                mListener.onFailed();
            }
        }
    };

    public JaldevelSurvey(Activity activity, SurveyListener listener) {
        mActivity = activity;
        mListener = listener;
        mJaldevel = new Jaldevel(activity, PUBLISHER_KEY, APP_ID, this);
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public void load() {
        if (mJaldevel.isSurveyReady(SURVEY_TAG)) {
            // A survey fetched earlier in this process is still waiting to be shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoaded();
                }
            });
            return;
        }

        mFetching = true;
        mHandler.removeCallbacks(mFetchTimeout);
        mHandler.postDelayed(mFetchTimeout, FETCH_TIMEOUT_MS);
        // The extra parameter must be "" or a JSON object; this app sends none.
        mJaldevel.fetchSurvey(mActivity, this, "");
    }

    @Override
    public void show() {
        mJaldevel.showSurvey(mActivity, this);
    }

    @Override
    public boolean isAvailable() {
        return mJaldevel.isSurveyReady(SURVEY_TAG);
    }

    @Override
    public int getRewardAmount() {
        return mRewardAmount;
    }

    @Override
    public String getSurveyId() {
        return mSurveyId;
    }

    /**
     * Ends a pending fetch. Returns false when no fetch was pending (a late or repeated report).
     */
    private boolean endFetch() {
        mHandler.removeCallbacks(mFetchTimeout);
        boolean wasFetching = mFetching;
        mFetching = false;
        return wasFetching;
    }

    // JaldevelListener

    @Override
    public void jaldevelSurveyFetchStarted(String extra) {
        if (DEBUG) Log.d(LOG_TAG, "jaldevelSurveyFetchStarted " + extra);
    }

    @Override
    public void jaldevelSurveyFetchSuccess(final String surveyId, final int reward, String currency, String extra) {
        if (DEBUG) Log.d(LOG_TAG, "jaldevelSurveyFetchSuccess " + surveyId + " " + reward + " " + currency);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (endFetch()) {
                    mSurveyId = surveyId;
                    mRewardAmount = reward;
                    mListener.onLoaded();
                }
            }
        });
    }

    @Override
    public void jaldevelSurveyFetchFailed(String message, String extra) {
        if (DEBUG) Log.d(LOG_TAG, "jaldevelSurveyFetchFailed " + message);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (endFetch()) {
                    mListener.onFailed();
                }
            }
        });
    }

    @Override
    public void jaldevelSurveyDisplayed(String extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onOpened();
            }
        });
    }

    @Override
    public void jaldevelSurveySubmittedForUpload(int reward, String currency, String responseCode,
                                                 boolean rewardEnabled, String extra) {
        if (DEBUG) Log.d(LOG_TAG, "jaldevelSurveySubmittedForUpload " + reward + " " + currency + " " + rewardEnabled);
        mRewardAmount = rewardEnabled ? reward : 0;
    }

    @Override
    public void jaldevelUploadComplete(final int reward, String currency, final String responseCode,
                                       final boolean rewardEnabled, String extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRewardAmount = rewardEnabled ? reward : 0;
                // The response code identifies this completed response; it is the reward token.
                mListener.onCompleted(responseCode);
            }
        });
    }

    @Override
    public void jaldevelUploadFailed(String extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardingFailed();
            }
        });
    }

    @Override
    public void jaldevelUserDisqualified(int reward, String currency, String responseCode,
                                         boolean rewardEnabled, String extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisqualified(true);
            }
        });
    }

    @Override
    public void jaldevelSurveyClosed(String extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onClosed();
            }
        });
    }

    @Override
    public void jaldevelClosed(String pendingResponses) {
        if (DEBUG) Log.d(LOG_TAG, "jaldevelClosed " + pendingResponses);
    }
}
