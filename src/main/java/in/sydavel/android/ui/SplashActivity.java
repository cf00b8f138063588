/*
 * Routes the user out of the launch screen and starts loading ads for several placements. onCreate
 * first calls proceedToHome, which opens either the DTH connection screen or HomeActivity and
 * finishes this activity; it then starts native ad loads for the home tab and for slots 0 and 1.
 * Each placement tries a Facebook native ad first, and on error asks Appnext and InMobi at the
 * same time. Every success or failure from those two networks sets an availability flag and runs
 * an AsyncTask that picks a network: the only one available, or a weighted random pick from a
 * remote-config JSON when both are available. Banner ads follow the same fallback-and-pick pattern
 * using static flags, and the rest of the class handles the phone-permission dialog and permission
 * results by request code.
 */
package in.sydavel.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.NativeAdEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.Permissions;
import in.sydavel.android.R;
import in.sydavel.android.ads.FbNativeAdParameters;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.dth.newconnection.DthConnectionActivity;
import in.sydavel.android.util.PlansDeepLink;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = "SplashActivity";
    private static final boolean DEBUG = false;
    /**
     * Stays null until the enable button in showPermissionDialog is tapped;
     * onRequestPermissionsResult reads it to show its follow-up dialogs.
     */
    private Permissions perm;
    /**
     * Holds the last dialog built by showPermissionDialog so that request code 121 can dismiss it
     * once the permission is granted.
     */
    private AlertDialog phonePermissionDialog;
    /**
     * Reassigned by every startFbNativeAdBackgroundTask call, so after the loop in onCreate it
     * holds the slot 1 request; the listeners compare against their own captured local instead of
     * this field.
     */
    private com.facebook.ads.NativeAd nativeAd;

    //ads
    private final String fbNativeAdPlacementId = "YOUR_FB_NATIVE_PLACEMENT_ID_0";
    /**
     * Holds the most recent Appnext native request from any slot; each fetchAppnextNativeAd call
     * replaces it.
     */
    public com.appnext.nativeads.NativeAd appnextNativeAd;
    /**
     * Static and shared by both slots, so whichever slot's callback ran last decides its value;
     * the selector reads the per-slot arrays instead.
     */
    public static boolean appnextNativeAdIsAvailable = false;
    public InMobiNative loadedInMobiNativeAd;
    /**
     * Shared by both slots in the same last-write-wins way as the Appnext flag above.
     */
    public static boolean inmobiNativeAdIsAvailable = false;
    private final String fbNativeAdPlacementId1 = "YOUR_FB_NATIVE_PLACEMENT_ID_1";
    public com.facebook.ads.NativeAd homeTabFbNativeAd;
    public static boolean homeTabAppnextNativeAdIsAvailable = false;
    public NativeAd loadedHomeTabAppnextNativeAd;
    public NativeAd homeTabAppnextNativeAd;
    public static boolean homeTabInMobiNativeAdIsAvailable = false;
    public InMobiNative loadedHomeTabInMobiNativeAd;
    public com.appnext.nativeads.NativeAd loadedAppnextNativeAd;
    /**
     * Per-slot flags indexed by slot 0 or 1; the length of 2 must match the loop bound in
     * onCreate, or a larger index throws ArrayIndexOutOfBoundsException inside a callback.
     */
    private final boolean[] slotAppnextNativeAdIsAvailable = new boolean[2];
    private final boolean[] slotInmobiNativeAdIsAvailable = new boolean[2];
    /**
     * Per-slot loaded ads, written by the success callbacks and read in
     * methodToDoAsyncTask.onPostExecute for the same index.
     */
    private final com.appnext.nativeads.NativeAd[] slotLoadedAppnextNativeAd = new com.appnext.nativeads.NativeAd[2];
    private final InMobiNative[] slotLoadedInMobiNativeAd = new InMobiNative[2];

    //banner ads
    public com.appnext.banners.BannerView bannerView;
    /**
     * Read by methodToDoAsyncTaskForBannerAds both when choosing a network and again before using
     * the chosen banner.
     */
    public static boolean appnextBannerAdIsAvailable = false;
    public InMobiBanner mBannerAd;
    public static boolean inMobiBannerAdIsAvailable = false;


    /**
     * proceedToHome runs first and finishes the activity, so the ad requests below start after the
     * next screen has already been launched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proceedToHome();

        loadHomeTabNativeAd();
        // Starts the two native slots, 0 and 1; each slot keeps its own placement, listener and
        // fallback chain.
        for(int ads = 0 ; ads < 2 ; ads++){
            startFbNativeAdBackgroundTask(ads);
        }

    }

    /**
     * Index 0 uses the first Facebook placement, and any other index uses the second.
     */
    public void startFbNativeAdBackgroundTask(final int index){
        //start fb native ad
        if(index == 0){
            nativeAd = new com.facebook.ads.NativeAd(getApplicationContext(), fbNativeAdPlacementId);
        }
        else{
            nativeAd = new com.facebook.ads.NativeAd(getApplicationContext(),fbNativeAdPlacementId1);
        }
        // Captured in a final local so the listener tests against this slot's own request even
        // after the shared nativeAd field has been replaced by the next loop pass.
        final com.facebook.ads.NativeAd slotNativeAd = nativeAd;

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // A Facebook failure for this slot starts the Appnext and InMobi requests for the
                // same index.
                tryToBackgroundLoadOtherNativeAds(index);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only handle the ad that this slot requested
                if (slotNativeAd == null || slotNativeAd != ad) {
                    return;
                }
                // Wraps the loaded Facebook ad together with its slot index and the "fb" network
                // tag.
                FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(slotNativeAd,index,"fb");

                FbNativeAdParameters fbNativeAdParameters1 = new FbNativeAdParameters(slotNativeAd,index,"fb");

            }
            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }
    /**
     * Both networks are requested at once. Each of them reports back through its own callback, so
     * methodToDoAsyncTask runs once per answer, which is twice per slot. The first run sees only
     * the network that answered first, because the other flag still holds its initial false.
     */
    public void tryToBackgroundLoadOtherNativeAds(final int index){
        //appnext network
        fetchAppnextNativeAd(index);

        //inmobi network
        fetchInMobiNativeAd(index);

    }

    /**
     * Picks the network for one slot from its two flags: neither gives "", only InMobi gives
     * "inmobi", only Appnext gives "appnext", and both go to doHeaderBiddingAndPlaceAds.
     */
    public void methodToDoAsyncTask(final int index){
        new AsyncTask<Void, String, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                String networkName = "";
                try{
                    // These flags are kept per slot index, so each slot reads only its own
                    // results.
                    if(!slotAppnextNativeAdIsAvailable[index] && !slotInmobiNativeAdIsAvailable[index]){
                        networkName = "";
                    }
                    else if(!slotAppnextNativeAdIsAvailable[index] && slotInmobiNativeAdIsAvailable[index]){
                        networkName = "inmobi";
                    }
                    else if(slotAppnextNativeAdIsAvailable[index] && !slotInmobiNativeAdIsAvailable[index]){
                        networkName = "appnext";
                    }
                    else{
                        networkName = doHeaderBiddingAndPlaceAds();
                    }
                }catch(Exception e){}
                return networkName.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String aVoid) {
                // Matching uses a case-insensitive contains; an empty name matches neither branch,
                // so nothing is placed for the slot.
                String networkName = aVoid.toString();
                if(networkName.toLowerCase().contains("appnext") ){
                    // Wraps the slot's loaded Appnext ad with the same index it was requested
                    // under.
                    FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(slotLoadedAppnextNativeAd[index],index,"appnext");
                }
                else if(networkName.toLowerCase().contains("inmobi")){
                    FbNativeAdParameters fbNativeAdParameters1 = new FbNativeAdParameters(slotLoadedInMobiNativeAd[index],index,"inmobi");
                }
            }
        }.execute();
    }
    /**
     * Weighted random choice between networks. Remote config key "ads_header_bidding_json" holds
     * an object whose keys are integer weights and whose values are network names. Example:
     * {"70":"appnext","30":"inmobi"} totals 100, giving the arms [0, 0.7] and [0.7, 1.0]; a random
     * value of 0.82 falls in the second arm, so placeAds("inmobi") returns "inmobi". Because the
     * weights are object keys, two networks with the same weight cannot both appear.
     */
    private String doHeaderBiddingAndPlaceAds() {
        String adNetworkName = "";
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            JSONObject json = new JSONObject(firebaseRemoteConfig.getString("ads_header_bidding_json"));
            double totalWeight, randomWeight;
            double weight = 0, armLowerLimit, armUpperLimit;
            double base = 1.0;
            // One draw per call, in the range [0, 1), compared against every arm below.
            randomWeight = getRandomNumber();
            totalWeight = 0;
            Gson gson = new Gson();
            // Parsing into a LinkedHashMap keeps the JSON key order, and that order sets where
            // each arm sits on the 0 to 1 line.
            LinkedHashMap<String, String> obj = gson.fromJson(json.toString(), LinkedHashMap.class);
            Set<String> keys = obj.keySet();
            int totalPercentage = 0;
            for (String networkPercentage : keys) {
                // Integer.parseInt throws NumberFormatException on a non-integer key; the catch
                // below then returns "".
                totalPercentage += Integer.parseInt(networkPercentage);
            }
            for (String networkPercentage : keys) {
                // Multiplying by base 1.0 makes the division floating-point, so 70 / 100 gives 0.7
                // instead of 0. If every weight is 0, 0.0 / 0 is NaN, no comparison holds, and the
                // method returns "".
                weight = base * Integer.parseInt(networkPercentage) / totalPercentage;
                armLowerLimit = totalWeight;
                armUpperLimit = totalWeight + weight;
                // Both ends are inclusive, so a draw landing exactly on a shared boundary matches
                // two arms, and the later arm wins because the loop keeps going.
                if (armLowerLimit <= randomWeight && randomWeight <= armUpperLimit) {
                    adNetworkName = placeAds(obj.get(networkPercentage));
                }
                totalWeight += weight;
            }

        } catch (Exception e) {
            // A missing config key, malformed JSON or bad weight all end here, and the empty
            // result makes the caller place nothing.
            Log.d(LOG_TAG, e.toString());
            adNetworkName = "";
        }
        return adNetworkName;
    }
    /**
     * Only "appnext" maps to "appnext"; "inmobi", "appsflyer" and any unknown name all map to
     * "inmobi". A null name makes the String switch throw NullPointerException, which the catch in
     * doHeaderBiddingAndPlaceAds turns into "".
     */
    private String placeAds(String network) {
        String returnVal = "inmobi";
        switch (network) {

            case "inmobi":
                returnVal = "inmobi";
                break;

            case "appsflyer":
                returnVal = "inmobi";
                break;

            case "appnext":
                returnVal = "appnext";
                break;
            default:
                returnVal = "inmobi";
                break;
        }
        return returnVal;
    }
    /**
     * Returns a uniform double in [0, 1), used as the draw for the weighted arms.
     */
    public double getRandomNumber() {
        return Math.random();
    }
    /**
     * Index 0 uses the first Appnext placement, and any other index uses the second; the shared
     * appnextNativeAd field is replaced on every call.
     */
    private void fetchAppnextNativeAd(final int index){
        String appnextPlacementId = "";
        if(index == 0){
            appnextPlacementId = "YOUR_APPNEXT_PLACEMENT_ID_0";
        }
        else{
            appnextPlacementId = "YOUR_APPNEXT_PLACEMENT_ID_1";
        }
        try{
            appnextNativeAd = new com.appnext.nativeads.NativeAd(getApplicationContext(),appnextPlacementId);
            appnextNativeAd.setPrivacyPolicyColor(0);
            appnextNativeAd.setAdListener(new com.appnext.nativeads.NativeAdListener() {
                @Override
                public void onAdLoaded(NativeAd loadedAppnextNativeAd, AppnextAdCreativeType creativeType) {
                    super.onAdLoaded(loadedAppnextNativeAd, creativeType);
                    // The result is stored in the shared fields and in the slot arrays; only the
                    // slot arrays are read when picking and placing.
                    SplashActivity.this.loadedAppnextNativeAd = loadedAppnextNativeAd;
                    appnextNativeAdIsAvailable = true;
                    slotLoadedAppnextNativeAd[index] = loadedAppnextNativeAd;
                    slotAppnextNativeAdIsAvailable[index] = true;
                    // Runs the selector for this slot, which may now be able to choose Appnext or
                    // go to the weighted pick.
                    SplashActivity.this.methodToDoAsyncTask(index);

                }

                @Override
                public void onAdClicked(NativeAd nativeAd) {
                    super.onAdClicked(nativeAd);
                }

                @Override
                public void onError(NativeAd nativeAd, AppnextError appnextError) {
                    super.onError(nativeAd, appnextError);
                    appnextNativeAdIsAvailable = false;
                    // Clears the slot flag before rerunning the selector, so the pick can fall
                    // back to InMobi if it has loaded.
                    slotAppnextNativeAdIsAvailable[index] = false;
                    SplashActivity.this.methodToDoAsyncTask(index);
                }

                @Override
                public void adImpression(NativeAd nativeAd) {
                    super.adImpression(nativeAd);
                }
            });
            NativeAdRequest request = new NativeAdRequest();
            request.setPostback("");
            request.setCategories("");
            request.setCachingPolicy(NativeAdRequest.CachingPolicy.ALL);
            request.setCreativeType(NativeAdRequest.CreativeType.ALL);
            request.setVideoLength(NativeAdRequest.VideoLength.SHORT);
            request.setVideoQuality(NativeAdRequest.VideoQuality.HIGH);
            // If setup throws before this point, the catch below swallows it, and no Appnext
            // callback ever runs the selector for this slot.
            appnextNativeAd.loadAd(request);

        }catch(Exception e){
        }
    }
    /**
     * The InMobi object lives only in a local here; its listener stores it in the shared field and
     * the slot array once it loads.
     */
    private void fetchInMobiNativeAd(final int index){

        long inMobiPlacementId = 0;
        if(index == 0){
            inMobiPlacementId = 1573593663835L;
        }
        else{
            inMobiPlacementId = 1572410753896L;
        }

        InMobiNative inMobiNativeAd = new InMobiNative(this.getApplicationContext(),inMobiPlacementId,new NativeAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                super.onAdLoadSucceeded(inMobiNative);
                // Records the loaded ad for this slot before the selector runs, since
                // onPostExecute reads slotLoadedInMobiNativeAd[index].
                loadedInMobiNativeAd = inMobiNative;
                inmobiNativeAdIsAvailable = true;
                slotLoadedInMobiNativeAd[index] = inMobiNative;
                slotInmobiNativeAdIsAvailable[index] = true;
                SplashActivity.this.methodToDoAsyncTask(index);

            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
                super.onAdFullScreenWillDisplay(inMobiNative);
            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
                super.onAdFullScreenDisplayed(inMobiNative);
            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
                super.onAdFullScreenDismissed(inMobiNative);
            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
                super.onUserWillLeaveApplication(inMobiNative);
            }

            @Override
            public void onAdImpressed(InMobiNative inMobiNative) {
                super.onAdImpressed(inMobiNative);
            }

            @Override
            public void onAdClicked(InMobiNative inMobiNative) {
                super.onAdClicked(inMobiNative);
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiNative, inMobiAdRequestStatus);
                inmobiNativeAdIsAvailable = false;
                // Marks the slot unavailable and reruns the selector so that Appnext alone can
                // still be chosen.
                slotInmobiNativeAdIsAvailable[index] = false;
                SplashActivity.this.methodToDoAsyncTask(index);
            }

            @Override
            public void onAdStatusChanged(InMobiNative inMobiNative) {
                super.onAdStatusChanged(inMobiNative);
            }

            @Override
            public void onAdReceived(InMobiNative inMobiNative) {
                super.onAdReceived(inMobiNative);
            }

            @Override
            public void onRequestPayloadCreated(byte[] bytes) {
                super.onRequestPayloadCreated(bytes);
            }

            @Override
            public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            }
        });
        inMobiNativeAd.load();
    }

    //Banner ad
    private void startFbBannerAdBackgroundTask(){
        final AdView adView = new AdView(this,"YOUR_FB_BANNER_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
        adView.loadAd();
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                SplashActivity.this.fallbackFbBannerAdToOtherBannerAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Wraps the loaded Facebook banner view with the "fb_banner_ad" tag.
                FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(adView,"fb_banner_ad");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e(LOG_TAG,"fb banner ad, on ad clicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    /**
     * Starts both banner requests together; each of their callbacks reruns
     * methodToDoAsyncTaskForBannerAds.
     */
    private void fallbackFbBannerAdToOtherBannerAds() {
        fetchAppnextBannerAd();
        fetchInMobiBannerAd();
    }
    /**
     * The Appnext banner placement comes from the remote config key "appnext_banner_home" rather
     * than from a constant, and it is requested at medium rectangle size.
     */
    private void fetchAppnextBannerAd(){
        bannerView = new com.appnext.banners.BannerView(this);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String appnextPlacementId = firebaseRemoteConfig.getString("appnext_banner_home");
        bannerView.setPlacementId(appnextPlacementId);
        bannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);
        BannerAdRequest request = new BannerAdRequest();
        bannerView.loadAd(request);
        bannerView.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                // Clearing the static flag lets the banner selector choose InMobi alone.
                appnextBannerAdIsAvailable = false;
                methodToDoAsyncTaskForBannerAds();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
                appnextBannerAdIsAvailable = true;
                methodToDoAsyncTaskForBannerAds();
            }

            @Override
            public void adImpression() {
                super.adImpression();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
    }

    /**
     * Builds the InMobi banner, attaches its listener and layout params, and only then calls load.
     */
    private void fetchInMobiBannerAd(){
        mBannerAd = new InMobiBanner(this, 1569938233198L);
        mBannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        mBannerAd.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                super.onAdLoadSucceeded(inMobiBanner);
                // Sets the static banner flag that both the choice and the post-check in
                // methodToDoAsyncTaskForBannerAds read.
                inMobiBannerAdIsAvailable = true;
                SplashActivity.this.methodToDoAsyncTaskForBannerAds();
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                inMobiBannerAdIsAvailable = false;
                SplashActivity.this.methodToDoAsyncTaskForBannerAds();
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                super.onAdDisplayed(inMobiBanner);
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                super.onAdDismissed(inMobiBanner);
            }

            @Override
            public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onAdClicked(inMobiBanner, map);
            }

            @Override
            public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onRewardsUnlocked(inMobiBanner, map);
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                super.onUserLeftApplication(inMobiBanner);
            }
        });
        setBannerLayoutParams();
        mBannerAd.load();
    }
    /**
     * Sizes the InMobi banner to 300 by 250 dp converted to pixels, aligned to the bottom and
     * centered horizontally in a RelativeLayout parent.
     */
    private void setBannerLayoutParams() {
        int width = toPixelUnits(300);
        int height = toPixelUnits(250);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerAd.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding; at density 1.5, 300
     * dp gives 450 and 250 dp gives 375.
     */
    private int toPixelUnits(int dipUnit){
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dipUnit * density);
    }

    /**
     * Uses the same four-way table as methodToDoAsyncTask, but with the static banner flags
     * instead of per-slot arrays.
     */
    public void methodToDoAsyncTaskForBannerAds(){
        new AsyncTask<Void, String, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                String networkName = "";
                try{
                    if(!appnextBannerAdIsAvailable && !inMobiBannerAdIsAvailable){
                        networkName = "";
                    }
                    else if(!appnextBannerAdIsAvailable && inMobiBannerAdIsAvailable){
                        networkName = "inmobi";
                    }
                    else if(appnextBannerAdIsAvailable && !inMobiBannerAdIsAvailable){
                        networkName = "appnext";
                    }
                    else{
                        networkName = SplashActivity.this.doHeaderBiddingAndPlaceAds();
                    }
                }catch(Exception e){}
                return networkName.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String aVoid) {
                String networkName = aVoid.toString();
                // The flag is checked again here because it may have changed between the
                // background choice and this main-thread step; if it did, nothing is placed.
                if(networkName.toLowerCase().contains("appnext")  && appnextBannerAdIsAvailable){
                    FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(bannerView,"appnext");
                }
                else if(networkName.toLowerCase().contains("inmobi") && inMobiBannerAdIsAvailable){
                    // Wraps the InMobi banner view with the "inmobi" tag.
                    FbNativeAdParameters fbNativeAdParameters1 = new FbNativeAdParameters(mBannerAd,"inmobi");
                }
            }
        }.execute();
    }

    //home tab native ad
    public void loadHomeTabNativeAd(){
        fetchHomeTabFbNativeAd();
    }
    public void fetchHomeTabFbNativeAd(){
        // This request is created with the activity as its context, not the application context
        // used by the slot requests.
        homeTabFbNativeAd = new com.facebook.ads.NativeAd(this, "YOUR_FB_HOME_TAB_NATIVE_PLACEMENT_ID");
        homeTabFbNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // A Facebook failure for the home tab starts its Appnext and InMobi fallbacks.
                fallbackToOtherHomeTabNativeAds();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only handle the ad that is currently held by the activity
                if (homeTabFbNativeAd == null || homeTabFbNativeAd != ad) {
                    return;
                }
                // Wraps the home tab Facebook ad with the "fb" tag and no slot index.
                FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(homeTabFbNativeAd,"fb");

            }
            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }
        });
        // Request an ad
        homeTabFbNativeAd.loadAd();
    }
    /**
     * Fires both home tab fallbacks together; each answer reruns methodToDoAsyncTaskForHomeTab.
     */
    public void fallbackToOtherHomeTabNativeAds(){
        //appnext network
        fetchHomeTabAppnextNativeAd();

        //inmobi network
        fetchHomeTabInMobiNativeAd();

    }
    /**
     * Uses a single fixed home tab placement; the shared homeTabAppnextNativeAd field holds the
     * request.
     */
    private void fetchHomeTabAppnextNativeAd(){
        String appnextPlacementId = "YOUR_APPNEXT_HOME_TAB_PLACEMENT_ID";
        try{
            homeTabAppnextNativeAd = new NativeAd(getApplicationContext(),appnextPlacementId);
            homeTabAppnextNativeAd.setPrivacyPolicyColor(0);
            homeTabAppnextNativeAd.setAdListener(new com.appnext.nativeads.NativeAdListener() {
                @Override
                public void onAdLoaded(NativeAd loadedHomeTabAppnextNativeAd, AppnextAdCreativeType creativeType) {
                    super.onAdLoaded(loadedHomeTabAppnextNativeAd, creativeType);
                    // The loaded ad goes into a separate field from the request object, and
                    // onPostExecute reads that loaded field.
                    SplashActivity.this.loadedHomeTabAppnextNativeAd = loadedHomeTabAppnextNativeAd;
                    homeTabAppnextNativeAdIsAvailable = true;
                    SplashActivity.this.methodToDoAsyncTaskForHomeTab();

                }

                @Override
                public void onAdClicked(NativeAd nativeAd) {
                    super.onAdClicked(nativeAd);
                }

                @Override
                public void onError(NativeAd nativeAd, AppnextError appnextError) {
                    super.onError(nativeAd, appnextError);
                    // Clearing the flag lets the home tab selector fall back to InMobi alone.
                    homeTabAppnextNativeAdIsAvailable = false;
                    SplashActivity.this.methodToDoAsyncTaskForHomeTab();
                }

                @Override
                public void adImpression(NativeAd nativeAd) {
                    super.adImpression(nativeAd);
                }
            });
            NativeAdRequest request = new NativeAdRequest();
            request.setPostback("");
            request.setCategories("");
            request.setCachingPolicy(NativeAdRequest.CachingPolicy.ALL);
            request.setCreativeType(NativeAdRequest.CreativeType.ALL);
            request.setVideoLength(NativeAdRequest.VideoLength.SHORT);
            request.setVideoQuality(NativeAdRequest.VideoQuality.HIGH);
            homeTabAppnextNativeAd.loadAd(request);

        }catch(Exception e){
        }
    }
    private void fetchHomeTabInMobiNativeAd(){

        // The home tab uses its own InMobi placement, separate from the two slot placements.
        long inMobiPlacementId = 1573940998937L;
        InMobiNative inMobiNativeAd = new InMobiNative(this.getApplicationContext(),inMobiPlacementId,new NativeAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                super.onAdLoadSucceeded(inMobiNative);
                homeTabInMobiNativeAdIsAvailable = true;
                // The flag is set before the ad is stored, but both happen before the selector is
                // started below, so the AsyncTask sees both.
                loadedHomeTabInMobiNativeAd = inMobiNative;
                SplashActivity.this.methodToDoAsyncTaskForHomeTab();

            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
                super.onAdFullScreenWillDisplay(inMobiNative);
            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
                super.onAdFullScreenDisplayed(inMobiNative);
            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
                super.onAdFullScreenDismissed(inMobiNative);
            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
                super.onUserWillLeaveApplication(inMobiNative);
            }

            @Override
            public void onAdImpressed(InMobiNative inMobiNative) {
                super.onAdImpressed(inMobiNative);
            }

            @Override
            public void onAdClicked(InMobiNative inMobiNative) {
                super.onAdClicked(inMobiNative);
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiNative, inMobiAdRequestStatus);
                homeTabInMobiNativeAdIsAvailable = false;
                SplashActivity.this.methodToDoAsyncTaskForHomeTab();
            }

            @Override
            public void onAdStatusChanged(InMobiNative inMobiNative) {
                super.onAdStatusChanged(inMobiNative);
            }

            @Override
            public void onAdReceived(InMobiNative inMobiNative) {
                super.onAdReceived(inMobiNative);
            }

            @Override
            public void onRequestPayloadCreated(byte[] bytes) {
                super.onRequestPayloadCreated(bytes);
            }

            @Override
            public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            }
        });
        inMobiNativeAd.load();
    }
    /**
     * Applies the same availability table to the home tab flags and places the matching loaded
     * home tab ad.
     */
    public void methodToDoAsyncTaskForHomeTab(){
        new AsyncTask<Void, String, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                String networkName = "";
                try{
                    if(!homeTabAppnextNativeAdIsAvailable && !homeTabInMobiNativeAdIsAvailable){
                        networkName = "";
                    }
                    else if(!homeTabAppnextNativeAdIsAvailable && homeTabInMobiNativeAdIsAvailable){
                        networkName = "inmobi";
                    }
                    else if(homeTabAppnextNativeAdIsAvailable && !homeTabInMobiNativeAdIsAvailable){
                        networkName = "appnext";
                    }
                    else{
                        networkName = doHeaderBiddingAndPlaceAds();
                    }
                }catch(Exception e){}
                return networkName.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String aVoid) {
                String networkName = aVoid.toString();
                // An empty result, meaning nothing is available or the weighted pick failed, skips
                // both branches.
                if(!"".equals(networkName) && networkName.toLowerCase().contains("appnext")  ){
                    FbNativeAdParameters fbNativeAdParameters = new FbNativeAdParameters(loadedHomeTabAppnextNativeAd,"appnext");
                }
                else if(!"".equals(networkName) && networkName.toLowerCase().contains("inmobi")){
                    FbNativeAdParameters fbNativeAdParameters1 = new FbNativeAdParameters(loadedHomeTabInMobiNativeAd,"inmobi");
                }
            }
        }.execute();
    }
    //home tab native ad ends here
    //ads end here



    private void proceedToHome() {
        // SIM processing runs first, before any deep-link routing.
        SimInfo.processSims(getApplicationContext());
        // A DTH deep link takes priority; processDthConnectionDeeplink has already started that
        // screen and finished this one.
        if (processDthConnectionDeeplink()) {
            return;
        }
        // Clears any plans deep link left from an earlier launch before this intent may set a new
        // one.
        PlansDeepLink.getInstance().clear();

        int flags = 0;
        Uri appLinkData = getIntent().getData();
        if (appLinkData != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            List<String> pathSegments = appLinkData.getPathSegments();
            ServiceEnum service = null;
            CircleEnum circle = null;
            // Only a path with exactly three segments is parsed: the second segment gives the
            // service and the third gives the circle, and the first is ignored. Any other count,
            // or a name that maps to no enum value, leaves the link treated as a plain launch.
            if (pathSegments.size() == 3) {
                service = ServiceEnum.fromWebName(pathSegments.get(1));
                circle = CircleEnum.fromWebName(pathSegments.get(2));
            }
            if (service != null && circle != null) {
                String action = service.name() + "/" + circle.name();
                SharedPreferences sp = getApplication().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                // Since && binds tighter than ||, this holds when "aic" is present and false, or
                // when "nuic" is present and false; in that case the service and circle are kept
                // in PlansDeepLink for later instead of being saved as preferences.
                if (sp.contains("aic") && !sp.getBoolean("aic", false)
                        || sp.contains("nuic") && !sp.getBoolean("nuic", false)) {
                    PlansDeepLink pdl = PlansDeepLink.getInstance();
                    pdl.setService(service);
                    pdl.setCircle(circle);
                    ((MyApplication) getApplication()).trackEvent("Feature", "DeeplinkOnboarding", action, null);
                } else {
                    // The direct route saves circle and service right away and sets CLEAR_TOP,
                    // which is the only way flags becomes nonzero.
                    flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
                    PrefsHelper.savePrefs(this, circle, service);
                    ((MyApplication) getApplication()).trackEvent("Feature", "DeeplinkDirect", action, null);
                }
            }
        }

        Intent intent = new Intent(this, HomeActivity.class);
        // The link goes on to the home tab, which reads its "fragment" parameter.
        intent.setAction(getIntent().getAction()).setData(getIntent().getData());
        // Flags are applied only on the direct deep-link route; otherwise the intent keeps its
        // default flags.
        if (flags > 0) {
            intent.setFlags(flags);
        }
        startActivity(intent);
        // Finishing this activity keeps Back from returning to the launch screen.
        finish();
    }

    /**
     * Handles only VIEW intents whose host is "dthconnection", compared ignoring case. It builds a
     * back stack from the manifest parent of DthConnectionActivity, starts it, finishes this
     * activity, and returns true so proceedToHome stops.
     */
    private boolean processDthConnectionDeeplink() {
        Uri appLinkData = getIntent().getData();
        if (appLinkData != null &&
                Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (appLinkData.getHost().equalsIgnoreCase("dthconnection")) {
                Intent dthRecharge = new Intent(this, DthConnectionActivity.class);
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                taskStackBuilder.addParentStack(DthConnectionActivity.class);
                taskStackBuilder.addNextIntent(dthRecharge);
                taskStackBuilder.startActivities();
                finish();
                return true;
            }
        }
        return false;
    }

    //perms

    private void showPermissionDialog() {
        // Builds the phone-permission dialog from a custom layout. Both the info icon and the
        // underlined text open the same help page in WebViewActivity, Cancel closes the app, and
        // Enable asks for the permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.permission_phone_helper, null, false);

        ImageView infoIcon = layout.findViewById(R.id.phonePermissionInfo);
        TextView infoText = layout.findViewById(R.id.phonePermissionMoreInfo);
        Button cancelButton = layout.findViewById(R.id.cancelButton);
        Button enablePermissionBtn = layout.findViewById(R.id.enablePermission);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        // Stored so that a later grant under request code 121 can dismiss this exact dialog.
        phonePermissionDialog = dialog;

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //launch webview with url
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://support.example/support/solutions/articles/238373-why-should-i-give-you-permissions?&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        // Adds the underline flag to the existing paint flags so the text reads as a link.
        infoText.setPaintFlags(infoText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //launch webview with url
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://support.example/support/solutions/articles/238373-why-should-i-give-you-permissions?&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // Closes every activity in this task, then ends the process; any exception
                    // from either call is ignored.
                    finishAffinity();
                    System.exit(0);
                } catch (Exception e) {
                }
            }
        });

        enablePermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //request read phone state permission
                perm = new Permissions(SplashActivity.this);
                perm.requestPhonePermission();
            }
        });

        dialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        // Captured in a final local so the dialog click listeners below can use it.
        final Permissions permissionsHelper = perm;
        switch (requestCode) {
            case 120:
                // Code 120 checks READ_PHONE_STATE directly instead of reading grantResults.
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // When it is denied, a rationale dialog offers app settings on OK, or closes
                    // every activity in the task on Cancel.
                    permissionsHelper.showMessageOKCancel(
                            getString(R.string.permission_phone_rationale),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    permissionsHelper.openApplicationSettings();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.finishAffinity(SplashActivity.this);
                                }
                            });
                } else {
                    // When it is granted, routing runs again.
                    proceedToHome();
                }
                break;

            case 121:
                // Code 121 reads only the first result and ignores an empty array.
                if (grantResults != null && grantResults.length > 0) {
                    int permcheck = grantResults[0];
                    if (permcheck == PackageManager.PERMISSION_GRANTED) {
                        if (phonePermissionDialog != null && phonePermissionDialog.isShowing()) {
                            phonePermissionDialog.dismiss();
                        }
                    } else {
                        // When Android says no rationale should be shown, as after a permanent
                        // denial, only the settings prompt is offered, with no cancel action;
                        // otherwise the custom dialog is shown again.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            permissionsHelper.showMessageOKCancel(
                                    getString(R.string.permission_phone_rationale),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            permissionsHelper.openApplicationSettings();

                                        }
                                    }, null);
                        } else {
                            showPermissionDialog();
                        }
                    }
                }
                break;

            case 122:
                // Code 122 needs at least two results, and it writes whether the second one was
                // granted to SharedPref under "spe".
                if (grantResults != null && grantResults.length > 1) {
                    int permcheck = grantResults[1];
                    if (permcheck == PackageManager.PERMISSION_GRANTED) {
                        SharedPref.write(this, "spe", true);
                    } else {
                        SharedPref.write(this, "spe", false);
                    }
                }
                break;

            case 123:
                // Code 123 reads the third result, and a grant takes no action.
                if (grantResults != null && grantResults.length > 2) {
                    int permcheck = grantResults[2];
                    if (permcheck == PackageManager.PERMISSION_GRANTED) {
                    }
                }
                break;

            default:
                // Any other request code is passed to the AppCompatActivity handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
