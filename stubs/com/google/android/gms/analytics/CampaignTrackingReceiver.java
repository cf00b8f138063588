/* Stand-in for Google Analytics' CampaignTrackingReceiver (INSTALL_REFERRER): onReceive only logs the referrer. */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.d(GoogleAnalytics.TAG, "campaign referrer: " + referrer);
    }
}
