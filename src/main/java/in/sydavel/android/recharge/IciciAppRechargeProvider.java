/*
 * Provider treated as always available. It overrides the install and version checks so that the
 * base class's enforceAppAvailability returns true without prompting. The install-tracking methods
 * do nothing, and every intent and the install link are null.
 */
package in.sydavel.android.recharge;

import android.content.Context;
import android.content.Intent;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;

public class IciciAppRechargeProvider extends AppRechargeProvider {

	public IciciAppRechargeProvider(Context context, String name, String title, int dispPicRes, String packageName, int versionCode, String installLink) {
		super(context, name, title, dispPicRes, packageName, versionCode, installLink);
	}

	public static IciciAppRechargeProvider newInstance(Context context) {
		// Passes version 0 and no install link, because the overridden checks never reach the
		// install prompt.
		return new IciciAppRechargeProvider(context,
				"icici",
				"ICICI Mobile Banking (Beta)",
				R.drawable.icici_bank_logo,
				"com.icici.sms",
				0, null);
	}

	/**
	 * Callers get null from all three intent methods and must handle it.
	 */
	@Override
	public Intent getRechargeIntent(String mobileNumber, ServiceEnum service, CircleEnum circle, Double rechargeAmt, String rechargeType) {
		return null;
	}

	@Override
	public Intent getSupportIntent(Context context) {
		return null;
	}

	@Override
	public Intent getGenericIntent(Context context, ServiceEnum service, CircleEnum circle) {
		return null;
	}

	@Override
	public boolean isInstalled() {
		return true;
	}

	@Override
	public boolean isInstalledButOlderVersion() {
		return false;
	}

	@Override
	public void setInstallInProgress() {

	}

	@Override
	public boolean isInstallInProgress() {
		return false;
	}

	@Override
	public void setInstallCompleted() {

	}

	@Override
	public String getInstallLink() {
		return null;
	}

	@Override
	public String getPoweredBy() {
		return getTitle();
	}

}
