/*
 * Reads and writes the selected circle, service, sort option, widget flag, DTH service and DTH
 * region in one private SharedPreferences file. Each enum is stored by name() and restored with
 * valueOf. Every setter uses commit, so the value is written before the method returns. Getters
 * differ on a missing key: the DTH ones return null, sort and widget fall back to defaults, and
 * circle and service need savePrefs to have run first.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.model.SortOption;
import in.sydavel.android.ui.dth.newconnection.DthRegionEnum;
import in.sydavel.android.ui.dth.util.DthServiceEnum;

public class PrefsHelper {

    /**
     * Saves circle and service in one commit. Both must be non-null, because name() is called on
     * each.
     */
    public static void savePrefs(Context context, CircleEnum circle, ServiceEnum service) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("in.sydavel.android.extras.circle", circle.name());
        spe.putString("in.sydavel.android.extras.service", service.name());
        spe.commit();
    }

    /**
     * With no saved circle, getString returns null and CircleEnum.valueOf(null) throws
     * NullPointerException. A stored name that is no longer a constant throws
     * IllegalArgumentException.
     */
    public static CircleEnum getCircle(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        String circle = sp.getString("in.sydavel.android.extras.circle", null);
        return CircleEnum.valueOf(circle);
    }

    public static ServiceEnum getService(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        String service = sp.getString("in.sydavel.android.extras.service", null);
        return ServiceEnum.valueOf(service);
    }

    public static void saveSortOption(Context context, SortOption sortOption) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("so", sortOption.name());
        spe.commit();
    }

    public static SortOption getSortOption(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        // A missing key falls back to "RELEVANCE", which must stay a SortOption constant name or
        // valueOf throws.
        String sortOption = sp.getString("so", "RELEVANCE");
        return SortOption.valueOf(sortOption);
    }

    public static boolean isWidgetEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        return sp.getBoolean("widc", false);
    }

    public static void setWidgetEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("widc", enabled);
        spe.commit();
    }

    //dth
    public static void saveDthPrefs(Context context, DthServiceEnum service) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("pdths", service.name());
        spe.commit();
    }

    public static DthServiceEnum getDthService(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        String service = sp.getString("pdths", null);
        // Unlike getService, a missing DTH service returns null instead of throwing.
        return service!=null?DthServiceEnum.valueOf(service):null;
    }

    public static void saveDthRegion(Context context, DthRegionEnum region) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("pdthr", region.name());
        spe.commit();
    }

    public static DthRegionEnum getDthRegion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("in.sydavel.android.prefs", context.MODE_PRIVATE);
        String service = sp.getString("pdthr", null);
        return service!=null?DthRegionEnum.valueOf(service):null;
    }
}
