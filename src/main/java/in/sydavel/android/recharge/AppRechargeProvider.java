/*
 * Base for recharge providers that hand the recharge to another installed app identified by
 * packageName. Installation and minimum version are checked through a lazily cached PackageInfo,
 * and enforceAppAvailability ties these checks together. A missing or outdated app triggers
 * showInstallPrompt, which records an in-progress flag in shared preferences and opens the install
 * link. A later call that finds the right version clears the flag through setInstallCompleted.
 * Both flag changes also post a JSON log request through Volley, while subclasses supply the
 * intents.
 */
package in.sydavel.android.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Mobile Recharge Provider application on the Android platform.
 * 
 *
 */
public abstract class AppRechargeProvider extends RechargeProvider {

	private static final String LOG_TAG = AppRechargeProvider.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * Used for shared preferences, package lookups, toasts and reaching the application object for
	 * analytics.
	 */
	private Context context;
	private String installLink;
	// Used to verify whether the right version of the app is installed or not
	private String packageName;

	/**
	 * Minimum versionCode the installed app must have; any lower value counts as outdated.
	 */
	private int versionCode;
	/**
	 * Filled lazily by getPackageInfo and left null while the package is not found.
	 */
	private PackageInfo packageInfo;

	public AppRechargeProvider(Context context, String name, String title, int dispPicRes,
								  String packageName, int versionCode, String installLink) {
		super(name, title, dispPicRes);
		this.context = context;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.installLink = installLink;
	}

	public abstract Intent getGenericIntent(Context context, ServiceEnum serviceType, CircleEnum circle);

	public abstract Intent getRechargeIntent(String mobileNumber, ServiceEnum service, CircleEnum circle, Double amount, String rechargeType);

	public abstract Intent getSupportIntent(Context context);

	/**
	 * The default accepts every service, circle and number; subclasses that hold operator maps
	 * narrow this.
	 */
	public boolean isRechargeSupported(ServiceEnum service, CircleEnum circle, String mobileNumber) {
		return true;
	}

