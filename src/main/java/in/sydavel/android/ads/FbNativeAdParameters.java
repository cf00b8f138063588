/*
 * Keeps preloaded ads from Facebook Audience Network, Appnext and InMobi in static fields, so
 * other code can pick them up later. Each constructor is called for its side effect: it writes the
 * given ad and a name into the class-level slots for its kind. The instance itself holds nothing.
 * Native ads get two slots (position 0 and 1), banners one, and the home tab its own native slot.
 * Each group shares one name field, so the latest write wins.
 */
package in.sydavel.android.ads;

import android.util.Log;

import com.appnext.banners.BannerView;
import com.appnext.nativeads.NativeAd;
import com.facebook.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;

public class FbNativeAdParameters {
    public static com.facebook.ads.NativeAd fbNativeAdParameters;
    public static com.facebook.ads.NativeAd fbNativeAdParameters1;

    public static NativeAd appnextNativeAd;
    public static NativeAd appnextNativeAd1;

    /**
     * These names are the only record of which provider was stored last in each native slot. The
     * other providers' ad fields for that slot are not cleared, so they can still hold older ads.
     */
    public static String nameOfTheLoadedNativeAd;
    public static String nameOfTheLoadedNativeAd1;

    public static InMobiNative loadedInMobiNativeAd;
    public static InMobiNative loadedInMobiNativeAd1;

    public static com.facebook.ads.AdView loadedFbBannerAdView;
    public static BannerView loadedAppnextBannerView;
    public static InMobiBanner loadedInMobiBannerAd;

    /**
     * Written by all three banner constructors.
     */
    public static String nameOfTheLoadedBannerAd;

    //for home tab
    public static com.facebook.ads.NativeAd loadedHomeTabFbNativeAd;
    public static NativeAd loadedHomeTabAppnextNativeAd;
    public static InMobiNative loadedHomeTabInMobiNativeAd;
    /**
     * Written by all three home-tab constructors.
     */
    public static String nameOfTheLoadedHomeTabNativeAd;

    private static final String TAG = "FbNativeAdParameters";

    /**
     * Only positions 0 and 1 are stored; any other value writes nothing. Writing through this
     * still sets the static, class-wide fields.
     */
    public FbNativeAdParameters(InMobiNative loadedInMobiNativeAd, int position, String nameOfTheLoadedNativeAd) {
        switch (position) {
            case 0:
                Log.e(TAG, "saved the loaded inmobi native ad 0 into singleton class");
                this.loadedInMobiNativeAd = loadedInMobiNativeAd;
                this.nameOfTheLoadedNativeAd = nameOfTheLoadedNativeAd;
                break;
            case 1:
                Log.e(TAG, "saved the loaded inmobi native ad 1 into singleton class");
                this.loadedInMobiNativeAd1 = loadedInMobiNativeAd;
                this.nameOfTheLoadedNativeAd1 = nameOfTheLoadedNativeAd;
                break;
        }
    }

    /**
     * Same slot rules as the InMobi constructor, for a Facebook native ad.
     */
    public FbNativeAdParameters(com.facebook.ads.NativeAd fbNativeAdParameters, int position, String nameOfTheLoadedNativeAd) {
        switch (position) {
            case 0:
                Log.e(TAG, "saved the loaded fb native ad 0 into singleton class");
                this.fbNativeAdParameters = fbNativeAdParameters;
                this.nameOfTheLoadedNativeAd = nameOfTheLoadedNativeAd;
                break;
            case 1:
                Log.e(TAG, "saved the loaded fb native ad 1 into singleton class");
                this.fbNativeAdParameters1 = fbNativeAdParameters;
                this.nameOfTheLoadedNativeAd1 = nameOfTheLoadedNativeAd;
                break;
        }
    }

    /**
     * Same slot rules, for an Appnext native ad.
     */
    public FbNativeAdParameters(NativeAd appnextNativeAd, int position, String nameOfTheLoadedNativeAd) {
        switch (position) {
            case 0:
                Log.e(TAG, "saved the loaded appnext native ad 0 into singleton class");
                this.appnextNativeAd = appnextNativeAd;
                this.nameOfTheLoadedNativeAd = nameOfTheLoadedNativeAd;
                break;
            case 1:
                Log.e(TAG, "saved the loaded appnext native ad 1 into singleton class");
                this.appnextNativeAd1 = appnextNativeAd;
                this.nameOfTheLoadedNativeAd1 = nameOfTheLoadedNativeAd;
                break;
        }
    }

    /**
     * Replaces the banner name but leaves the Appnext and InMobi banner fields as they were.
     */
    public FbNativeAdParameters(com.facebook.ads.AdView loadedFbBannerAdView, String nameOfTheLoadedBannerAd) {
        this.loadedFbBannerAdView = loadedFbBannerAdView;
        this.nameOfTheLoadedBannerAd = nameOfTheLoadedBannerAd;
    }

    public FbNativeAdParameters(BannerView loadedAppnextBannerView, String nameOfTheLoadedBannerAd) {
        this.nameOfTheLoadedBannerAd = nameOfTheLoadedBannerAd;
        this.loadedAppnextBannerView = loadedAppnextBannerView;
    }

    public FbNativeAdParameters(InMobiBanner loadedInMobiBannerAd, String nameOfTheLoadedBannerAd) {
        this.nameOfTheLoadedBannerAd = nameOfTheLoadedBannerAd;
        this.loadedInMobiBannerAd = loadedInMobiBannerAd;
    }

    /**
     * These home-tab overloads differ from the slot constructors only by having no position
     * argument. Java picks one by the ad's static type.
     */
    public FbNativeAdParameters(com.facebook.ads.NativeAd loadedHomeTabFbNativeAd, String nameOfTheLoadedHomeTabNativeAd) {
        this.loadedHomeTabFbNativeAd = loadedHomeTabFbNativeAd;
        this.nameOfTheLoadedHomeTabNativeAd = nameOfTheLoadedHomeTabNativeAd;
    }

    public FbNativeAdParameters(NativeAd loadedHomeTabAppnextNativeAd, String nameOfTheLoadedHomeTabNativeAd) {
        this.loadedHomeTabAppnextNativeAd = loadedHomeTabAppnextNativeAd;
        this.nameOfTheLoadedHomeTabNativeAd = nameOfTheLoadedHomeTabNativeAd;
    }

    public FbNativeAdParameters(InMobiNative loadedHomeTabInMobiNativeAd, String nameOfTheLoadedHomeTabNativeAd) {
        this.loadedHomeTabInMobiNativeAd = loadedHomeTabInMobiNativeAd;
        this.nameOfTheLoadedHomeTabNativeAd = nameOfTheLoadedHomeTabNativeAd;
    }
}
