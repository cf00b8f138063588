/*
 * Hands a mobile recharge to an external app, sending operator and circle codes looked up in two
 * Properties tables. The tables are loaded from remote config when the object is built. Operator
 * lookups go through getNormalizedServiceName, so that some operators get circle-specific keys.
 * The support check and both intent builders must use that same key to stay consistent.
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

public class NikiAppRechargeProvider extends AppRechargeProvider {
    private Properties serviceMap = new Properties();
    private Properties circleMap = new Properties();

    public NikiAppRechargeProvider(Context context, String name, String title, int logoImageId, String pkgName, int minVersion, String marketLink) {
        super(context, name, title, logoImageId, pkgName, minVersion, marketLink);

        // If reading throws IOException it is ignored and the maps stay as loaded so far; missing
        // keys then make isRechargeSupported return false.
        try {
            serviceMap.load(new StringReader(FirebaseRemoteConfig.getInstance().getString("niki_service_map")));
            circleMap.load(new StringReader(FirebaseRemoteConfig.getInstance().getString("niki_circle_map")));
        } catch (IOException e) {}
    }

    /**
     * Supplies an empty package name and a minimum version of 0 to the base class.
     */
    public static NikiAppRechargeProvider newInstance(Context context) {
        return new NikiAppRechargeProvider(
                context,
                "niki",
                "Niki",
                R.drawable.niki_logo,
                "",
                0,
                AppConstants.getNikiMarketLink(context, null, null, null, null)
        );
    }

    @Override
    public boolean isRechargeSupported(ServiceEnum service, CircleEnum circle, String rechargeType) {
        // Uses the same normalized operator key as the intent builders, so a supported operator
        // always has an operator code to send.
        return serviceMap.containsKey(getNormalizedServiceName(service, circle))
                && circleMap.containsKey(circle.name());
    }

    @Override
    public Intent getRechargeIntent(String number, ServiceEnum service, CircleEnum circle, Double price, String rechargeType) {
        Intent intent = new Intent("");
        intent.putExtra("referralSource", "RechargeHub");
        intent.putExtra("mobileNumber", number);
        // The amount is sent as an int, truncated, so 99.99 becomes 99.
        intent.putExtra("amount", price.intValue());
        intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(service, circle)));
        intent.putExtra("circle", circleMap.getProperty(circle.name()));

        // A top-up type maps to "topup" and any other non-null type to "special"; a null type adds
        // no rechargeType extra.
        if (rechargeType != null) {
            if (new RechargeTypeHelper(rechargeType).isTopup()) {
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
    public Intent getGenericIntent(Context context, ServiceEnum service, CircleEnum circle) {
        // Carries the referral source, operator and circle like getRechargeIntent, but no number
        // or amount.
        Intent intent = new Intent("");
        intent.putExtra("referralSource", "RechargeHub");
        intent.putExtra("operator", serviceMap.getProperty(getNormalizedServiceName(service, circle)));
        intent.putExtra("circle", circleMap.getProperty(circle.name()));
        return intent;
    }

    /**
     * Only MTNL in any circle, and Indicom in Delhi, get a circle suffix. For example, MTNL in
     * Delhi gives "MTNL_Delhi", Indicom in Delhi gives "Indicom_Delhi", and Indicom in any other
     * circle gives plain "Indicom".
     */
    private String getNormalizedServiceName(ServiceEnum service, CircleEnum circle) {
        if (service == ServiceEnum.MTNL) {
            // MTNL keys carry the circle name
            return (service.name() + "_" + circle.name());
        } else if (service == ServiceEnum.Indicom && circle == CircleEnum.Delhi) {
            return (service.name() + "_" + circle.name());
        }
        return service.name();
    }
}
