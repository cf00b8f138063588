package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the partner recharge apps a user may have on the device (Paytm, FreeCharge,
 * MobiKwik) and for apps that take a shared text or image (WhatsApp, Gmail): installs an app's
 * package, at a current version, into Robolectric's package manager with one activity that takes
 * the app's recharge or share intent and its launcher intent, so the app sees it installed and its
 * intents resolve to it. Used by Start (-Dpartners=paytm,..., -Dshare=whatsapp,...) and by the tests.
 */
public final class PartnerApps {
    /** name, package, version code, activity, and the action (or "VIEW:" + scheme, "SEND:" + type) it takes. */
    private static final String[][] APPS = {
            {"paytm", "net.one97.paytm", "70", "net.one97.paytm.AJRJarvisSplash", "VIEW:paytmmp"},
            {"freecharge", "com.freecharge.android", "60", "com.freecharge.android.MainSplashActivity",
                    "com.freecharge.android.MainSplashActivity"},
            {"mobikwik", "com.mobikwik_new", "80", "com.mobikwik_new.RechargeActivity", "com.mobikwik_new.RECHARGE"},
            {"whatsapp", "com.whatsapp", "230", "com.whatsapp.ContactPicker", "SEND:*/*"},
            {"gmail", "com.google.android.gm", "650", "com.google.android.gm.ComposeActivityGmailExternal", "SEND:*/*"},
    };

    private PartnerApps() {
    }

    /** Installs the apps named (as in recharge_partner_config, or share apps); unknown names are refused. */
    public static void install(Context context, String... names) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (String name : names) {
            String[] app = find(name);
            PackageInfo info = new PackageInfo();
            info.packageName = app[1];
            info.versionCode = Integer.parseInt(app[2]);
            info.versionName = app[2] + ".0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[1];
            pm.installPackage(info);
            ComponentName activity = new ComponentName(app[1], app[3]);
            pm.addActivityIfNotPresent(activity);
            IntentFilter recharge = new IntentFilter();
            if (app[4].startsWith("VIEW:")) {
                recharge.addAction(Intent.ACTION_VIEW);
                recharge.addDataScheme(app[4].substring(5));
            } else if (app[4].startsWith("SEND:")) {
                recharge = IntentFilter.create(Intent.ACTION_SEND, app[4].substring(5));
            } else {
                recharge.addAction(app[4]);
            }
            recharge.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(activity, recharge);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(activity, launcher);
        }
    }

    private static String[] find(String name) {
        for (String[] app : APPS) {
            if (app[0].equals(name)) return app;
        }
        throw new IllegalArgumentException("no app stand-in named " + name);
    }
}
