/*
 * Stores the plan list from the init reply in the tariff content provider, records cache metadata
 * for it and saves the selected circle and service to preferences.
 */
package in.sydavel.android.ui.onboarding;

import android.content.ContentValues;

import in.sydavel.android.data.model.CacheControl;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.util.JsonProductUtil;
import in.sydavel.android.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class IntroSavePlansUtil {
    public static void savePlans(IntroActivity activity, JSONArray productArray) {
        String products = productArray != null ? productArray.toString() : null;
        ServiceEnum service = null;
        CircleEnum circleEnum = null;
        ContentValues[] productsCv = null;
        try {
            // A parse failure is swallowed and leaves productsCv null, which leads to the fallback
            // branch below.
            if (products != null) productsCv = JsonProductUtil.getContentValues(products);
        } catch (JSONException e) {
        }
        if (productsCv != null && productsCv.length > 0) {
            // The first row's service and circle decide which existing rows are deleted before the
            // new rows are bulk-inserted, so this replaces the data for that circle/service pair.
            service = ServiceEnum.valueOf
                    (productsCv[0].getAsString(TariffContent.DbProduct.Columns.SERVICE.getName()));
            circleEnum = CircleEnum.valueOf
                    (productsCv[0].getAsString(TariffContent.DbProduct.Columns.CIRCLE.getName()));
            activity.getContentResolver().delete(TariffContent.DbProduct.CONTENT_URI,
                    "circle = ? AND service = ?", new String[] {circleEnum.name(), service.name()});
            activity.getContentResolver().bulkInsert(TariffContent.DbProduct.CONTENT_URI, productsCv);
        }
        if (service != null && circleEnum != null) {
            CacheControl cacheControl = CacheControl.getInstance(activity, circleEnum, service);
            cacheControl.lastModified = "Fri, 1 Jan 2016 00:00:00 GMT";
            cacheControl.lastRefreshed = System.currentTimeMillis();
            // These fixed cache values are written before updateAndPrune persists them.
            cacheControl.maxAge = 600;
            cacheControl.updateAndPrune(activity);
        } else {
            // A null, empty or unparsable plan list saves these fixed defaults without touching
            // the provider or the cache metadata.
            service = ServiceEnum.Airtel;
            circleEnum = CircleEnum.AndhraPradesh;
        }
        PrefsHelper.savePrefs(activity, circleEnum, service);
    }
}
