/* Stand-in for Appnext's BannerListener: banner callbacks, all doing nothing unless overridden. */
package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public abstract class BannerListener {

    public void onAdLoaded(String placementId, AppnextAdCreativeType creativeType) {
    }

    public void onError(AppnextError error) {
    }

    public void adImpression() {
    }

    public void onAdClicked() {
    }
}
