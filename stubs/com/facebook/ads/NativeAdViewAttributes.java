/* Stand-in for Facebook Audience Network's NativeAdViewAttributes: keeps the style values given for a rendered native ad. */
package com.facebook.ads;

public class NativeAdViewAttributes {

    /**
     * Only backgroundColor is read, by NativeAdView.render; the rest have no effect, whereas
     * Audience Network styles its template with them.
     */
    private boolean autoplay = true;
    private int titleTextColor;
    private int descriptionTextColor;
    private int buttonTextColor;
    private int buttonBorderColor;
    private int backgroundColor;

    public NativeAdViewAttributes setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        this.titleTextColor = color;
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        this.descriptionTextColor = color;
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        this.buttonTextColor = color;
        return this;
    }

    public NativeAdViewAttributes setButtonBorderColor(int color) {
        this.buttonBorderColor = color;
        return this;
    }

    public NativeAdViewAttributes setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
