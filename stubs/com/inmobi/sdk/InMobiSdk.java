/* Stand-in for InMobi's InMobiSdk: init() only logs; no ads are ever served. */
package com.inmobi.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class InMobiSdk {

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject) {
        Log.i("InMobiSdk", "init " + accountId + " consent " + consentObject);
    }
}
