/* Stand-in for Facebook Audience Network's AdSize: the banner size constants the app asks for. */
package com.facebook.ads;

public final class AdSize {

    /** Full width, 250 dp tall. */
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
