/*
 * Handles the expiry alarm scheduled by SurveyCheckingService: it cancels the notification whose
 * ID arrives in the intent and records an expiry event for the campaign.
 */
package in.sydavel.android.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.sydavel.android.MyApplication;

public class SurveyExpiredAlarmReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "SurveyExpiredAlarmRcvr";

    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("in.sydavel.bundle.notificationId", -1);
        // -1 means the ID extra is missing; then nothing is cancelled or tracked.
        if (notificationId != -1) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService("notification");
            mNotifyMgr.cancel(notificationId);
            ((MyApplication) context.getApplicationContext()).trackEvent("Notification", "Expired", intent.getStringExtra("in.sydavel.bundle.campaign"), null);
        }
    }
}
