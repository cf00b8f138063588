/*
 * Guides the user to the system accessibility settings and waits for a local broadcast saying the
 * service was enabled. A receiver registered in onCreate and removed in onDestroy reacts to that
 * broadcast. It opens HomeActivity with an extra marking the start as coming from the
 * accessibility service, then finishes this screen. The two buttons either open the settings or
 * cancel, and each choice is tracked.
 */
package in.sydavel.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.SharedPref;

public class AccessibilityHelperActivity extends AppCompatActivity {

	/**
	 * Kept so that onDestroy unregisters the same instance. It is nulled afterwards so it is not
	 * unregistered twice.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accessibility_helper);
		registerAccessibilityBroadcastReceiver();

	}

	private void registerAccessibilityBroadcastReceiver() {
		IntentFilter intentFilter =
				new IntentFilter("in.sydavel.android.accessibilityEnabled");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Intent mainActivityIntent = new Intent(AccessibilityHelperActivity.this, HomeActivity.class);

				// CLEAR_TOP reuses an existing HomeActivity in the task by removing the activities
				// above it.
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				mainActivityIntent.putExtra("in.sydavel.android.extras.fromAccessibilityService", true);

				// Start the home activity, flagged as coming from the accessibility service
				startActivity(mainActivityIntent);

				// Finish current activity
				finish();
			}
		};

		// LocalBroadcastManager delivers only intents sent through it inside this app's process,
		// so the enabling broadcast must come from the app's own code.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
	}

	public void openAccessibilitySettings(View view) {
		Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivity(accessibilitySettingsIntent);
		Toast.makeText(this, "Tap on sydaVel and turn it ON", Toast.LENGTH_LONG).show();
		((MyApplication) getApplication()).trackEvent("Balance", "Accessibility", "Attempt", null);
		// The flag is written only when absent, so a value already stored, even false, is left
		// unchanged.
		if(!SharedPref.contains(this, "faccatm"))
			SharedPref.write(this, "faccatm", true);
	}

	public void cancelAccessibilityPermission(View view) {
		((MyApplication) getApplication()).trackEvent("Balance", "Accessibility", "Cancel", null);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set again on every resume, and each call replaces the one before.
		findViewById(R.id.accessibilityPermissionInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String url = "https://support.comparehub.example/support/search/solutions?term=LiveBalance";

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// When no app can show the help page, resolveActivity returns null and the tap
				// does nothing.
				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();
	}
}
