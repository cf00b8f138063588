package in.sydavel.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * App-wide constants: the app API endpoints, pref keys, and small helpers about the installed
 * app, support mail and Play Store links.
 */
public class AppConstants {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "AppConstants";

    /**
     * Base URL of the app API. The setting "sydavel.api.url" replaces the production host (a
     * test points it at a local server). It is read once, when this class is first used.
     */
    private static final String API_BASE =
            baseUrl(System.getProperty("sydavel.api.url", "https://www.comparehub.example"));

    /**
     * Base URL of the recharge service (the host the recharge SDK talks to), from the setting
     * "sydavel.recharge.url".
     */
    private static final String RECHARGE_BASE =
            baseUrl(System.getProperty("sydavel.recharge.url", "https://recharge.service.example"));

    // Signed app API calls (see util.Authenticator)
    public static final String ENDPOINT_INIT = API_BASE + "/v1/init";
    public static final String ENDPOINT_UPDATE_USER = API_BASE + "/v1/user/update";
    public static final String ENDPOINT_AUTH = API_BASE + "/v1/auth";
    public static final String ENDPOINT_LOG_INSTALL = API_BASE + "/v1/log/install";
    public static final String ENDPOINT_LOG_RECHARGE = API_BASE + "/v1/log/recharge";
    public static final String ENDPOINT_PLANS = API_BASE + "/v1/plans";
    public static final String ENDPOINT_DTH_NEW_CONNECTION = API_BASE + "/v1/dth/new-connection";
    public static final String ENDPOINT_REPORT_ACCESS_INFO = API_BASE + "/v1/access-info/report";
    public static final String ENDPOINT_SUGGEST_ACCESS_INFO = API_BASE + "/v1/access-info/suggest";
    public static final String ENDPOINT_ADD_REWARD = API_BASE + "/v1/rewards/add";
    public static final String ENDPOINT_UPDATE_REWARD = API_BASE + "/v1/rewards/update";
    public static final String ENDPOINT_LIST_REWARDS = API_BASE + "/v1/rewards";
    public static final String ENDPOINT_SURVEY_STATUS = API_BASE + "/v1/survey/status";
    public static final String ENDPOINT_REPORT_SMS = API_BASE + "/v1/sms/report";

    // Plain GETs and web pages on the same host; callers append their own query
    public static final String ENDPOINT_DETECT_OPERATOR = API_BASE + "/v1/detect-operator";
    public static final String ENDPOINT_PLANS_TNC = API_BASE + "/plans/tnc";
    public static final String ENDPOINT_POSTPAID_PLANS = API_BASE + "/plans/postpaid";
    public static final String ENDPOINT_BROADBAND_PLANS = API_BASE + "/plans/broadband";
    public static final String ENDPOINT_CHANNEL_WIZARD = API_BASE + "/dth/channel-wizard";

    // Recharge service; callers append "?auth_token=...&type=..."
    public static final String ENDPOINT_ORDERS = RECHARGE_BASE + "/orders";

    // Keys in "in.sydavel.android.prefs"
    /** Boolean: the user refused the notification permission. */
    public static final String PREFS_NOTIFICATION_PERMISSION_DENIED = "npd";
    /** Int: how many times the notification permission was refused. */
    public static final String PREFS_NPC_DENIED = "npcd";

    private static final String SUPPORT_EMAIL = "support@sydavel.in";
    private static final String APP_TITLE = "Sydavel";

    // Play Store ids of the partner apps (as the recharge providers name them)
    private static final String PACKAGE_PAYTM = "net.one97.paytm";
    private static final String PACKAGE_FREECHARGE = "com.freecharge.android";
    private static final String PACKAGE_SYDAVEL = "in.sydavel.android";
    private static final String PACKAGE_AIRTEL = "com.myairtelapp";
    private static final String PACKAGE_NIKI = "com.niki.app";
    private static final String PACKAGE_FLIXJINI = "com.flixjini.app";

    private static final String PREFS = "in.sydavel.android.prefs";

