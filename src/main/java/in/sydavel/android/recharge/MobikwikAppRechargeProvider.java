/*
 * Builds intents that hand a mobile recharge to the external app with package com.mobikwik_new.
 * Two Properties tables are loaded once in the constructor from remote-config strings. They map
 * ServiceEnum and CircleEnum names to the index values that app reads. The support check and both
 * intent builders read those same tables.
 */
package in.sydavel.android.recharge;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeTypeHelper;
import in.sydavel.android.data.model.ServiceEnum;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class MobikwikAppRechargeProvider extends AppRechargeProvider {
    /**
     * Keys are ServiceEnum names, and each value must parse as an integer for getRechargeIntent to
     * succeed.
     */
    private Properties serviceMap = new Properties();
    private Properties circleMap = new Properties();

    private MobikwikAppRechargeProvider(Context context, String name, String title, int logoImageId, String pkgName, int minVersion, String marketLink) {
        super(context, name, title, logoImageId, pkgName, minVersion, marketLink);

        // Each remote string is parsed in Properties key=value form. If reading throws IOException
        // the exception is dropped and the maps keep whatever was loaded, so missing keys make
        // isRechargeSupported return false.
        try {
            serviceMap.load(new StringReader(FirebaseRemoteConfig.getInstance().getString("mobikwik_service_map")));
            circleMap.load(new StringReader(FirebaseRemoteConfig.getInstance().getString("mobikwik_circle_map")));
        } catch (IOException e) {}
    }

    public static MobikwikAppRechargeProvider newInstance(Context context) {
        return new MobikwikAppRechargeProvider(
            context,
            "mobikwik",
            "Mobikwik",
            R.drawable.mobikwik_logo,
            "com.mobikwik_new",
            72,
                    "https://tracking.example/serve?action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID"
        );
    }

    @Override
    public boolean isRechargeSupported(ServiceEnum service, CircleEnum circle, String rechargeType) {
        // rechargeType plays no part here; support depends only on both enum names being present
        // as keys.
        return serviceMap.containsKey(service.name()) && circleMap.containsKey(circle.name());
    }

    @Override
    public Intent getRechargeIntent(String number, ServiceEnum service, CircleEnum circle, Double price, String rechargeType) {
        Intent intent = new Intent("com.mobikwik_new.RECHARGE");
        intent.putExtra("mobileNumber", number);
        // Integer.parseInt throws if the key is absent or its value is not numeric, so
        // isRechargeSupported should pass first.
        intent.putExtra("operatorIndex", Integer.parseInt(serviceMap.getProperty(service.name())));
        intent.putExtra("circleIndex", Integer.parseInt(circleMap.getProperty(circle.name())));
        // intValue truncates, so a price of 149.9 is sent as 149.
        intent.putExtra("amount", price.intValue());

        // With a null rechargeType no topup extra is added at all.
        if (rechargeType != null) {
            if (new RechargeTypeHelper(rechargeType).isTopup()) {
                intent.putExtra("topup", true);
            } else {
                intent.putExtra("topup", false);
            }
        }

        intent.putExtra("src", "rechargehub");

        return intent;
    }

    @Override
    public Intent getSupportIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.mobikwik_new");
    }

    @Override
    public Intent getGenericIntent(Context context, ServiceEnum service, CircleEnum circle) {
        Intent intent = new Intent("com.mobikwik_new.RECHARGE");
        // Here the indices are put as strings taken straight from the maps, and they are null when
        // the key is absent.
        intent.putExtra("operatorIndex", serviceMap.getProperty(service.name()));
        intent.putExtra("circleIndex", circleMap.getProperty(circle.name()));
        intent.putExtra("src", "rechargehub");

        return intent;
    }
}
