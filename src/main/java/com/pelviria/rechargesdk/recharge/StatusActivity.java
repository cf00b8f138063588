/*
 * Shows the outcome of one recharge order. onCreate reads a StatusObject from the launching
 * intent, either as a serialized "status" extra or as a colon-separated "status-reminder" message.
 * It fills the detail views, picks the status image, stores the order in the local OrderDB unless
 * the intent carries "notifier", then starts a StatusTask and a banner ad. The support, refund,
 * receipt and voucher actions open order pages in an embedded WebView through initiateWebView, and
 * back-press or the back key hides that view before the activity may close. The listeners and
 * lifecycle methods all share statusObject, prefs and task, so onCreate must set them first.
 */
package com.pelviria.rechargesdk.recharge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelviria.rechargesdk.OrderDBHelper;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.StatusCheckerService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.Random;

/**
 * onKey handles the back key like onBackPressed does: a visible WebView is hidden first, and only
 * otherwise is the running task cancelled.
 */
public class StatusActivity extends AppCompatActivity implements View.OnKeyListener {

	private final static boolean DEBUG = false;
	private final static String TAG = "StatusActivity";
	Activity activity;
	public ScrollView scrollView;
	Context context;
	/**
	 * The order on screen. onCreate sets it once, and every link, email and menu listener reads
	 * its orderid from it.
	 */
	StatusObject statusObject;
	/**
	 * Started at the end of onCreate and cancelled when the user leaves through back or picks any
	 * menu item.
	 */
	private StatusTask task;
	private Intent myintent;
	/**
	 * Service PendingIntent for StatusCheckerService. stopAlarm hands it to AlarmManager.cancel,
	 * which removes any alarm whose intent matches this one.
	 */
	private PendingIntent sender;
	ProgressBar loadingProgressBar;
	SharedPreferences prefs;
	private AlarmManager am;
	private ArrayList<StatusObject> statusobjects;
	private LinearLayout adView;
	private WebView status_webview;
	private LinearLayout status_container;
	private RequestQueue requestQueue;
	private Object adChoicesView;
	private String android_id;
	private String device_id;
	private String[] statusReminderArr;
	private String statusReminder = "";
	long lastPollTime = 0;
	/**
	 * Overwritten by each change in the rate-us dialog before it is compared against 4.5.
	 */
	public float stars_rating = 5;
	public String operator_name;
	public String[] avoid_operators = {"Airtel"};
	public TextView splashProcessingLabel;
	public ImageView splashLogo;
	public Animation rotateAnimation;
	TextView headerTextView;
	TextView orderTextView;
	TextView carrierTextView;
	TextView numberTextView;
	TextView amountTextView;
	TextView statusTextView;
	TextView statusDescriptionView;
	TextView numberTitle;
	TextView amountTitle;
	TextView carrierTitle;
	ImageView statusImage;
	Button chatButton;
	TextView supportEmailLink;
	TextView voucherLink;
	TextView receiptLink;
	Button supportLink;
	Button refundButton;
	TextView orLabel;
	TextView contactLabel;
	TextView supportMessage;
	LinearLayout bbpsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Default shared preferences; the "token" read here is appended to every order page URL,
		// or an empty string when no token is stored.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.status);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(
				R.color.sydavel_app_bg));
		toolbar.setNavigationIcon(getResources().getDrawable(
				R.drawable.baseline_arrow_back_24));
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.sydavel_primary)));
		actionBar.setElevation(0);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Built here so that stopAlarm can later cancel the status-check alarm with an equal
		// PendingIntent.
		myintent = new Intent(this, StatusCheckerService.class);
		sender = PendingIntent.getService(this, 0, myintent, 0);
		context = this;
		long firstTime = SystemClock.elapsedRealtime();
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long durationTime = 10000; // For 10s
		long parsedTime = firstTime + (durationTime);

		measureCheckoutStep();
		int mShareActionBarId = R.id.action_bar_share;
		Intent intent = getIntent();
		// One of these two extras is expected; a serialized "status" object takes priority over a
		// reminder message.
		if (intent.hasExtra("status")) {
			statusObject = (StatusObject) intent
					.getSerializableExtra("status");
		} else if (intent.hasExtra("status-reminder")) {
			if (statusObject == null) {
				statusObject = new StatusObject();
			}
			statusReminder = intent.getStringExtra("message");
			// The message must split on ':' into at least seven pieces; piece 0 is not read. For
			// "x:S:D:50:C:O1:99", status is "S", statusdesc "D", amount "50", carrier "C", orderid
			// "O1" and number "99".
			statusReminderArr = statusReminder.split(":");
			statusObject.status = statusReminderArr[1];
			statusObject.statusdesc = statusReminderArr[2];
			statusObject.amount = statusReminderArr[3];
			statusObject.carrier = statusReminderArr[4];
			statusObject.orderid = statusReminderArr[5];
			statusObject.number = statusReminderArr[6];
		}

		scrollView = (ScrollView) findViewById(R.id.status_scrollview);
		splashLogo = (ImageView) findViewById(R.id.splash_logo);
		splashProcessingLabel = (TextView) findViewById(R.id.status_processing_label);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// The logo keeps rotating while the detail screen stays hidden behind the processing
		// label.
		splashLogo.startAnimation(rotateAnimation);

		// After a 2.5 s delay the logo grows to 20 times its size and fades out over 1 s; the
		// rotation speeds up to 100 ms when this starts.
		splashLogo.animate().setStartDelay(2500).setDuration(1000).scaleX(20f)
				.scaleY(20f).alpha(0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						rotateAnimation.setDuration(100);
						splashLogo.startAnimation(rotateAnimation);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The check makes the reveal happen once: the label is hidden and the
						// scroll view shown only while the scroll view is still GONE.
						if (scrollView.getVisibility() == View.GONE) {
							splashProcessingLabel.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
						}

					}
				});

		loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// Visible while the screen is filled in; hidden again once the database insert is done.
		loadingProgressBar.setVisibility(View.VISIBLE);

		statusImage = (ImageView) findViewById(R.id.imageView1);
		orderTextView = (TextView) findViewById(R.id.order);
		carrierTextView = (TextView) findViewById(R.id.carrier);
		numberTextView = (TextView) findViewById(R.id.number);
		amountTextView = (TextView) findViewById(R.id.amount);
		statusTextView = (TextView) findViewById(R.id.status);
		headerTextView = (TextView) findViewById(R.id.textView1);
		numberTitle = (TextView) findViewById(R.id.number_title);
		amountTitle = (TextView) findViewById(R.id.amount_title);
		carrierTitle = (TextView) findViewById(R.id.carrier_title);
		bbpsLayout = (LinearLayout) findViewById(R.id.bbps_layout);
		statusDescriptionView = (TextView) findViewById(R.id.status_description);
		chatButton = (Button) findViewById(R.id.chat_with_us_button);
		supportEmailLink = (TextView) findViewById(R.id.support_email_link);
		voucherLink = (TextView) findViewById(R.id.voucher_link);
		receiptLink = (TextView) findViewById(R.id.receipt_link);
		supportLink = (Button) findViewById(R.id.support_link);
		refundButton = (Button) findViewById(R.id.refund_button);
		orLabel = (TextView) findViewById(R.id.or_label);
		contactLabel = (TextView) findViewById(R.id.contact_label);
		supportMessage = (TextView) findViewById(R.id.support_message);
		status_webview = (WebView) findViewById(R.id.status_webview);
		status_container = (LinearLayout) findViewById(R.id.status_container);

		device_id = SharedMethods.getDeviceID(getApplicationContext());
		android_id = SharedMethods.getAndroidID(getApplicationContext());

		SharedMethods.applyFontFaceForId(orderTextView, context, false);
		SharedMethods.applyFontFaceForId(carrierTextView, context, false);
		SharedMethods.applyFontFaceForId(numberTextView, context, false);
		SharedMethods.applyFontFaceForId(amountTextView, context, false);
		SharedMethods.applyFontFaceForId(statusTextView, context, false);
		SharedMethods.applyFontFaceForId(headerTextView, context, false);
		SharedMethods.applyFontFaceForId(numberTitle, context, false);
		SharedMethods.applyFontFaceForId(amountTitle, context, false);
		SharedMethods.applyFontFaceForId(carrierTitle, context, false);
		SharedMethods.applyFontFaceForId(statusDescriptionView, context, false);
		SharedMethods.applyFontFaceForId(chatButton, context, false);
		SharedMethods.applyFontFaceForId(supportEmailLink, context, false);
		SharedMethods.applyFontFaceForId(receiptLink, context, false);
		SharedMethods.applyFontFaceForId(voucherLink, context, false);
		SharedMethods.applyFontFaceForId(supportLink, context, false);
		SharedMethods.applyFontFaceForId(refundButton, context, false);
		SharedMethods.applyFontFaceForId(orLabel, context, false);
		SharedMethods.applyFontFaceForId(contactLabel, context, false);
		SharedMethods.applyFontFaceForId(supportMessage, context, false);
		SharedMethods.applyFontFaceForId(splashProcessingLabel, context, false);

		// Email chooser whose subject carries the order id; any failure to start it is swallowed,
		// so a tap can do nothing.
		supportEmailLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// /* Fill it with Data */
					emailIntent.setType("text/plain");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[]{"support@recharge.example"});

					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							" Recharge Order ID : "
									+ statusObject.orderid);

					startActivity(Intent.createChooser(emailIntent,
							"Processing your Request"));
				} catch (Exception e) {

				}
			}
		});

		// Each order link builds a URL of the form base + "/orders/" + orderid +
		// "/<page>?...&auth_token=" + token and opens it in the embedded WebView; this one opens
		// the support page.
		supportLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String voucher_link = SharedVariables.url + "/orders/"
							+ statusObject.orderid
							+ "/support?&mobile_only=1&wap=true&mobile=true&auth_token="
							+ prefs.getString("token", "");
					initiateWebView(voucher_link);

				} catch (Exception ex) {
					Log.i(TAG, "Voucher Link Error: " + ex.toString());
				}
			}
		});

		// Same URL scheme as the support link, with the refund page.
		refundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String voucher_link = SharedVariables.url + "/orders/"
							+ statusObject.orderid
							+ "/refund?&mobile_only=1&wap=true&mobile=true&auth_token="
							+ prefs.getString("token", "");
					initiateWebView(voucher_link);

				} catch (Exception ex) {
					Log.i(TAG, "Voucher Link Error: " + ex.toString());
				}
			}
		});

		// Receipt page; this link is only made visible when setStatusImage sees status code "6".
		receiptLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String voucher_link = SharedVariables.url + "/orders/"
							+ statusObject.orderid
							+ "/receipt?&mobile_only=1&wap=true&mobile=true&auth_token="
							+ prefs.getString("token", "");
					initiateWebView(voucher_link);

				} catch (Exception ex) {
					Log.i(TAG, "Voucher Link Error: " + ex.toString());
				}
			}
		});

		// Voucher page, built the same way as the other order links.
		voucherLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String voucher_link = SharedVariables.url + "/orders/"
							+ statusObject.orderid
							+ "/voucher?&mobile_only=1&wap=true&mobile=true&auth_token="
							+ prefs.getString("token", "");
					initiateWebView(voucher_link);

				} catch (Exception ex) {
					Log.i(TAG, "Voucher Link Error: " + ex.toString());
				}
			}
		});
		activity = this;

		// Like the support email link but with no subject line.
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					/* Create the Intent */
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// /* Fill it with Data */
					emailIntent.setType("text/plain");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[]{"support@recharge.example"});

					startActivity(Intent.createChooser(emailIntent,
							"Processing your Request"));
				} catch (Exception e) {

				}
			}
		});
		// Any exception here is swallowed, so a failure partway through leaves the remaining views
		// at their layout defaults.
		try {
			orderTextView.setText(statusObject.orderid);
			carrierTextView.setText(statusObject.carrier);
			numberTextView.setText(statusObject.number);
			amountTextView.setText(statusObject.amount);
			statusDescriptionView.setText(statusObject.statusdesc);
			operator_name = statusObject.carrier;
			statusTextView.setText(statusObject.status);
			// The BBPS section is shown only when the orderid equals
			// SharedVariables.BBPS_TRANSACTION, ignoring case.
			if(SharedVariables.BBPS_TRANSACTION.equalsIgnoreCase(statusObject.orderid)){
				bbpsLayout.setVisibility(View.VISIBLE);
			}
			else {
				bbpsLayout.setVisibility(View.GONE);
			}

		} catch (Exception e) {
		}

		setStatusImage();
		setStatusMessage();

		// Launches that carry "notifier" skip the insert; every other launch writes this order
		// into the OrderDB database.
		if (!intent.hasExtra("notifier")) {
			SQLiteDatabase statusDb = null;
			OrderDBHelper statusDbHelper = null;
			try {
				statusDb = openOrCreateDatabase("OrderDB",
						android.content.Context.MODE_PRIVATE, null);
				statusDbHelper = new OrderDBHelper(getApplicationContext());
				statusDbHelper.performInsert(statusDb, statusObject);
			} catch (Exception e) {

			} finally {

				// Both the helper and the raw database handle are closed whether or not the insert
				// threw.
				if (statusDbHelper != null)
					statusDbHelper.close();

				if (statusDb != null) {
					if (statusDb.isOpen()) {
						statusDb.close();
					}
				}
			}
		}

		loadingProgressBar.setVisibility(View.GONE);

		// Started after the views are filled in, so the task works with an activity whose fields
		// are already set.
		task = new StatusTask(this);
		task.execute();


		MobileAds.initialize(this,
				getString(R.string.admob_app_id));

		FrameLayout admob_banner_layout = (FrameLayout) findViewById(R.id.status_admob_banner);
		AdView adView = new AdView(this);
		// Fixed 300 by 250 medium-rectangle size rather than an adaptive one.
		AdSize adSize = new AdSize(300, 250);
		adView.setAdUnitId(getString(R.string.admob_status_banner_ad_unit_id));
		adView.setAdSize(adSize);

		admob_banner_layout.removeAllViews();
		admob_banner_layout.addView(adView);
		// The slot stays hidden so that an ad that fails to load leaves no empty space; onAdLoaded
		// reveals it.
		admob_banner_layout.setVisibility(View.GONE);

		adView.setAdListener(new AdListener() {

									 @Override
									 public void onAdClosed() {
										 super.onAdClosed();
									 }

									 @Override
									 public void onAdFailedToLoad(int i) {
										 super.onAdFailedToLoad(i);
									 }

									 @Override
									 public void onAdLeftApplication() {
										 super.onAdLeftApplication();
									 }

									 @Override
									 public void onAdOpened() {
										 super.onAdOpened();
									 }

									 @Override
									 public void onAdLoaded() {
										 admob_banner_layout.setVisibility(View.VISIBLE);
										 super.onAdLoaded();
									 }
								 }
		);

		AdRequest adRequest = new AdRequest.Builder()
				.build();


		adView.loadAd(adRequest);
	}

	private void setStatusMessage() {

	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with reportActivityStart in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Runs on every onStop, so both tracking pings fire each time this screen leaves the
		// foreground while utm_source (trimmed, ignoring case) matches.
		if (SharedVariables.utm_source.trim().equalsIgnoreCase("appsflyer")) {

			//intimate appsflyer with recharge_completed event
			String tracker_id = SharedVariables.advertising_id;

			String appsFlyerUrl = "https://www.tracking.example/appsflyer_fire.php?event_name=recharge_completed&gaid=" + tracker_id + "&app_name=sydavel";
			String appsFlyerHourlyUrl = "https://api.service.example/appsflyer_fire?event_name=recharge_completed&gaid=" + tracker_id + "&app_name=sydavel";

			// Each URL carries the stored advertising id as the gaid parameter and is sent as its
			// own fire-and-forget GET.
			intimateAppsFlyer(appsFlyerUrl);
			intimateAppsFlyer(appsFlyerHourlyUrl);

		}
	}

	public void measureCheckoutStep() {
		ProductAction checkoutAction = new ProductAction(ProductAction.ACTION_CHECKOUT)
				.setCheckoutStep(3);

		HitBuilders.ScreenViewBuilder screenViewBuilder =
				new HitBuilders.ScreenViewBuilder()
						.setProductAction(checkoutAction);
	}

	@Override
	public void onResume() {
		super.onResume();
		String name = prefs.getString("name", "there");

		// Campaign coupons are cleared on every resume, not only the first one.
		SharedMethods.clearCampaignCoupons(this);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("recharge_attempted", "yes");
		// commit writes synchronously, so "recharge_attempted" is stored before onResume returns.
		editor.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	public void setStatusImage() {
		// Status code "6" gets the success image and reveals the receipt link; "3" and "7" get the
		// failure image; any other code gets the incomplete image. The comparison ignores case.
		if (statusObject.statuscode.equalsIgnoreCase("6")) {
			statusImage.setImageResource(R.drawable.osuccess);
			receiptLink.setVisibility(View.VISIBLE);
		} else if (statusObject.statuscode.equalsIgnoreCase("3")) {
			statusImage.setImageResource(R.drawable.ofailure);
		} else if (statusObject.statuscode.equalsIgnoreCase("7")) {
			statusImage.setImageResource(R.drawable.ofailure);
		} else {
			statusImage.setImageResource(R.drawable.oincomplete);
		}

	}

	/**
	 * Builds and shows the rate-us dialog. Any rating change records "user_rating" as true, then
	 * either sends the user to the store or offers support email, and finally dismisses the
	 * dialog.
	 */
	public void addListenerOnRatingBar() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		View ratingDialogLayout = LayoutInflater.from(context).inflate(
				R.layout.rateus, null, false);

		RatingBar rb = (RatingBar) ratingDialogLayout
				.findViewById(R.id.ratingBar);
		ImageView rateusCloseButton = (ImageView) ratingDialogLayout
				.findViewById(R.id.rateus_close);
		// grabbing widgets
		dialog.setView(ratingDialogLayout);
		final AlertDialog alert = dialog.create();
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
										boolean fromUser) {

				stars_rating = ratingBar.getRating();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("user_rating", true);
				editor.commit();

				// Only a rating above 4.5 goes to the store. With half-star steps, 5.0 opens the
				// store and 4.5 falls to the feedback branch.
				if (stars_rating > 4.5) {
					// submit rating to google play
					Toast.makeText(context,
							"Please scroll down to rate and let us know your feedback.",
							Toast.LENGTH_LONG).show();
					Intent ratingIntent = new Intent(Intent.ACTION_VIEW);
					ratingIntent.setData(Uri
							.parse("market://details?id=com.threegsimplified.planhound"));
					// Tries the market: URI first, then the web store URL, and shows a toast only
					// if neither can be handled.
					if (!startGooglePlayActivity(ratingIntent)) {
						ratingIntent
								.setData(Uri
										.parse("https://play.google.com/store/apps/details?id=in.sydavel.android"));
						if (!startGooglePlayActivity(ratingIntent))
							Toast.makeText(
									context,
									"Could not open Android market, please install the market app.",
									Toast.LENGTH_SHORT).show();
					}
				} else {
					// Logged-out users only get a thank-you toast; logged-in users get the support
					// email chooser.
					if (SharedMethods.notloggedIn(context)) {
						Toast.makeText(context, "Thanks for the feedback.",
								Toast.LENGTH_LONG).show();
					} else {
						try {
							/* Create the Intent */
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							// /* Fill it with Data */
							emailIntent.setType("text/plain");
							emailIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[]{"support@recharge.example"});
							// /* Send it off to the Activity-Chooser */
							startActivity(Intent.createChooser(emailIntent,
									"Processing your Request"));
						} catch (Exception e) {
						}
					}
				}
				// Dismissed after every rating change, so a single tap on the bar closes the
				// dialog.
				alert.dismiss();
			}
		});
		rateusCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
		});

		alert.show();
	}

	/**
	 * Returns false only when no activity can handle the intent (ActivityNotFoundException); any
	 * other exception still propagates.
	 */
	private boolean startGooglePlayActivity(Intent ratingIntent) {
		boolean play_store_exists = true;
		try {
			startActivity(ratingIntent);

		} catch (ActivityNotFoundException e) {
			play_store_exists = false;
		}
		return play_store_exists;
	}

	@Override
	public void onBackPressed() {

		// A visible WebView takes the first back press and the activity stays open, so leaving
		// takes a second press.
		if (status_webview.getVisibility() == View.VISIBLE) {
			status_webview.setVisibility(View.GONE);
		} else {
			// The task is cancelled before finishing so that it stops work for a closing activity.
			if (task != null) {
				task.cancel(true);
			}
			super.onBackPressed();

			finish();
			// overridePendingTransition must follow finish() directly to replace the default exit
			// animation.
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (status_webview.getVisibility() == View.VISIBLE) {
				status_webview.setVisibility(View.GONE);
			} else if (task.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0) {
				task.cancel(true);
			}
		}
		// Returning false leaves the key event unconsumed, so normal back handling still runs
		// after this.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.status_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superOptionSelected = true;
		// Picking any menu item cancels the task, including the help item, which keeps the
		// activity open.
		if (task != null) {
			task.cancel(true);
		}

		int menuItemId = item.getItemId();
		// With home-as-up enabled in onCreate, the toolbar arrow arrives here as
		// android.R.id.home.
		if (menuItemId == android.R.id.home) {
			superOptionSelected = true;
			finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
		else if(menuItemId == R.id.status_help){
			// The help item opens the same support page as the support link.
			initiateWebView(SharedVariables.url + "/orders/"
					+ statusObject.orderid
					+ "/support?&mobile_only=1&wap=true&mobile=true&auth_token="
					+ prefs.getString("token", ""));
		}
		else {
			superOptionSelected = super.onOptionsItemSelected(item);
		}
		// Returns true for the home and help items; other items use whatever the superclass
		// returns.
		return superOptionSelected;

	}

	public void stopAlarm() {

		try {
			// Reads all stored orders through OrderDBHelper.performSelect, which fills
			// orderDbhelper.statuses.
			SQLiteDatabase orderDb = openOrCreateDatabase("OrderDB",
					MODE_PRIVATE, null);
			OrderDBHelper orderDbhelper = new OrderDBHelper(this);
			orderDbhelper.performSelect(orderDb);
			orderDb.close();
			statusobjects = orderDbhelper.statuses;

			// The alarm is cancelled only when no stored orders remain; any exception is printed
			// and the alarm is left as it was.
			if (statusobjects.size() == 0) {
				am.cancel(sender);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initiateWebView(String link) {
		// The spinner and the "Initiating" toast stay up until MyWebViewClient reports the page
		// finished or failed.
		loadingProgressBar.setVisibility(View.VISIBLE);
		Toast.makeText(context, "Initiating ...", Toast.LENGTH_LONG).show();
		status_webview.setVisibility(View.VISIBLE);
		String postData = "auth_token=" + prefs.getString("token", "")
				+ "&android_id=" + android_id + "&device_id=" + device_id
				+ "&cacheVal=" + new Random().nextInt();
		status_webview.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = status_webview.getSettings();
		// JavaScript and DOM storage are on because the order pages run as web apps inside this
		// view.
		webSettings.setJavaScriptEnabled(true);
		// enable web storage
		webSettings.setDomStorageEnabled(true);
		// Mode 2 is WebSettings.LOAD_NO_CACHE; together with clearCache(true) below, each load
		// fetches fresh pages.
		webSettings.setCacheMode(2);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setLoadsImagesAutomatically(true);
		status_webview.clearCache(true);
		status_webview.loadUrl(link);

	}

	private void intimateAppsFlyer(String tracking_url) {
		// The request queue is created on the first call and reused by every later call.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.GET, tracking_url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		}
		);

		stringRequest.setShouldCache(false);
		// 10 s timeout, zero retries and a backoff multiplier of 1.0, so each ping is tried
		// exactly once.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				1.0f));

		// The response and error listeners are empty, so the outcome of the ping is ignored.
		requestQueue.add(stringRequest);
	}

	/**
	 * Ties the spinner to page loading: it hides the spinner when a page finishes and swaps a
	 * failed load for a bundled error page.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every finished page, including the bundled error page, so the spinner never
			// stays up after any load.
			if (loadingProgressBar.getVisibility() == View.VISIBLE) {
				loadingProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// Loads a page bundled in the app's assets in place of the failed URL, keeping the
			// WebView open.
			String errorPageFile = "file:///android_asset/final_app/404_page.html";
			status_webview.loadUrl(errorPageFile);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (loadingProgressBar.getVisibility() == View.VISIBLE) {
				loadingProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
