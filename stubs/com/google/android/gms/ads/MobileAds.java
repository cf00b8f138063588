/* Stand-in for AdMob's MobileAds: initialize() only logs; the stand-in ads need no setup. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialize " + applicationCode);
    }
}
