/*
 * Holds an ad slot: the position it goes in and its AdSize, fixed at construction.
 */
package in.sydavel.android.ads;

public class AdConfig {
    private int position;
    private AdSize adSize;

    public AdConfig(int position, AdSize adSize) {
        this.position = position;
        this.adSize = adSize;
    }

    public int getPosition() {
        return position;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
