/*
 * Covers recharging a stored plan from ProductDetailActivity. openPlan inserts one plan through
 * the content provider, opens its page, and can feed back a provider as the recharge options
 * screen would; type() then fills in the mobile number and presses the recharge button. When a
 * partner app is installed through PartnerApps, a valid number raises a disclaimer. Accepting it
 * starts the partner app and makes the app log the recharge on Servers.api(), which lastRecharge
 * reads back. Other tests cover a ticked disclaimer not showing again, a provider choice arriving
 * while the page is recreated, and the in-app path that first requires sign-in.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.provider.TariffContent.DbProduct;
import in.sydavel.android.ui.rechargenow.LoginActivity;
import in.sydavel.android.ui.rechargenow.RechargeNowActivityTest;
import in.sydavel.android.ui.rechargeoptions.RechargeOptionsActivity;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.JsonProductUtil;
import in.sydavel.android.util.PrefsHelper;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppTestCase;
import standin.PartnerApps;
import standin.Servers;

/** A plan recharged through a partner app: RechargeFragment on the plan's page, the log, the page after. */
@RunWith(RobolectricTestRunner.class)
public class PartnerRechargeTest extends AppTestCase {
    /**
     * Set in setUp before each test; every helper here takes it as a parameter rather than reading
     * RuntimeEnvironment again.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // the remote config fetched at the start is active
        // openPlan stores its plan under this same service, and every test passes this circle.
        PrefsHelper.savePrefs(app, CircleEnum.Delhi, ServiceEnum.Airtel);
        Installation.setNewId(app, java.util.UUID.randomUUID().toString()); // as the init call gives it
    }

    @Test
    public void rechargesThroughThePartnerAppLogsItAndShowsTheNextSteps() throws Exception {
        // Makes the partner app resolvable, so the started intent can be matched to its package
        // below.
        PartnerApps.install(app, "paytm");
        ActivityController<ProductDetailActivity> page = openPlan(app, "Delhi", "paytm");
        ProductDetailActivity detail = page.get();

        // A five-digit number fails validation on the field itself, and no dialog is shown.
        type(detail, "98765");
        assertEquals("Please enter valid 10 digit mobile number",
                String.valueOf(((TextView) detail.findViewById(R.id.mobileNumber)).getError()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(detail, "9876543210");
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment & Recharge will be processed by Paytm App",
                ((TextView) disclaimer.findViewById(R.id.disclaimerText)).getText().toString());
        // The checkbox is ticked before accepting; the next test relies on that tick to skip the
        // dialog afterwards.
        disclaimer.findViewById(R.id.checkbox).performClick();
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent paytm = shadowOf(detail).getNextStartedActivity();
        assertEquals("net.one97.paytm", app.getPackageManager().resolveActivity(paytm, 0).activityInfo.packageName);
        // The intent's data must carry the typed number and the price of 98 that openPlan stored.
        assertTrue(paytm.getDataString(), paytm.getDataString().contains("$recharge_number=9876543210$price=98$product_id=1103"));
        JSONObject log = lastRecharge(app);
        assertEquals("paytm", log.getString("rechargeProvider"));
        // rechargeType and pmid are the "special" and "pm-98" values from the plan JSON in
        // openPlan.
        assertEquals("special", log.getString("rechargeType"));
        assertEquals("pm-98", log.getString("pmid"));

        // Pausing and resuming stands for returning from the partner app, after which the page
        // shows its post-recharge title.
        page.pause().resume(); // back from Paytm
        assertEquals("Thank you for recharging with Paytm",
                ((TextView) detail.findViewById(R.id.postRechargeTitle)).getText().toString());
    }

    @Test
    public void tickedDisclaimerIsNotShownAgain() throws Exception {
        PartnerApps.install(app, "paytm");
        ProductDetailActivity detail = openPlan(app, "Delhi", "paytm").get();
        type(detail, "9876543210");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.findViewById(R.id.checkbox).performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(detail).getNextStartedActivity());

        type(detail, "9876543211");
        // The latest dialog is still the first one, so no new disclaimer was shown for the second
        // number.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().contains("recharge_number=9876543211"));
    }

    @Test
    public void aProviderChosenWhileThePageWasRecreatedOpensTheInput() throws Exception {
        PartnerApps.install(app, "paytm");
        ActivityController<ProductDetailActivity> page = openPlan(app, "Delhi", null);
        page.get().findViewById(R.id.rechargeButton).performClick();
        // The options screen is started for a result, and its request code is kept so the result
        // can be delivered to the recreated page.
        ShadowActivity.IntentForResult options = shadowOf(page.get()).getNextStartedActivityForResult();
        Bundle saved = new Bundle();
        page.pause().saveInstanceState(saved).stop().destroy(); // e.g. turned while the options show

        // Rebuilds the page from the same intent and saved state, stopping just before resume.
        ActivityController<ProductDetailActivity> again = Robolectric.buildActivity(ProductDetailActivity.class,
                page.getIntent()).create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The result is delivered before resume, the order Android uses when returning to a
        // recreated activity.
        shadowOf(again.get()).callOnActivityResult(options.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("in.sydavel.android.extras.rechargeOption", "paytm"));
        again.resume().visible();
        // The number input appears only once the page has handled the choice, so the test waits
        // for it.
        waitFor(() -> again.get().findViewById(R.id.mobileNumber) != null);
        type(again.get(), "9876543210");
        assertEquals("Payment & Recharge will be processed by Paytm App", ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(R.id.disclaimerText)).getText().toString());
    }

    @Test
    public void inAppRechargeGoesOnAfterSignIn() throws Exception {
        // Writes "rd" as false with commit, so the value is in place before the page is built.
        app.getSharedPreferences("in.sydavel.android.prefs", 0).edit().putBoolean("rd", false).commit();
        ProductDetailActivity detail = openPlan(app, "Delhi", "sydavel").get();
        type(detail, "9876543210");
        // Without a token, the in-app path starts LoginActivity instead of recharging.
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The token is stored before the result comes back, as a completed login would leave it.
        app.getSharedPreferences("in.sydavel.android.prefs", 0).edit().putString("token", "standin-token-asha").commit();
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, new Intent());
        JSONObject log = lastRecharge(app);
        assertEquals("sydavel", log.getString("rechargeProvider"));
        assertEquals("9876543210", log.getString("mobileNumber"));
        // The header combines the service saved in setUp with the typed number.
        assertEquals("Recharging Airtel Prepaid 9876543210", RechargeNowActivityTest.paymentHeader(detail));
    }

    /** Types the number into the recharge fragment and presses its button. */
    private static void type(Activity detail, String number) {
        ((TextView) detail.findViewById(R.id.mobileNumber)).setText(number);
        // Presses the button and idles the main looper, so dialogs and started intents are in
        // place for the caller.
        detail.findViewById(R.id.rechargeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores an Airtel plan of ₹98 (special, pmid "pm-98") in the circle and opens its page; with a
     * provider, the page gets it as the recharge options screen returns it.
     */
    public static ActivityController<ProductDetailActivity> openPlan(Application app, String circle, String provider)
            throws Exception {
        // A single plan priced 98 in the given circle; JsonProductUtil.getContentValues turns the
        // array into rows, and only the first row is inserted.
        String plan = "[{\"id\":\"T-98\",\"pmid\":\"pm-98\",\"service\":\"Airtel\",\"circle\":\"" + circle
                + "\",\"price\":98,\"category\":\"data\",\"validity\":\"28 days\",\"rechargeType\":\"special\"}]";
        // The id is parsed from the Uri the insert returns and passed to the page as an int extra.
        long id = ContentUris.parseId(app.getContentResolver().insert(DbProduct.CONTENT_URI,
                JsonProductUtil.getContentValues(plan)[0]));
        ActivityController<ProductDetailActivity> page = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(app, ProductDetailActivity.class).putExtra("in.sydavel.android.extras.productId", (int) id))
                .setup();
        // The recharge button belongs to the page's fragment, which may not be attached right
        // after setup.
        waitFor(() -> page.get().findViewById(R.id.rechargeButton) != null);
        if (provider != null) {
            page.get().findViewById(R.id.rechargeButton).performClick();
            Intent options = shadowOf(page.get()).getNextStartedActivity();
            assertEquals(RechargeOptionsActivity.class.getName(), options.getComponent().getClassName());
            // The result carries the provider under the extra the options screen uses, and the
            // pause and resume that follow let the page act on it.
            shadowOf(page.get()).receiveResult(options, Activity.RESULT_OK,
                    new Intent().putExtra("in.sydavel.android.extras.rechargeOption", provider));
            page.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    /** The last recharge the API stand-in logged for this installation (waits for it). */
    public static JSONObject lastRecharge(Application app) throws Exception {
        String uid = Installation.id(app);
        // Waits until the user record for the installation id exists and has a "recharges" array.
        waitFor(() -> Servers.api().users().get(uid) != null && Servers.api().users().get(uid).has("recharges"));
        JSONArray recharges = Servers.api().users().get(uid).getJSONArray("recharges");
        // The last element of the array is the most recently logged recharge.
        return recharges.getJSONObject(recharges.length() - 1);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 300 rounds of 50 ms, about 15 s, before the final check fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
