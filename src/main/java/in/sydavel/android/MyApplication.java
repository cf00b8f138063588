/*
 * Application object that starts the app's SDKs and holds process-wide analytics and ad state.
 * onCreate returns at once when no FirebaseApp exists. Otherwise it sets remote-config defaults
 * and starts a fetch, and records first-launch or upgrade markers in the private preferences. It
 * also reads the advertising ID on a worker thread, installs the default EventBus, and then runs
 * the old-user init request, recharge-provider checks, widget refresh and upgrade. Later callers
 * use the lazily built Tracker and native ads manager, the trackEvent methods that mirror events
 * to Google Analytics and Firebase, and a weak listener list notified when native ads load.
 */
package in.sydavel.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.inmobi.sdk.InMobiSdk;

import in.sydavel.android.R;
import in.sydavel.android.facebook.FacebookAdsStatusListener;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.util.AdmobAdsManager;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InboxProcessingBgTask;
import in.sydavel.android.util.InboxSmsProcessingService;
import in.sydavel.android.util.InitRequestBuilder;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.MyActivityLifecycleCallbackHandler;
import in.sydavel.android.util.MyEventBusIndex;
import in.sydavel.android.util.RechargeAlarmReceiver;
import in.sydavel.android.util.RemoteConfigHelper;
import in.sydavel.android.util.RemoteConfigRefreshService;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.UpgradeManager;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;
import in.sydavel.android.util.eventBusEvents.FacebookAdsLoadedEvent;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "MyApplication";

    /**
     * Picked once per process: nextInt(3) yields 0 to 2, so the stored value is 1, 2 or 3.
     */
    private int randomInt = new Random().nextInt(3) + 1;
    private NativeAdsManager facebookNativeAdsManager;
    /**
     * References are weak so a registered listener can still be collected; the list is created on
     * the first add, and cleared entries are skipped when notifying.
     */
    private List<WeakReference<FacebookAdsStatusListener>> facebookAdsStatusListeners;
    /**
     * Only the native ads manager's onAdsLoaded sets this, and nothing in this class resets it to
     * false.
     */
    private boolean adLoaded = false; // flag to check whether any native ad is loaded
    private String adProvider; // to know which ad provider has provided the native ad
    private MyActivityLifecycleCallbackHandler lifecycleCallbackHandler;
    /**
     * Set when the native ads manager reports an error; nothing in this class clears it.
     */
    private boolean suspendFacebookAdReload = false;

    /**
     * Stored in onCreate, so it is null before that and stays null when onCreate returns early
     * because no FirebaseApp exists.
     */
    private static Context context;

    private Tracker mTracker;

    private boolean tampered;
    private String tamperCode;

    /**
     * All three are written by the worker thread started in onCreate; if the lookup throws, the ID
     * and the limit flag stay null while this flag still becomes true.
     */
    private boolean isAdvertisingIdInitialized = false;
    private String advertisingId = null;
    private Boolean isLimitAdTrackingEnabled = null;

    static {
        // Runs when the class is initialised, before any instance method; if the library cannot be
        // found, class loading fails.
        System.loadLibrary("native-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Returning here skips everything below, so context, EventBus, Volley and
        // lifecycleCallbackHandler are never set up in that case.
        if (FirebaseApp.getApps(this).isEmpty()) {
            return;
        }

        context = getApplicationContext();

        // Defaults go in before the fetch so that config reads made during the rest of startup,
        // such as the reminder hour, fall back to them until fetched values are activated.
        initFirebaseRemoteConfig();
        fetchFirebaseRemoteConfig();

        // Must run before oneTimeOldUserInit below, which only acts once the ouic key exists.
        oneTimeUpgradeSetup();
        initInMobi();

        // Initialise Google AdvertisingID and LimitAdTracking
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getAdvertisingIdInfo may not be called on the main thread, which is why this
                // runs on a separate thread; any failure leaves both values null.
                try {
                    AdvertisingIdClient.Info adInfo;
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.this);
                    advertisingId = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                }
                // Set whether or not the lookup succeeded, so it marks that the attempt finished,
                // not that an ID exists.
                isAdvertisingIdInitialized = true;
            }
        }).start();

        // Initialise the Greenrobot EventBus
        EventBus.builder().addIndex(new MyEventBusIndex()).logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false).installDefaultEventBus();

        // Initialise Crashlytics
        if (!BuildConfig.DEBUG) {
            initCrashlytics();
        }

        // Creates the Volley singleton before oneTimeOldUserInit queues a request on it.
        VolleyManager.getInstance(this);

        oneTimeOldUserInit();

        for (AppRechargeProvider provider : SupportedProviders.getProviders(this)) {
            // A provider flagged as installing that is now installed is marked completed; one that
            // is not yet installed keeps its in-progress flag.
            if (provider.isInstallInProgress() && provider.isInstalled()) {
                provider.setInstallCompleted();
            }
        }

        FirebaseManager fm = FirebaseManager.getInstance();
        fm.init(this);

        updateAppWidgets();

        UpgradeManager.upgrade(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Registered last; isForeground reads this handler's started-activity count.
        lifecycleCallbackHandler = new MyActivityLifecycleCallbackHandler();
        registerActivityLifecycleCallbacks(lifecycleCallbackHandler);
    }

    /**
     * Builds the consent object passed to InMobiSdk.init; a JSONException from put is only
     * printed, and init still runs with whatever keys were added. Audience Network is initialised
     * only in non-debug builds.
     */
    private void initInMobi() {
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String accId = "YOUR_INMOBI_ACCOUNT_ID";
        InMobiSdk.init(this, accId, consentObject);

        if (!BuildConfig.DEBUG) {
            AudienceNetworkAds.initialize(this);
        }
    }

    /**
     * True while at least one activity is started; this needs onCreate to have reached the end,
     * where the handler is created.
     */
    public boolean isForeground() {
        return lifecycleCallbackHandler.getNumStarted() > 0;
    }

    /**
     * Applies the settings and in-app defaults. On the first run only, it schedules the daily
     * reminder alarm and records the rhpais preference so that later launches skip the alarm. The
     * alarm reads the reminder hour from remote config here, so it sees only the defaults or
     * values activated earlier.
     */
    private void initFirebaseRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(RemoteConfigHelper.getInstance(this).getRemoteConfigDefaults());

        boolean remotePushNotificationABTesting = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE).getBoolean("rhpais", false);
        if (!remotePushNotificationABTesting) {
            setRepeatingAlarm();
            getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE).edit().putBoolean("rhpais", true).apply();
        }
    }

    /**
     * Fetches with the cache expiration from RemoteConfigHelper. On success it activates the
     * values and reports push_notification_enabled as a user property. When the last fetch status
     * is a failure, it schedules RemoteConfigRefreshService with the same expiration. Other
     * unsuccessful outcomes, such as throttling, do nothing.
     */
    public void fetchFirebaseRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        int cacheExpiration = RemoteConfigHelper.getInstance(this).getCacheExpiration();
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseRemoteConfig.getInstance().activateFetched();
                            reportPushNotificationABTestingValue();
                        } else if (remoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE) {
                            RemoteConfigRefreshService.scheduleSelf(MyApplication.this, cacheExpiration, 0, false);
                        }
                    }
                });
    }

    private void reportPushNotificationABTestingValue() {
        // The activated flag is stored as the string "true" or "false".
        boolean pushNotificationEnabled = FirebaseRemoteConfig.getInstance().getBoolean("push_notification_enabled");
        setAnalyticsUserProperty("push_notification_enabled", String.valueOf(pushNotificationEnabled));
    }

    /**
     * Schedules an inexact daily RTC broadcast to RechargeAlarmReceiver at the configured hour and
     * minute 0. The start is today's date at that hour, even if that time has passed: at 14:30
     * with hour 10, the first trigger is 10:00 today. Seconds and milliseconds keep their current
     * values, and RTC does not wake the device. Request code 0 with FLAG_UPDATE_CURRENT makes a
     * repeat call replace the same alarm.
     */
    public void setRepeatingAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), RechargeAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // parseInt throws NumberFormatException if the config string is not a whole number.
        int alarmHour = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("recharge_history_reminder_hour"));
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, 0);

        // 86,400,000 ms, which fits in an int, so the int multiplication does not overflow before
        // it is widened to long.
        long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), DAY_IN_MILLIS, alarmIntent);
    }

    /**
     * Built once under the instance lock, with the ad count from fan_num_ads_to_load; this method
     * only constructs the manager and sets its listener, and does not start loading.
     */
    public synchronized NativeAdsManager getFacebookNativeAdsManager() {
        if (facebookNativeAdsManager == null) {
            Long numAdsToLoad = FirebaseRemoteConfig.getInstance().getLong("fan_num_ads_to_load");
            String fbNativeAdId = "YOUR_FACEBOOK_PLACEMENT_ID";
            // intValue truncates a configured count that lies outside int range.
            facebookNativeAdsManager = new NativeAdsManager(this, fbNativeAdId, numAdsToLoad.intValue());
            facebookNativeAdsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    // State is updated before notifying, so listeners that query isAdLoaded or
                    // getAdProvider already see the loaded ad.
                    adLoaded = true;
                    adProvider = "nativeAdProviderFacebook";

                    if (facebookAdsStatusListeners != null) {
                        for (WeakReference<FacebookAdsStatusListener> wf : facebookAdsStatusListeners) {
                            FacebookAdsStatusListener l = wf.get();
                            if (l != null) {
                                l.onAdsLoaded();
                            }
                        }
                    }

                    // Also posted on the default EventBus, which reaches subscribers that are not
                    // in the weak listener list.
                    EventBus.getDefault().post(new FacebookAdsLoadedEvent());
                }

                @Override
                public void onAdError(AdError adError) {
                    // Prevent further ad reloads
                    suspendFacebookAdReload = true;

                    // The label joins code and message with a colon: code 7 and message "timeout"
                    // give "7:timeout".
                    String label = String.format("%s:%s", adError.getErrorCode(), adError.getErrorMessage());
                    trackEventNoOp("FAN", "AdManagerError", label, null);

                    // Try loading admob if we fail at facebook
                    AdmobAdsManager.getInstance().loadAds(getApplicationContext(), getResources().getString(R.string.admob_fallback_ad_unit_id));
                }
            });
        }
        return facebookNativeAdsManager;
    }

    public void loadAds() {
        if (!adLoaded && !suspendFacebookAdReload) {
        }
    }

    /**
     * Synchronized so that concurrent first calls share one tracker; configuration comes from the
     * ga_tracker XML resource, and advertising ID collection is turned on.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            mTracker = ga.newTracker(R.xml.ga_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    public void trackEventNoOp(String category, String action, String label, Long value) {
        // Intentionally does nothing
    }

    /**
     * Sends a GA event, with a null value sent as 0, and then a Firebase event named after the
     * category, or category_action when an action is given: category Recharge and action Done give
     * Recharge_Done. The Firebase bundle is created only when a label or value is present, so with
     * neither the event carries no parameters.
     */
    public void trackEvent(String category, String action, String label, Long value) {
        Tracker t = getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue((value != null) ? value : 0).build());

        String event = category;
        if (action != null) event += "_" + action;

        Bundle bundle = null;
        if (label != null || value != null) {
            bundle = new Bundle();
            if (label != null) {
                bundle.putString("label", label);
            }
            if (value != null) {
                bundle.putLong("value", value);
            }
        }
        sendFirebaseEvent(event, bundle);
    }

    /**
     * Firebase only; this overload sends nothing to GA.
     */
    public void trackEvent(String event, Bundle bundle) {
        sendFirebaseEvent(event, bundle);
    }

    /**
     * Event names are shortened with Utils.truncate40 and String parameters with
     * Utils.truncate100. The bundle is copied first so the caller's bundle keeps its values, and
     * values of other types pass through unchanged.
     */
    private void sendFirebaseEvent(String event, Bundle bundle) {
        if (bundle == null) {
            FirebaseAnalytics.getInstance(this).logEvent(Utils.truncate40(event), null);
        } else {
            Bundle newBundle = new Bundle(bundle);
            for (String key : newBundle.keySet()) {
                Object obj = newBundle.get(key);
                if (obj != null && (obj instanceof String)) {
                    newBundle.putString(key, Utils.truncate100((String) obj));
                }
            }
            FirebaseAnalytics.getInstance(this).logEvent(Utils.truncate40(event), newBundle);
        }
    }

    /**
     * <pre>
     * Sends the Activity ScreenView event parameters to GA and Firebase
     * and optionally logs an Activity start event to Firebase.
     *
     * @param activity The Activity instance which is launching
     * @param screenName The activity's simple class name
     * </pre>
     */
    public void trackActivityStart(Activity activity, String screenName) {
        Tracker t = getTracker();
        // The screen name is set for this one hit and cleared afterwards, so later hits on the
        // shared tracker do not carry it.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.setScreenName(null);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);

        // When activity_events_enabled is on, it also logs "s_" plus the screen name, such as
        // s_MainActivity; trackActivityEnd logs the matching "e_" event under the same flag.
        boolean activityEventsEnabled = FirebaseRemoteConfig.getInstance().getBoolean("activity_events_enabled");
        if (activityEventsEnabled) {
            firebaseAnalytics.logEvent(Utils.truncate40("s_" + screenName), null);
        }
    }

    /**
     * <pre>
     * Optionally sends the Activity End event to Firebase.
     *
     * @param activity The Activity instance which is ending
     * @param screenName The activity's simple class name
     * </pre>
     */
    public void trackActivityEnd(Activity activity, String screenName) {
        boolean activityEventsEnabled = FirebaseRemoteConfig.getInstance().getBoolean("activity_events_enabled");
        if (activityEventsEnabled) {
            FirebaseAnalytics.getInstance(this).logEvent(Utils.truncate40("e_" + screenName), null);
        }
    }

    public void setAnalyticsUserProperty(String key, String value) {
        // Uses the static context rather than this, so it relies on onCreate having stored it.
        FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
    }

    public int getRandomInt() {
        return randomInt;
    }

    public boolean isTampered() {
        return tampered;
    }

    public String getTamperCode() {
        return tamperCode;
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice per load.
     */
    public void addFacebookAdsStatusListener(FacebookAdsStatusListener listener) {
        if (facebookAdsStatusListeners == null) {
            facebookAdsStatusListeners = new ArrayList<>();
        }
        WeakReference<FacebookAdsStatusListener> w = new WeakReference<>(listener);
        facebookAdsStatusListeners.add(w);
    }

    /**
     * Compares by identity and removes every matching entry, duplicates included; passing null
     * removes entries whose listener has already been collected.
     */
    public void removeFacebookAdsStatusListener(FacebookAdsStatusListener listener) {
        if (facebookAdsStatusListeners != null) {
            Iterator<WeakReference<FacebookAdsStatusListener>> iterator = facebookAdsStatusListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<FacebookAdsStatusListener> w = iterator.next();
                if (w.get() == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Null until the worker thread from onCreate finishes, and stays null if the lookup failed.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public Boolean getIsLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    private void initCrashlytics() {
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    /**
     * Restarts registration, ignoring any failure to start the service, and then sets the
     * installation id as the GA &uid field and as the Firebase user id. Calling it after
     * Installation.setNewId gives both the new id.
     */
    public void updateIds() {
        try {
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        } catch (Exception e) {
        }
        getTracker().set("&uid", Installation.id(this));
        FirebaseAnalytics.getInstance(this).setUserId(Installation.id(this));
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public String getAdProvider() {
        return adProvider;
    }

    /**
     * Runs only while neither aic nor ouic exists. On a first launch it stores aic and nuic as
     * false; otherwise it stores ouic as false, which oneTimeOldUserInit treats as pending. Once
     * either key exists, later launches skip the body, so a user is classed only once.
     */
    private void oneTimeUpgradeSetup() {
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);
        if (!(sp.contains("aic") || sp.contains("ouic"))) {
            if (AppConstants.isAppFirstLaunch(this)) {
                // This is new user case
                if (!sp.contains("aic")) {
                    sp.edit().putBoolean("aic", false).apply();
                }
                if (!sp.contains("nuic")) {
                    sp.edit().putBoolean("nuic", false).apply();
                }
            } else {
                // This is old user who has updated the app
                if (!sp.contains("ouic")) {
                    sp.edit().putBoolean("ouic", false).apply();
                }
            }
        }
    }

    /**
     * For old user who has updated the app, make a dummy initialisation.
     */
    public void oneTimeOldUserInit() {
        // Acts only while ouic exists and is false. ouic becomes true as soon as any response
        // arrives, even before uid is read, so a reply without uid still counts as done; an error
        // response leaves it false, and the request is sent again on the next launch.
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);
        if (sp.contains("ouic")) {
            if (!sp.getBoolean("ouic", false)) {
                // This is old user who has updated the app, make a dummy initialisation
                String otp = SharedPref.read(this, "otp", "");

                // Build the request
                JSONObject jsonObject = new InitRequestBuilder(this)
                        .setAifa()
                        .setAppVersion()
                        .setSimOperator()
                        .setUid()
                        .setBuildManufacturer()
                        .setBuildModel()
                        .setAuthOtpCode(otp)
                        .build();

                SharedPreferences sp2 = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);
                // Login type vau selects the update-user endpoint; any other value, or none at
                // all, uses the init endpoint.
                String loginType = sp2.getString("lt", null);
                String uri = null;
                if (loginType != null && loginType.equals("vau")) {
                    uri = AppConstants.ENDPOINT_UPDATE_USER;
                } else {
                    uri = AppConstants.ENDPOINT_INIT;
                }
                final Authenticator authenticator = new Authenticator(uri);
                // The Authenticator gets the same serialized body that the request sends, before
                // getHeaders asks it for the headers.
                authenticator.setBody(jsonObject.toString());

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, authenticator.getUri(), jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE).edit().putBoolean("ouic", true).apply();
                            // Update values
                            String uid = "";
                            String oldUid = Installation.id(MyApplication.this);

                            uid = response.getString("uid");

                            // A different uid replaces the stored installation id and is pushed to
                            // GA and Firebase; an equal uid only sets the Firebase user id again.
                            if (!uid.equals(oldUid)) {
                                Installation.setNewId(MyApplication.this, uid);
                                updateIds();
                            } else {
                                // Just set the UserID in Firebase Analytics
                                FirebaseAnalytics.getInstance(MyApplication.this).setUserId(Installation.id(MyApplication.this));
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return authenticator.getVolleyHttpHeaders();
                    }
                };
                jsonRequest.setShouldCache(false);
                // With caching off, the POST is never answered from cache. The policy uses a 10 s
                // first timeout, up to 2 retries and a backoff of 2, so timeouts grow from 10 s to
                // 30 s to 90 s.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2));

                VolleyManager vm = VolleyManager.getInstance(this);
                vm.addToSydavelRequestQueue(jsonRequest);
            }
        }
    }

    void updateAppWidgets() {
        // Broadcasts ACTION_APPWIDGET_UPDATE to MyWidgetProvider with the ids of every placed
        // widget so that each one redraws; with none placed, the id array is empty.
        Intent intent = new Intent(this, MyWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Looks only at the active network: false when there is none or when it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void startInboxSmsProcessingService() {
        // Skips everything once rhpsipf is true. Otherwise it fetches remote config; on success it
        // activates the values and reads rhpsipf again before starting InboxSmsProcessingService,
        // ignoring any failure to start it. On an unsuccessful fetch it calls
        // InboxProcessingBgTask.scheduleSelf.
        if (!SharedPref.read(context, "rhpsipf", false)) {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.fetch(RemoteConfigHelper.getInstance(this).getCacheExpiration())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                FirebaseRemoteConfig.getInstance().activateFetched();

                                // Start the inbox scanning service if not already done
                                boolean isInboxScanningEnabled = SharedPref.read(context, "rhpsipf", false);
                                if (!isInboxScanningEnabled) {
                                    try {
                                        Intent service = new Intent(getApplicationContext(), InboxSmsProcessingService.class);
                                        startService(service);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                InboxProcessingBgTask.scheduleSelf(getApplicationContext());
                            }
                        }
                    });
        }
    }
}
