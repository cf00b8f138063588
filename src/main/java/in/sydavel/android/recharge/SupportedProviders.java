/*
 * Creates recharge providers by name and returns them in display order. getProviders builds each
 * provider in the default sequence and splits them into installed, up-to-date apps and the rest.
 * It sorts the first group by descending stored usage count, then appends the rest in default
 * order.
 */
package in.sydavel.android.recharge;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SupportedProviders {
    private static final String LOG_TAG = "SupportedProviders";
    private static final boolean DEBUG = false;

    private static final ArrayList<String> DEFAULT_PROVIDER_SEQ = new ArrayList<>(Arrays.asList("paytm", "freecharge", "mobikwik", "airtel", "niki", "sydavel"));

    /**
     * Any name not listed here returns null; "icici" is accepted even though it is absent from
     * DEFAULT_PROVIDER_SEQ.
     */
    public static AppRechargeProvider newInstance(Context context, String rpName) {
        return rpName.equals("mobikwik") ? MobikwikAppRechargeProvider.newInstance(context)
                : rpName.equals("freecharge") ? FreechargeAppRechargeProvider.newInstance(context)
                : rpName.equals("paytm") ? PaytmAppRechargeProvider.newInstance(context)
                : rpName.equals("icici") ? IciciAppRechargeProvider.newInstance(context)
                : rpName.equals("airtel") ? AirtelAppRechargeProvider.newInstance(context)
                : rpName.equals("niki") ? NikiAppRechargeProvider.newInstance(context)
                : rpName.equals("sydavel") ? SydavelAppRechargeProvider.newInstance(context)
                : null;
    }

    public static AppRechargeProvider[] getProviders(final Context context) {
        List<AppRechargeProvider> seq = new ArrayList<>();
        List<AppRechargeProvider> notInstalled = new ArrayList<>();

        for (String rpName: DEFAULT_PROVIDER_SEQ) {
            AppRechargeProvider provider = newInstance(context, rpName);

            // A missing app and an installed app older than its minimum version are both treated
            // as not installed.
            if (!provider.isInstalled() || provider.isInstalledButOlderVersion()) {
                notInstalled.add(provider);
            } else {
                seq.add(provider);
            }
        }

        // Installed providers first, most used first
        Collections.sort(seq, new Comparator<AppRechargeProvider>() {
            @Override
            public int compare(AppRechargeProvider o1, AppRechargeProvider o2) {
                // Subtracting o1's count from o2's puts higher counts first; counts of 5 and 2
                // give 3, so the provider with 5 sorts earlier. Collections.sort is stable, so
                // equal counts keep the default order.
                return (int)(o2.getUsageCount(context) - o1.getUsageCount(context));
            }
        });

        // Providers that are not installed are not sorted by usage; they follow in default
        // sequence order.
        seq.addAll(notInstalled);

        return seq.toArray(new AppRechargeProvider[0]);
    }
}
