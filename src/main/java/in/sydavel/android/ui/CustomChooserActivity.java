/*
 * Replaces the system share sheet with a grid of apps that accept plain-text ACTION_SEND. The
 * caller passes a preferred package order, a share type for tracking, and replacement extras keyed
 * by package, with a wildcard fallback. Preferred apps are moved to the front before the adapter
 * is built. A tap sends the chosen extras straight to that app's activity, closes the chooser and
 * logs the share.
 */
package in.sydavel.android.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.ShareAppInfo;
import in.sydavel.android.util.ShareAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomChooserActivity extends BaseActivity {

	private static final String LOG_TAG = "CustomChooserActivity";
	private static final Boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_custom_chooser);

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// MATCH_DEFAULT_ONLY keeps only activities able to answer an implicit share intent.
		List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		List<ShareAppInfo> shareApps = new ArrayList<>();
		for (ResolveInfo resolveInfo : resInfo) {
			shareApps.add(new ShareAppInfo(resolveInfo));
		}

		/* Move preferred share-items to the front of the configured list, in the correct order */
		ArrayList<String> shareConfigList = getIntent().getExtras().getStringArrayList("in.sydavel.extras.shareConfigList");
		// Index of the next front slot, which is also the count of preferred apps already placed.
		int currentOffset = 0;
		for (String appPackage : shareConfigList) {
			ShareAppInfo shareAppInfo = new ShareAppInfo(appPackage);
			// indexOf compares through ShareAppInfo.equals against an instance built from just the
			// package name. A package that is not found gives -1 and uses no slot.
			int currentIndex = shareApps.indexOf(shareAppInfo);
			if (currentIndex >= 0) {
				if (DEBUG) {Log.d(LOG_TAG, String.format("Pushing %s to %s", appPackage, Integer.toString(currentOffset)));}
				// Rotating the range from the offset up to the found index moves the found app
				// into the offset slot and keeps the others in order. For [A, B, C, D] with
				// preferred [C, A], C turns [A, B, C] into [C, A, B]; A then sits at the offset,
				// giving [C, A, B, D].
				Collections.rotate(shareApps.subList(currentOffset, currentIndex + 1), 1);
				++currentOffset;
			}
		}

		final ShareAdapter adapter = new ShareAdapter(this, shareApps);
		final String shareType = getIntent().getStringExtra("in.sydavel.extras.shareType");
		final Bundle replacementExtras = getIntent().getExtras().getBundle(Intent.EXTRA_REPLACEMENT_EXTRAS);

		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent target = new Intent(Intent.ACTION_SEND);
				String packageName = ((ShareAppInfo) adapter.getItem(position)).getResolveInfo().activityInfo.packageName;
				String className = ((ShareAppInfo) adapter.getItem(position)).getResolveInfo().activityInfo.name;

				// An explicit component opens exactly the tapped activity with no further chooser.
				target.setComponent(new ComponentName(packageName, className));

				// Extras for the tapped package take priority, and otherwise the bundle under the
				// * key is used.
				Bundle extras = replacementExtras.containsKey(packageName)
						? replacementExtras.getBundle(packageName)
						: replacementExtras.getBundle("*");
				target.putExtras(extras);
				// Grants read access so the target can open a content URI passed as EXTRA_STREAM.
				target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// A stream extra means an image is being shared, so the type becomes image/png.
				if(extras.containsKey(Intent.EXTRA_STREAM)) {
					target.setType("image/png");
				} else {
					target.setType("text/plain");
				}

				// Launch the share-target
				startActivity(target);

				// Finish the chooser activity
				finish();

				((MyApplication) getApplication()).trackEvent("Share", shareType, packageName, null);
			}
		});

		gridView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication)getApplication()).trackActivityStart(this, "customChooser");
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication)getApplication()).trackActivityEnd(this, "customChooser");
	}
}
