package com.jaldevel.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the survey pages of the given survey ids for offline use. Each page is the answer of
 * surveyUrl to the same request an online fetch of that survey makes, and is stored with
 * EncryptionKeyManager.storePreference under the survey id, where an offline fetch
 * (SurveyManager2.fetchSurveyDetails) reads it. An id whose download fails keeps its earlier
 * copy. onHtmlLoaded runs on the main thread when all ids are done.
 */
abstract class SurveyHtmlTask extends AsyncTask<Void, Void, Integer> {

    private static final String LOG_TAG = SurveyHtmlTask.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Context context;
    private final ArrayList<String> surveyIds;
    private final Map<String, String> baseParams;
    private final String encryptionKey;
    private final String sdkVersion;

    SurveyHtmlTask(Context context, ArrayList<String> surveyIds) {
        this.context = context.getApplicationContext();
        this.surveyIds = new ArrayList<String>(surveyIds);
        // Read here, on the calling (main) thread: a key refresh starts another task.
        this.baseParams = new RequestParams().getDefaultParams(context);
        this.encryptionKey = EncryptionKeyManager.getEncryptionKey(this.context, "543", "NOT_SET");
        this.sdkVersion = context.getString(R.string.version);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int stored = 0;
        for (String surveyId : surveyIds) {
            if (isCancelled()) {
                break;
            }

            Map<String, String> params = new HashMap<String, String>(baseParams);
            params.put("purpose", "get-survey-details-sdk");
            params.put("sdk_version", sdkVersion);
            params.put("app_location", "Default");
            params.put("survey_id", surveyId);
            params.put("extra_param", "");
            params.put("client_app_url", "true");

            Map<String, String> form = new HashMap<String, String>();
            form.put("q", RequestSigner.encrypt(RequestParams.serialize(params), encryptionKey));

            String html = PostRequestTask.post(ApiConfig.surveyUrl, form);
            if (html.length() > 0) {
                EncryptionKeyManager.storePreference(context, surveyId, html);
                stored++;
            } else {
                if (DEBUG) Log.d(LOG_TAG, "No page for survey " + surveyId);
            }
        }
        return stored;
    }

    @Override
    protected void onPostExecute(Integer stored) {
        if (DEBUG) Log.d(LOG_TAG, "Stored " + stored + " of " + surveyIds.size() + " surveys");
        onHtmlLoaded();
    }

    /**
     * All downloads have ended (whether or not each succeeded).
     */
    abstract void onHtmlLoaded();
}