    /** Drops a trailing "/" so a path can be appended. */
    private static String baseUrl(String url) {
        String base = url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /** This app's PackageInfo, or null when the package manager does not know it. */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The installed version code, or 0 when unknown. */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /** The installed version name, or "" when unknown. */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True on a fresh install that was never updated: first install time equals last update
     * time. An unknown package counts as a fresh install.
     */
    public static boolean isAppFirstLaunch(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.firstInstallTime == info.lastUpdateTime;
    }

    /**
     * Fills {referrer}, {utm_source}, {utm_medium}, {utm_campaign}, {utm_content} and {utm_term}
     * in a link with the install referrer values that InstallBroadcastReceiver stored ("" when
     * none). A null url gives null.
     */
    public static String substituteUtmValues(String url, Context context) {
        if (url == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String[] keys = {"referrer", "utm_source", "utm_medium", "utm_campaign", "utm_content",
                "utm_term"};
        String result = url;
        for (String key : keys) {
            String value = prefs.getString(key, "");
            result = result.replace("{" + key + "}", Uri.encode(value == null ? "" : value));
        }
        return result;
    }

    /** A mailto: link to support, with the feedback subject. */
    public static String getSupportMailtoLink(Context context) {
        return "mailto:" + SUPPORT_EMAIL + "?subject=" + Uri.encode(getFeedbackMailSubject(context));
    }

    public static String getFeedbackMailSubject(Context context) {
        return APP_TITLE + " Android feedback (v" + getAppVersionName(context) + ", "
                + getAppVersionCode(context) + ")";
    }

    public static String getLiveBalanceFeedbackMailSubject(Context context) {
        return APP_TITLE + " Android Live Balance feedback (v" + getAppVersionName(context) + ", "
                + getAppVersionCode(context) + ")";
    }

    public static String getPaytmMarketLink(Context context, String utmSource, String utmMedium,
                                            String utmCampaign, String utmContent) {
        return getMarketLink(PACKAGE_PAYTM, utmSource, utmMedium, utmCampaign, utmContent);
    }

    public static String getFreechargeMarketLink(Context context, String utmSource,
                                                 String utmMedium, String utmCampaign,
                                                 String utmContent) {
        return getMarketLink(PACKAGE_FREECHARGE, utmSource, utmMedium, utmCampaign, utmContent);
    }

    public static String getAirtelMarketLink(Context context, String utmSource, String utmMedium,
                                             String utmCampaign, String utmContent) {
        return getMarketLink(PACKAGE_AIRTEL, utmSource, utmMedium, utmCampaign, utmContent);
    }

    public static String getNikiMarketLink(Context context, String utmSource, String utmMedium,
                                           String utmCampaign, String utmContent) {
        return getMarketLink(PACKAGE_NIKI, utmSource, utmMedium, utmCampaign, utmContent);
    }

    public static String getSydavelMarketLink(Context context, String utmSource, String utmMedium,
                                              String utmCampaign, String utmContent) {
        return getMarketLink(PACKAGE_SYDAVEL, utmSource, utmMedium, utmCampaign, utmContent);
    }

    /**
     * "market://details?id=<pkg>", plus "&referrer=<encoded utm query>" built from the non-null
     * utm values. With all four null there is no referrer.
     */
    private static String getMarketLink(String packageName, String utmSource, String utmMedium,
                                        String utmCampaign, String utmContent) {
        StringBuilder referrer = new StringBuilder();
        appendParam(referrer, "utm_source", utmSource);
        appendParam(referrer, "utm_medium", utmMedium);
        appendParam(referrer, "utm_campaign", utmCampaign);
        appendParam(referrer, "utm_content", utmContent);
        String link = "market://details?id=" + packageName;
        if (referrer.length() > 0) {
            link += "&referrer=" + Uri.encode(referrer.toString());
        }
        return link;
    }

    private static void appendParam(StringBuilder query, String name, String value) {
        if (value != null) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(name).append('=').append(Uri.encode(value));
        }
    }

    public static boolean isFlixjiniInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_FLIXJINI, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens Flixjini's Play Store page. referrerQuery is a utm query such as
     * "&utm_source=..&utm_medium=.."; it is passed on as the install referrer. Falls back to the
     * web page of the store when no app handles market: links.
     */
    public static void installFlixjini(Context context, String referrerQuery) {
        String query = referrerQuery == null ? "" : referrerQuery;
        while (query.startsWith("&") || query.startsWith("?")) {
            query = query.substring(1);
        }
        String suffix = "?id=" + PACKAGE_FLIXJINI
                + (query.isEmpty() ? "" : "&referrer=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + suffix));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details" + suffix));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
