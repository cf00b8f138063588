/*
 * Exercises plan browsing in HomeActivity's pager, search through SearchableActivity, the detail
 * screen's dial and SMS actions, sharing through CustomChooserActivity, and the header-bidding
 * pick in ProductListFragment. Most tests start with home(), which saves a service and circle pair
 * and waits for the pager to hold more than one page. They then reach a tab with showTab() or a
 * plan with detail(), which looks the plan up in the content provider. Lists are compared through
 * prices() and texts(), which read the laid-out views, and waitFor() idles the main looper while
 * network answers arrive.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.provider.TariffContent.DbProduct;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.TelephonyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.AppTestCase;

/** Plans: browse by tab and sort, search, plan detail with its codes, share. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest extends AppTestCase {

    @Test
    public void browseTabsSortedByPriceWithoutAdsWhenNoneLoads() throws Exception {
        HomeActivity home = home("Airtel", "Delhi");
        ProductListFragment data = (ProductListFragment) showTab(home, "Data");
        // Before sorting, the tab lists the prices in the order 98, 49, 251.
        assertEquals(list("₹98", "₹49", "₹251"), prices(data.getListView()));
        // The pair's first plan asks for an ad slot at row 2 of this tab; no ad network loads one.
        assertEquals(2, home.getAdConfig("2g").get(0).getPosition());
        assertEquals(3, data.getListAdapter().getCount());

        // Opens the sort dialog from the menu and picks its third choice by position and id.
        shadowOf(home).clickMenuItem(R.id.action_sort);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 2, 2); // Relevance, Validity, Price
        // the sorted query answers from its worker thread
        waitFor(() -> prices(data.getListView()).equals(list("₹49", "₹98", "₹251")));
        // Sorted by price, the list has fast scroll on, and its section index is the same three
        // prices in ascending order.
        assertTrue(data.getListView().isFastScrollEnabled());
        assertEquals(list("₹49", "₹98", "₹251"),
                list((String[]) ((android.widget.SectionIndexer) data.getListAdapter()).getSections()));

        Fragment other = showTab(home, "Other");
        // The Other tab holds a nested set of tabs, whose titles are read in view order.
        assertEquals(list("Roaming", "Night", "ISD"), texts(other.getView().findViewById(R.id.sliding_tabs)));
    }

    @Test
    public void searchListsHitsThenNoneAndShowsAnError() throws Exception {
        pair("Vodafone", "Karnataka");
        ListView list = search("4G").findViewById(R.id.list);
        assertEquals(list("₹98", "₹49", "₹251"), prices(list));
        // Each hit shows its category label in capitals on its row.
        assertEquals("DATA", ((TextView) list.getChildAt(0).findViewById(R.id.category)).getText());

        // A query with no hits shows a single placeholder row.
        assertEquals(list("NO MATCHING RESULTS"), texts(search("xyz").findViewById(R.id.list)));

        // The API refuses a blank query: the error layout shows.
        SearchableActivity blank = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", " ")).setup().get();
        waitFor(() -> blank.findViewById(R.id.networkErrorLayout).getVisibility() == View.VISIBLE);
        assertEquals("Connection error.", ((TextView) blank.findViewById(R.id.networkError)).getText());

        // The stored search results stay out of the plan tabs.
        ProductListFragment data = (ProductListFragment) showTab(home("Vodafone", "Karnataka"), "Data");
        assertEquals(list("₹98", "₹49", "₹251"), prices(data.getListView()));
    }

    @Test
    public void detailDialsAndSendsCodesOnTheMatchingSimOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The telephony feature and SIM serial make the device report a SIM.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8991000000000000017");
        // Stores SIM details under the key SimInfo derives from that serial, tying the SIM to the
        // same service and circle as the plan opened below.
        app.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putString("st",
                "{\"" + SimInfo.getKey("8991000000000000017") + "\":{\"service\":\"Airtel\",\"circle\":\"Delhi\","
                        + "\"simOperator\":\"40410\",\"simOperatorName\":\"airtel\"}}").commit();
        // Both singletons are cleared, so they are rebuilt after the feature, serial and prefs
        // above are in place.
        for (Field f : new Field[] {TelephonyUtil.class.getDeclaredField("instance"),
                CompatTelephonyHelper.class.getDeclaredField("mCompatTelephonyManager")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        home("Airtel", "Delhi");

        ProductDetailActivity detail = detail("Airtel", "Delhi", 98);
        assertNotNull(find(detail.findViewById(R.id.activation), "*121*98#"));
        find(detail.findViewById(R.id.activation), "DIAL").performClick();
        // Dialing asks for confirmation first, and the positive button starts the call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The "#" in the code arrives percent-encoded in the tel: Uri.
        assertEquals(Uri.parse("tel:*121*98%23"), call.getData());

        find(detail.findViewById(R.id.deActivation), "SEND").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The SEND action on the deactivation code sends an SMS with the destination and text
        // checked here.
        assertEquals("121", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("STOP DATA98", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // A plan of another operator has no SIM to dial it from: its codes show without actions.
        home("Vodafone", "Delhi");
        ProductDetailActivity other = detail("Vodafone", "Delhi", 98);
        assertNotNull(find(other.findViewById(R.id.activation), "*144*98#"));
        assertNull(find(other.findViewById(R.id.activation), "DIAL"));
    }

    @Test
    public void shareOpensTheChooserWithTheConfiguredApps() throws Exception {
        home("Airtel", "Delhi");
        ProductDetailActivity detail = detail("Airtel", "Delhi", 98);
        detail.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The chooser intent carries the configured share list in order: one app package followed
        // by "*".
        assertEquals(list("com.whatsapp", "*"), chooser.getStringArrayListExtra("in.sydavel.extras.shareConfigList"));

        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registers one app that answers plain-text sends, so the picker grid has a first item to
        // click.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        CustomChooserActivity picker = Robolectric.buildActivity(CustomChooserActivity.class, chooser).setup().get();
        ((AdapterView<?>) picker.findViewById(R.id.gridView)).performItemClick(null, 0, 0);

        Intent sent = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        // The share goes out as a PNG image with the text attached.
        assertEquals("image/png", sent.getType());
        // The attached image comes through a content Uri whose authority is "sydavel".
        assertEquals("sydavel", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The text opens with the plan's price, service, circle and validity.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Rs.98, Airtel, Delhi\nValidity: 28 days"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.comparehub.example/plan/pm-air-dl-98"));
    }

    @Test
    public void headerBiddingStartsEachPickFromZero() throws Exception {
        java.util.Map<String, Object> defaults = new java.util.HashMap<>();
        // The default remote config maps the keys "30" and "70" to two ad networks.
        defaults.put("ads_header_bidding_json", "{\"30\":\"inmobi\",\"70\":\"appnext\"}");
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
        ProductListFragment fragment = new ProductListFragment() {
            @Override
            public double getRandomNumber() {
                return 0.5;
            }
        };
        // The method is private, so reflection reaches it. Two calls on the same fragment must
        // both give the "70" entry, which shows that a pick does not depend on an earlier one.
        Method pick = ProductListFragment.class.getDeclaredMethod("doHeaderBiddingAndPlaceAds");
        pick.setAccessible(true);
        assertEquals("appnext", pick.invoke(fragment));
        assertEquals("appnext", pick.invoke(fragment));
    }

    /* helpers */

    private static void pair(String service, String circle) {
        // Writes two boolean prefs and then the pair; CircleEnum.valueOf and ServiceEnum.valueOf
        // throw IllegalArgumentException for a name that is not a constant.
        Context app = RuntimeEnvironment.getApplication();
        SharedPref.write(app, "aic", true);
        SharedPref.write(app, "nuic", true);
        PrefsHelper.savePrefs(app, CircleEnum.valueOf(circle), ServiceEnum.valueOf(service));
    }

    /** The home screen of a pair, once its stale plans came from the API and the tabs are built. */
    private static HomeActivity home(String service, String circle) throws Exception {
        pair(service, circle);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.viewpager);
        // A count above one means plan tabs were added after the first page.
        waitFor(() -> pager.getAdapter().getCount() > 1);
        return home;
    }

    /** The search screen as a search intent starts it, once its list is shown. */
    private static SearchableActivity search(String query) throws Exception {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", query)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Waits for both an adapter and at least one laid-out row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    private static Fragment showTab(HomeActivity home, String title) throws Exception {
        ViewPager pager = home.findViewById(R.id.viewpager);
        // Selects each page whose title matches, so with duplicate titles the last one stays
        // selected.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i, false);
        }
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The shown tab is the fragment whose view sits directly in the pager and whose
            // user-visible hint is set, and list tabs are also waited on until their adapter is
            // set.
            if (f.getView() != null && f.getView().getParent() == pager && f.getUserVisibleHint()) {
                waitFor(() -> !(f instanceof ProductListFragment) || ((ProductListFragment) f).getListAdapter() != null);
                return f;
            }
        }
        // Reached when no attached fragment matched, for example an unknown title.
        throw new AssertionError("no tab " + title);
    }

    private static ProductDetailActivity detail(String service, String circle, int price) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int id;
        // Selection arguments are strings, so the price is passed as text, e.g. 98 as "98".
        try (Cursor c = app.getContentResolver().query(DbProduct.CONTENT_URI, DbProduct.PROJECTION,
                "service=? AND circle=? AND price=?", new String[] {service, circle, "" + price}, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 of the projection is read as the product id.
            id = c.getInt(0);
        }
        Intent intent = new Intent().putExtra("in.sydavel.android.extras.productId", id);
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The detail screen loads its product asynchronously, so the test waits until the field is
        // set.
        waitFor(() -> detail.product != null);
        return detail;
    }

    private static List<String> prices(ListView list) {
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView price = list.getChildAt(i).findViewById(R.id.price);
            // Rows without a price view are skipped, so only plan rows are listed.
            if (price != null) prices.add(price.getText().toString());
        }
        return prices;
    }

    /** Texts of the visible text views under a view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree; empty texts are skipped, and children are
        // walked depth-first.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, so the
        // loop keeps only a visible view with exactly this text, or returns null.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().equals(text)) return v;
        }
        return null;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> list = new ArrayList<>();
        // Returns a mutable ArrayList, which compares equal to any list holding the same items in
        // the same order.
        Collections.addAll(list, items);
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (network answers come from loopback stand-ins). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks after each idle and returns as soon as the condition holds, giving up after 100
        // rounds of 50 ms.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
