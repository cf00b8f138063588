package in.sydavel.android.util;

import android.content.Context;
import android.content.Intent;

import in.sydavel.android.MyApplication;

import org.json.JSONObject;

/**
 * Checks in the background whether a paid survey is available and, if so, posts the survey
 * notification (SurveyCheckingService). The command's data may carry "campaign" (the tracking
 * label of the notification) and "expirySecs" (how long the notification stays, 1800 by default).
 * Nothing is checked while survey notifications are switched off (pref "pusoi", on when never written).
 */
public class SurveyCheckCommand implements Command {

    private static String LOG_TAG = "SurveyCheckCommand";
    private static boolean DEBUG = false;

    private static final String ATTR_CAMPAIGN = "campaign";
    private static final String ATTR_EXPIRY_SECS = "expirySecs";
    private static final int DEFAULT_EXPIRY_SECS = 1800;

    private Context mContext;
    private JSONObject mJsonObj;

    public SurveyCheckCommand(Context context, JSONObject jsonObj) {
        this.mContext = context;
        this.mJsonObj = jsonObj;
    }

    @Override
    public void process() {
        String campaign = mJsonObj.isNull(ATTR_CAMPAIGN) ? null : mJsonObj.optString(ATTR_CAMPAIGN, null);
        int expirySecs = mJsonObj.optInt(ATTR_EXPIRY_SECS, DEFAULT_EXPIRY_SECS);
        if (expirySecs <= 0) {
            expirySecs = DEFAULT_EXPIRY_SECS;
        }

        Intent intent = new Intent(mContext, SurveyCheckingService.class);
        intent.putExtra("in.sydavel.bundle.campaign", campaign);
        // SurveyCheckingService reads this extra with getIntExtra, so it must be an int.
        intent.putExtra("in.sydavel.android.extras.surveyExpirySecs", expirySecs);
        if (SharedPref.read(mContext, "pusoi", true)) {
            mContext.startService(intent);
        }

        MyApplication application = (MyApplication) mContext.getApplicationContext();
        application.trackEvent("Notification", "Received",
                campaign != null ? campaign : CommandFactory.TYPE_SURVEY_CHECK, null);
    }
}
