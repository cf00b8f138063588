package in.sydavel.android.util;

import android.content.Context;

import in.sydavel.android.MyApplication;

import org.json.JSONObject;

/**
 * Makes the app fetch its remote config again, bypassing the fetch cache. The fetch runs as a
 * RemoteConfigRefreshService task once a network is available, optionally after "delaySecs"
 * seconds from the command's data (so that a message sent to everyone does not make every device
 * fetch at the same moment).
 */
public class RefreshConfigCommand implements Command {

    private static String LOG_TAG = "RefreshConfigCommand";
    private static boolean DEBUG = false;

    private static final String ATTR_DELAY_SECS = "delaySecs";

    private Context mContext;
    private JSONObject mJsonObj;

    public RefreshConfigCommand(Context context, JSONObject jsonObj) {
        this.mContext = context;
        this.mJsonObj = jsonObj;
    }

    @Override
    public void process() {
        int delaySecs = Math.max(0, mJsonObj.optInt(ATTR_DELAY_SECS, 0));
        // Cache expiration 0 makes the fetch go to the server whatever was fetched before, and
        // updateCurrent replaces a pending retry that still carries the normal expiration.
        RemoteConfigRefreshService.scheduleSelf(mContext, 0, delaySecs, true);

        MyApplication application = (MyApplication) mContext.getApplicationContext();
        application.trackEvent("Notification", "Received", CommandFactory.TYPE_REFRESH_CONFIG, null);
    }
}
