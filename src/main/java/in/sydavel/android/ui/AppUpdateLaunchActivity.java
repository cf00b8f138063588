/*
 * Decides at launch whether to show an update prompt, using update details built from the content
 * string. When an update exists it shows an optional or mandatory message, HTML release notes, and
 * buttons to open the store listing or skip to HomeActivity. Otherwise it forwards to HomeActivity
 * and closes. The campaign and content values survive recreation through the saved-state bundle.
 */
package in.sydavel.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AppUpdateInfo;

public class AppUpdateLaunchActivity extends BaseActivity {

	private String campaign;
	private String content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_update);

		// On first launch there is no saved state, so the intent extras are used instead. Both
		// bundles use the same keys that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			savedInstanceState = extras;
		}

		campaign = savedInstanceState.getString("in.sydavel.bundle.campaign");
		content = savedInstanceState.getString("in.sydavel.bundle.content");
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication)getApplication()).trackActivityStart(this, "appUpdateLaunch");

		// Rebuilt on every resume, so the screen is redrawn from content each time it returns to
		// the foreground.
		AppUpdateInfo appUpdateInfo = new AppUpdateInfo(content, this);

		TextView titleTextView = (TextView) findViewById(R.id.title);
		TextView descTextView = (TextView) findViewById(R.id.desc);
		WebView  wv = (WebView) findViewById(R.id.notes);
		View skipButton = findViewById(R.id.skipButton);
		View updateButton = findViewById(R.id.updateButton);

		if (appUpdateInfo.isUpdateAvailable()){
			titleTextView.setText(getResources().getString(R.string.app_update_title));
			// A mandatory update hides Skip, which leaves the update button as the only action.
			if (appUpdateInfo.isUpdateMandatory()){
				descTextView.setText(getResources().getString(R.string.app_update_desc_mandatory));
				skipButton.setVisibility(View.GONE);
			} else {
				descTextView.setText(getResources().getString(R.string.app_update_desc_optional));
				skipButton.setVisibility(View.VISIBLE);
			}

			// Without notes the web view is hidden rather than left blank.
			if (appUpdateInfo.getNotes() != null) {
				wv.loadData(appUpdateInfo.getNotes(), "text/html", "utf-8");
			} else {
				wv.setVisibility(View.GONE);
			}

			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=in.sydavel.android&referrer=utm_source%3Direff_app%26utm_medium%3Dshare"));
					startActivity(intent);
					((MyApplication) getApplication()).trackEvent("AppUpdate", "Update",
							"FromLaunch", null);
				}
			});

			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("in.sydavel.bundle.skipUpdateCheck", true);
					startActivity(intent);
					((MyApplication) getApplication()).trackEvent("AppUpdate", "Skip",
							"FromLaunch", null);
				}
			});
		} else {
			startActivity(new Intent(getApplicationContext(), HomeActivity.class));
			// finish takes this screen off the back stack, so Back from HomeActivity does not
			// return to it.
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication)getApplication()).trackActivityEnd(this, "appUpdateLaunch");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("in.sydavel.bundle.campaign", campaign);
		outState.putString("in.sydavel.bundle.content", content);
	}

	@Override
	public void onStart() {
		// onStart runs each time the screen becomes visible, so Show is logged again after
		// returning from another app.
		super.onStart();
		((MyApplication) getApplication()).trackEvent("AppUpdate", "Show", "AtLaunch", null);
	}
}
