/*
 * Handles an install referrer broadcast. It first passes the intent to the analytics library's
 * campaign receiver. It then splits the referrer query string into its utm parts and saves the raw
 * referrer plus the five parts to the app's shared preferences. Parts that aren't present are
 * saved as empty strings, and any failure while parsing or saving is printed with nothing stored.
 */
package in.sydavel.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;

    private static final String LOG_TAG = InstallBroadcastReceiver.class.getSimpleName();

    private final String KEY_REFERRER = "referrer";
    private final String KEY_UTM_SOURCE = "utm_source";
    private final String KEY_UTM_MEDIUM = "utm_medium";
    private final String KEY_UTM_CAMPAIGN = "utm_campaign";
    private final String KEY_UTM_CONTENT = "utm_content";
    private final String KEY_UTM_TERM = "utm_term";

    @Override
    public void onReceive(Context context, Intent intent) {
        (new CampaignTrackingReceiver()).onReceive(context, intent);

        try {
            String referrer = intent.getStringExtra(KEY_REFERRER);
            // A null or empty referrer writes nothing. For "utm_source=abc&utm_medium=cpc" the
            // pieces are "utm_source=abc" and "utm_medium=cpc", giving source "abc", medium "cpc"
            // and "" for campaign, content and term.
            if (referrer != null && !referrer.equals("")) {
                String[] referrerArr = referrer.split("&");
                String utmSource = getData(KEY_UTM_SOURCE, referrerArr);
                String utmMedium = getData(KEY_UTM_MEDIUM, referrerArr);
                String utmCampaign = getData(KEY_UTM_CAMPAIGN, referrerArr);
                String utmContent = getData(KEY_UTM_CONTENT, referrerArr);
                String utmTerm = getData(KEY_UTM_TERM, referrerArr);

                SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_REFERRER, referrer);
                editor.putString(KEY_UTM_SOURCE, utmSource);
                editor.putString(KEY_UTM_MEDIUM, utmMedium);
                editor.putString(KEY_UTM_CAMPAIGN, utmCampaign);
                editor.putString(KEY_UTM_CONTENT, utmContent);
                editor.putString(KEY_UTM_TERM, utmTerm);
                // commit() writes synchronously, so the values are on disk before onReceive
                // returns.
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first piece that contains key anywhere, not only as a prefix, and returns the text
     * between its first and second '='. Returns "" when no piece matches. A matching piece with no
     * '=' throws ArrayIndexOutOfBoundsException, which onReceive catches, so nothing is saved.
     */
    private String getData(String key, String[] arr) {
        for (String s : arr) {
            if (s.contains(key)) {
                return s.split("=", -1)[1];
            }
        }
        return "";
    }
}
