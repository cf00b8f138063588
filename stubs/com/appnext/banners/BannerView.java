/* Stand-in for Appnext's BannerView: an empty container; loadAd() reports NO_ADS through the listener. */
package com.appnext.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appnext.core.AppnextError;

public class BannerView extends FrameLayout {

    private String placementId;
    private BannerSize bannerSize = BannerSize.BANNER;
    private BannerListener bannerListener;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /** The listener is looked up when the result is delivered, so it may be set after this call. */
    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && bannerListener != null) {
                bannerListener.onError(new AppnextError(AppnextError.NO_ADS));
            }
        });
    }

    public void destroy() {
        destroyed = true;
        bannerListener = null;
    }
}
