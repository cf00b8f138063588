/*
 * Lets the user pick a DTH operator: each operator view's click handler saves the choice in
 * preferences, returns RESULT_OK and finishes. The cross image and back close the screen without
 * setting a result. When remote config enables it, onCreate also requests an Appnext banner and an
 * InMobi banner at the same time. Each load success or failure of either banner calls
 * methodToDoAsyncTask, which reads the two static availability flags off the main thread and then
 * shows the container of the chosen network. When both banners have loaded, the choice is a
 * weighted random draw from a remote config JSON, done in doHeaderBiddingAndPlaceAds and mapped by
 * placeAds.
 */
package in.sydavel.android.ui.dth.browseservicecircle;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.util.PrefsHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DthBrowseServiceActivity extends BaseActivity {

    private static final boolean DEBUG = false;
    private LinearLayout inmobiLinearLayout;
    /**
     * These are static, so they outlive this instance. onCreate resets them before this instance
     * requests its own ads.
     */
    private static boolean appnextIsAvailable = false;
    private static boolean inmobiIsAvailable = false;
    private BannerView bannerView;
    private InMobiBanner mBannerAd;
    private TextView dthOperatorsSelectPageAdNoRewardNote;
    /**
     * Scratch state for doHeaderBiddingAndPlaceAds; sum and rightLimit are reset at the start of
     * each draw.
     */
    private double randomNumber;
    private double leftLimit;
    private double rightLimit = 0.0;
    private int sum = 0;
    /**
     * Number of Appnext and InMobi answers received by this instance.
     */
    private int adAnswers = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.dth_browse_operator_activity);

            (findViewById(R.id.crossImageView)).setOnClickListener(
                    new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
            // With the flag off, neither banner is requested, so bannerView and mBannerAd stay
            // null, and onDestroy checks for that. The two requests start back to back, and their
            // answers may arrive in either order.
            if (FirebaseRemoteConfig.getInstance().getBoolean(
                    "appnext_enabled")) {
                appnextIsAvailable = false;
                inmobiIsAvailable = false;
                initializeAppNext();
                getInMobiBanner();
            }
        } catch (Exception e){
            Log.e("DthBrowseService","exception caught is: "+e.toString());
        }
    }


    /**
     * Public, with a single View parameter, which is the form a layout onClick attribute needs;
     * the view is unused. The other five handlers differ only in the operator they pass.
     */
    public void onClickViewAirtel(final View view){
        onSelect(DthServiceEnum.AirtelDigitalTv);
    }

    public void onClickViewDish(final View view){
        onSelect(DthServiceEnum.DishTv);
    }

    public void onClickViewRil(final View view){
        onSelect(DthServiceEnum.RelianceDigitalTv);
    }

    public void onClickViewSun(final View view){
        onSelect(DthServiceEnum.SunDirect);
    }

    public void onClickViewTata(final View view){
        onSelect(DthServiceEnum.TataSky);
    }

    public void onClickViewVideocon(final View view){
        onSelect(DthServiceEnum.VideoconD2H);
    }


    /**
     * The choice is saved before the result is set. finish only schedules the closing, so the
     * tracking call after it still runs.
     */
    private void onSelect(DthServiceEnum dthServiceEnum) {
        PrefsHelper.saveDthPrefs(this,dthServiceEnum);
        setResult(RESULT_OK);
        finish();
        ((MyApplication)getApplicationContext()).trackEvent("Feature", "DTHPlansView",dthServiceEnum.name(), null);
    }

    /**
     * Also reached from the cross image; the cancel is tracked after the default handling closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((MyApplication)getApplicationContext()).trackEvent("Feature", "DTH", "ServiceCancel", null);
    }

    /**
     * Paired with trackActivityEnd in onPause under the same name, so each visible period is
     * tracked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication)getApplication()).trackActivityStart(this, "dthBrowseService");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication)getApplication()).trackActivityEnd(this, "dthBrowseService");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(bannerView!=null){
            bannerView.destroy();
        }
        if(mBannerAd!=null){
            mBannerAd.destroy();
        }
    }

    /**
     * Appnext banner ad
     */
    private void initializeAppNext() {

        bannerView = (BannerView) findViewById(R.id.appnext_banner_dth);
        String fb_appnext_banner_dth_browse_service = FirebaseRemoteConfig.getInstance().getString("appnext_banner_dth");
        // The placement comes from the remote config key appnext_banner_dth.
        bannerView.setPlacementId(fb_appnext_banner_dth_browse_service);
        bannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);
        BannerAdRequest bannerAdRequest = new BannerAdRequest();
        bannerView.loadAd(bannerAdRequest);
        bannerView.setBannerListener(new BannerListener() {

            // Failure and success both count as an answer: each sets the static flag and then
            // reruns the choice with what is known so far.
            @Override
            public void onError(AppnextError error) {
                super.onError(error);
                appnextIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoaded(String placementID, AppnextAdCreativeType adCreativeType) {
                super.onAdLoaded(placementID, adCreativeType);
                appnextIsAvailable = true;
                methodToDoAsyncTask();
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
     * InMobi banner ad
     */
    private void getInMobiBanner() {
        dthOperatorsSelectPageAdNoRewardNote = (TextView) findViewById(R.id.dth_operators_select_page_ad_no_reward_note);
        inmobiLinearLayout = (LinearLayout) findViewById(R.id.inmobi_ad_container_dth_browse_service_activity);

        long abc=1571456578941L;

        mBannerAd = new InMobiBanner(this, abc);
        mBannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        // As with the Appnext listener, only load success and failure change the flag and rerun
        // the choice; the other callbacks only log.
        mBannerAd.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                super.onAdLoadSucceeded(inMobiBanner);
                Log.d("DthBrowseService", "onAdLoadSucceeded");
                inmobiIsAvailable = true;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                Log.d("DthBrowseService", "Banner ad failed to load with error: " + inMobiAdRequestStatus.getMessage());
                inmobiIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onAdClicked(inMobiBanner, map);
                Log.d("DthBrowseService", "onAdClicked");
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                super.onAdDisplayed(inMobiBanner);
                Log.d("DthBrowseService", "onAdDisplayed");
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                super.onAdDismissed(inMobiBanner);
                Log.d("DthBrowseService", "onAdDismissed");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                super.onUserLeftApplication(inMobiBanner);
                Log.d("DthBrowseService", "onUserLeftApplication");
            }

            @Override
            public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onRewardsUnlocked(inMobiBanner, map);
                Log.d("DthBrowseService", "onRewardsUnlocked");
            }
        });

        // The size is set before the banner is added to its container and before the load starts.
        setBannerLayoutParams();

        inmobiLinearLayout.addView(mBannerAd);
        mBannerAd.load();
    }

    /**
     * Used by InMobi ad
     */
    private void setBannerLayoutParams() {
        // 300 by 250 dp converted to pixels; at density 2.0 that is 600 by 500.
        int width = toPixelUnits(300);
        int height = toPixelUnits(250);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerAd.setLayoutParams(layoutParams);
    }

    /**
     * Used by InMobi ad
     */
    private int toPixelUnits(int dipUnit) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 250 dp at density 1.5 gives 375.
        return Math.round(dipUnit * density);
    }

    /**
     * Main method for showing the Appnext and / or InMobi ad
     */
    public void methodToDoAsyncTask() {
        // adAnswers is raised before the comparison, so the first answer gives 1 and false, and
        // the second gives 2 and true. The flag is captured per call, so each AsyncTask acts on
        // the count as it stood when that task started.
        final boolean bothAdsAnswered = ++adAnswers >= 2;
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return checkAvailability((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showAd((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Both containers are hidden on the main thread before the choice is made, so
                // showAd shows again only the chosen one.
                DthBrowseServiceActivity.this.inmobiLinearLayout.setVisibility(View.GONE);
                DthBrowseServiceActivity.this.bannerView.setVisibility(View.GONE);

            }

            // Runs on the background thread and reads the two static flags as they are at that
            // moment. Both false gives an empty result, meaning no ad. When only one flag is true,
            // that network is named directly, and only when both are true does the weighted draw
            // run.
            protected String checkAvailability(Void... param) {
                String adNet = "";
                try {
                    if (!DthBrowseServiceActivity.appnextIsAvailable && !DthBrowseServiceActivity.inmobiIsAvailable) { //neither is available
                        Log.d("DthBrowseService", "neither of them is available");
                        adNet = "";

                    } else if (!DthBrowseServiceActivity.appnextIsAvailable && DthBrowseServiceActivity.inmobiIsAvailable) { // only inmobi available
                        Log.d("DthBrowseService", "only inmobi is available");
                        adNet = "inmobi";
                    } else if (DthBrowseServiceActivity.appnextIsAvailable && !DthBrowseServiceActivity.inmobiIsAvailable) { // only appnext available
                        Log.d("DthBrowseService", "only appnext is available");
                        adNet = "appnext";
                    } else {                                                                            // both available.
                        Log.d("DthBrowseService", "both are available");
                        adNet =  doHeaderBiddingAndPlaceAds();
                    }
                } catch (Exception e) {
                }
                // An exception here leaves adNet at whatever it held when the throw happened,
                // which is empty unless it was already set.
                return adNet;

            }

            // An empty name hides the no-reward note. Otherwise each network whose name is absent
            // is hidden, and destroyed as well once both networks have answered, and the named
            // network's container is shown.
            protected void showAd(String adNets) {
                if(!"".equals(adNets)){
                    dthOperatorsSelectPageAdNoRewardNote.setVisibility(View.VISIBLE);

                    if (!adNets.toLowerCase().contains("appnext")) {
                        if (bothAdsAnswered && DthBrowseServiceActivity.this.bannerView != null) {
                            DthBrowseServiceActivity.this.bannerView.destroy();
                        }
                        DthBrowseServiceActivity.this.bannerView.setVisibility(View.GONE);
                    }

                    if (!adNets.toLowerCase().contains("inmobi")) {
                        if (bothAdsAnswered && DthBrowseServiceActivity.this.mBannerAd != null) {
                            DthBrowseServiceActivity.this.mBannerAd.destroy();
                        }
                        DthBrowseServiceActivity.this.inmobiLinearLayout.setVisibility(View.GONE);
                    }

                    if (adNets.toLowerCase().contains("appnext")) {
                        DthBrowseServiceActivity.this.bannerView.setVisibility(View.VISIBLE);
                    }

                    if (adNets.toLowerCase().contains("inmobi")) {
                        DthBrowseServiceActivity.this.inmobiLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    dthOperatorsSelectPageAdNoRewardNote.setVisibility(View.GONE);
                }

            }
        }.execute(new Void[0]);
    }

    /**
     * Math.random gives a value in [0, 1), which the draw compares against the cumulative ranges.
     */
    public double getRandomNumber(){
        return Math.random();
    }

    /**
     * Helper function for implementing the Header Bidding logic
     * @return the ad network to be used
     */
    private String doHeaderBiddingAndPlaceAds(){
        String adNetwork = "";
        try {
            // The JSON maps a weight, written as an integer key, to a network name. Gson reads it
            // into a LinkedHashMap, which keeps the JSON key order, so the ranges below follow
            // that order. A key that is not an integer, or a value that is not a string, throws;
            // the catch below turns that into an empty result.
            JSONObject mJSONObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("ads_header_bidding_json"));
            randomNumber = getRandomNumber();
            LinkedHashMap map = new Gson().fromJson(mJSONObject.toString(), LinkedHashMap.class);
            Set<String> keys = map.keySet();
            sum = 0;
            rightLimit = 0.0;
            // If all weights are zero, every range bound becomes NaN, so no comparison holds and
            // the result stays empty.
            for (String key : keys) {
                sum = sum + Integer.parseInt(key);
            }

            // Each key gets a slice of [0, 1] in proportion to its weight. For
            // {"3":"appnext","1":"inmobi"} the sum is 4, so appnext covers 0 to 0.75 and inmobi
            // covers 0.75 to 1.0; a draw of 0.8 picks inmobi. A draw exactly on a shared bound
            // matches both slices, and the later key wins because the loop does not stop.
            for (String key : keys) {
                leftLimit = rightLimit;
                rightLimit = rightLimit + ((double) 1 * Integer.parseInt(key) / sum);
                if (leftLimit <= randomNumber && randomNumber <= rightLimit) {
                    adNetwork = placeAds(((String) map.get(key)).toString());
                }
            }
        } catch (Exception e) {
            Log.d("DthBrowseService", e.toString());
            adNetwork = "";
        }

        return adNetwork;
    }

    /**
     * Maps the winner of the header bidding to the ad network to show
     * @param val the winner of the header bidding i.e. the ad network
     * @return the ad network to be used (inmobi or appnext)
     */
    private String placeAds(String val) {

        String result = "";
        // Only the name appnext gives appnext; appsflyer and any other name, including an empty
        // one, give inmobi.
        switch (val) {
            case "appnext":
                Log.d("DthBrowseService", "appnext wins the bidding");
                result = "appnext";
                break;

            case "inmobi":
                Log.d("DthBrowseService", "inmobi wins the bidding");
                result = "inmobi";
                break;

            case "appsflyer":
                Log.d("DthBrowseService", "inmobi (via appsflyer) wins the bidding");
                result = "inmobi";
                break;

            default:
                Log.d("DthBrowseService", "inmobi (via default) wins the bidding");
                result = "inmobi";
                break;

        }

        return result;
    }

}
