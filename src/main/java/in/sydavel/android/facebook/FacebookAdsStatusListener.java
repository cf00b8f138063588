/*
 * Declares a single callback to be invoked once ads have loaded.
 */
package in.sydavel.android.facebook;

public interface FacebookAdsStatusListener {
    void onAdsLoaded();
}
