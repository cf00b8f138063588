/*
 * Recharge provider that launches another app, with operator and circle codes taken from two
 * Firebase Remote Config strings parsed into Properties at construction. isRechargeSupported
 * requires both the normalized service key and the circle name to be in those maps. The two intent
 * builders put the looked-up codes into extras, so a pair that fails the check yields null codes.
 * newInstance also sets a minimum app version for the base class's update check.
 */
package in.sydavel.android.recharge;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeTypeHelper;
import in.sydavel.android.data.model.ServiceEnum;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class FreechargeAppRechargeProvider extends AppRechargeProvider {

	/**
	 * Normalized service name to operator code; getNormalizedServiceName produces the keys for
	 * every lookup.
	 */
	private Properties serviceMap;
	private Properties circleMap;

	public FreechargeAppRechargeProvider(Context context, String name, String title, int dispPicRes, String packageName, int versionCode, String installLink) {
		super(context, name, title, dispPicRes, packageName, versionCode, installLink);
		serviceMap = new Properties();
		circleMap = new Properties();
		// An IOException is swallowed, and any map left unloaded makes isRechargeSupported false
		// for its keys.
		try {
			FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			String rawServiceMap = firebaseRemoteConfig.getString("freecharge_service_map");
			serviceMap.load(new StringReader(rawServiceMap));
			String rawCircleMap = firebaseRemoteConfig.getString("freecharge_circle_map");
			circleMap.load(new StringReader(rawCircleMap));
		} catch (IOException e) {
			// Ignore
		}
	}

	public static FreechargeAppRechargeProvider newInstance(Context context) {
		// The required version is 55, so an installed versionCode of 54 makes
		// enforceAppAvailability show the update prompt.
		return new FreechargeAppRechargeProvider(context,
				"freecharge",
				"FreeCharge",
				R.drawable.freecharge_logo,
				"com.freecharge.android",
				55,
				AppConstants.getFreechargeMarketLink(context, null, null, null, null));
	}

	@Override
	public boolean isRechargeSupported(ServiceEnum service, CircleEnum circle, String mobileNumber) {
		if (serviceMap.containsKey(getNormalizedServiceName(service, circle)) &&
				circleMap.containsKey(circle.name())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Intent getRechargeIntent(String mobileNumber, ServiceEnum service, CircleEnum circle, Double rechargeAmt, String rechargeType) {
		Intent intent = new Intent("com.freecharge.android.MainSplashActivity");
		intent.putExtra("referralSource", "Toppa");
		intent.putExtra("mobileNumber", mobileNumber);
		// Truncated to an int, so an amount of 149.5 is sent as 149.
		intent.putExtra("amount", rechargeAmt.intValue());
		intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(service, circle)));
		intent.putExtra("circle", circleMap.getProperty(circle.name()));
		// The extra is added only when a type is given; RechargeTypeHelper picks topup, and every
		// other type is sent as special.
		if (rechargeType != null) {
			RechargeTypeHelper rth = new RechargeTypeHelper(rechargeType);
			if (rth.isTopup()) {
				intent.putExtra("rechargeType", "topup");
			} else {
				intent.putExtra("rechargeType", "special");
			}
		}
		return intent;
	}

	@Override
	public Intent getSupportIntent(Context context) {
		// PackageManager returns null here when that package is not installed or has no launch
		// activity.
		return context.getPackageManager().getLaunchIntentForPackage("com.freecharge.android");
	}

	@Override
	public Intent getGenericIntent(Context context, ServiceEnum service, CircleEnum circle) {
		Intent intent = new Intent("com.freecharge.android.MainSplashActivity");
		intent.putExtra("referralSource", "Toppa");
		intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(service, circle)));
		intent.putExtra("circle", circleMap.getProperty(circle.name()));
		return intent;
	}

	/**
	 * Indicom in Delhi becomes Indicom_Delhi and Indicom elsewhere stays Indicom, while MTNL
	 * always carries its circle suffix.
	 */
	private String getNormalizedServiceName(ServiceEnum se, CircleEnum ce) {
		if (se == ServiceEnum.MTNL) {
			return se.name() + "_" + ce.name();
		} else if (se == ServiceEnum.Indicom && ce == CircleEnum.Delhi) {
			return se.name() + "_" + ce.name();
		} else {
			return se.name();
		}
	}
}
