package in.sydavel.android.data.model;

import android.content.Context;
import android.util.Log;

import in.sydavel.android.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app update announced by a push message, read from its content JSON:
 * <pre>
 * {"latestVersionCode": 75, "minVersionCode": 70, "notes": "&lt;ul&gt;&lt;li&gt;...&lt;/li&gt;&lt;/ul&gt;"}
 * </pre>
 * and compared with the installed version code. An update is available when the latest version
 * code is above the installed one, and mandatory when the installed one is below the minimum.
 * Missing keys count as 0 (no update); content that is null or not JSON means no update.
 */
public class AppUpdateInfo {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = AppUpdateInfo.class.getSimpleName();

    private static final String ATTR_LATEST_VERSION_CODE = "latestVersionCode";
    private static final String ATTR_MIN_VERSION_CODE = "minVersionCode";
    private static final String ATTR_NOTES = "notes";

    private int latestVersionCode;
    private int minVersionCode;
    private String notes;
    private int installedVersionCode;

    public AppUpdateInfo(String contentJson, Context context) {
        installedVersionCode = AppConstants.getAppVersionCode(context);
        if (contentJson == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(contentJson);
            latestVersionCode = json.optInt(ATTR_LATEST_VERSION_CODE, 0);
            minVersionCode = json.optInt(ATTR_MIN_VERSION_CODE, 0);
            // A minimum above the latest still means that minimum exists in the store.
            latestVersionCode = Math.max(latestVersionCode, minVersionCode);
            String notesValue = json.isNull(ATTR_NOTES) ? null : json.optString(ATTR_NOTES, null);
            notes = notesValue != null && notesValue.trim().length() > 0 ? notesValue : null;
        } catch (JSONException e) {
            if (DEBUG) Log.e(LOG_TAG, "Invalid app update content: " + contentJson, e);
        }
    }

    public boolean isUpdateAvailable() {
        return latestVersionCode > installedVersionCode;
    }

    public boolean isUpdateMandatory() {
        return minVersionCode > installedVersionCode;
    }

    /**
     * @return the release notes as HTML, or null when the content has none
     */
    public String getNotes() {
        return notes;
    }
}
