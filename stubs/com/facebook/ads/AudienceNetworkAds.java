/* Stand-in for Facebook Audience Network's AudienceNetworkAds: initialize() only logs; no ads are ever served. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize (stand-in, no ads are served)");
    }
}
