package in.sydavel.android.survey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.UploadRewardBgTask;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;
import in.sydavel.android.util.eventBusEvents.SurveyDisqualifiedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadStartEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadSuccessEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardingFailedEvent;

import java.util.ArrayDeque;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyManager implements SurveyListener {

    public static final String ANALYTICS_CATEGORY = "Survey";
    private static final String ATTR_PROVIDER = "provider";
    private static final String ATTR_UID = "uid";
    private static final String ATTR_REWARD = "reward";
    private static final String ATTR_SURVEY_ID = "surveyId";
    private static final String ATTR_CREATED = "created";
    private static final String ATTR_TOKEN = "token";
    private static final String ATTR_STATUS = "status";
    private static final String ATTR_REWARD_TYPE = "rewardType";
    private static final String ATTR_STATUS_COMPLETED = "onCompleted";
    private static final String ATTR_STATUS_DISQUALIFIED = "onDisqualified";
    private static final String ATTR_STATUS_FAILED = "onFailed";
    private static final String ATTR_STATUS_CLOSED = "onClosed";
    private static final String ATTR_STATUS_OPENED = "onOpened";
    private static final String ATTR_STATUS_REWARDING_FAILED = "onRewardingFailed";
    private static final String ATTR_MOBILE_NUMBER = "mobileNumber";
    private static final String LOG_TAG = "SurveyManager";
    private static final boolean DEBUG = false;
    private static final long ONE_MIN_MILLIS = 60 * 1000;
    private static SurveyManager sInstance;
    /**
     * -1 means no provider has failed yet. Otherwise it holds the wall-clock time of the last
     * onFailed.
     */
    private long sLastFailedTime = -1;
    private Context mContext;
    private SurveyProvider mSurveyProvider;
    private boolean mSurveyLoaded;
    private boolean mSurveyLoading;
    private ArrayDeque<String> mProviderStack;
    private Request mVolleyRequest;
    private Activity mActivity;

    private SurveyManager(Activity activity) {
        // The application context is used for prefs, requests and analytics. The Activity is used
        // only to construct providers.
        mContext = activity.getApplicationContext();
        mActivity = activity;

        initProviderStack();
    }

    /**
     * The Activity from the latest call is kept and used to construct providers.
     */
    public static SurveyManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new SurveyManager(activity);
        } else {
            sInstance.mActivity = activity;
        }

        return sInstance;
    }

    /**
     * Generates the ArrayDeque.
     */
    private void initProviderStack() {
        mProviderStack = new ArrayDeque<String>();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        final String providersRaw = firebaseRemoteConfig.getString("survey_providers");
        // Only whitespace around commas is removed, and empty names are skipped below. "Jaldevel,
        // ,X" gives "Jaldevel" and "X". Spaces before the first name or after the last one stay part
        // of that name.
        String[] providerNames = providersRaw.split("\\s*,\\s*");

        for (int i = 0; i < providerNames.length; i++) {
            if (providerNames[i].length() > 0) {
                mProviderStack.offerLast(providerNames[i]);
            }
        }
    }

    /**
     * Gets the next survey provider.
     * Returns null if:
     *      - There is no valid next survey provider
     *      - A previous survey provider failed in the last minute
     */
    private SurveyProvider getNextProvider() {
        String providerName = mProviderStack.peekFirst();

        // Refill the stack from remote config only when it is empty and the last failure is at
        // least a minute old. For example, a failure at t allows a refill from t + 60000 ms. While
        // sLastFailedTime is still -1 (no failure yet), an empty stack is never refilled.
        if (providerName == null && sLastFailedTime > 0 &&
                (sLastFailedTime + ONE_MIN_MILLIS) <= System.currentTimeMillis()) {
            initProviderStack();
            providerName = mProviderStack.peekFirst();
        }

        // Only "Jaldevel", in any case, maps to a provider. Any other head name is dropped from
        // the stack and the next one is tried. A constructor exception is logged and yields null.
        while (providerName != null && !providerName.equalsIgnoreCase("Jaldevel")) {
            mProviderStack.pollFirst();
            providerName = mProviderStack.peekFirst();
        }

        SurveyProvider provider = null;

        if (providerName == null) {
            // No valid survey provider
        } else if (providerName.equalsIgnoreCase("Jaldevel")) {
            try {
                provider = new JaldevelSurvey(mActivity, this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return provider;
    }

    /**
     * Checks whether a survey has already been loaded.
     */
    public boolean isLoaded() {
        return mSurveyLoaded && mSurveyProvider != null && mSurveyProvider.isAvailable();
    }

    public boolean isLoading() {
        return mSurveyLoading;
    }

    /**
     * Loads a survey from a survey provider.
     * The survey provider to load a survey from is the one returned by getNextProvider.
     *
     * If a survey has already been fetched/is being fetched, no additional consecutive surveys
     * will be fetched.
     * If presenter is not null and is active, survey is not loaded.
     */
    public void load(SurveyPresenter presenter) {
        // At most one survey is fetched or held at a time. A second load is ignored until the
        // current one is shown or fails.
        if (isLoading() || isLoaded()) {
            return;
        }

        if (presenter != null && presenter.isActive()) {
            return;
        }

        mSurveyProvider = getNextProvider();

        if (mSurveyProvider != null) {
            mSurveyProvider.load();
            mSurveyLoading = true;
            mSurveyLoaded = false;
        }
    }

    @Override
    public void onLoaded() {
        mSurveyLoaded = true;
        mSurveyLoading = false;

        EventBus.getDefault().post(new SurveyFetchSuccessEvent());

        MyApplication myApp = ((MyApplication)mContext.getApplicationContext());
        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "Loaded", null);
    }

    /**
     * Shows the currently loaded survey.
     *
     * Show should be called only if isLoaded returns true.
     */
    public void showSurvey() {
        // Call only when isLoaded() is true. mSurveyProvider must be non-null here. It is kept
        // after showing so that later callbacks can read its name and reward. Clearing
        // mSurveyLoaded lets the next load() fetch again.
        mSurveyProvider.show();
        mSurveyLoaded = false;
    }

    public SurveyProvider getSurveyProvider() {
        return mSurveyProvider;
    }

    /**
     * Notifies the activity that the survey provider tried to find a valid survey but failed.
     * The SurveyProvider.load method can be called now for the next provider.
     */
    @Override
    public void onFailed() {
        intimateServer(ATTR_STATUS_FAILED);

        sLastFailedTime = System.currentTimeMillis();

        // Failed loading, go for other provider
        mProviderStack.pollFirst();

        if (getNextProvider() != null) {
            // This must be cleared before load(), because load() returns at once while a load is
            // in progress.
            mSurveyLoading = false;
            load(null);
        } else {
            mSurveyLoading = false;

            EventBus.getDefault().post(new SurveyFetchFailedEvent());
        }
    }

    /**
     * Notifies the activity that the survey provider opened a survey.
     */
    @Override
    public void onOpened() {
        intimateServer(ATTR_STATUS_OPENED);

        MyApplication myApp = ((MyApplication)mContext.getApplicationContext());
        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "Attempt", null);
    }

    /**
     * Notifies the activity that the survey provider on its own closed the survey.
     */
    @Override
    public void onClosed() {
        intimateServer(ATTR_STATUS_CLOSED);

        MyApplication myApp = ((MyApplication)mContext.getApplicationContext());
        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "Closed", null);
    }

    /**
     * Notifies the activity that the survey provider was opened but then the user
     * was disqualified.
     */
    @Override
    public void onDisqualified(boolean show) {
        intimateServer(ATTR_STATUS_DISQUALIFIED);

        MyApplication myApp = ((MyApplication)mContext.getApplicationContext());
        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "Disqualified", null);

        EventBus.getDefault().post(new SurveyDisqualifiedEvent());
    }

    /**
     * Notifies the activity that the survey provider was opened and completed.
     */
    @Override
    public void onCompleted(String surveyOfferId) {
        intimateServer(ATTR_STATUS_COMPLETED);

        EventBus.getDefault().post(new SurveyRewardUploadStartEvent());

        // Handle the reward here...
        JSONObject rewardObj = new JSONObject();

        try {
            rewardObj.put(ATTR_PROVIDER, mSurveyProvider.getName());
            rewardObj.put(ATTR_UID, Installation.id(mContext));
            rewardObj.put(ATTR_REWARD, mSurveyProvider.getRewardAmount());

            if (surveyOfferId != null) {
                rewardObj.put(ATTR_TOKEN, surveyOfferId);
            }

            if (mSurveyProvider.getSurveyId() != null) {
                rewardObj.put(ATTR_SURVEY_ID, mSurveyProvider.getSurveyId());
            }

            rewardObj.put(ATTR_CREATED, System.currentTimeMillis());

            // Stashed before the upload, keyed by offer id, so a lost upload still leaves a
            // record. A repeated id overwrites the earlier entry. A null or empty id is never
            // stashed.
            if (Utils.isStringNotEmpty(surveyOfferId)) {
                stashSurveyInfo(surveyOfferId, rewardObj);
            }
        } catch (JSONException e) {
            // The object may be only partly filled when put() throws. It is still stashed, but no
            // upload is attempted.
            if (Utils.isStringNotEmpty(surveyOfferId)) {
                stashSurveyInfo(surveyOfferId, rewardObj);
            }

            Crashlytics.getInstance();
            Crashlytics.logException(e);
            final Resources res = mContext.getResources();
            Toast.makeText(mContext, res.getString(R.string.generic_error_desc), Toast.LENGTH_SHORT).show();

            return;
        }

        mVolleyRequest = UploadRewardBgTask.uploadReward(mContext, rewardObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        EventBus.getDefault().post(new SurveyRewardUploadSuccessEvent());

                        MyApplication myApp = ((MyApplication) mContext.getApplicationContext());
                        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "Rewarded", null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        EventBus.getDefault().post(new SurveyRewardUploadFailedEvent());

                        MyApplication myApp = ((MyApplication) mContext.getApplicationContext());
                        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "RewardUploadFailed", null);

                        // Schedule the upload reward job at a later time
                        UploadRewardBgTask.scheduleSelf(mContext, rewardObj);
                    }
                }, 10000,
                0);
    }

    /**
     * Notifies the activity that the survey provider was opened and completed, but
     * the reward was not granted by the server.
     */
    @Override
    public void onRewardingFailed() {
        intimateServer(ATTR_STATUS_REWARDING_FAILED);

        MyApplication myApp = ((MyApplication)mContext.getApplicationContext());
        myApp.trackEvent(ANALYTICS_CATEGORY, mSurveyProvider.getName(), "RewardingFailed", null);

        EventBus.getDefault().post(new SurveyRewardingFailedEvent());
    }

    /**
     * Status report that is sent and forgotten. Responses and errors are ignored, and any
     * exception while building the request is swallowed. The reward and created values go out as
     * strings here, while onCompleted sends them as numbers.
     */
    private void intimateServer(final String status) {
        final String RMN_PREF = "rmn";
        SharedPreferences prefs = mContext.getSharedPreferences("in.sydavel.android.prefs",
                Context.MODE_PRIVATE);
        // An empty string is sent when no number has been saved.
        String mobNum = prefs.getString(RMN_PREF, "");

        try {
            final JSONObject reqJsonObj = new JSONObject();

            reqJsonObj.put(ATTR_UID, Installation.id(mContext));
            reqJsonObj.put(ATTR_MOBILE_NUMBER, mobNum);
            reqJsonObj.put(ATTR_STATUS, status);
            reqJsonObj.put(ATTR_REWARD, String.valueOf(mSurveyProvider.getRewardAmount()));
            reqJsonObj.put(ATTR_REWARD_TYPE, "Rs");
            reqJsonObj.put(ATTR_CREATED, String.valueOf(System.currentTimeMillis()));

            Authenticator authenticator =
                    new Authenticator(AppConstants.ENDPOINT_SURVEY_STATUS);
            authenticator.setBody(reqJsonObj.toString());
            // The anonymous request below reads its headers through this reference at send time.
            final Authenticator authFinal = authenticator;

            // Create a POST request to upload the survey status
            JsonObjectRequest statusRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    authenticator.getUri(),
                    reqJsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return authFinal.getVolleyHttpHeaders();
                }
            };

            boolean shouldCache = true;
            statusRequest.setShouldCache(shouldCache);
            // Volley grows the timeout by the multiplier on each retry: 10000 ms, then 30000 ms,
            // then 90000 ms. That gives up to three attempts in total.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    10000,
                    2,
                    2.0f);
            statusRequest.setRetryPolicy(retryPolicy);

            VolleyManager.getInstance(mContext).addToSydavelRequestQueue(statusRequest);
        } catch (Exception e) {
        }
    }

    /**
     * The buffer is one JSON object in the shared prefs file, mapping each offer id to its reward
     * object. Nothing here removes entries. If the stored buffer does not parse, the exception is
     * swallowed and this survey is not stored. apply() writes to disk asynchronously.
     */
    private void stashSurveyInfo(String surveyOfferId, JSONObject obj) {
        final String PREF_NAME = "in.sydavel.android.prefs";
        final String PREF_BUFFER_VAR = "surveyBuffer";
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String buffer = prefs.getString(PREF_BUFFER_VAR, "");
        JSONObject bufferJson;

        try {
            if (Utils.isStringNotEmpty(buffer)) {
                bufferJson = new JSONObject(buffer);
            } else {
                bufferJson = new JSONObject();
            }

            bufferJson.put(surveyOfferId, obj);
            editor.putString(PREF_BUFFER_VAR, bufferJson.toString()).apply();
        } catch (Exception e) {

        }
    }
}
