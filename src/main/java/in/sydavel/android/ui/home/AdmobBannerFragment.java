/*
 * Fills a fragment's layout with ads from several networks, in a home-tab native slot and a banner
 * slot. For the native slot, an ad already held in FbNativeAdParameters is rendered directly.
 * Otherwise a Facebook native ad is requested, and if it fails, AppNext and InMobi native ads are
 * requested together, each answer feeding methodToDoAsyncTaskForHomeTab. The banner slot follows
 * the same pattern: a Facebook banner falls back to AppNext and InMobi banners, whose answers feed
 * methodToDoAsyncTask. Both slots pick a winner from static availability flags; when both networks
 * have an ad, doHeaderBiddingAndPlaceAds draws a weighted random provider from a Firebase Remote
 * Config JSON, and the winner's view is shown in onPostExecute.
 */
package in.sydavel.android.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.squareup.picasso.Picasso;

import in.sydavel.android.R;
import in.sydavel.android.ads.FbNativeAdParameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AdmobBannerFragment extends Fragment {

    private static final String LOG_TAG = "AdmobBannerFragment";
    private static final boolean DEBUG = false;
    /**
     * Static, so these four availability flags are shared by every instance of this fragment and
     * keep their last value after an instance is destroyed. Each network callback overwrites its
     * own flag before starting a selection task, which reads the pair for its slot.
     */
    private static boolean appnextIsAvailable = false;
    private static boolean homeTabAppnextNativeAdIsAvailable = false;
    private static boolean inmobiIsAvailable = false;
    private static boolean homeTabInMobiNativeAdIsAvailable = false;

    LinearLayout inmobiNativeAdLinearLayout;
    private LinearLayout admobBannerLayout;
    /**
     * Parent passed to onCreateView, kept so loadInMobiNativeAdIntoView can hand it to InMobi when
     * building the native primary view.
     */
    private ViewGroup mContainer;
    /**
     * Banner ad and AppNext native ad variables.
     */

    public BannerView loadedAppnextBannerView;
    /**
     * AppNext banner found in initializeAppNext. It stays null until then, which is why onDestroy
     * and applyAdSource check it before calling destroy.
     */
    private BannerView bannerView;
    /**
     * InMobi banner created in getInMobiBanner. It is destroyed either by applyAdSource, when it
     * loses after both networks answered, or in onDestroy.
     */
    private InMobiBanner mBannerAd;
    private RelativeLayout inmobiRelativeLayout;
    private NativeAdView appnextNativeAdView;
    private ImageView appnextNativeAdImageView;
    private TextView appnextNativeAdTextView;
    private MediaView appnextNativeAdMediaView;
    private Button appnextNativeAdButton;
    private TextView appnextNativeAdRating;
    private TextView appnextNativeAdDescription;

    /**
     * FaceBook variables.
     */

    private AdView fbAdView;
    /**
     * Current Facebook native request. Its onAdLoaded compares the loaded ad with this field and
     * ignores any other ad.
     */
    private NativeAd fbNativeAd;

    /**
     * InMobi variables.
     */

    private InMobiNative homeTabInMobiNativeAd;

    /**
     * AppNext variables.
     */

    private com.appnext.nativeads.NativeAd homeTabAppnextNativeAd;

    /**
     * Other variables.
     */

    private View view;
    /**
     * Scratch state for doHeaderBiddingAndPlaceAds: the draw in [0, 1), the bounds of the current
     * weight interval, and the weight total. sum and rightLimit are reset at the start of each
     * round, and leftLimit is taken from rightLimit for each key.
     */
    private double randomNumber;
    private double rightLimit = 0;
    private double leftLimit;
    private int sum = 0;
    private TextView homePageAdNoRewardNote;
    /**
     * Number of AppNext and InMobi answers received by this instance for each slot.
     */
    private int bannerAnswers = 0;
    /**
     * Like bannerAnswers, only ever incremented. methodToDoAsyncTaskForHomeTab applies a result
     * only on the call that brings it to exactly 2, so each instance renders a fallback home-tab
     * ad at most once.
     */
    private int homeTabAnswers = 0;

    public static AdmobBannerFragment newInstance() {
        AdmobBannerFragment fragment = new AdmobBannerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Kept for loadInMobiNativeAdIntoView, which passes it to InMobi as the parent argument
        // for the primary view.
        mContainer = container;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_admob_banner, container, false);


        // The AdMob SDK is initialized with the app id from resources each time this view is
        // created.
        MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));

        admobBannerLayout = (LinearLayout) view.findViewById(R.id.home_admob_banner_layout);

        homePageAdNoRewardNote = (TextView) view.findViewById(R.id.home_page_ad_no_reward_note);

        inmobiNativeAdLinearLayout = (LinearLayout) view.findViewById(R.id.inmobi_native_ad_linear_layout);


        // Only the home-tab native slot is started here. It either renders a pre-loaded ad or
        // begins the Facebook-first request chain.
        fetchPreLoadedHomeTabNativeAd(view);


        return view;
    }

    /** Adds the pre-loaded home tab banner ad, if any */

    private void getPreloadedBannerAd() {
        try {
            // The stored name is matched case-insensitively; a null name, or one other than fb,
            // appnext or inmobi, adds nothing. The views come ready-made from FbNativeAdParameters
            // and no load is started. Any exception from a lookup or addView is logged and leaves
            // the slot empty.
            if (FbNativeAdParameters.nameOfTheLoadedBannerAd != null) {
                switch (FbNativeAdParameters.nameOfTheLoadedBannerAd.toLowerCase()) {
                    case "fb":
                        // initialize Facebook banner ad
                        LinearLayout fbAdContainer = view.findViewById(R.id.fb_banner_container);
                        Log.e(LOG_TAG, "fb banner ad is pre-loaded");
                        fbAdContainer.addView(FbNativeAdParameters.loadedFbBannerAdView);
                        break;
                    case "appnext":
                        // initialize app next banner ad
                        Log.e(LOG_TAG, "appnext banner ad is pre-loaded");
                        BannerView preloadedAppnextBannerView = view.findViewById(R.id.appnext_banner_home);
                        preloadedAppnextBannerView.addView(FbNativeAdParameters.loadedAppnextBannerView);
                        break;
                    case "inmobi":
                        // initialize InMobi banner ad
                        Log.e(LOG_TAG, "inmobi banner ad is pre-loaded");
                        inmobiRelativeLayout = view.findViewById(R.id.inmobi_ad_container);
                        inmobiRelativeLayout.addView(FbNativeAdParameters.loadedInMobiBannerAd);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception caught is: " + e.toString());
        }
    }

    /** Initializes facebook ad */

    private void getFbBannerAd() {
        // Facebook banner of fixed 250 dp height. It is added to its container before any answer
        // arrives, and the listener decides whether the container stays visible.
        fbAdView = new AdView(getActivity(), "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
        LinearLayout fbAdContainer = view.findViewById(R.id.fb_banner_container);
        fbAdContainer.addView(fbAdView);

        // Request ad to be loaded

        fbAdView.loadAd();

        // Set the ad callbacks

        fbAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(LOG_TAG, "fb banner ad, on error");

                // On failure the no-reward note and the Facebook container are hidden first, so
                // only the fallback networks' views can appear in this slot.
                homePageAdNoRewardNote.setVisibility(View.GONE);
                fbAdContainer.setVisibility(View.GONE);

                // Starts the AppNext and InMobi banner requests together; both answers go through
                // methodToDoAsyncTask.
                fallbackFbBannerAdToOtherBannerAds();

            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.e(LOG_TAG, "fb banner ad, on ad loaded");
                // Success shows the container and the note, and no fallback request is made.
                fbAdContainer.setVisibility(View.VISIBLE);
                homePageAdNoRewardNote.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e(LOG_TAG, "fb banner ad, on ad clicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.e(LOG_TAG, "fb banner ad, on ad impression");
            }
        });
    }

    /** If Facebook ad fails to load, then fallback to third-party ads */

    private void fallbackFbBannerAdToOtherBannerAds() {
        // Both requests run at once and their callbacks may arrive in either order.
        // methodToDoAsyncTask counts the answers so that a losing banner is destroyed only once
        // both are in.
        initializeAppNext();
        getInMobiBanner();
    }

    /** Loads the AppNext banner ad */

    private void initializeAppNext() {
        bannerView = (BannerView) view.findViewById(R.id.appnext_banner_home);
        // The placement id is read at call time from the Firebase Remote Config key
        // appnext_banner_home.
        String appnextBannerId = FirebaseRemoteConfig.getInstance().getString("appnext_banner_home");
        bannerView.setPlacementId(appnextBannerId);
        bannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);
        BannerAdRequest adRequest = new BannerAdRequest();
        bannerView.loadAd(adRequest);
        bannerView.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError error) {
                // Error and load both record the flag and then run a selection, so every AppNext
                // answer counts toward the two that methodToDoAsyncTask waits for.
                super.onError(error);
                appnextIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoaded(String bannerId, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(bannerId, creativeType);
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

    /** Loads the InMobi banner ad */

    private void getInMobiBanner() {
        inmobiRelativeLayout = (RelativeLayout) view.findViewById(R.id.inmobi_ad_container);
        mBannerAd = new InMobiBanner(getActivity(), 0L);
        mBannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        mBannerAd.setListener(new BannerAdEventListener() {

            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                super.onAdLoadSucceeded(inMobiBanner);
                Log.d(LOG_TAG, "onAdLoadSucceeded");
                // Success and failure both set inmobiIsAvailable and count as one answer in
                // methodToDoAsyncTask. The remaining callbacks only log.
                inmobiIsAvailable = true;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                Log.d(LOG_TAG, "Banner ad failed to load with error: " + inMobiAdRequestStatus
                        .getMessage());
                inmobiIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onAdClicked(inMobiBanner, map);
                Log.d(LOG_TAG, "onAdClicked");
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                super.onAdDisplayed(inMobiBanner);
                Log.d(LOG_TAG, "onAdDisplayed");
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                super.onAdDismissed(inMobiBanner);
                Log.d(LOG_TAG, "onAdDismissed");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                super.onUserLeftApplication(inMobiBanner);
                Log.d(LOG_TAG, "onUserLeftApplication");
            }

            @Override
            public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onRewardsUnlocked(inMobiBanner, map);
                Log.d(LOG_TAG, "onRewardsUnlocked");
            }

        });

        // Layout params are set before the banner is added and loaded, so it is laid out at 300 x
        // 250 dp and anchored to the container's bottom centre.
        setBannerLayoutParams();
        inmobiRelativeLayout.addView(mBannerAd);
        mBannerAd.load();
    }

    /**
     * Converts the 300 x 250 dp medium-rectangle size to pixels; at density 2.0, for example, it
     * becomes 600 x 500 px.
     */
    private void setBannerLayoutParams() {
        int widthInPixels = toPixelUnits(300);
        int heightInPixels = toPixelUnits(250);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerAd.setLayoutParams(layoutParams);
    }

    private int toPixelUnits(int dipUnit) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds rather than truncates: at density 0.75, 250 dp is 187.5 and becomes 188 px.
        return Math.round(dipUnit * density);
    }

    /**
     * Called once per AppNext or InMobi banner answer. The counter is incremented on the calling
     * thread before the task starts, so each task knows whether the second or a later answer
     * triggered it. Selection runs in doInBackground and the view changes run in onPostExecute.
     */
    public void methodToDoAsyncTask() {
        // For example, AppNext loads first, so bannerAnswers becomes 1 and that task may hide
        // InMobi but not destroy it. InMobi's answer then makes it 2, and that task may destroy
        // the loser.
        final boolean bothBannersAnswered = ++bannerAnswers >= 2;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The whole banner layout is hidden while the selection runs; applyAdSource shows
                // it again only when a source wins.
                admobBannerLayout.setVisibility(View.GONE);


            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread and only reads the flags and Remote Config, leaving
                // every view change to onPostExecute.
                return selectAdSource(params);
            }

            @Override
            protected void onPostExecute(String adSource) {
                // Back on the main thread, where view visibility can be changed.
                applyAdSource(adSource);
            }

            // Maps the four combinations of the static flags to a source, and uses the weighted
            // draw only when both are true. A network that has not answered yet still holds its
            // last value, which is false unless an earlier answer, possibly in another instance,
            // set it.
            protected String selectAdSource(Void... params) {

                String adSourceToPlace = "";

                try {

                    if (!appnextIsAvailable && !inmobiIsAvailable) {
                        // Neither of AppNext or InMobi is available
                        Log.d(LOG_TAG, "neither of them is available");
                        adSourceToPlace = "";
                    } else if (!appnextIsAvailable && inmobiIsAvailable) {
                        // Only InMobi is available
                        Log.d(LOG_TAG, "only inmobi is available");
                        adSourceToPlace = "inmobi";
                    } else if (appnextIsAvailable && !inmobiIsAvailable) {
                        // Only AppNext is available
                        Log.d(LOG_TAG, "only appnext is available");
                        adSourceToPlace = "appnext";
                    } else {
                        // Both of them are available
                        Log.d(LOG_TAG, "both are available");
                        // Runs on the background thread and shares the bidding scratch fields with
                        // the home-tab selection.
                        adSourceToPlace = doHeaderBiddingAndPlaceAds();
                    }
                } catch (Exception e) {
                }
                return adSourceToPlace;
            }

            protected void applyAdSource(String adSourceToApply) {
                // The losing banner is hidden, and destroyed as well once both networks have
                // answered. The winner's container is made visible.
                if (!"".equals(adSourceToApply)) {
                    homePageAdNoRewardNote.setVisibility(View.VISIBLE);
                    admobBannerLayout.setVisibility(View.VISIBLE);
                    // Matching uses contains on the lower-cased name. For each of the two
                    // non-empty values selectSource can return, one network is hidden and the
                    // other is shown.
                    if (!(adSourceToApply.toLowerCase().contains("appnext"))) {
                        // Before the second answer the loser is only hidden, since its network has
                        // not yet counted and a later selection may still pick it.
                        if (bothBannersAnswered && bannerView != null) {
                            bannerView.destroy();
                        }
                        bannerView.setVisibility(View.GONE);
                    }
                    if (!(adSourceToApply.toLowerCase().contains("inmobi"))) {
                        if (bothBannersAnswered && mBannerAd != null) {
                            mBannerAd.destroy();
                        }
                        inmobiRelativeLayout.setVisibility(View.GONE);
                    }
                    if (adSourceToApply.toLowerCase().contains("appnext")) {
                        bannerView.setVisibility(View.VISIBLE);
                    }
                    if (adSourceToApply.toLowerCase().contains("inmobi")) {
                        inmobiRelativeLayout.setVisibility(View.VISIBLE);

                    }
                } else {
                    // With no source, the note and the whole banner layout stay hidden, but
                    // neither banner is destroyed.
                    homePageAdNoRewardNote.setVisibility(View.GONE);
                    admobBannerLayout.setVisibility(View.GONE);

                }

            }
        }.execute();
    }

    /** Gets a random number between 0(inclusive) and 1(exclusive) */

    public double getRandomNumber() {
        return Math.random();
    }

    /** Does header bidding and returns the selected ad source based on weighted random selection */

    private String doHeaderBiddingAndPlaceAds() {

        String selectedAdSource = "";

        try {
            // Each bidding round starts from fresh totals
            sum = 0;
            rightLimit = 0;
            // The Remote Config value must be a JSON object whose keys are integer weights and
            // whose values are provider names. A parse failure, a non-integer key or a non-string
            // value throws, and the catch returns an empty source.
            JSONObject adsHeaderBiddingJson = new JSONObject(FirebaseRemoteConfig.getInstance().getString("ads_header_bidding_json"));
            randomNumber = getRandomNumber();
            //convert JSON string to Map
            LinkedHashMap adsHeaderBiddingMap = new Gson().fromJson(
                    adsHeaderBiddingJson.toString(), LinkedHashMap.class
            );
            // We need the sum of all the integers, i.e. the sum of all the weights
            Set<String> keys = adsHeaderBiddingMap.keySet();
            // Keys are the weights, so two providers cannot share one weight: the map holds each
            // key once. The map keeps JSON key order, which fixes the order of the intervals
            // below.
            for (String value : keys) {
                sum += Integer.parseInt(value);
            }
            // Each key gets the interval from the previous right edge to that edge plus
            // weight/sum. For example, keys 30 to appnext and 70 to inmobi give sum 100 and
            // intervals [0, 0.3] and [0.3, 1.0]; a draw of 0.45 falls in the second, so inmobi is
            // selected.
            for (String value : keys) {
                leftLimit = rightLimit;
                rightLimit += (1.0 * Integer.parseInt(value) / sum);
                // Both bounds are inclusive and the loop does not stop at a match, so a draw
                // exactly on a shared edge ends with the later key. If sum is 0, every width is
                // NaN, no interval matches and the result stays empty; an empty object also
                // returns empty.
                if (leftLimit <= randomNumber && randomNumber <= rightLimit) {
                    String selectedAdProvider = ((String) adsHeaderBiddingMap.get(value)).toString();
                    selectedAdSource = placeAds(selectedAdProvider);
                }
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
            selectedAdSource = "";
        }
        return selectedAdSource;
    }

    /**
     * Place ads according to the ad-provider after header bidding
     */

    private String placeAds(String selectedAdProvider) {
        // Only appnext maps to appnext. appsflyer, inmobi and any other non-null name all map to
        // inmobi, so a non-empty bidding result always names one of the two networks. A null name
        // throws and is caught by the caller.
        String adSourceToPlace = "";
        switch (selectedAdProvider) {
            case "appnext":
                Log.d(LOG_TAG, "appnext wins the bidding");
                adSourceToPlace = "appnext";
                break;

            case "appsflyer":
                Log.d(LOG_TAG, "inmobi (via appsflyer) wins the bidding");
                adSourceToPlace = "inmobi";
                break;

            case "inmobi":
                Log.d(LOG_TAG, "inmobi wins the bidding");
                adSourceToPlace = "inmobi";
                break;

            default:
                Log.d(LOG_TAG, "inmobi (via default) wins the bidding");
                adSourceToPlace = "inmobi";
                break;
        }
        return adSourceToPlace;
    }


    /**
     * Facebook ads home tab
     **/

    public void fetchHomeTabFbNativeAd(final View view) {
        // Replaces any earlier request in fbNativeAd, which lets onAdLoaded ignore answers from
        // older requests.
        fbNativeAd = new NativeAd(getContext(), "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID");

        NativeAdListener fbNaListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(LOG_TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {

                // Native ad failed to load
                Log.e(LOG_TAG, "Native ad failed to load: " + adError.getErrorMessage());

                // Failure starts the AppNext and InMobi native requests in parallel, and their
                // answers are combined in methodToDoAsyncTaskForHomeTab.
                fallbackToOtherNativeAds(view);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(LOG_TAG, "Native ad is loaded and ready to be displayed!");

                // Render Native Ad
                if (fbNativeAd == null || fbNativeAd != ad) {
                    // Ignore an ad that isn't the current one
                    return;
                }
                // Inflate Native Ad into Container

                inflateAd(fbNativeAd, view);

                // The constructed object is discarded, so only the constructor's effects on
                // FbNativeAdParameters matter. The same pattern records the winner in
                // applyHomeTabAdSource.
                new FbNativeAdParameters(fbNativeAd, "fb");

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(LOG_TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(LOG_TAG, "Native ad impression logged!");
            }
        };
        fbNativeAd.setAdListener(fbNaListener);

        // Request an ad
        fbNativeAd.loadAd();

    }

    /** Inflate facebook ad into a view */

    private void inflateAd(NativeAd nativeAd, View view) {

        // Drops the ad's earlier view registration before the new layout is registered at the end
        // of this method. This matters when a stored ad is rendered again into a fresh view.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }

        // Add the Ad view into the ad container.
        NativeAdLayout nativeAdLayout = (NativeAdLayout) view.findViewById(R.id.fb_native_ad_container);
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Inflate the Ad view.
            LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fb_native_ad_custom_layout, nativeAdLayout, false);
            nativeAdLayout.addView(adView);

            // Add the AdChoices icon
            LinearLayout adChoicesContainer = (LinearLayout) view.findViewById(R.id.ad_choices_container);
            AdOptionsView adOptionsView = new AdOptionsView(getContext(), nativeAd, nativeAdLayout);
            // The AdChoices container, looked up in the fragment view rather than the inflated ad,
            // is emptied first so each render leaves a single options view at index 0.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // Create native UI using the ad metadata.
            AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
            com.facebook.ads.MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
            TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
            // call to action; the text is set either way.
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Register the Title and CTA button to listen for clicks.
            List<View> clickableViews = new ArrayList<>();
            // Only the title and the button are passed as clickable; the media view and icon go to
            // the SDK as separate arguments.
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);
            nativeAd.registerViewForInteraction(

                    adView, nativeAdMedia, nativeAdIcon, clickableViews);

            nativeAdLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any failure, such as a missing view id leading to a null dereference, is logged, and
            // the container keeps its previous visibility.
            Log.e(LOG_TAG, "home tab fb native ad, exception caught is: " + e.toString());
        }
    }

    /** If Facebook native ad fails to load, then fallback to third-party ads */

    private void fallbackToOtherNativeAds(View view) {
        // Both requests start at once. Whichever answers second triggers the only render, because
        // methodToDoAsyncTaskForHomeTab applies a result only on its second call.
        fetchHomeTabAppnextNativeAd(view);
        fetchHomeTabInMobiNativeAd(view);

    }

    /** Appnext ads home tab */

    private void fetchHomeTabAppnextNativeAd(final View view) {
        try {
            setAppnextNativeAdViews(view);
            com.appnext.nativeads.NativeAd nativeAd = new com.appnext.nativeads.NativeAd(getContext(), "YOUR_APPNEXT_NATIVE_PLACEMENT_ID");
            nativeAd.setPrivacyPolicyColor(0);
            Log.e(LOG_TAG, "appnext native ad fetch started");
            nativeAd.setAdListener(new com.appnext.nativeads.NativeAdListener() {
                @Override
                public void onAdLoaded(com.appnext.nativeads.NativeAd nativeAd, AppnextAdCreativeType appnextAdCreativeType) {
                    super.onAdLoaded(nativeAd, appnextAdCreativeType);
                    Log.e(LOG_TAG, "appnext native ad loaded");

                    // The loaded ad is kept in a field because applyHomeTabAdSource renders it
                    // later, after the selection task finishes.
                    homeTabAppnextNativeAd = nativeAd;

                    homeTabAppnextNativeAdIsAvailable = true;
                    methodToDoAsyncTaskForHomeTab();
                }

                @Override
                public void onAdClicked(com.appnext.nativeads.NativeAd nativeAd) {
                    Log.e(LOG_TAG, "appnext native ad clicked");
                    super.onAdClicked(nativeAd);
                }

                @Override
                public void onError(com.appnext.nativeads.NativeAd nativeAd, AppnextError error) {
                    Log.e(LOG_TAG, "appnext native ad error, with the error msg: " + error.getErrorMessage());
                    super.onError(nativeAd, error);
                    // A failure still counts as an answer, so an InMobi result can be applied
                    // without AppNext having loaded.
                    homeTabAppnextNativeAdIsAvailable = false;
                    methodToDoAsyncTaskForHomeTab();
                }

                @Override
                public void adImpression(com.appnext.nativeads.NativeAd nativeAd) {
                    Log.e(LOG_TAG, "appnext native ad impression");
                    super.adImpression(nativeAd);
                }
            });
            NativeAdRequest request = new NativeAdRequest().setPostback("").setCategories("").setCachingPolicy(NativeAdRequest.CachingPolicy.ALL).setCreativeType(NativeAdRequest.CreativeType.ALL).setVideoLength(NativeAdRequest.VideoLength.SHORT).setVideoQuality(NativeAdRequest.VideoQuality.HIGH);
            nativeAd.loadAd(request);

        } catch (Exception e) {
            Log.e(LOG_TAG, "exception caught is: " + e.toString());
        }
    }

    private void setAppnextNativeAdViews(View view) {
        appnextNativeAdView = view.findViewById(R.id.appnext_na_view);
        appnextNativeAdImageView = view.findViewById(R.id.appnext_na_icon);
        appnextNativeAdTextView = view.findViewById(R.id.appnext_na_title);
        appnextNativeAdMediaView = view.findViewById(R.id.appnext_na_media);
        appnextNativeAdButton = view.findViewById(R.id.appnext_na_install);
        appnextNativeAdRating = view.findViewById(R.id.appnext_na_rating);
        appnextNativeAdDescription = view.findViewById(R.id.appnext_na_description);
    }

    /**
     * Does nothing for a null ad. The views are found again in the given view because a pre-loaded
     * ad can reach here from fetchPreLoadedHomeTabNativeAd without fetchHomeTabAppnextNativeAd
     * having run for this layout.
     */
    private void renderAppnextNativeAdIntoTheView(com.appnext.nativeads.NativeAd appnextNativeAd, View view) {
        if (appnextNativeAd != null) {
            try {

                setAppnextNativeAdViews(view);
                appnextNativeAdView.setVisibility(View.VISIBLE);
                // The icon is downloaded by the AppNext SDK from the ad's icon URL, while title,
                // rating and description are set as text directly.
                appnextNativeAd.downloadAndDisplayImage(appnextNativeAdImageView, appnextNativeAd.getIconURL());
                appnextNativeAdTextView.setText(appnextNativeAd.getAdTitle());
                appnextNativeAd.setMediaView(appnextNativeAdMediaView);
                appnextNativeAdMediaView.setMute(true);
                appnextNativeAdMediaView.setAutoPLay(true);
                appnextNativeAdMediaView.setClickEnabled(true);
                appnextNativeAdRating.setText(appnextNativeAd.getStoreRating());
                appnextNativeAdDescription.setText(appnextNativeAd.getAdDescription());


                // You will need to assign the previous views you found, to the NativeAdView.
                appnextNativeAd.registerClickableViews(appnextNativeAdView);

                // Assign the NativeAdView to the NativeAd.
                appnextNativeAd.setNativeAdView(appnextNativeAdView);
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception caught is: " + e.toString());
            }
        }
    }

    /** InMobi ads home tab */

    private void fetchHomeTabInMobiNativeAd(View view) {
        InMobiNative inMobiNative = new InMobiNative(getContext(), 0L, new NativeAdEventListener() {
            @Override
            public void onAdReceived(InMobiNative inMobiNative) {
                super.onAdReceived(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad received");
            }

            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                super.onAdLoadSucceeded(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad load succeeded");

                // The flag is set and the task started before the loaded ad is stored in
                // homeTabInMobiNativeAd. The field is read only later, in the task's onPostExecute
                // through applyHomeTabAdSource.
                homeTabInMobiNativeAdIsAvailable = true;
                methodToDoAsyncTaskForHomeTab();
                homeTabInMobiNativeAd = inMobiNative;
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiNative, inMobiAdRequestStatus);
                Log.e(LOG_TAG, "inmobi native ad, on ad load failed with the error msg: " + inMobiAdRequestStatus.getMessage());
                // Failure counts as one answer, like AppNext's error path, so the other network's
                // result can still win.
                homeTabInMobiNativeAdIsAvailable = false;
                methodToDoAsyncTaskForHomeTab();


            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
                super.onAdFullScreenDismissed(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad full screen dismissed");
            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
                super.onAdFullScreenWillDisplay(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad full screen will display");
            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
                super.onAdFullScreenDisplayed(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad full screen displayed");
            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
                super.onUserWillLeaveApplication(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on user will leave application");
            }

            @Override
            public void onAdImpressed(InMobiNative inMobiNative) {
                super.onAdImpressed(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad impressed");
            }

            @Override
            public void onAdClicked(InMobiNative inMobiNative) {
                super.onAdClicked(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad clicked");
            }

            @Override
            public void onAdStatusChanged(InMobiNative inMobiNative) {
                super.onAdStatusChanged(inMobiNative);
                Log.e(LOG_TAG, "inmobi native ad, on ad status changed");
            }

            @Override
            public void onRequestPayloadCreated(byte[] bytes) {
                super.onRequestPayloadCreated(bytes);
                Log.e(LOG_TAG, "inmobi native ad, on request payload created");
            }

            @Override
            public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
                Log.e(LOG_TAG, "inmobi native ad, request payload creation failed");
            }

            // These overrides only delegate to the superclass; finalize also logs when the
            // listener is collected.
            @Override
            public int hashCode() {
                return super.hashCode();
            }

            @Override
            public boolean equals(@Nullable Object obj) {
                return super.equals(obj);
            }

            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            @NonNull
            @Override
            public String toString() {
                return super.toString();
            }

            @Override
            protected void finalize() throws Throwable {
                Log.e(LOG_TAG, "inmobi native ad, finalize listener invoked");
                super.finalize();
            }
        });
        inMobiNative.load();
    }

    private void loadInMobiNativeAdIntoView(@NonNull final InMobiNative inmobiNativeAd, View view) {

        try {

            // A null ad renders nothing. Any exception, for example from a missing view or a
            // detached activity, is logged by the catch below.
            if (inmobiNativeAd != null) {
                FrameLayout adFrameLayout = (FrameLayout) view.findViewById(R.id.inmobi_native_ad_container);
                ImageView inmobiNaIcon = (ImageView) view.findViewById(R.id.inmobi_native_ad_icon);
                TextView inmobiNaTitle = (TextView) view.findViewById(R.id.inmobi_native_ad_title);
                TextView inmobiNaDescription = (TextView) view.findViewById(R.id.inmobi_native_ad_description);
                Button inmobiNaButton = (Button) view.findViewById(R.id.inmobi_native_ad_button);
                TextView inmobiNaNoRewardNote = (TextView) view.findViewById(R.id.plans_list_page_inmobi_native_ad_no_reward_note);
                RatingBar inmobiNaRating = (RatingBar) view.findViewById(R.id.inmobi_native_ad_rating);
                // The icon is loaded asynchronously by Picasso into the icon view, while the
                // title, description and button text are set directly.
                Picasso.with(getActivity().getApplicationContext()).load(inmobiNativeAd.getAdIconUrl()).into(inmobiNaIcon);
                inmobiNaTitle.setText(inmobiNativeAd.getAdTitle());
                inmobiNaDescription.setText(inmobiNativeAd.getAdDescription());
                inmobiNaButton.setText(inmobiNativeAd.getAdCtaText());

                // A rating of 0 is treated as absent, so the bar is hidden instead of showing zero
                // stars.
                if (inmobiNativeAd.getAdRating() != 0) {
                    inmobiNaRating.setRating(inmobiNativeAd.getAdRating());
                    inmobiNaRating.setVisibility(View.VISIBLE);
                } else {
                    inmobiNaRating.setVisibility(View.GONE);
                }

                inmobiNaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Report the click and open the ad's landing page.
                        inmobiNativeAd.reportAdClickAndOpenLandingPage();
                    }
                });

                inmobiNaNoRewardNote.setVisibility(View.VISIBLE);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // The primary view is sized to the full display width in pixels, not to the
                // frame's width. adFrameLayout is passed as the view argument and mContainer from
                // onCreateView as the parent argument.
                View primaryView = inmobiNativeAd.getPrimaryViewOfWidth(getContext(), adFrameLayout, mContainer, displayMetrics.widthPixels);

                adFrameLayout.addView(primaryView);


            }

        } catch (Exception e) {

            Log.e(LOG_TAG, "exception caught is: " + e.toString());

        }

    }

    public void fetchPreLoadedHomeTabNativeAd(View view) {

        // Chooses by the name stored in FbNativeAdParameters, compared case-sensitively here. A
        // null or empty name starts a fresh Facebook request, and fb, appnext or inmobi renders
        // the matching stored ad if it is non-null. Any other name, or a known name whose ad is
        // null, leaves the slot empty and starts no request.
        if (FbNativeAdParameters.nameOfTheLoadedHomeTabNativeAd == null || "".equals(FbNativeAdParameters.nameOfTheLoadedHomeTabNativeAd)) {
            fetchHomeTabFbNativeAd(view);
        } else if ("fb".equals(FbNativeAdParameters.nameOfTheLoadedHomeTabNativeAd) && FbNativeAdParameters.loadedHomeTabFbNativeAd != null) {
            inflateAd(FbNativeAdParameters.loadedHomeTabFbNativeAd, view);
        } else if ("appnext".equals(FbNativeAdParameters.nameOfTheLoadedHomeTabNativeAd) && FbNativeAdParameters.loadedHomeTabAppnextNativeAd != null) {
            renderAppnextNativeAdIntoTheView(FbNativeAdParameters.loadedHomeTabAppnextNativeAd, view);
        } else if ("inmobi".equals(FbNativeAdParameters.nameOfTheLoadedHomeTabNativeAd) && FbNativeAdParameters.loadedHomeTabInMobiNativeAd != null) {
            loadInMobiNativeAdIntoView(FbNativeAdParameters.loadedHomeTabInMobiNativeAd, view);
        }

    }

    public void methodToDoAsyncTaskForHomeTab() {
        // Uses == 2 rather than >= 2. Only the task started by the second answer applies its
        // result; tasks from the first or any later answer still run the selection but discard it.
        final boolean bothHomeTabAdsAnswered = ++homeTabAnswers == 2;
        new AsyncTask<Void, Void, String>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                return selectHomeTabAdSource(params);
            }

            @Override
            protected void onPostExecute(String AdSource) {
                if (bothHomeTabAdsAnswered) {
                    applyHomeTabAdSource(AdSource);
                }
            }

            // Same four-way choice as the banner selection, but on the home-tab flags. Both
            // selections can call doHeaderBiddingAndPlaceAds and share its scratch fields.
            protected String selectHomeTabAdSource(Void... params) {

                String adSourceToPlace = "";

                try {

                    if (!homeTabAppnextNativeAdIsAvailable && !homeTabInMobiNativeAdIsAvailable) {
                        // Neither of AppNext or InMobi is available
                        Log.d(LOG_TAG, "neither of them is available");
                        adSourceToPlace = "";
                    } else if (!homeTabAppnextNativeAdIsAvailable && homeTabInMobiNativeAdIsAvailable) {
                        // Only InMobi is available
                        Log.d(LOG_TAG, "only inmobi is available");
                        adSourceToPlace = "inmobi";
                    } else if (homeTabAppnextNativeAdIsAvailable && !homeTabInMobiNativeAdIsAvailable) {
                        // Only AppNext is available
                        Log.d(LOG_TAG, "only appnext is available");
                        adSourceToPlace = "appnext";
                    } else {
                        // Both of them are available
                        Log.d(LOG_TAG, "both are available");
                        adSourceToPlace = doHeaderBiddingAndPlaceAds();
                    }
                } catch (Exception e) {
                }
                return adSourceToPlace;
            }

            // An empty source does nothing and leaves the slot as it is; a winner is first
            // recorded in FbNativeAdParameters under its name and then rendered. For example, if
            // AppNext fails and InMobi loads, the second answer's task sees only InMobi available
            // and renders homeTabInMobiNativeAd.
            protected void applyHomeTabAdSource(String AdSourceToApply) {
                if (!"".equals(AdSourceToApply) && AdSourceToApply.toLowerCase().contains("appnext")) {
                    new FbNativeAdParameters(homeTabAppnextNativeAd, "appnext");
                    renderAppnextNativeAdIntoTheView(homeTabAppnextNativeAd, view);
                } else if (!"".equals(AdSourceToApply) && AdSourceToApply.toLowerCase().contains("inmobi")) {
                    new FbNativeAdParameters(homeTabInMobiNativeAd, "inmobi");
                    loadInMobiNativeAdIntoView(homeTabInMobiNativeAd, view);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        // Only the two fallback banners and the Facebook banner are destroyed here. Each is
        // guarded because it exists only after its load path has run.
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }

        if (mBannerAd != null) {
            mBannerAd.destroy();
        }

        if (fbAdView != null) {
            fbAdView.destroy();
        }
    }
}
