/*
 * Shows one tariff product's details and drives the recharge flow for it, while also choosing
 * which banner ad to display. onCreate restores or derives the recharge state. onResume queries
 * the product by id through the content provider, and onQueryComplete builds the product views,
 * applies the collapsed or expanded layout, installs the recharge fragment that matches state and
 * attaches a native ad. The state string moves from call-to-action through option selection and
 * recharge input to post-recharge, through the click handlers and onActivityResult, and
 * showRechargeFragment swaps fragments to match. When remote config enables it, Appnext and InMobi
 * banners load side by side, and each load result reruns a background choice that may weigh the
 * two by a remote-config bidding table.
 */
package in.sydavel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.Activation;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.Product;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.ui.rechargeoptions.RechargeOptionsActivity;
import in.sydavel.android.util.AdmobAdsManager;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.CallingOptionUtil;
import in.sydavel.android.util.FormatUtil;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.MobileNumberEditText;
import in.sydavel.android.util.NotifyingAsyncQueryHandler;
import in.sydavel.android.util.ProductShareProvider;
import in.sydavel.android.util.TelephonyUtil;
import in.sydavel.android.util.VolleyManager;
import in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent;
import in.sydavel.android.util.eventBusEvents.FacebookAdsLoadedEvent;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives query results through NotifyingAsyncQueryHandler.AsyncQueryListener; onQueryComplete
 * acts only on token 2, the product lookup started in onResume.
 */
