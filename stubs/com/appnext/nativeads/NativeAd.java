/* Stand-in for Appnext's NativeAd: loads no ad; loadAd() reports NO_ADS through the listener and the getters are empty. */
package com.appnext.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.appnext.core.AppnextError;

public class NativeAd {

    private final String placementId;
    private NativeAdListener adListener;
    private int privacyPolicyColor;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setPrivacyPolicyColor(int color) {
        this.privacyPolicyColor = color;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener is looked up when the result is delivered, so it may be set after this call. */
    public void loadAd(NativeAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onError(this, new AppnextError(AppnextError.NO_ADS));
            }
        });
    }

    public String getIconURL() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getStoreRating() {
        return null;
    }

    public String getAdDescription() {
        return null;
    }

    /** No image is downloaded; the view is left as it is. */
    public void downloadAndDisplayImage(ImageView imageView, String url) {
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void registerClickableViews(View view) {
    }

    public void setNativeAdView(NativeAdView nativeAdView) {
    }
}
