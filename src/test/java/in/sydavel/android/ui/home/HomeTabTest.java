/*
 * Robolectric tests of the home tab for a user whose onboarding flags are set and whose circle and
 * operator are saved. home() waits for the remote config flag and then for the banners to show, so
 * tests only touch the screen once config-driven content is in place. Service tiles open the
 * recharge screen on the right tab or a web page with postpaid plans. Banners, the promo code and
 * the movie lists come from config, and the ad container stays empty. waitUntil advances the main
 * looper's clock in steps so delayed posts can run.
 */
package in.sydavel.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.home.new_flixjini.MovieDetailsPage;
import in.sydavel.android.ui.rechargenow.RechargeNowActivity;
import in.sydavel.android.ui.rechargenow.RechargeNowActivityTest;
import in.sydavel.android.util.PrefsHelper;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

/** The home tab of an onboarded user: tiles, banners, partner offers, movies and the ad slot. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest extends AppTestCase {

    private Activity home() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so these flags are in place before the activity reads
        // them.
        context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("aic", true).putBoolean("nuic", true).commit();
        // The saved circle and operator are what the home tab and the recharge screen read.
        PrefsHelper.savePrefs(context, CircleEnum.Delhi, ServiceEnum.Airtel);
        // the start's remote config fetch completes before the user reaches the home screen
        waitUntil(() -> FirebaseRemoteConfig.getInstance().getBoolean("home_banner_enabled"));
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The banners show only after the config-driven content is bound, which is taken as the
        // signal that the screen is ready.
        waitUntil(() -> home.findViewById(R.id.campaignsFragment).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Opens a row of the home tab's service tiles and taps one of its tiles. */
    private static void tapTile(Activity home, int rowId, int tileId) {
        GridView row = home.findViewById(rowId);
        // Clicks the row's first cell (position 0, id 0) to open that row's tiles.
        row.performItemClick(row.getChildAt(0), 0, 0);
        home.findViewById(tileId).performClick();
    }

    @Test
    public void tilesOpenRechargeNowAndThePostpaidPage() throws Exception {
        Activity home = home();
        tapTile(home, R.id.home_tab_custom_grid_view_row_1, R.id.mobile_recharge);
        Intent recharge = shadowOf(home).getNextStartedActivity();
        assertEquals(RechargeNowActivity.class.getName(), recharge.getComponent().getClassName());
        // selectedTab is a static field set when the tile is tapped, so it is read straight off
        // the class.
        assertEquals("mobile", RechargeNowActivity.selectedTab);

        home.findViewById(R.id.mobile_postpaid).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("in.sydavel.bundle.url");
        // The postpaid page URL is really fetched, and its HTML must name both expected plans.
        // This needs the host to be reachable.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), "UTF-8");
            assertTrue(html.contains("Airtel 499") && html.contains("Vodafone 399"));
        }
    }

    @Test
    public void electricityTileOpensItsTabAndTheBillReachesThePaymentScreen() throws Exception {
        Activity home = home();
        tapTile(home, R.id.home_tab_custom_grid_view_row_2, R.id.utilities_electricity);
        // Signing in before the recharge screen is built lets the bill go straight to payment.
        RechargeNowActivityTest.signIn();
        // Built from the intent the tile started, so it opens on the electricity tab.
        Activity now = Robolectric.buildActivity(RechargeNowActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the operator spinner has selected the expected biller.
        waitUntil(() -> "BSES Rajdhani".equals(((Spinner) now.findViewById(R.id.recharge_operator)).getSelectedItem()));
        ((TextView) now.findViewById(R.id.recharge_number)).setText("123456789");
        ((TextView) now.findViewById(R.id.recharge_amount)).setText("1500");
        // The first click only shows the biller's notice in the error text. The second click below
        // sends the same bill to payment.
        now.findViewById(R.id.recharge_button).performClick();
        // the biller's notice comes first, then the same bill goes through
        waitUntil(() -> ((TextView) now.findViewById(R.id.recharge_error)).getText().toString().startsWith("Bill payments"));
        now.findViewById(R.id.recharge_button).performClick();
        // The header joins the biller, "Electricity" and the number.
        assertEquals("Recharging BSES Rajdhani Electricity 123456789", RechargeNowActivityTest.paymentHeader(now));
    }

    @Test
    public void offersBannersAndMoviesShowFromConfigAndTheAdSlotStaysHidden() throws Exception {
        Activity home = home();
        ViewPager banners = home.findViewById(R.id.campaignsFragment).findViewById(R.id.pager);
        // Two banner pages are expected; the promo code comes from config.
        assertEquals(2, banners.getAdapter().getCount());
        TextView promo = home.findViewById(R.id.promoCode);
        assertEquals("PLAN15", promo.getText().toString());
        assertEquals("no ad placed", 0, ((ViewGroup) home.findViewById(R.id.fb_banner_container)).getChildCount());

        ListView movies = home.findViewById(R.id.my_custom_list_view);
        ListView streams = home.findViewById(R.id.my_custom_list_view_2);
        // the second entry of each list has no language, and the third still shows after it
        assertEquals(3, movies.getAdapter().getCount());
        assertEquals(3, streams.getAdapter().getCount());
        // Tapping the first movie opens its details page, with the movie's name passed as an
        // extra.
        movies.performItemClick(movies.getChildAt(0), 0, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieDetailsPage.class.getName(), details.getComponent().getClassName());
        assertEquals("The long monsoon", details.getStringExtra("MOVIE_NAME"));
    }

    /**
     * Polls up to 100 rounds. Each round advances the main looper 100 ms and sleeps 20 ms so
     * background threads can progress, giving about 10 s of app time. It then asserts the
     * condition once more, failing with "timed out".
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // time passes for the app's delayed posts (Volley hands images over after a short delay)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