	public boolean isInstalled() {
		PackageInfo packageInfo = getPackageInfo();
		if(packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * With a required version of 55, an installed versionCode of 54 gives true and 55 or higher
	 * gives false. A missing app gives false.
	 */
	public boolean isInstalledButOlderVersion() {
		if (!isInstalled()) {
			return false;
		} else {
			if(getPackageInfo().versionCode < versionCode) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void setInstallInProgress() {
		// The flag is stored under getName() plus "-ip" and committed synchronously, so a
		// following isInstallInProgress call already sees it.
		SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getInstallInProgKey(), true);
		editor.commit();

		// Raise event for app install network request
		try {
			JSONObject body = new JSONObject();
			body.put("uid", Installation.id(context));
			body.put("platform", "android");
			body.put("appName", packageName);
			body.put("status", "try");
			// Taken from the version check: an installed but outdated app logs update, and a
			// missing app logs install.
			body.put("action", isInstalledButOlderVersion() ? "update" : "install");

			Authenticator auth = new Authenticator(AppConstants.ENDPOINT_LOG_INSTALL);
			auth.setBody(body.toString());

			// The success response is ignored; a failure only records an analytics event named
			// after the Volley error class.
			JsonObjectRequest nReq = new JsonObjectRequest(
					Request.Method.POST, auth.getUri(), body,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					((MyApplication) context.getApplicationContext()).trackEventNoOp("Error", "LogInstallFailed", error.getClass().getSimpleName(), null);
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return auth.getVolleyHttpHeaders();
				}
			};
			// A 10000 ms timeout with one retry and backoff 1.0. The retry gets up to 20000 ms,
			// because Volley adds timeout times multiplier to the current timeout.
			nReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
			VolleyManager.getInstance(context).addToSydavelRequestQueue(nReq);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isInstallInProgress() {
		SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
		// A missing key and a stored false both read as not in progress.
		if (prefs.contains(getInstallInProgKey())) {
			return prefs.getBoolean(getInstallInProgKey(), false);
		}
		return false;
	}

	public void setInstallCompleted() {
		SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key instead of storing false leaves it absent, which isInstallInProgress
		// also reads as false.
		if (prefs.contains(getInstallInProgKey())) {
			editor.remove(getInstallInProgKey());
		}
		editor.commit();

		MyApplication application = (MyApplication) context.getApplicationContext();
		application.trackEvent("Recharge", "InstallComplete", getName(), null);

		// Raise event for app install network request
		try {
			JSONObject body = new JSONObject();
			body.put("uid", Installation.id(context));
			body.put("platform", "android");
			body.put("appName", packageName);
			// Reads versionName from the package info, so this expects the app to be installed.
			// enforceAppAvailability calls it only after isInstalled returns true.
			body.put("appVersion", getPackageInfo().versionName);
			body.put("status", "complete");

			Authenticator auth = new Authenticator(AppConstants.ENDPOINT_LOG_INSTALL);
			auth.setBody(body.toString());

			JsonObjectRequest nReq = new JsonObjectRequest(
					Request.Method.POST, auth.getUri(), body,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					((MyApplication) context.getApplicationContext()).trackEventNoOp("Error", "LogInstallFailed", error.getClass().getSimpleName(), null);
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return auth.getVolleyHttpHeaders();
				}
			};
			nReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
			VolleyManager.getInstance(context).addToSydavelRequestQueue(nReq);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getInstallLink() {
		return installLink;
	}

	/**
	 * Verifies whether the right version of the required app is installed or not.
	 * If the app is not installed or installed but older version, forces the user to
	 * install the right version of the app and sets AppRechargeProvider's installing
	 * status to true
	 *
	 * If the app is already installed with the right version, checks if the install
	 * status was set to true and if so sets the installing status to false and
	 * records the analytics install event
	 * 
	 * @param activity used to start the install or update prompt
	 * @return true if the right version of the app is installed
	 */
	public boolean enforceAppAvailability(Activity activity) {
		StringBuilder promptVerb = new StringBuilder();
		
		// Check whether the right version of the app is installed or not
		boolean showInstallPrompt = false;
		// A missing app gets the install prompt and an outdated one gets the update prompt. A
		// current app clears any pending install flag, records completion and returns true.
		if (this.isInstalled()) {
			if(isInstalledButOlderVersion()) {
				promptVerb.append("update");
				showInstallPrompt = true;
			}
			else {
				// Specifically help AppRechargeProviders with InstallInProgress
				if(isInstallInProgress()) {
					// Completion is recorded once, because setInstallCompleted removes the flag
					// this check reads.
					setInstallCompleted();
				}	
			}
		} else {
			promptVerb.append("install");
			showInstallPrompt = true;
		}
		
		if (showInstallPrompt) {
			showInstallPrompt(activity, promptVerb.toString());
			// False tells the caller the app is not ready yet, since the user has been sent to the
			// install link instead.
			return false;
		}		
		return true;
	}
	
	public String getPoweredBy() {
		return getTitle() + " App";
	}

	public Context getContext() {
		return context;
	}

	public String getPackageName() {
		return packageName;
	}

	protected PackageInfo getPackageInfo() {
		// Only a successful lookup is cached. Once found, the same PackageInfo is reused for this
		// object's lifetime, so a version installed later is not re-read by this instance.
		if(packageInfo == null) {
			PackageManager pm = context.getPackageManager();
			try {
				packageInfo = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}
		}
		return packageInfo;
	}

	private String getInstallInProgKey() {
		// For a provider whose getName() is "x", the key is "x-ip"; provider names must differ to
		// keep their flags apart.
		return getName() + "-ip";
	}

	protected void showInstallPrompt(Activity activity, String promptVerb) {
		// The flag is set before leaving for the install link, so enforceAppAvailability can
		// record completion when the user returns with the right version.
		setInstallInProgress();
		Intent gPlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInstallLink()));
		activity.startActivity(gPlayIntent);
		Toast.makeText(context, context.getResources().getString(
				R.string.setup_recharge_app_message_desc, getTitle(), promptVerb), Toast.LENGTH_LONG).show();

		MyApplication application = (MyApplication) context.getApplicationContext();
		// Only the verbs install and update are tracked; any other verb shows the toast without an
		// analytics event.
		if (promptVerb.equals("install")) {
			application.trackEvent("Recharge", "InstallAttempt", getTitle(), null);
		} else if (promptVerb.equals("update")) {
			application.trackEvent("Recharge", "UpdateAttempt", getTitle(), null);
		}
	}

}
