/* Stand-in for Facebook Audience Network's NativeAdView: render() gives an empty view of the template's height with the chosen background. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class NativeAdView extends RelativeLayout {

    public enum Type {
        HEIGHT_300(300);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    public NativeAdView(Context context) {
        super(context);
    }

    /**
     * Unlike Audience Network, which fills the template with the ad, this ignores nativeAd and
     * returns an empty view.
     */
    public static View render(Context context, NativeAd nativeAd, Type type, NativeAdViewAttributes attributes) {
        NativeAdView view = new NativeAdView(context);
        float density = context.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(type.getHeight() * density)));
        if (attributes != null) {
            view.setBackgroundColor(attributes.getBackgroundColor());
        }
        return view;
    }
}
