package in.sydavel.android.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

/**
 * One full-screen ad, preloaded with loadAd and shown at most once with showAd. The ad is shown
 * over the next screen that comes to the front, because the caller shows it while leaving its own
 * screen. A shown or failed ad is dropped, so the next loadAd requests a new one.
 */
public class InterstitialAdManager {

    private static final String LOG_TAG = InterstitialAdManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static InterstitialAdManager mInstance;

    private final Application application;

    private AdView adView;
    private boolean adLoading;
    private boolean adLoaded;

    private InterstitialAdManager(Context context) {
        this.application = (Application) context.getApplicationContext();
    }

    /**
     * Lazily created. Only the application context is kept, so any context may be passed.
     */
    public static synchronized InterstitialAdManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new InterstitialAdManager(context);
        }
        return mInstance;
    }

    /**
     * Requests an ad unless one is already loaded or on its way. The result arrives on the main
     * thread; isAdLoaded turns true only once an ad is there.
     */
    public void loadAd() {
        if (adLoading || adLoaded) {
            return;
        }

        MobileAds.initialize(application, application.getString(R.string.admob_app_id));

        final AdView newAdView = new AdView(application);
        newAdView.setAdUnitId(application.getString(R.string.admob_interstitial_ad_unit_id));
        newAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        newAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoading = false;
                adLoaded = true;
                if (DEBUG) {
                    Log.d(LOG_TAG, "interstitial loaded");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The failed view is dropped, so a later loadAd asks again.
                adLoading = false;
                adLoaded = false;
                if (adView == newAdView) {
                    adView = null;
                }
                if (DEBUG) {
                    Log.d(LOG_TAG, "interstitial failed to load: " + errorCode);
                }
                ((MyApplication) application).trackEventNoOp("Ads", "InterstitialFailed", String.valueOf(errorCode), null);
            }
        });

        adView = newAdView;
        adLoading = true;
        newAdView.loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdLoaded() {
        return adLoaded && adView != null;
    }

    /**
     * Hands the loaded ad to the next screen that resumes and is not finishing, and shows it there
     * full screen until its close button or Back is pressed. Does nothing when no ad is loaded.
     */
    public void showAd() {
        if (!isAdLoaded()) {
            return;
        }

        final AdView ad = adView;
        adView = null;
        adLoaded = false;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity.isFinishing()) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                showAdOver(activity, ad);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void showAdOver(Activity activity, final AdView ad) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout container = new FrameLayout(activity);
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        container.addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.ic_clear_white_24dp);
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        container.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ad.destroy();
            }
        });
        dialog.setContentView(container);
        dialog.setCancelable(true);
        dialog.show();
    }
}
