/*
 * Robolectric tests for the recharge options screen reached from a plan page's Recharge button.
 * The screen lists partners in three rows, paytm, freecharge and sydavel, plus a footer. It shows
 * each partner's offers, blocks partners that cannot serve the user's circle, and either returns
 * the chosen partner or opens a store page for one that is not installed. openFromPlan stores the
 * user's circle and an Airtel plan cache, then opens the plan and clicks Recharge. It lays out the
 * list and waits for the background offer task. The cache's freshness decides whether offers are
 * shown.
 */
package in.sydavel.android.ui.rechargeoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CacheControl;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.PartnerRechargeTest;
import in.sydavel.android.ui.ProductDetailActivity;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.PartnerApps;
import standin.Servers;

/** The recharge options screen: partners of recharge_partner_config, their offers, blocked and missing ones. */
@RunWith(RobolectricTestRunner.class)
public class RechargeOptionsActivityTest extends AppTestCase {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Idling runs any main-thread work left over from application start.
        shadowOf(Looper.getMainLooper()).idle();
        // A random installation id per test keeps each test's server user record, and its install
        // log, apart from the others.
        Installation.setNewId(app, java.util.UUID.randomUUID().toString()); // as the init call gives it
    }

    @Test
    public void listsThePartnersWithTheirOffersAndReturnsTheChosenOne() throws Exception {
        // Only paytm is installed, so freecharge's row is marked to install.
        PartnerApps.install(app, "paytm");
        RechargeOptionsActivity options = openFromPlan(CircleEnum.Delhi, true);
        RecyclerView rows = options.findViewById(R.id.recyclerView);
        assertEquals("paytm, freecharge (to install), sydavel, footer", 4, rows.getChildCount());
        assertTrue(offerShown(rows.getChildAt(0)));
        assertFalse("the FreeCharge offer has ended", offerShown(rows.getChildAt(1)));
        assertEquals("sydavel's maps have Airtel and Delhi", View.GONE,
                rows.getChildAt(2).findViewById(R.id.blockIcon).getVisibility());

        // Choosing an installed partner finishes the screen with RESULT_OK and the partner's key
        // as an extra.
        rows.getChildAt(0).findViewById(R.id.rechargeOptionLayout).performClick();
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertEquals("paytm", shadowOf(options).getResultIntent().getStringExtra("in.sydavel.android.extras.rechargeOption"));
    }

    @Test
    public void offersNeedAFreshPlanCacheAndUnsupportedCirclesAreBlocked() throws Exception {
        PartnerApps.install(app, "paytm");
        // With lastRefreshed set to 0, paytm's offers are hidden, but paytm is still not blocked
        // in Delhi.
        RecyclerView stale = openFromPlan(CircleEnum.Delhi, false).findViewById(R.id.recyclerView);
        assertFalse(offerShown(stale.getChildAt(0)));
        assertEquals(View.GONE, stale.getChildAt(0).findViewById(R.id.blockIcon).getVisibility());

        // In Mumbai the paytm row at index 0 and the sydavel row at index 2 both show the block
        // icon.
        RecyclerView mumbai = openFromPlan(CircleEnum.Mumbai, true).findViewById(R.id.recyclerView);
        assertEquals("paytm_map has no Mumbai products", View.VISIBLE,
                mumbai.getChildAt(0).findViewById(R.id.blockIcon).getVisibility());
        assertEquals("sydavel_circle_map has no Mumbai", View.VISIBLE,
                mumbai.getChildAt(2).findViewById(R.id.blockIcon).getVisibility());
    }

    @Test
    public void partnerNotInstalledOpensItsStorePageAndLogsTheTry() throws Exception {
        // paytm is not installed here, so clicking its row must not return a result.
        RechargeOptionsActivity options = openFromPlan(CircleEnum.Delhi, true);
        RecyclerView rows = options.findViewById(R.id.recyclerView);
        rows.getChildAt(0).findViewById(R.id.rechargeOptionLayout).performClick();

        // The click starts an ACTION_VIEW intent whose data names paytm's package, and the screen
        // stays open.
        Intent store = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("net.one97.paytm"));
        assertFalse(options.isFinishing());
        String uid = Installation.id(app);
        // The install attempt reaches the api server asynchronously, so the test waits for the
        // user record to hold at least one install entry.
        PartnerRechargeTest.waitFor(() -> Servers.api().users().get(uid) != null
                && Servers.api().users().get(uid).getJSONArray("installs").length() > 0);
        JSONObject log = Servers.api().users().get(uid).getJSONArray("installs").getJSONObject(0);
        assertEquals("net.one97.paytm", log.getString("appName"));
        assertEquals("try", log.getString("status"));
        assertEquals("install", log.getString("action"));
    }

    /** The options screen as the plan page's Recharge button starts it, for a user in the circle. */
    private RechargeOptionsActivity openFromPlan(CircleEnum circle, boolean freshCache) throws Exception {
        // This saves the user's circle and operator, then writes the plan cache for that pair.
        // lastRefreshed is either now or 0, and maxAge is 600.
        PrefsHelper.savePrefs(app, circle, ServiceEnum.Airtel);
        CacheControl cache = CacheControl.getInstance(app, circle, ServiceEnum.Airtel);
        cache.lastModified = "Fri, 1 Jan 2016 00:00:00 GMT";
        cache.lastRefreshed = freshCache ? System.currentTimeMillis() : 0;
        cache.maxAge = 600;
        cache.updateAndPrune(app);
        // Opening the plan page and clicking Recharge produces the intent that starts the options
        // screen.
        ProductDetailActivity detail = PartnerRechargeTest.openPlan(app, circle.name(), null).get();
        detail.findViewById(R.id.rechargeButton).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        RechargeOptionsActivity options = Robolectric.buildActivity(RechargeOptionsActivity.class, intent).setup().get();
        // A RecyclerView lays out no rows until it is measured and laid out. Each poll measures it
        // with an unspecified spec of 0 and lays it out at 480 by 2000 before counting its
        // children.
        PartnerRechargeTest.waitFor(() -> {
            RecyclerView rows = options.findViewById(R.id.recyclerView);
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 2000);
            return rows.getChildCount() > 0;
        });
        // Ten rounds of idling and a 50 ms sleep give that task about half a second to post its
        // offers.
        for (int i = 0; i < 10; i++) { // the offers come from a background task
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return options;
    }

    /**
     * An offer counts as shown only when the row's inner promo list is visible and holds at least
     * one item.
     */
    private static boolean offerShown(View row) {
        RecyclerView promos = row.findViewById(R.id.recyclerView);
        return promos.getVisibility() == View.VISIBLE && promos.getAdapter().getItemCount() > 0;
    }
}
