/* Stand-in for Facebook Audience Network's NativeAdsManager: holds no ads; loadAds() reports no fill through the listener. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final String placementId;
    private final int numAdsRequested;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdError(AdError.NO_FILL);
            }
        });
    }

    /** There are never loaded ads, so this is always null. */
    public NativeAd nextNativeAd() {
        return null;
    }
}
