/* Stand-in for InMobi's InMobiBanner: an empty view; load() reports NO_FILL through the listener. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends RelativeLayout {

    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    private final long placementId;
    private AnimationType animationType;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.placementId = 0L;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        // No request is sent, unlike InMobi's load(); the failure comes on a later main-looper
        // turn and is dropped if destroy() ran first.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
