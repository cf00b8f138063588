/* Stand-in for Facebook Audience Network's Ad: the common face of the ad objects (banner view, native ad). */
package com.facebook.ads;

public interface Ad {

    String getPlacementId();

    void loadAd();

    void destroy();
}
