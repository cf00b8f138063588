/* Stand-in for Appnext's MediaView: an empty container that keeps its playback settings. */
package com.appnext.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    private boolean mute;
    private boolean autoPlay;
    private boolean clickEnabled;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setAutoPLay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }
}
