package in.sydavel.android.util;

import android.content.Context;

import in.sydavel.android.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app defaults and the fetch cache expiration for Firebase Remote Config. Every key the app
 * reads has a default here, so a getter never falls back to the library's own empty values: keys
 * that are parsed (an int string, a JSON object or array, a Properties table) get a value that
 * parses. The encrypted lookup tables default to "" (their readers skip decoding an empty value),
 * so they only work once a fetched value is active.
 */
public class RemoteConfigHelper {

    private static final String LOG_TAG = RemoteConfigHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * One hour between fetches that hit the server; a debug build always fetches.
     */
    private static final int CACHE_EXPIRATION_SECS = 3600;

    private static RemoteConfigHelper instance;

    private final Context context;

    private RemoteConfigHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized RemoteConfigHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfigHelper(context);
        }
        return instance;
    }

    /**
     * @return a new map of every remote config key to its in-app default (String, Boolean or Long)
     */
    public Map<String, Object> getRemoteConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();

        // App start-up, notifications and analytics
        // Parsed with Integer.parseInt as the hour (0..23) of the daily recharge reminder alarm.
        defaults.put("recharge_history_reminder_hour", "9");
        defaults.put("push_notification_enabled", true);
        defaults.put("activity_events_enabled", false);

        // Ads
        // Sizes the native ad request and the Admob banner pool, so it must be at least 1.
        defaults.put("fan_num_ads_to_load", 5L);
        // Anything but "large" gives a standard banner.
        defaults.put("feed_ad_size", "small");
        defaults.put("appnext_enabled", false);
        defaults.put("appnext_banner_home", "");
        defaults.put("appnext_banner_plans", "");
        defaults.put("appnext_banner_plan_details", "");
        defaults.put("appnext_banner_dth", "");
        // Integer weights mapped to network names; an empty object means no header bidding winner.
        defaults.put("ads_header_bidding_json", "{}");
        defaults.put("product_detail_ad_enabled", false);
        defaults.put("access_info_ad_activation_secs", 10L);

        // Encrypted tables: Base64 text that CryptoUtil decrypts.
        defaults.put("mcc_lookup", "");
        defaults.put("op_name_lookup", "");
        defaults.put("balance_check_codes", "");
        defaults.put("location_circle_lookup", "");
        defaults.put("date_formats", "");
        defaults.put("report_sms_rejected_words", "");
        defaults.put("report_recharge_sms_accepted_words", "");

        // Sharing: a JSON object whose "share_config" member is the array of share app configs.
        defaults.put("share_config", "{\"share_config\":[]}");
        // Long dynamic link; the reader appends "&referrer_ga_id=...", so it carries a query.
        defaults.put("dynamic_link_share", "https://play.google.com/store/apps/details?id=" + context.getPackageName());

        // Surveys: comma separated provider names; only Jaldevel is handled.
        defaults.put("survey_providers", "Jaldevel");
        defaults.put("rewards_processing_label", "");

        // Recharge partners: Properties "key=value" tables.
        defaults.put("paytm_map", "");
        defaults.put("freecharge_service_map", "");
        defaults.put("freecharge_circle_map", "");
        defaults.put("airtel_service_map", "");
        defaults.put("airtel_circle_map", "");
        defaults.put("mobikwik_service_map", "");
        defaults.put("mobikwik_circle_map", "");
        defaults.put("niki_service_map", "");
        defaults.put("niki_circle_map", "");
        defaults.put("sydavel_service_map", "");
        defaults.put("sydavel_circle_map", "");
        // JSON array of {"provider", "installEnabled", "rechargeEnabled"} objects.
        defaults.put("recharge_partner_config", "[]");
        defaults.put("recharge_offers", "[]");
        // JSON object keyed by DTH service name.
        defaults.put("dth_recharge_config", "{}");

        // Recharge SDK ("recharge now")
        defaults.put("rechargesdk_enabled", false);
        defaults.put("override_recharge_partners", false);
        defaults.put("rechargesdk_banner", "");
        defaults.put("home_tab_recharge_now_switch_is_active", false);
        defaults.put("home_tab_show_recharge_now_widget", false);
        // JSON object: tab type -> object of operator objects.
        defaults.put("get_recharge_options", "{}");
        defaults.put("rechargenow_default_operator", "");
        defaults.put("rechargenow_default_operator_type", "");
        defaults.put("rechargenow_banner", "");
        defaults.put("rechargenow_banner_tnc", "");
        defaults.put("bbps_blacklist", "");
        defaults.put("otp_validation_message", "");
        defaults.put("operator_assets_path", "");
        defaults.put("simpl_switch", false);

        // Home screen
        defaults.put("home_banner_enabled", false);
        // JSON object with a "bannerOffers" array.
        defaults.put("banner_offers", "{\"bannerOffers\":[]}");
        defaults.put("live_balance_enabled_3001", false);
        defaults.put("intro_screen_experiment", "default");

        // Movies (Flixjini)
        defaults.put("fresh_entertainment", "{\"movies\":[],\"streams\":[]}");
        // Parsed with Integer.parseInt.
        defaults.put("fresh_movies_max_limit", "5");
        // The readers only test whether it contains "score".
        defaults.put("flixjini_movie_widget_score_source_switch", "score");
        defaults.put("flixjini_interpreter", "utm_content=movies&utm_medium=acmeappshare&utm_source=playstore&utm_campaign=acmeapp&utm_movie={movie}");

        return defaults;
    }

    /**
     * @return seconds a fetched config stays fresh before fetch() goes to the server again
     */
    public int getCacheExpiration() {
        if (BuildConfig.DEBUG) {
            return 0;
        }
        return CACHE_EXPIRATION_SECS;
    }
}
