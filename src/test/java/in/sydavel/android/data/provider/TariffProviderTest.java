/*
 * Tests turning a JSON plan list into ContentValues with JsonProductUtil, then storing and
 * querying the rows through TariffProvider at DbProduct.CONTENT_URI. The fixture holds four plans,
 * two of which share a circle and a service, so a filtered query sorted by price has a known
 * order. A plan without a price must raise JSONException, and an empty list yields null rather
 * than an empty array.
 */
package in.sydavel.android.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import in.sydavel.android.data.provider.TariffContent.DbProduct;
import in.sydavel.android.util.JsonProductUtil;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

/** Plans stored from the API's JSON through JsonProductUtil and the manifest's TariffProvider. */
@RunWith(RobolectricTestRunner.class)
public class TariffProviderTest extends AppTestCase {

    /**
     * Four plans. Only the 199 plan has validity and talktime fields, and the 49 plan shares its
     * circle and service. Each of the other two differs in one of those two keys.
     */
    private static final String PLANS = "["
            + "{\"service\":\"airtel\",\"circle\":\"karnataka\",\"price\":199,\"category\":\"Full Talktime\","
            + "\"validity\":\"28 days\",\"validityDays\":28,\"talktime\":199},"
            + "{\"service\":\"airtel\",\"circle\":\"karnataka\",\"price\":49,\"category\":\"Data\"},"
            + "{\"service\":\"airtel\",\"circle\":\"delhi\",\"price\":99,\"category\":\"Data\"},"
            + "{\"service\":\"jio\",\"circle\":\"karnataka\",\"price\":149,\"category\":\"Data\"}]";

    @Test
    public void storesPlansAndQueriesThemByCircleAndService() throws JSONException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues[] values = JsonProductUtil.getContentValues(PLANS);

        // bulkInsert returns the number of rows written: here 4, one per plan.
        assertEquals(4, resolver.bulkInsert(DbProduct.CONTENT_URI, values));

        // Filters on circle "karnataka" and service "airtel" and sorts by price ascending. Only
        // the 49 and 199 plans match, in that order.
        try (Cursor cursor = resolver.query(DbProduct.CONTENT_URI, DbProduct.PROJECTION,
                DbProduct.Columns.CIRCLE.getName() + "=? AND " + DbProduct.Columns.SERVICE.getName() + "=?",
                new String[] {"karnataka", "airtel"}, DbProduct.Columns.PRICE.getName())) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            // A delta of 0 requires the exact stored price.
            assertEquals(49, cursor.getDouble(DbProduct.Columns.PRICE.getIndex()), 0);
            cursor.moveToNext();
            // The second row is the 199 plan, which alone carries a category of "Full Talktime"
            // and 28 validity days.
            assertEquals("Full Talktime", cursor.getString(DbProduct.Columns.CATEGORY.getIndex()));
            assertEquals(28, cursor.getDouble(DbProduct.Columns.VALIDITY_DAYS.getIndex()), 0);
        }
    }

    @Test(expected = JSONException.class)
    public void planWithoutPriceIsRefused() throws JSONException {
        JsonProductUtil.getContentValues("[{\"service\":\"airtel\",\"circle\":\"delhi\"}]");
    }

    @Test
    public void emptyPlanListGivesNoRows() throws JSONException {
        assertNull(JsonProductUtil.getContentValues("[]"));
    }
}
