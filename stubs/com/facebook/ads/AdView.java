/* Stand-in for Facebook Audience Network's banner AdView: an empty view; loadAd() reports no fill through the listener. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public AdView(Context context) {
        this(context, (AttributeSet) null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.placementId = null;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /** The listener is looked up when the result is delivered, so it may be set after this call. */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onError(this, AdError.NO_FILL);
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
