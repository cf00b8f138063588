/*
 * Recharge provider whose operator and circle codes come from two Firebase Remote Config strings,
 * parsed once into Properties in the constructor. isRechargeSupported accepts a service and circle
 * only when both keys are present. getRechargeIntent and getGenericIntent put the mapped codes
 * into Intent extras. All three build the service key with getNormalizedServiceName, so the
 * support check and the intents look up the same entry.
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

public class AirtelAppRechargeProvider extends AppRechargeProvider {

	/**
	 * Maps the normalized service name to an operator code, loaded from key=value lines in the
	 * remote string.
	 */
	private Properties serviceMap;
	/**
	 * Maps the circle enum name to a circle code, in the same format.
	 */
	private Properties circleMap;

	public AirtelAppRechargeProvider(Context context, String name, String title, int dispPicRes, String packageName, int versionCode, String installLink) {
		super(context, name, title, dispPicRes, packageName, versionCode, installLink);

		serviceMap = new Properties();
		circleMap = new Properties();
		// A read failure is ignored, leaving the maps empty or partly filled, so
		// isRechargeSupported answers false for any pair whose keys were not loaded.
		try {
			FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			String rawServiceMap = firebaseRemoteConfig.getString("airtel_service_map");
			serviceMap.load(new StringReader(rawServiceMap));
			String rawCircleMap = firebaseRemoteConfig.getString("airtel_circle_map");
			circleMap.load(new StringReader(rawCircleMap));
		} catch (IOException e) {
			// Ignore
		}
	}

	public static AirtelAppRechargeProvider newInstance(Context context) {
		// A minimum version of 0 means an installed copy with any non-negative versionCode passes
		// the base class's older-version check.
		return new AirtelAppRechargeProvider(context,
				"airtel",
				"Airtel",
				R.drawable.airtel_logo,
				"",
				0,
				AppConstants.getAirtelMarketLink(context, null, null, null, null));
	}

	@Override
	public boolean isRechargeSupported(ServiceEnum se, CircleEnum ce, String mobileNumber) {
		if (serviceMap.containsKey(getNormalizedServiceName(se, ce)) && circleMap.containsKey(ce.name())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Intent getRechargeIntent(String mobileNumber, ServiceEnum se, CircleEnum ce, Double rechargeAmt, String rechargeType) {
		Intent intent = new Intent("");
		intent.putExtra("referralSource", "Toppa");
		intent.putExtra("mobileNumber", mobileNumber);
		// The amount is truncated, not rounded: 99.9 is sent as 99.
		intent.putExtra("amount", rechargeAmt.intValue());
		intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(se, ce)));
		intent.putExtra("circle", circleMap.getProperty(ce.name()));
		// With no recharge type the extra is left out; otherwise RechargeTypeHelper chooses
		// between topup and special.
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
		return context.getPackageManager().getLaunchIntentForPackage("");
	}

	@Override
	public Intent getGenericIntent(Context context, ServiceEnum se, CircleEnum ce) {
		Intent intent = new Intent("");
		intent.putExtra("referralSource", "Toppa");
		intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(se, ce)));
		intent.putExtra("circle", circleMap.getProperty(ce.name()));
		return intent;
	}

	/**
	 * Only MTNL in every circle and Indicom in Delhi get a circle-specific key. For example, MTNL
	 * with Delhi gives MTNL_Delhi, and every other service uses its bare enum name.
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
