package com.pelviria.rechargesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the recharge SDK: preferences, fonts, action and status bar styling, device
 * ids and connectivity.
 */
public class SharedMethods {

    private static final String LOG_TAG = SharedMethods.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** The SDK's text font, under the app's assets. */
    private static final String FONT_REGULAR = "Proxima-Nova-regular.ttf";

    /** Default preferences key of the fallback base URL that WalletBalRetriver switches to. */
    private static final String PREF_FALLBACK_URL = "fallback_url";

    /** Setting that names a fallback host of the recharge service (none in production). */
    private static final String SETTING_FALLBACK_URL = "sydavel.recharge.fallback_url";

    /** Default preferences keys starting with this hold coupons of campaign links. */
    private static final String PREF_CAMPAIGN_COUPON_PREFIX = "campaign_coupon";

    private static Typeface proximaNova;
    private static Typeface proximaNovaBold;

    /** True for a non-null text that is not blank and not the literal "null". */
    public static boolean isStringOk(String text) {
        return text != null && text.trim().length() > 0 && !text.trim().equalsIgnoreCase("null");
    }

    public static void updatePreferences(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void updatePreferences(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void updatePreferences(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** The SDK's regular font; the platform default when the asset cannot be read. */
    public static synchronized Typeface getproximaNova(Context context) {
        if (proximaNova == null) {
            try {
                proximaNova = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        FONT_REGULAR);
            } catch (RuntimeException e) {
                if (DEBUG) Log.d(LOG_TAG, "font " + FONT_REGULAR + " not readable: " + e);
                proximaNova = Typeface.DEFAULT;
            }
        }
        return proximaNova;
    }

    /** The bold style of the SDK's font. */
    public static synchronized Typeface getproximaNovaBold(Context context) {
        if (proximaNovaBold == null) {
            proximaNovaBold = Typeface.create(getproximaNova(context), Typeface.BOLD);
        }
        return proximaNovaBold;
    }

    /** Sets the SDK's font on a text view; null views are skipped. */
    public static void applyFontFaceForId(TextView textView, Context context, boolean bold) {
        if (textView != null) {
            textView.setTypeface(bold ? getproximaNovaBold(context) : getproximaNova(context));
        }
    }

    /** Sets the SDK's font on the text view with the given id under root. */
    public static void applyFontFaceForId(View root, int id, Context context, boolean bold) {
        if (root != null) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                applyFontFaceForId((TextView) view, context, bold);
            }
        }
    }

    /**
     * Colours the status bar with the SDK's primary colour, or makes it transparent. Does
     * nothing before Lollipop.
     */
    public static void setStatusBarColor(Activity activity, boolean transparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(transparent ? Color.TRANSPARENT
                    : ContextCompat.getColor(activity, R.color.sydavel_primary));
        }
    }

    /** Styles an SDK screen's action bar: the title, the primary colour and the back arrow. */
    public static void setPlanhoundActionBar(ActionBar actionBar, Activity activity,
                                             boolean showBack, String title) {
        activity.setTitle(title);
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(title);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(showBack);
        if (showBack) {
            actionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
        }
    }

    /** True when the device has a network connection. */
    public static boolean isNetConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown; let the request try.
            return true;
        }
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The phone's device id (IMEI/MEID), or "" when it may not or cannot be read. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getDeviceID(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            // From Android 10 on, apps get a SecurityException here.
            if (DEBUG) Log.d(LOG_TAG, "getDeviceID: " + e);
            return "";
        }
    }

    /**
     * Called when a request to the recharge service failed. When the setting
     * "sydavel.recharge.fallback_url" names a fallback host, it is stored in the default
     * preferences under "fallback_url", where WalletBalRetriver switches to it. Returns the
     * fallback URL, or "" when there is none.
     */
    public static String getFallbackUrl() {
        String fallback = System.getProperty(SETTING_FALLBACK_URL, "").trim();
        while (fallback.endsWith("/")) {
            fallback = fallback.substring(0, fallback.length() - 1);
        }
        if (!isStringOk(fallback)) {
            return "";
        }
        Context context = SharedVariables.appcontext;
        if (context != null) {
            updatePreferences(PreferenceManager.getDefaultSharedPreferences(context),
                    PREF_FALLBACK_URL, fallback);
        }
        return fallback;
    }

    /** Drops the coupons of campaign links once a recharge has been attempted. */
    public static void clearCampaignCoupons(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> keys = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(PREF_CAMPAIGN_COUPON_PREFIX)) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /** True when no recharge service token is stored. */
    public static boolean notloggedIn(Context context) {
        return !isStringOk(PreferenceManager.getDefaultSharedPreferences(context).getString("token", ""));
    }

    /** A short sideways shake, for an error line. */
    public static Animation shakeTextView() {
        TranslateAnimation shake = new TranslateAnimation(0, 12, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }
}
