package in.sydavel.android.recharge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeTypeHelper;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.dth.util.DthServiceEnum;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

public class PaytmAppRechargeProvider extends AppRechargeProvider {
    /**
     * Keys follow getProductIdKey, as service_circle or service_circle_type, and the values are
     * product ids placed into the deep link.
     */
    private Properties productIdMap = new Properties();

    public PaytmAppRechargeProvider(Context context, String name, String title, int logoImageId, String pkgName, int minVersion, String marketLink) {
        super(context, name, title, logoImageId, pkgName, minVersion, marketLink);

        // An IOException while loading is ignored, which leaves the map partly or wholly empty, so
        // isRechargeSupported returns false for missing keys.
        try {
            productIdMap.load(new StringReader(FirebaseRemoteConfig.getInstance().getString("paytm_map")));
        } catch (IOException e) {}
    }

    public static PaytmAppRechargeProvider newInstance(Context context) {
        return new PaytmAppRechargeProvider(
                context,
                "paytm",
                "Paytm",
                R.drawable.paytm_logo,
                "net.one97.paytm",
                37,
                AppConstants.getPaytmMarketLink(context, null, null, null, null)
        );
    }

    @Override
    public boolean isRechargeSupported(ServiceEnum service, CircleEnum circle, String rechargeType) {
        return productIdMap.containsKey(getProductIdKey(service, circle, rechargeType));
    }

    @Override
    public Intent getRechargeIntent(String number, ServiceEnum service, CircleEnum circle, Double price, String rechargeType) {
        Intent intent;

        // The installed version code decides the format: 66 or above uses the deep link, and
        // anything lower uses the component intent.
        if (getPackageInfo().versionCode >= 66) {
            String productId = productIdMap.getProperty(getProductIdKey(service, circle, rechargeType));

            intent = new Intent(Intent.ACTION_VIEW);
            // The "$" characters are literal text inside the URL. For example, a price of 199.5 is
            // truncated to "199" before formatting, and a missing product id prints as the text
            // null.
            intent.setData(Uri.parse(String.format(
                    "paytmmp://mobile_prepaid?url=https://catalog.paytm.com/v1/mobile/mobile-prepaid/17" + "$utm_source=RechargeHub" + "$utm_medium=android" + "$recharge_number=%s" + "$price=%s" + "$product_id=%s",
                    number,
                    Integer.toString(price.intValue()),
                    productId
            )));
        } else {
            // The older app path sends no product id, and the amount goes as a String rather than
            // an int.
            intent = new Intent();
            intent.setComponent(new ComponentName("net.one97.paytm", "net.one97.paytm.AJRJarvisSplash"));
            intent.putExtra("referralSource", "RechargeHub");
            intent.putExtra("mobileNumber", number);
            intent.putExtra("amount", Integer.toString(price.intValue()));

            // A null rechargeType adds no rechargeType extra; otherwise the type is mapped to one
            // of two fixed labels.
            if (rechargeType != null) {
                if (new RechargeTypeHelper(rechargeType).isTopup()) {
                    intent.putExtra("rechargeType", "Talktime Topup");
                } else {
                    intent.putExtra("rechargeType", "Special Recharge");
                }
            }
        }

        return intent;
    }

    /**
     * Each known DTH operator has a fixed product id; any other value gets an empty id. The price
     * is truncated to whole units, as in the mobile path.
     */
    public Intent getDthRechargeIntent(DthServiceEnum dthService, String number, Double price) {
        String productId;

        switch (dthService) {
            case DishTv:
                productId = "968";
                break;
            case SunDirect:
                productId = "970";
                break;
            case RelianceDigitalTv:
                productId = "969";
                break;
            case TataSky:
                productId = "967";
                break;
            case AirtelDigitalTv:
                productId = "972";
                break;
            case VideoconD2H:
                productId = "971";
                break;
            default:
                productId = "";
                break;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(
                "paytmmp://dth?url=https://catalog.paytm.com/v1/mobile/DTH/18" + "$utm_source=RechargeHub" + "$utm_medium=android" + "$recharge_number=%s" + "$price=%s" + "$product_id=%s",
                number,
                Integer.toString(price.intValue()),
                productId
        )));

        return intent;
    }

    /**
     * Returns true only when the base availability check passes and a sample DTH deep link
     * resolves to an activity. If the app is present but cannot open the link, an install prompt
     * with "update" is shown and false is returned.
     */
    public boolean enforceAppAvailabilityForDth(Activity activity) {
        boolean result = false;
        if (super.enforceAppAvailability(activity)) {

            // Resolution matches the intent's action and data, so a placeholder number and a price
            // of 1 are enough to probe it.
            if (getDthRechargeIntent(DthServiceEnum.AirtelDigitalTv, "some-id", (double)1).resolveActivity(getContext().getPackageManager()) != null) {
                result = true;
            } else {
                super.showInstallPrompt(activity, "update");
            }
        }

        return result;
    }

    @Override
    public Intent getSupportIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("net.one97.paytm");
    }

    @Override
    public Intent getGenericIntent(Context context, ServiceEnum service, CircleEnum circle) {
        Intent intent;

        // Uses the same version gate as getRechargeIntent; the deep link is built with the number,
        // price and product id all empty.
        if (getPackageInfo().versionCode >= 66) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format(
                    "paytmmp://mobile_prepaid?url=https://catalog.paytm.com/v1/mobile/mobile-prepaid/17" + "$utm_source=RechargeHub" + "$utm_medium=android" + "$recharge_number=%s" + "$price=%s" + "$product_id=%s",
                    "",
                    "",
                    ""
            )));
        } else {
            intent = new Intent();
            intent.setComponent(new ComponentName("net.one97.paytm", "net.one97.paytm.AJRJarvisSplash"));
            intent.putExtra("referralSource", "RechargeHub");
        }

        return intent;
    }

    /**
     * rechargeType is lowercased with Locale.US, so the device locale cannot change the key. For
     * example, MTNL, Delhi and "Topup" give "MTNL_Delhi_topup", and a null type gives
     * "MTNL_Delhi".
     */
    private String getProductIdKey(ServiceEnum service, CircleEnum circle, String rechargeType) {
        if (rechargeType != null) {
            return service.name() + "_" + circle.name() + "_" + rechargeType.toLowerCase(Locale.US);
        }

        return service.name() + "_" + circle.name();
    }
}
