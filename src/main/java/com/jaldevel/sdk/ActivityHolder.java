package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The "Android" JavaScript bridge of the SDK's WebViews (JaldevelWebActivity.initWebView). The
 * location page and the survey page call it; WebView runs those calls on its own thread, so each
 * is handed to the main thread.
 *
 * Page API:
 * <ul>
 * <li>onLocationReceived(location): the location page found the device location.</li>
 * <li>surveyFetched(surveyId, reward, currency): the survey page holds a survey; it is now ready
 * to show.</li>
 * <li>surveyFetchFailed(message): the page holds no survey.</li>
 * <li>postResponse(status, upload, rewardEnabled, reward, currency, responseCode): upload the
 * responses; status 1 completed, 0 disqualified, 2 closed early.</li>
 * <li>download(surveyIdsJson): store these surveys for offline use.</li>
 * <li>choseOption("Camera"|"Gallery", imageId): pick an image answer.</li>
 * <li>setCloseAction(action): 1 makes the next upload end with jaldevelClosed.</li>
 * <li>closeSurvey(): close the survey screen.</li>
 * </ul>
 */
public class ActivityHolder {

    private static final String LOG_TAG = ActivityHolder.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String SURVEY_TAG = "Default";

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ActivityHolder(Context context) {
        this.context = context;
    }

    /**
     * Drops the context; later page calls that need it do nothing.
     */
    public void release() {
        context = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the Activity contexts the SDK keeps between screens (the bridge's and the web
     * screen's) by the application context, so a survey kept ready does not hold on to the
     * screen that fetched it.
     */
    public static void clearActivity() {
        ActivityHolder bridge = JaldevelWebActivity.jsBridge;
        if (bridge != null && bridge.context instanceof Activity) {
            bridge.context = bridge.context.getApplicationContext();
        }
        if (JaldevelWebActivity.appContext instanceof Activity
                && JaldevelWebActivity.activity != JaldevelWebActivity.appContext) {
            JaldevelWebActivity.appContext = JaldevelWebActivity.appContext.getApplicationContext();
        }
    }

    private void runOnMain(Runnable runnable) {
        handler.post(runnable);
    }

    @JavascriptInterface
    public void onLocationReceived(final String location) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                LocationCallback callback = SurveyManager2.loc;
                if (callback != null) {
                    callback.onLocationReceived(location);
                }
            }
        });
    }

    @JavascriptInterface
    public void surveyFetched(final String surveyId, final int reward, final String currency) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "surveyFetched " + surveyId + " " + reward + " " + currency);
                markReady("true");
                if (JaldevelWebActivity.appContext != null) {
                    JaldevelWebActivity.fetchSuccessUpload();
                }
                JaldevelListener listener = SurveyManager2.listener;
                if (listener != null) {
                    listener.jaldevelSurveyFetchSuccess(surveyId, reward, currency, SurveyManager2.extra);
                }
            }
        });
    }

    @JavascriptInterface
    public void surveyFetchFailed(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "surveyFetchFailed " + message);
                markReady("false");
                if (JaldevelWebActivity.appContext != null) {
                    JaldevelWebActivity.fetchFailedUpload();
                }
                JaldevelListener listener = SurveyManager2.listener;
                if (listener != null) {
                    listener.jaldevelSurveyFetchFailed(message, SurveyManager2.extra);
                }
            }
        });
    }

    @JavascriptInterface
    public void postResponse(final int responseStatus, final String upload, final String rewardEnabled,
                             final int reward, final String rewardCurrency, final String responseCode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (JaldevelWebActivity.appContext == null) {
                    return;
                }
                JaldevelWebActivity.gotoPostResponse(responseStatus, upload, rewardEnabled, reward, rewardCurrency, responseCode);
            }
        });
    }

    @JavascriptInterface
    public void download(final String surveyIdsJson) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (JaldevelWebActivity.appContext == null) {
                    return;
                }
                JaldevelWebActivity.download(surveyIdsJson);
            }
        });
    }

    @JavascriptInterface
    public void choseOption(final String choice, final String imageId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = JaldevelWebActivity.activity;
                if (activity instanceof JaldevelWebActivity && !activity.isFinishing()) {
                    ((JaldevelWebActivity) activity).choseOption(choice, imageId);
                }
            }
        });
    }

    @JavascriptInterface
    public void setCloseAction(final int action) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JaldevelWebActivity.closeAction = action;
            }
        });
    }

    @JavascriptInterface
    public void closeSurvey() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = JaldevelWebActivity.activity;
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Records whether the "Default" survey is ready, in the SDK's map (what Jaldevel.isSurveyReady
     * reads) and in its prefs (what the next automatic fetch checks).
     */
    private static void markReady(String ready) {
        if (SurveyManager2.values != null) {
            SurveyManager2.putValue(SURVEY_TAG, ready);
        }
        if (SurveyManager2.prefs != null) {
            SurveyManager2.setSurveyReady(ready);
        }
    }
}
