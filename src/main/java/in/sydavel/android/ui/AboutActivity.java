/*
 * Shows the about screen with the app version, contact, rating, sharing and legal actions, and
 * reports screen start and end to the application's tracker on resume and pause. Public methods
 * taking a View build intents for email, the store listing, the share provider and a web view of
 * the terms or privacy page. A double tap on the logo fetches a messaging instance token off the
 * main thread and copies it, with the installation id, to the clipboard. Two more methods build
 * referral links that carry the advertising id.
 */
package in.sydavel.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.AppShareProvider;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.Utils;

import java.io.IOException;

public class AboutActivity extends BaseActivity {

	/**
	 * Turns raw touches on the logo into gestures for MyGestureListener. It is created in onCreate
	 * before the touch listener that uses it is attached.
	 */
	private GestureDetectorCompat gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is chosen by the orientation at creation time. Both layouts must contain
		// every view looked up below, or findViewById returns null.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.about_activity_portrait);
		} else {
			setContentView(R.layout.about_activity_landscape);
		}

		TextView versionNameView = (TextView) findViewById(R.id.appVersionName);
		versionNameView.setText(AppConstants.getAppVersionName(this));

		TextView versionCodeView = (TextView) findViewById(R.id.appVersionCode);
		// The version code is an int, so it is converted first. Passing the int straight to
		// setText would be read as a string resource id.
		versionCodeView.setText(String.valueOf(AppConstants.getAppVersionCode(this)));

		gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());
		// The detector's result tells the view whether the touch was consumed. A false on the down
		// event would stop the rest of the gesture from arriving, and double taps could not be
		// detected.
		findViewById(R.id.sydavelLogo).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		/* SHARE BUTTON */
		ImageView shareButton = (ImageView) findViewById(R.id.share_button);
        // Returning false leaves the long press unconsumed.
        shareButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication)getApplication()).trackActivityStart(this, "about");
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication)getApplication()).trackActivityEnd(this, "about");
	}

	/**
	 * Appends the advertising id to the Remote Config link template, then asks Firebase Dynamic
	 * Links to shorten it. The listener is tied to this activity and is dropped if the activity
	 * stops first. On success the short link is shown in a toast and offered to any app that
	 * accepts plain-text ACTION_SEND.
	 */
	public void generateShortDynamicLink() {
		String randomUuid =  ((MyApplication) getApplicationContext()).getAdvertisingId();
		// The parameter is joined with & rather than ?, so the template must already contain a
		// query string.
		String longDynamicLink = FirebaseRemoteConfig.getInstance().getString("dynamic_link_share") + "&referrer_ga_id=" + randomUuid;
		FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLongLink(Uri.parse(longDynamicLink))
				.buildShortDynamicLink()
				.addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
					@Override
					public void onComplete(@NonNull Task<ShortDynamicLink> task) {
						if (task.isSuccessful()) {
							// Short link has been created successfully
							Uri shortLink = task.getResult().getShortLink();
							Toast.makeText(getApplicationContext(), shortLink.toString(), Toast.LENGTH_LONG).show();
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
							sendIntent.setType("text/plain");
							startActivity(sendIntent);
						} else {
							// Error
							Toast.makeText(getApplicationContext(), "Error: Please try clicking the button", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Reads the stored long link from private preferences, with empty as the default. It appends
	 * the advertising id and puts the result on the clipboard under the label sydaVel.
	 */
	public void getDynamicDetails() {
		String ga = ((MyApplication) getApplicationContext()).getAdvertisingId();
		SharedPreferences preferences = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
		String longDynamicLink = preferences.getString("dynamic_link", "");
		longDynamicLink = longDynamicLink +"&referrer_ga_id=" + ga;
		if (Utils.isStringNotEmpty(longDynamicLink)) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("sydaVel", longDynamicLink);
			clipboardManager.setPrimaryClip(clipData);
			Toast.makeText(this, "Dynamic Link: " + longDynamicLink, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * startActivity would throw ActivityNotFoundException if no app handled the mailto link, so it
	 * runs only when one resolves. The contact event is tracked either way.
	 */
	public void onClickEmail(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getSupportMailtoLink(this)));
		intent.putExtra(Intent.EXTRA_SUBJECT, AppConstants.getFeedbackMailSubject(this));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
		((MyApplication) getApplication()).trackEventNoOp("Action", "ContactEmail", null, 1L);
	}

	/**
	 * Uses the market scheme with this app's package name. It falls back to a toast when no store
	 * app can handle it.
	 */
	public void onClickRateUs(View view) {
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		if (rateIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(rateIntent);
		} else {
			Toast.makeText(this, "Unable to open Google Play Store", Toast.LENGTH_SHORT).show();
		}
		((MyApplication) getApplication()).trackEvent("Rating", "Rate", null, null);
	}

	public void onClickShare(View view) {
		((MyApplication) getApplication()).trackEvent("Share", "AppShareAttempt", "FromAbout", null);

		AppShareProvider shareProvider = new AppShareProvider(this);
		shareProvider.startActivity(this);
	}

	/**
	 * The title and url are passed to WebViewActivity as extras. onClickPrivacy follows the same
	 * pattern for the privacy page.
	 */
	public void onClickTos(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("in.sydavel.bundle.title", "Terms");
		intent.putExtra("in.sydavel.bundle.url",
				"https://www.comparehub.example/blogs/index.php/terms_of_use.html?&mobile_only=1&wap=true&mobile=true");
		startActivity(intent);
		((MyApplication) getApplication()).trackEventNoOp("Action", "TOS", null, 1L);
	}

	public void onClickPrivacy(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("in.sydavel.bundle.title", "Privacy");
		intent.putExtra("in.sydavel.bundle.url",
				"https://www.comparehub.example/blogs/index.php/privacy_policy.html?&mobile_only=1&wap=true&mobile=true");
		startActivity(intent);
		((MyApplication) getApplication()).trackEventNoOp("Action", "Privacy", null, 1L);
	}

	/**
	 * Uses the superclass back handling, so the close control acts like the Back button.
	 */
	public void onCross(View view) {
		super.onBackPressed();
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Claiming the down event is what lets the detector go on to recognise a double tap.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// getToken does network I/O, so it runs in doInBackground. The clipboard and toast
			// work runs in onPostExecute on the main thread.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void[] params) {
					InstanceID instanceID = InstanceID.getInstance(AboutActivity.this);
					// This placeholder is kept when getToken throws IOException, so some debug
					// text is still copied.
					String token = "<unknown>";
					try {
						token = instanceID.getToken(
								getString(R.string.gcm_defaultSenderId),
								"GCM",
								null);
					} catch (IOException e) {
						// Do nothing
					}
					return token;
				}

				@Override
				protected void onPostExecute(String token) {
					copyDebugInfo(token);
				}

				protected void copyDebugInfo(String token) {
					String debugInfo = String.format("%sa,%sa", token, Installation.id(AboutActivity.this));
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText("sydaVel", debugInfo);
					clipboardManager.setPrimaryClip(clipData);
					Toast.makeText(AboutActivity.this, "Copied debug info", Toast.LENGTH_SHORT).show();
				}
			}.execute();
			return true;
		}
	}
}
