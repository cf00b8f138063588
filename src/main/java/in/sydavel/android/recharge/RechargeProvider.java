/*
 * Base class for recharge providers. It holds the name, title and logo resource id, and keeps a
 * usage counter for each provider in the app's private shared preferences, keyed by the provider
 * name.
 */
package in.sydavel.android.recharge;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class RechargeProvider {
    private String name;
    private String title;
    private int logoImageId;

    public RechargeProvider(String name, String title, int logoImageId) {
        this.name = name;
        this.title = title;
        this.logoImageId = logoImageId;
    }

    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.title;
    }

    public int getLogoImageId() {
        return this.logoImageId;
    }

    /**
     * Returns 0 for a provider that has never been counted.
     */
    public long getUsageCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return prefs.getLong(getUsageCountKey(), 0);
    }

    public void incrementUsageCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        long uc = prefs.getLong(getUsageCountKey(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getUsageCountKey(), uc + 1);
        // commit writes synchronously, so a getUsageCount call made afterwards reads the new
        // value.
        editor.commit();
    }

    /**
     * Counters are kept apart only while names are distinct; for example, "paytm" is stored under
     * "paytm-uc".
     */
    private String getUsageCountKey() {
        return getName() + "-uc";
    }
}