public class ProductDetailActivity extends BaseActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ProductDetailActivity";
	private static final boolean DEBUG = false;
	/**
	 * Request code for RechargeOptionsActivity; a RESULT_OK reply carries the chosen provider and
	 * moves the flow to recharge input.
	 */
	private static final int RECHARGE_OPTIONS_REQUEST = 1;
	/**
	 * Request code for a contact pick; onActivityResult writes the picked number into the recharge
	 * input fragment's mobileNumber field, so that fragment must be present when the result
	 * arrives.
	 */
	public static final int PICK_CONTACT_REQUEST = 2;
	/**
	 * Values of state. The option-selection state still shows the call-to-action fragment; it only
	 * records that RechargeOptionsActivity was opened.
	 */
	private static final String STATE_SELECT_RECHARGE_OPTION = "selectRechargeOption";
	private static final String STATE_RECHARGE_INPUT = "rechargeInput";
	private static final String STATE_POST_RECHARGE = "postRecharge";
	private static final String STATE_RECHARGE_CTA = "rechargeCTA";
	/**
	 * Tags used both to add fragments and to find the current one, so showRechargeFragment and the
	 * contact-pick result rely on them matching.
	 */
	private static final String FRAGMENT_TAG_POST_RECHARGE = "postRecharge";
	private static final String FRAGMENT_TAG_RECHARGE_INPUT = "rechargeInput";
	private static final String FRAGMENT_TAG_RECHARGE_CTA = "rechargeCTA";
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; the product id
	 * and provider keys are written inline in both places and must stay in step.
	 */
	private static final String BUNDLE_EXTRA_STATE = "in.sydavel.bundle.state";
	private static final String BUNDLE_EXTRA_SHOW_EXPAND_COLLAPSE = "in.sydavel.bundle.showExpandCollapse";
	private static final String BUNDLE_EXTRA_COLLAPSED = "in.sydavel.bundle.collapsed";

	/**
	 * Runs the product query off the main thread and reports back to onQueryComplete on this
	 * activity.
	 */
	private NotifyingAsyncQueryHandler queryHandler;
	/**
	 * Null until the product query returns; most view and fragment methods dereference it, so they
	 * must run only after onQueryComplete has loaded it.
	 */
	protected Product product;
	/**
	 * Current recharge step, one of the STATE_ constants; saved across recreation and read by
	 * showRechargeFragment.
	 */
	private String state;
	/**
	 * Provider chosen for the recharge, passed to the input and post-recharge fragments and sent
	 * in the recharge log request.
	 */
	private String rechargeProvider;
	/**
	 * Row id appended to the product content URI; -1 when the launching intent carries no id.
	 */
	private int productId;
	/**
	 * Set before a forward step so the next fragment swap slides in; showRechargeFragment clears
	 * it after one use.
	 */
	private boolean animateFragmentChange = false;
	/**
	 * Whether the detail view is collapsed. It is applied only when showExpandCollapse is true,
	 * and collapseProductView and expandProductView keep it in step with the screen.
	 */
	private boolean collapsed;
	private boolean showExpandCollapse;
	/**
	 * Set in onDestroy so that a query result arriving afterwards is ignored instead of touching
	 * destroyed views.
	 */
	private boolean activityDestroyed = false;
	/**
	 * The InMobi banner and its container are both hidden before each ad choice; afterwards the
	 * banner is either shown or destroyed.
	 */
	private InMobiBanner mBannerAd;
	private RelativeLayout inmobiRelativeLayout;
	/**
	 * Appnext banner from the layout; it stays null when remote config disables the banners, which
	 * is why onDestroy checks it.
	 */
	private BannerView bannerView;
	/**
	 * Static, so a network's last load result is shared by all instances; onCreate clears both
	 * before this instance loads its banners.
	 */
	private static boolean inmobiIsAvailable = false;
	private static boolean appnextIsAvailable = false;
	/**
	 * Visible only while some banner is chosen; hidden when no ad is available.
	 */
	private TextView planDetailsPageAdNoRewardNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_detail);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A saved bundle takes priority over the intent, so a recreated activity resumes the same
		// step and collapse state. The product itself is not saved and is queried again in
		// onResume.
		if(savedInstanceState != null) {
			state             = savedInstanceState.getString(BUNDLE_EXTRA_STATE);
			productId         = savedInstanceState.getInt("in.sydavel.bundle.productId");
			showExpandCollapse = savedInstanceState.getBoolean(BUNDLE_EXTRA_SHOW_EXPAND_COLLAPSE);
			collapsed          = savedInstanceState.getBoolean(BUNDLE_EXTRA_COLLAPSED);
			rechargeProvider   = savedInstanceState.getString("in.sydavel.bundle.rechargeProvider");
		}
		else {
			Intent intent = getIntent();
			productId = intent.getIntExtra("in.sydavel.android.extras.productId", -1);
			// Launching with a provider skips the call-to-action: the activity opens on recharge
			// input with the details collapsed and the fragment sliding in. Without one it starts
			// at the call-to-action, fully expanded and with no toggle.
			if (intent.getExtras().containsKey("in.sydavel.bundle.rechargeProvider")) {
				rechargeProvider = intent.getStringExtra("in.sydavel.bundle.rechargeProvider");
				state = STATE_RECHARGE_INPUT;
				showExpandCollapse = true;
				collapsed = true;
				animateFragmentChange = true;
			} else {
				state = STATE_RECHARGE_CTA;
				showExpandCollapse = false;
				collapsed = false;
			}
		}

		queryHandler = new NotifyingAsyncQueryHandler(
			getContentResolver(),
			this);

		// Both banner networks are set up only when this flag is on; otherwise bannerView and
		// mBannerAd stay null and no ad choice ever runs.
		boolean appnextBannerAvilable = FirebaseRemoteConfig.getInstance().getBoolean("appnext_enabled");
		if (appnextBannerAvilable){
			// The reset comes before either load call, so no listener can report a result before
			// the clear.
			appnextIsAvailable = false;
			inmobiIsAvailable = false;
			initializeAppNext();
			getInMobiBanner();
		}
	}

	/**
	 * Configures the medium-rectangle Appnext banner with a placement id from remote config and
	 * starts loading it. Its listener records success or failure in appnextIsAvailable and reruns
	 * the ad choice each time, so the choice runs once per network result.
	 */
	private void initializeAppNext() {
		bannerView = findViewById(R.id.appnext_banner_plan_details);
		String placementId = FirebaseRemoteConfig.getInstance().getString("appnext_banner_plan_details");
		bannerView.setPlacementId(placementId);
		bannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);

		BannerAdRequest bannerAdRequest = new BannerAdRequest();
		bannerView.loadAd(bannerAdRequest);

		bannerView.setBannerListener(new BannerListener(){
			@Override
			public void onError(AppnextError error) {
				super.onError(error);
				appnextIsAvailable = false;
				methodToDoAsyncTask();
			}

			@Override
			public void onAdLoaded(String bannerID, AppnextAdCreativeType creativeType) {
				super.onAdLoaded(bannerID, creativeType);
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
	 * Creates the InMobi banner, sizes it, adds it to its container and starts the load. Success
	 * and failure set inmobiIsAvailable and rerun the ad choice; the remaining callbacks only log.
	 */
	private void getInMobiBanner() {
		planDetailsPageAdNoRewardNote = findViewById(R.id.plan_details_page_ad_no_reward_note);
		inmobiRelativeLayout = ((RelativeLayout) findViewById(R.id.inmobi_ad_container_product_detail_activity));

		long propertyId = 1569401627365L;
		mBannerAd = new InMobiBanner(this, propertyId);
		mBannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);

		mBannerAd.setListener(new BannerAdEventListener() {
			@Override
			public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
				super.onAdLoadSucceeded(inMobiBanner);
				Log.d(LOG_TAG, "onAdLoadSucceeded");
				inmobiIsAvailable = true;
				methodToDoAsyncTask();
			}

			@Override
			public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
				super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
				Log.d(LOG_TAG, "Banner ad failed to load with error: " + inMobiAdRequestStatus.getMessage());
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

		// Set banner layout params for its position in relative layout
		setBannerLayoutParams();

		// Add banner to the view container in the app
		inmobiRelativeLayout.addView(mBannerAd);

		// Trigger an ad request with the InMobiBanner instance
		mBannerAd.load();
	}

	/**
	 * Fixes the banner at 300 by 250 density-independent pixels, aligned to the bottom and
	 * centered horizontally in its RelativeLayout container.
	 */
	private void setBannerLayoutParams() {

		int width      = 300;
		int height     = 250;

		width = toPixelUnits(width);
		height = toPixelUnits(height);

		RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(width, height);
		bannerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bannerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Apply layout properties to banner
		mBannerAd.setLayoutParams(bannerLp);
	}

	/**
	 * Converts dp to pixels by multiplying by the display density and rounding; for example, at
	 * density 1.5, 300 dp gives 450 pixels and 250 dp gives 375.
	 */
	private int toPixelUnits(int dipUnit) {
		float density = getResources().getDisplayMetrics().density;
		return (Math.round(dipUnit * density));
	}

	/**
	 * Chooses which banner to show from the two static availability flags on a background thread,
	 * then applies the choice on the main thread. Each network's load callback calls this, so with
	 * both networks set up it normally runs twice, and the second run sees both results. Only the
	 * case where both are available goes through weighted bidding; a single available network is
	 * shown directly, and none hides the note.
	 */
	@SuppressLint("StaticFieldLeak")
	public void methodToDoAsyncTask() {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				// An empty id means no banner; an exception during the choice also leaves it
				// empty.
				String adID = "";
				try {
					if (!appnextIsAvailable && !inmobiIsAvailable) {
						// neither of them is available
						adID = "";
						Log.d(LOG_TAG, "neither of them is available");
					} else if (!appnextIsAvailable && inmobiIsAvailable) {
						// only inmobi is available
						adID = "inmobi";
						Log.d(LOG_TAG, "only inmobi is available");
					} else if (appnextIsAvailable && !inmobiIsAvailable) {
						// only appnext is available
						adID = "appnext";
						Log.d(LOG_TAG, "only appnext is available");
					} else {
						// both are available
						Log.d(LOG_TAG, "both are available");
						adID = doHeaderBiddingAndPlaceAds();
					}
				} catch (Exception e) { /* Do nothing */ }

				return adID;
			}

			@Override
			protected void onPostExecute(String s) {
				showAdBanners(s);
			}

			@Override
			protected void onPreExecute() {
				// Both banners are hidden before the choice, so a banner shown by an earlier run
				// disappears until the new choice is applied.
				super.onPreExecute();
				// hide all the ad banners here...
				bannerView.setVisibility(View.GONE);
				inmobiRelativeLayout.setVisibility(View.GONE);
			}

			protected void showAdBanners(String adID){
				// show the chosen banners, or hide the note when no ad is available
				if (!"".equals(adID)){
					planDetailsPageAdNoRewardNote.setVisibility(View.VISIBLE);
					// The id is matched by case-insensitive substring. The losing banner is
					// destroyed only when both networks had loaded, that is after bidding; with a
					// single network the other is just hidden. Example: both loaded and bidding
					// returns "inmobi", so the Appnext banner is destroyed and hidden, the InMobi
					// container is shown, and the note appears.
					if (!adID.toLowerCase().contains("appnext")){
						if (bannerView != null && appnextIsAvailable && inmobiIsAvailable)
							bannerView.destroy();
						bannerView.setVisibility(View.GONE);
					}
					if (!adID.toLowerCase().contains("inmobi")){
						if (null != mBannerAd && appnextIsAvailable && inmobiIsAvailable)
							mBannerAd.destroy();
						inmobiRelativeLayout.setVisibility(View.GONE);
					}

					if (adID.toLowerCase().contains("appnext"))
						bannerView.setVisibility(View.VISIBLE);
					if (adID.toLowerCase().contains("inmobi"))
						inmobiRelativeLayout.setVisibility(View.VISIBLE);

				}else {
					planDetailsPageAdNoRewardNote.setVisibility(View.GONE);
				}

			}

		}.execute();
	}


	//generate random value between 0.0 and 1.0
	public double getRandomNumber(){
		// Math.random returns values from 0.0 up to but excluding 1.0.
		double x = Math.random();
		return x;
	}

	//Random number
	private double randomNumber;
	// random Number can be between 0 to 1
	// bounds determine the range for this adn array to lie between
	private double leftLimit;
	/**
	 * Starts at 0.0 so the first weight's slice begins at zero.
	 */
	private double rightLimit = 0.0;
	// sum of all the weights
	private int sum = 0;
	/**
	 * Picks a network by weighted random draw. Remote config key ads_header_bidding_json holds a
	 * JSON object whose keys are integer weights and whose values are network names; in key order,
	 * each key owns a slice of [0, 1] proportional to its weight. Example:
	 * {"70":"inmobi","30":"appnext"} gives sum 100 and slices [0, 0.7] and [0.7, 1.0], so a draw
	 * of 0.82 returns "appnext". Malformed JSON or a non-integer key throws, and the catch returns
	 * an empty id.
	 */
	private String doHeaderBiddingAndPlaceAds() {
		String adID = "";
		try {
			// first extract json from firebase remote config
			String json = FirebaseRemoteConfig.getInstance().getString("ads_header_bidding_json");
			JSONObject jsonObject = new JSONObject(json);
			// get a random number betwen 0 and 1
			randomNumber = getRandomNumber();

			Gson gson = new Gson();
			// LinkedHashMap keeps the JSON key order, which fixes where each slice lies on the
			// line.
			LinkedHashMap<String, String> map = gson.fromJson(jsonObject.toString(), LinkedHashMap.class);

			// get the keys
			Set<String> keys = map.keySet();

			// start from fresh limits and sum on every bidding
			rightLimit = 0.0;
			// These are fields, so totals left from an earlier draw would shift every slice
			// without this reset.
			sum = 0;

			// get the sum
			for (String k : keys) {
				sum += Integer.parseInt(k);
			}


			// iterate through the map and generate dist values
			for (String k :  keys) {
				// get the weight for the key and calculate the appropriate probablity out of it for that key
				leftLimit = rightLimit;
				// Each slice's width is weight divided by sum; after the last key, rightLimit
				// reaches 1.0 up to rounding.
				rightLimit += ((1.0*( Integer.parseInt(k) ) )/sum);
				// The value of the matching slice goes through placeAds, which reduces it to a
				// network this activity can show.
				if (leftLimit <= randomNumber && randomNumber <= rightLimit) {
					adID = map.get(k).toString();
					adID = placeAds(adID);
				}

			}


			// if left Limit <= randomNumber <= right Limit Call placeAds id
			// else go for next iteration

		} catch (Exception e){
			Log.d(LOG_TAG, e.toString());
			adID = "";
		}

		return adID;
	}

	/**
	 * Maps a bidding value to a displayable network: "appnext" stays appnext, while "inmobi",
	 * "appsflyer" and any other value all resolve to "inmobi".
	 */
	private String placeAds(String adID) {
		String adName = "";
		switch (adID) {
			case "inmobi":
				Log.d(LOG_TAG, "inmobi wins the bidding");
				adName = "inmobi";
				break;
			case "appnext":
				Log.d(LOG_TAG, "appnext wins the bidding");
				adName = "appnext";
				break;
			case "appsflyer":
				Log.d(LOG_TAG, "inmobi (via appsflyer) wins the bidding");
				adName = "inmobi";
				break;
			default:
				Log.d(LOG_TAG, "inmobi (via default) wins the bidding");
				adName = "inmobi";
				break;
		}
		return adName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Track activity start
		((MyApplication) getApplication()).trackActivityStart(this, "productDetail");

		// The product is loaded once per instance. After that, returning to the activity, for
		// example from RechargeOptionsActivity, only reapplies state through showRechargeFragment.
		if(product == null) {
			// Token 2 is the only token onQueryComplete handles.
			queryHandler.startQuery(
				2,
				ContentUris.withAppendedId(TariffContent.DbProduct.CONTENT_URI, productId),
				TariffContent.DbProduct.PROJECTION,
				null,
				null,
				null);
		}
		else {
			showRechargeFragment();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Track activity end
		((MyApplication) getApplication()).trackActivityEnd(this, "productDetail");

		// Stops Facebook and Admob load events while paused; the subscription is made in
		// onQueryComplete.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	/**
	 * Maps state to a fragment tag and replaces the fragment in rechargeFragmentContainer only
	 * when no fragment has that tag or the one found is the wrong class. Repeated calls for the
	 * same state therefore keep the existing fragment. It needs product to be loaded, because the
	 * new fragments are built from product fields.
	 */
	protected void showRechargeFragment() {
		String newTag = null;
		if(state.equals(STATE_RECHARGE_CTA) || state.equals(STATE_SELECT_RECHARGE_OPTION))
			newTag = FRAGMENT_TAG_RECHARGE_CTA;
		else if(state.equals(STATE_RECHARGE_INPUT))
			newTag = FRAGMENT_TAG_RECHARGE_INPUT;
		else if(state.equals(STATE_POST_RECHARGE))
			newTag = FRAGMENT_TAG_POST_RECHARGE;

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentByTag(newTag);
		boolean createNewFragment = false;
		if(currentFragment == null) {
			createNewFragment = true;
		}
		else if((state.equals(STATE_RECHARGE_CTA) || state.equals(STATE_SELECT_RECHARGE_OPTION)) && !(currentFragment instanceof RechargeCTAFragment)) {
			createNewFragment = true;
		}
		else if( state.equals(STATE_RECHARGE_INPUT) && !(currentFragment instanceof RechargeFragment)) {
			createNewFragment = true;
		}
		else if( state.equals(STATE_POST_RECHARGE) && !(currentFragment instanceof PostRechargeFragment)) {
			createNewFragment = true;
		}
		if(createNewFragment) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The call-to-action fragment receives whether recharge is disabled, with a null flag
			// treated as enabled, plus the reason text.
			if(state.equals(STATE_RECHARGE_CTA) || state.equals(STATE_SELECT_RECHARGE_OPTION)) {
				transaction.replace(
					R.id.rechargeFragmentContainer,
					RechargeCTAFragment.newInstance(
						(product.rechargeDisabled != null && product.rechargeDisabled),
						product.rechargeDisabledReason),
					FRAGMENT_TAG_RECHARGE_CTA);
			}
			else if(state.equals(STATE_RECHARGE_INPUT)) {
				Fragment newFragment = RechargeFragment.newInstance(rechargeProvider, product.rechargeType);
				// The slide animation covers one forward step only; clearing the flag keeps later
				// swaps, such as those after recreation, unanimated.
				if(animateFragmentChange) {
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					animateFragmentChange = false;
				}
				transaction.replace(R.id.rechargeFragmentContainer, newFragment, FRAGMENT_TAG_RECHARGE_INPUT);
			}
			else if(state.equals(STATE_POST_RECHARGE)) {
				Fragment newFragment = PostRechargeFragment.newInstance(rechargeProvider);
				if(animateFragmentChange) {
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					animateFragmentChange = false;
				}
				transaction.replace(R.id.rechargeFragmentContainer, newFragment, FRAGMENT_TAG_POST_RECHARGE);
			}
			// commitAllowingStateLoss avoids the exception a plain commit throws after
			// onSaveInstanceState; on recreation the fragment is rebuilt from the saved state
			// field.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityDestroyed = true;
		// Releases both banner SDK views; either may be null when remote config left the banners
		// off.
		if (bannerView != null)
			bannerView.destroy();
		if (mBannerAd != null)
			mBannerAd.destroy();
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow behaves like the back button.
			case android.R.id.home:
				super.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results that arrive after onDestroy are dropped, because the views they would fill are
		// gone.
		if(activityDestroyed)
			return;

		switch (token) {
			// product query
			case 2:
				// The product is built from the first row; an empty cursor leaves product null and
				// nothing is shown. The cursor is closed on both paths.
				if (cursor != null && cursor.moveToFirst()) {
					product = Product.fromCursor(cursor);
					cursor.close();
					// populateProductView always ends expanded, so the saved collapse choice must
					// be applied after it.
					populateProductView(findViewById(R.id.productDetailLayout));
					if(showExpandCollapse) {
						if(collapsed)
							collapseProductView();
						else
							expandProductView();
					}
					// The recharge fragment is installed only here, once product exists. For the
					// ad, the Admob sticky event is checked first, then the Facebook loaded flag;
					// if neither is ready, the activity subscribes and populateAd runs when either
					// load event arrives.
					showRechargeFragment();
					// if Product Detail page ad is enabled
					if (FirebaseRemoteConfig.getInstance().getBoolean("product_detail_ad_enabled")){
						// admob
						if (EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class) != null) {
							populateAd();
						} else
							// facebook
							if (((MyApplication)getApplication()).isAdLoaded()) {
							populateAd();
						}else {
							if (!EventBus.getDefault().isRegistered(this)) {
								EventBus.getDefault().register(this);
							}
						}
					}

				} else if (cursor != null) {
					cursor.close();
				}
				break;
		}
	}

	/**
	 * Fills a product layout, either the activity's own or the share layout, with operator,
	 * circle, price, validity, talktime value, tags, details, notes, activation codes and the
	 * updated line. Each section is made visible or gone depending on whether the product has that
	 * data. The method ends by calling expandProductView on the activity's own views.
	 * ServiceEnum.valueOf and CircleEnum.valueOf throw if the stored names match no constant.
	 */
	private void populateProductView(View view) {
		((TextView) view.findViewById(R.id.networkOperator)).setText(ServiceEnum.valueOf(product.service).getLongName());
		((TextView) view.findViewById(R.id.networkCircle)).setText(CircleEnum.valueOf(product.circle).getMediumName());

		((TextView) view.findViewById(R.id.price)).setText(FormatUtil.valueFormat.format(product.price));
		(view.findViewById(R.id.price)).setSelected(true);

		if(product.hasPromotion()) {
			view.findViewById(R.id.promoLabel).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.promoLabel).setVisibility(View.GONE);
		}
		// The rupee glyph comes from a font file bundled in assets, which is loaded on every call.
		Typeface rupeeFont = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");
		((TextView) view.findViewById(R.id.rupeeSymbol)).setTypeface(rupeeFont);

		if (product.hasValidity()) {
			((TextView) view.findViewById(R.id.validity)).setText(product.validity);
			view.findViewById(R.id.validityLayout).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.validityLayout).setVisibility(View.GONE);
		}
		if(product.hasRechargeType()) {
			((TextView) view.findViewById(R.id.rechargeType)).setText(product.rechargeType);
			view.findViewById(R.id.rechargeType).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.rechargeType).setVisibility(View.GONE);
		}

		LinearLayout talktimeLayout = (LinearLayout) view.findViewById(R.id.talktimeLayout);
		// -1 marks the no-talktime case; the keyword loop below reuses valueRatio to choose the
		// top-up tag.
		float valueRatio = -1;
		if(product.hasTalktime()) {
			// The ratio is talktime over price: 110 for 100 gives about 1.1, 80 for 100 gives 0.8,
			// and equal amounts give exactly 1.0, which is labelled Full Talktime.
			valueRatio = product.talktime.floatValue() / product.price.floatValue();
			StringBuilder talktimeValue = new StringBuilder();
			talktimeValue.append(FormatUtil.valueFormat.format(product.talktime));
			if(valueRatio == 1.0f)
				talktimeValue.append(" Full");
			talktimeValue.append(" Talktime");
			((TextView) view.findViewById(R.id.talktime)).setText(talktimeValue.toString());

			StringBuilder talktimeIndicator = new StringBuilder();

			if(valueRatio == 1.0f) {
				((TextView) view.findViewById(R.id.valueIndicator)).setTextColor(getResources().getColor(R.color.text_secondary));
			}
			else if(valueRatio > 1.0f) {
				// Above 1, a bonus over 1 percent is shown as a percentage, otherwise as rupees.
				// For example, 110 for 100 gives about "10% Extra", while 100.5 for 100 is a 0.5
				// percent bonus, so the 0.5 rupee difference is shown instead.
				Double percentageValue = ( valueRatio - 1.0 ) * 100.0;
				if(percentageValue.compareTo(1.0) > 0) {
					talktimeIndicator.append(FormatUtil.percentageFormat.format(percentageValue));
					talktimeIndicator.append("% Extra");
				}
				else {
					Double extraValue = product.talktime - product.price;
					talktimeIndicator.append("Rs. " + FormatUtil.valueFormat.format(extraValue) + " Extra");
				}
				((TextView) view.findViewById(R.id.valueIndicator)).setTextColor(getResources().getColor(R.color.green_100));

			}
			else {
				// Below 1, the talktime share is shown as a plain percentage, for example "80%"
				// for 80 on a price of 100.
				Double percentageValue = (double) (valueRatio * 100);
				talktimeIndicator.append(FormatUtil.percentageFormat.format(percentageValue));
				talktimeIndicator.append("%");
				((TextView) view.findViewById(R.id.valueIndicator)).setTextColor(getResources().getColor(R.color.text_secondary));
			}
			// Only the full-value case leaves the indicator empty, which hides it together with
			// its divider.
			if(talktimeIndicator.length() > 0) {
				((TextView) view.findViewById(R.id.valueIndicator)).setText(talktimeIndicator.toString());
				((TextView) view.findViewById(R.id.valueIndicator)).setVisibility(View.VISIBLE);
				view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			}
			else {
				((TextView) view.findViewById(R.id.valueIndicator)).setVisibility(View.GONE);
				view.findViewById(R.id.divider).setVisibility(View.GONE);
			}
			talktimeLayout.setVisibility(View.VISIBLE);
		}
		else {
			talktimeLayout.setVisibility(View.GONE);
		}

		// Tag spacing of 4 dp and icon size of 18 dp are converted to pixels for the current
		// display.
		int tagSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		int iconSize   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
		LinearLayout keywordsLayout = (LinearLayout) view.findViewById(R.id.keywordsLayout);
		// The tag row is hidden only when there are no keywords, pack weight, notes, channel
		// restriction or activation. Otherwise it is cleared and rebuilt, so repeated calls do not
		// duplicate tags.
		if(!product.hasKeywords() && !product.hasPackWeight() && !product.hasNotes() && !product.hasRestrictedChannel() && !product.hasActivation()) {
			keywordsLayout.setVisibility(View.GONE);
		}
		else {
			keywordsLayout.removeAllViews();

			// A warning icon leads the tags when there are notes or a channel restriction,
			// followed by a USSD icon when activation codes exist.
			if(product.hasNotes() || product.hasRestrictedChannel()) {
				ImageView warningIcon = new ImageView(this);
				warningIcon.setImageResource(R.drawable.ic_warning_black_24dp_vector);
				warningIcon.setColorFilter(getResources().getColor(R.color.warning_orange), PorterDuff.Mode.SRC_ATOP);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
				layoutParams.setMargins(0, 0, tagSpacing, 0);
				warningIcon.setLayoutParams(layoutParams);
				keywordsLayout.addView(warningIcon);
			}

			if(product.hasActivation()) {
				ImageView ussdIcon = new ImageView(this);
				ussdIcon.setImageResource(R.drawable.ic_ussd_vector);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
				layoutParams.setMargins(0, 0, tagSpacing, 0);
				ussdIcon.setLayoutParams(layoutParams);
				keywordsLayout.addView(ussdIcon);
			}

			if(product.hasPackWeight()) {
				// Pack weight picks the tag style: above 20 uses the editors' tag, above 10 up to
				// 20 the recommended tag, and 10 or below the popular tag.
				int layout;
				if(product.packWeight > 20)
					layout = R.layout.list_tag_editors;
				else if (product.packWeight > 10)
					layout = R.layout.list_tag_recommended;
				else
					layout = R.layout.list_tag_popular;

				// The TextView with id tag is the view that gets the margins and is added to the
				// row.
				View tagView = LayoutInflater.from(this).inflate(layout, null);
				TextView popularView = (TextView) tagView.findViewById(R.id.tag);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, tagSpacing, 0);
				popularView.setLayoutParams(layoutParams);
				keywordsLayout.addView(popularView);
			}

			int textLayout;
			String textValue;
			for (String keyword : product.keywords) {
				// A top-up keyword on a product with talktime is relabelled by value: "full tt" at
				// ratio 1 and "full tt +" above it, both in the highlight style, and "topup" below
				// it in the normal style. Other keywords are shown as written.
				if (product.hasTalktime() && Product.isTopupKeyword(keyword)) {
					if (valueRatio == 1.0f) {
						textLayout = R.layout.list_tag_highlight;
						textValue = "full tt";
					}
					else if (valueRatio > 1.0f) {
						textLayout = R.layout.list_tag_highlight;
						textValue = "full tt +";
					}
					else {
						textLayout = R.layout.list_tag_normal;
						textValue = "topup";
					}
				}
				else {
					textLayout = R.layout.list_tag_normal;
					textValue = keyword;
				}
				View tagView = LayoutInflater.from(this).inflate(textLayout, null);
				TextView textView = (TextView) tagView.findViewById(R.id.tag);
				// Upper-casing with Locale.US keeps tag text independent of the device language's
				// casing rules.
				textView.setText(textValue.toUpperCase(Locale.US));
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, tagSpacing, 0);
				textView.setLayoutParams(layoutParams);
				keywordsLayout.addView(textView);
				keywordsLayout.setVisibility(View.VISIBLE);
			}
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The detail block shows when there are detail lines, notes or a channel restriction.
		if(product.hasDetail() || product.hasNotes() || product.hasRestrictedChannel()) {
			view.findViewById(R.id.detailLayout).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.detailLayout).setVisibility(View.GONE);
		}

		if(product.hasDetail()) {
			LinearLayout detailItemsLayout = (LinearLayout) view.findViewById(R.id.detailItemsLayout);
			detailItemsLayout.removeAllViews();
			for (int i = 0; i < product.detail.length; i++) {
				TextView detailEntry = (TextView) inflater.inflate(R.layout.detail_entry, null);
				detailEntry.setText(product.detail[i]);
				// A blank view half a line tall separates consecutive entries; with a 40 px line
				// height the spacer is 20 px.
				if (i > 0) {
					View space = new View(this);
					space.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						Double.valueOf(0.5 * detailEntry.getLineHeight()).intValue()));
					detailItemsLayout.addView(space);
				}
				detailItemsLayout.addView(detailEntry);
			}
			view.findViewById(R.id.detailItemsLayout).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.detailItemsLayout).setVisibility(View.GONE);
		}

		boolean hasNotes = product.hasNotes();
		if(hasNotes) {
			// Two leading spaces: the image span replaces the first with the warning icon, and the
			// second separates the icon from the note text.
			SpannableString notesString = new SpannableString("  " + product.notes);
			Drawable notesDrawable = getResources().getDrawable(R.drawable.ic_warning_black_24dp_vector);
			notesDrawable.setBounds(0, 0, iconSize, iconSize);
			notesDrawable.setColorFilter(getResources().getColor(R.color.warning_orange), PorterDuff.Mode.SRC_ATOP);
			notesString.setSpan(new ImageSpan(notesDrawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			((TextView) view.findViewById(R.id.notes)).setText(notesString);
			view.findViewById(R.id.notes).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.notes).setVisibility(View.GONE);
		}

		// Activation and deactivation share one builder; the boolean only changes the confirmation
		// wording and the tracked label.
		processActivation(inflater, view, true, R.id.activationLayout, R.id.activation, product.getActivationList());
		processActivation(inflater, view, false, R.id.deActivationLayout, R.id.deActivation, product.getDeActivationList());

		if(product.hasRestrictedChannel()) {
			SpannableString restrictedChannelString = new SpannableString("  " + product.restrictedChannel);
			Drawable restrictedChannelDrawable = getResources().getDrawable(R.drawable.ic_warning_black_24dp_vector);
			restrictedChannelDrawable.setBounds(0, 0, iconSize, iconSize);
			restrictedChannelDrawable.setColorFilter(getResources().getColor(R.color.warning_orange), PorterDuff.Mode.SRC_ATOP);
			restrictedChannelString.setSpan(new ImageSpan(restrictedChannelDrawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			((TextView) view.findViewById(R.id.restrictedChannel)).setText(restrictedChannelString);
			view.findViewById(R.id.restrictedChannel).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.restrictedChannel).setVisibility(View.GONE);
		}

		// Before formatting, shifts the update timestamp by the zone's raw offset, plus DST
		// savings when the shifted time falls in daylight time; a +5:30 zone adds 19,800,000 ms.
		Calendar updatedTime = Calendar.getInstance();
		updatedTime.setTimeInMillis(product.updated);
		TimeZone timezone = updatedTime.getTimeZone();
		updatedTime.add(Calendar.MILLISECOND, timezone.getRawOffset());
		if( timezone.inDaylightTime( updatedTime.getTime() ))
			updatedTime.add(Calendar.MILLISECOND, timezone.getDSTSavings() );

		// updated_label is filled with the formatted date, the source link and the operator's long
		// name plus " Website", then parsed as HTML; LinkMovementMethod makes its link tappable.
		String aboutText = getResources().getString(R.string.updated_label,
			FormatUtil.dateFormat.format(updatedTime.getTime()),
			product.sourceUri,
			ServiceEnum.valueOf(product.service).getLongName() + " Website"
		);
		TextView aboutTextView = (TextView) view.findViewById(R.id.updated);
		aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
		aboutTextView.setText(Html.fromHtml(aboutText));

		// Because this ends expanded, a caller that wants the collapsed view must collapse
		// afterwards, as onQueryComplete does.
		expandProductView();
	}

	/**
	 * Hides every section except the price header and one summary line, then turns the toggle into
	 * a down arrow whose click expands the view and tracks the tap. Setting collapsed lets
	 * onSaveInstanceState keep the choice.
	 */
	private void collapseProductView() {
		findViewById(R.id.aboutLayout).setVisibility(View.GONE);
		findViewById(R.id.restrictedChannel).setVisibility(View.GONE);
		findViewById(R.id.notes).setVisibility(View.GONE);
		findViewById(R.id.deActivationLayout).setVisibility(View.GONE);
		findViewById(R.id.activationLayout).setVisibility(View.GONE);
		findViewById(R.id.detailLayout).setVisibility(View.GONE);
		// With both talktime and validity, only validity stays. With exactly one of them, that one
		// stays. With neither, both are hidden, as populateProductView had already left them.
		if(product.hasTalktime() && product.hasValidity()) {
			findViewById(R.id.talktimeLayout).setVisibility(View.GONE);
		}
		else if(!(product.hasTalktime() ^ product.hasValidity())) {
			findViewById(R.id.talktimeLayout).setVisibility(View.GONE);
			findViewById(R.id.validityLayout).setVisibility(View.GONE);
		}
		ImageView expandCollapseButton = (ImageView) findViewById(R.id.expandCollapseButton);
		expandCollapseButton.setVisibility(View.VISIBLE);
		expandCollapseButton.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp_vector);
		expandCollapseButton.setColorFilter(getResources().getColor(R.color.gray_50_opaque), PorterDuff.Mode.SRC_ATOP);
		expandCollapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				expandProductView();
				trackExpandCollapse();
			}
		});
		collapsed = true;
	}

	/**
	 * Turns sections back on only where the product has data, relying on populateProductView
	 * having hidden the others. The toggle becomes an up arrow whose click collapses the view
	 * again.
	 */
	private void expandProductView() {
		if (product.hasValidity()) {
			findViewById(R.id.validityLayout).setVisibility(View.VISIBLE);
		}
		if (product.hasTalktime()) {
			findViewById(R.id.talktimeLayout).setVisibility(View.VISIBLE);
		}
		if (product.hasDetail() || product.hasNotes() || product.hasRestrictedChannel()) {
			findViewById(R.id.detailLayout).setVisibility(View.VISIBLE);
			if (product.hasNotes()) {
				findViewById(R.id.notes).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.notes).setVisibility(View.GONE);
			}
			if (product.hasRestrictedChannel()) {
				findViewById(R.id.restrictedChannel).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.restrictedChannel).setVisibility(View.GONE);
			}
		}
		if (product.hasActivation()) {
			findViewById(R.id.activationLayout).setVisibility(View.VISIBLE);
		}
		if (product.hasDeActivation()) {
			findViewById(R.id.deActivationLayout).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.aboutLayout).setVisibility(View.VISIBLE);
		ImageView expandCollapseButton = (ImageView) findViewById(R.id.expandCollapseButton);
		expandCollapseButton.setVisibility(View.VISIBLE);
		expandCollapseButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp_vector);
		expandCollapseButton.setColorFilter(getResources().getColor(R.color.gray_50_opaque), PorterDuff.Mode.SRC_ATOP);
		expandCollapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				collapseProductView();
				trackExpandCollapse();
			}
		});

		collapsed = false;
	}

	/**
	 * Fills one activation or deactivation block with at most two codes, the second prefixed by
	 * the or label. SMS entries read, for example, "SMS 'ACT' TO 121" for code ACT sent to 121;
	 * other entries show the bare code. A SEND or DIAL action appears only with telephony and a
	 * calling option for this operator and circle, and tapping it asks for confirmation first. A
	 * null or empty list hides the whole block.
	 */
	private void processActivation(LayoutInflater inflater, View view, final boolean isActivation, int containerId, int listId, List<Activation> activationList) {
		LinearLayout activationListView = (LinearLayout) view.findViewById(listId);
		activationListView.removeAllViews();
		if(activationList != null && activationList.size() > 0) {
			int itemCount = Math.min(activationList.size(), 2);
			for(int i = 0; i < itemCount; i++) {
				final Activation activation = activationList.get(i);
				LinearLayout activationItemView = (LinearLayout) inflater.inflate(R.layout.activation_widget, null);
				if (i == 0) {
					activationItemView.findViewById(R.id.orText).setVisibility(View.GONE);
				} else {
					activationItemView.findViewById(R.id.orText).setVisibility(View.VISIBLE);
				}
				final TextView messageView = (TextView) activationItemView.findViewById(R.id.message);
				if(activation.type.equals("sms")) {
					messageView.setText(String.format("SMS '%s' TO %s", activation.code.trim(), activation.number.trim()));
				}
				else {
					messageView.setText(activation.code.trim());
				}
				messageView.setVisibility(View.VISIBLE);

				TextView actionView = (TextView) activationItemView.findViewById(R.id.action);
				final String callingOption;
				// The assignment inside the condition runs only when telephony exists; a null
				// calling option hides the action row.
				if(!TelephonyUtil.getInstance(this).hasTelephony() || (callingOption = CallingOptionUtil.getCallingOption(this, ServiceEnum.valueOf(product.service), CircleEnum.valueOf(product.circle))) == null) {
					actionView.setVisibility(View.GONE);
					activationItemView.findViewById(R.id.actionLayout).setVisibility(View.GONE);
				}
				else {
					final CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(this);
					if(activation.type.equals("sms")) {
						actionView.setText("SEND");
					}
					else {
						actionView.setText("DIAL");
					}
					actionView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					actionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder messageDialog = new AlertDialog.Builder(ProductDetailActivity.this);
							// Forces the inverse dialog background on versions before Honeycomb.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								messageDialog.setInverseBackgroundForced(true);
							}
							messageDialog.setTitle("Confirm Action");
							StringBuilder message = new StringBuilder();
							// Only activation warns that talktime or balance may be deducted.
							if(isActivation) {
								message.append("Talktime or main balance will be deducted, if applicable.");
								message.append(" ");
							}
							if(activation.type.equals("sms")) {
								message.append(String.format("Do you want to send %s ?", messageView.getText().toString()));
							}
							else {
								message.append(String.format("Do you want to dial %s ?", messageView.getText().toString()));
							}
							messageDialog.setMessage(message.toString());
							messageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// SMS codes are sent as text to the given number. Dial codes
									// use the SIM-specific dial intent, with the calling option
									// parsed as an integer, when the manager reports a dual
									// interface; otherwise they use the plain call path.
									if (activation.type.equals("sms")) {
										TelephonyUtil.sendSMS(ProductDetailActivity.this, activation.number.trim(), activation.code.trim());
									}
									else if(telephonyManager.hasDualInterface()) {
										Intent dualDialIntent = telephonyManager.getDialIntent(Integer.valueOf(callingOption));
										TelephonyUtil.callNumber(ProductDetailActivity.this, dualDialIntent, activation.code.trim());
									}
									else {
										TelephonyUtil.callNumber(ProductDetailActivity.this, activation.code.trim());
									}

									// Track activation or deactivation attempt

									String eventLabel = isActivation ? "Activation" : "Deactivation";
									// Tracks the attempt with the product pmid as label, the
									// operator short name as custom dimension 3 and the circle
									// short name as dimension 2.
									Tracker tracker = ((MyApplication) getApplication()).getTracker();
									tracker.send(new HitBuilders.EventBuilder()
										.setCategory("Recharge")
										.setAction(eventLabel)
										.setLabel(product.pmid)
										.setCustomDimension(3, ServiceEnum.valueOf(product.service).getShortName())
										.setCustomDimension(2, CircleEnum.valueOf(product.circle).getShortName())
										.build()
									);
								}
							});
							messageDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) { /* do nothing */ }
							});
							messageDialog.setCancelable(true);
							messageDialog.create().show();
						}
					});
					actionView.setVisibility(View.VISIBLE);
					activationItemView.findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
				}
				activationListView.addView(activationItemView);
			}
			activationListView.setVisibility(View.VISIBLE);
			view.findViewById(containerId).setVisibility(View.VISIBLE);
		}
		else {
			activationListView.setVisibility(View.GONE);
			view.findViewById(containerId).setVisibility(View.GONE);
		}
	}

	/**
	 * Renders the product into a separate share layout and hands it to ProductShareProvider;
	 * product must already be loaded. Because populateProductView ends by calling
	 * expandProductView on the activity's views, sharing also expands the on-screen details.
	 */
	public void onClickShare() {
		View productShareLayout = getLayoutInflater().inflate(R.layout.product_share_layout, null);
		productShareLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		populateProductView(productShareLayout);
		// Track share attempt
		((MyApplication) getApplication()).trackEvent("Share", "ProductShareAttempt", this.product.pid, null);
		ProductShareProvider shareProvider = new ProductShareProvider(this, product, productShareLayout);
		shareProvider.startActivity(this);
	}

	/**
	 * Records option selection and opens RechargeOptionsActivity with the ICICI flag and recharge
	 * type; the reply returns to onActivityResult under RECHARGE_OPTIONS_REQUEST.
	 */
	public void onClickRecharge() {
		state = STATE_SELECT_RECHARGE_OPTION;
		Intent rechargeOptionsIntent = new Intent(this, RechargeOptionsActivity.class);
		rechargeOptionsIntent.putExtra("in.sydavel.android.extras.iciciEnabled", product.isIciciEnabled());
		rechargeOptionsIntent.putExtra("in.sydavel.bundle.rechargeType", product.rechargeType);
		startActivityForResult(rechargeOptionsIntent, RECHARGE_OPTIONS_REQUEST);

		// Track recharge option view
		((MyApplication) getApplication()).trackEvent("Recharge", "Options", "FromDetail", null);
	}

	/**
	 * Goes straight to recharge input with the sydavel provider, skipping the options screen, and
	 * swaps the fragment immediately with a slide.
	 */
	public void onClickSydavelRecharge() {
		rechargeProvider = "sydavel";
		state = STATE_RECHARGE_INPUT;
		showExpandCollapse = true;
		collapsed = true;
		animateFragmentChange = true;
		showRechargeFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK, the chosen provider moves the flow to recharge input and collapses the
		// details. If the product has not loaded yet, only the flag is set, and onQueryComplete
		// collapses later. The fragment swap itself happens in onResume, which runs after this
		// result. A cancelled result leaves the option-selection state, which still shows the
		// call-to-action.
		if(requestCode == RECHARGE_OPTIONS_REQUEST) {
			if( resultCode == Activity.RESULT_OK) {
				rechargeProvider = data.getExtras().getString("in.sydavel.android.extras.rechargeOption");
				showExpandCollapse = true;
				if (product != null)
					collapseProductView();
				else
					collapsed = true;
				state = STATE_RECHARGE_INPUT;
				animateFragmentChange = true;
			}
		}
		else if(requestCode == PICK_CONTACT_REQUEST) {
			if(resultCode == Activity.RESULT_OK){
				Uri pickedContactData = data.getData();
				// Reads the phone number column of the picked contact. A missing row, or a number
				// that cleaning rejects, ends in the toast below.
				Cursor cursor = getContentResolver().query(pickedContactData, new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
				String mobileNumber = null;
				if (cursor != null) {
					if (cursor.moveToFirst())
						mobileNumber = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ));
					cursor.close();
				}
				if (mobileNumber != null)
					mobileNumber = MobileNumberEditText.getCleanedMobileNumber(mobileNumber);
				// Writes the cleaned number into the recharge input fragment's field and clears
				// any earlier error on it.
				if(mobileNumber != null) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_RECHARGE_INPUT);
					((TextView) fragment.getView().findViewById(R.id.mobileNumber)).setText(mobileNumber);
					((TextView) fragment.getView().findViewById(R.id.mobileNumber)).setError(null);
				} else {
					Toast.makeText(this, "The selected contact does not have a valid 10 digit mobile number.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Saves the step, product id, collapse settings and provider; the product itself is
		// reloaded by id in onResume.
		super.onSaveInstanceState(bundle);
		bundle.putString(BUNDLE_EXTRA_STATE, state);
		bundle.putInt("in.sydavel.bundle.productId", productId);
		bundle.putBoolean(BUNDLE_EXTRA_SHOW_EXPAND_COLLAPSE, showExpandCollapse);
		bundle.putBoolean(BUNDLE_EXTRA_COLLAPSED, collapsed);
		bundle.putString("in.sydavel.bundle.rechargeProvider", rechargeProvider);
	}

	/**
	 * Moves the flow to post-recharge and logs the attempt to the server; it does not swap the
	 * fragment itself. The log is a POST of installation id, platform, pmid, provider, mobile
	 * number and the optional recharge type, and its responses and errors are ignored.
	 */
	public void onProceedToRecharge(Long mobileNumber, String rechargeType) {
		state = STATE_POST_RECHARGE;
		animateFragmentChange = true;

		// Track recharge attempt
		((MyApplication) getApplication()).trackEvent("Recharge", "RechargeAttempt", rechargeProvider, null);

		try {
			JSONObject bodyObject = new JSONObject();
			bodyObject.put("uid", Installation.id(this));
			bodyObject.put("platform", "android");
			bodyObject.put("pmid", product.pmid);
			bodyObject.put("rechargeProvider", rechargeProvider);
			bodyObject.put("mobileNumber", mobileNumber);
			if(rechargeType != null)
				bodyObject.put("rechargeType", rechargeType);
			// The body string is handed to the Authenticator before the request is built, and
			// getHeaders reads the Authenticator's headers when Volley sends the request.
			final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_LOG_RECHARGE);
			authenticator.setBody(bodyObject.toString());
			JsonObjectRequest logRechargeRequest = new JsonObjectRequest(
				Request.Method.POST,
				authenticator.getUri(),
				bodyObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Do nothing
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Do nothing
					}
				}
			) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return authenticator.getVolleyHttpHeaders();
				}
			};
			VolleyManager.getInstance(this).addToSydavelRequestQueue(logRechargeRequest);
		} catch (JSONException e) {
			// A JSON failure only prints the stack trace; the state has already moved to
			// post-recharge.
			e.printStackTrace();
		}
	}

	/**
	 * Records a toggle tap through trackEventNoOp with a value of 1.
	 */
	private void trackExpandCollapse() {
		((MyApplication) getApplication()).trackEventNoOp("Recharge", "ExpandCollapse", null, 1L);
	}

	// Admob or Facebook native ad
	private void populateAd() {
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);

		// A filled container means an ad is already shown, so repeated load events do not add a
		// second one.
		if (adContainer.getChildCount() > 0)
			return;
		
		// Admob is used whenever its sticky load event exists. Otherwise the next Facebook native
		// ad is rendered at 300 height in app colours, and nothing is added when none is left.
		if (EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class) != null) {
			// Admob Ads are loaded successfully
			LinearLayout adView = AdmobAdsManager.getInstance().getAdView();
			adView.setGravity(Gravity.CENTER_HORIZONTAL);
			((LinearLayout) findViewById(R.id.adContainer)).addView(adView);

		} else {
			NativeAd nativeAd = ((MyApplication)getApplication()).getFacebookNativeAdsManager().nextNativeAd();
			if(nativeAd != null) {
				// The ad is detached from any earlier view before being rendered here.
				nativeAd.unregisterView();
				NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes();
				viewAttributes.setAutoplay(false);
				viewAttributes.setTitleTextColor(getResources().getColor(R.color.text_primary));
				viewAttributes.setDescriptionTextColor(getResources().getColor(R.color.text_secondary));
				viewAttributes.setButtonTextColor(getResources().getColor(R.color.accent));
				viewAttributes.setButtonBorderColor(getResources().getColor(R.color.accent));
				viewAttributes.setBackgroundColor(getResources().getColor(R.color.gray_bg));
				View adView = NativeAdView.render(this, nativeAd, NativeAdView.Type.HEIGHT_300, viewAttributes);
				((LinearLayout) findViewById(R.id.adContainer)).addView(adView);
				// The listener only tracks clicks and impressions; errors and loads are ignored.
				nativeAd.setAdListener(new NativeAdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
					}

					@Override
					public void onAdLoaded(Ad ad) {

					}

					@Override
					public void onAdClicked(Ad ad) {
						((MyApplication) getApplication()).trackEvent("Feature", "FAN", "ProductDetailAdClicked", null);
					}

					@Override
					public void onLoggingImpression(Ad ad) {
						((MyApplication) getApplication()).trackEvent("Feature", "FAN", "ProductDetailAdImpression", null);
					}

					@Override
					public void onMediaDownloaded(Ad ad) {

					}
				});
			}
		}
	}

	/**
	 * Both subscribers run on the main thread because populateAd changes views. They receive
	 * events only while registered, from onQueryComplete until onPause or onDestroy.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FacebookAdsLoadedEvent facebookAdsLoadedEvent) {
		populateAd();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final AdmobAdsLoadedEvent event) {
		populateAd();
	}
}
