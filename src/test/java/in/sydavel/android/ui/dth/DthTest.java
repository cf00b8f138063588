/*
 * Robolectric tests that drive the DTH screens through their real intents and views. The plan list
 * starts the operator picker for a result, then either fills and titles its list from the pick or
 * finishes when the pick is cancelled. The recharge screen takes the saved operator plus the
 * amount and payment-option extras, and it checks the subscriber id and the amount before it
 * starts anything. The new-connection screen loads offers for the saved region and shows an error
 * layout with a retry button while no network is active. Before each test, remote config is
 * fetched and activated so the screens see the configured values.
 */
package in.sydavel.android.ui.dth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.DthRechargeActivity;
import in.sydavel.android.ui.dth.browseplan.DthBrowsePlanActivity;
import in.sydavel.android.ui.dth.browseservicecircle.DthBrowseServiceActivity;
import in.sydavel.android.ui.dth.newconnection.DthConnectionActivity;
import in.sydavel.android.ui.dth.newconnection.DthRegionEnum;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.ui.rechargenow.RechargeNowActivityTest;
import in.sydavel.android.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AppTestCase;

/** DTH: the operator choice and plan lists, recharge with the subscriber id check, new-connection offers. */
@RunWith(RobolectricTestRunner.class)
public class DthTest extends AppTestCase {

    @Test
    public void asksForTheOperatorThenListsItsPlans() {
        // setup() runs create, start and resume. The plan screen starts the operator picker for a
        // result during setup, so that request is already queued for the next line.
        DthBrowsePlanActivity plans = Robolectric.buildActivity(DthBrowsePlanActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(plans).getNextStartedActivityForResult();
        assertEquals(DthBrowseServiceActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The picker is built from the exact intent the plan screen sent, so clicking the operator
        // tile runs the real pick logic. The result below is delivered with null data, so the pick
        // must reach the plan screen through what this click stored, not through the result
        // intent.
        Robolectric.buildActivity(DthBrowseServiceActivity.class, ask.intent).setup().get()
                .findViewById(R.id.dthOperatorDish).performClick();
        shadowOf(plans).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Lets the work posted by the result (loading the plans, binding the rows) run before
        // anything is asserted.
        idle();

        // The action bar title is taken from the operator picked above.
        assertEquals("Dish TV", plans.getSupportActionBar().getTitle().toString());
        assertFalse(plans.dthItemsPlans.isEmpty());
        RecyclerView firstPage = plans.findViewById(R.id.rv);
        // The adapter count must equal the activity's loaded plan list, so the first page shows
        // every plan. Comparing the first row's title with the first plan's name also checks that
        // rows bind in list order.
        assertEquals(plans.dthItemsPlans.size(), firstPage.getAdapter().getItemCount());
        assertEquals(plans.dthItemsPlans.get(0).name,
                ((TextView) firstPage.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
    }

    @Test
    public void backingOutOfTheOperatorChoiceClosesThePlans() {
        DthBrowsePlanActivity plans = Robolectric.buildActivity(DthBrowsePlanActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(plans).getNextStartedActivityForResult();
        // A cancelled pick leaves the plan screen with nothing to list, so it must finish on its
        // own.
        shadowOf(plans).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(plans.isFinishing());
    }

    @Test
    public void subscriberIdIsCheckedThenThePaytmDthLinkOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // The recharge screen reads the operator from these saved preferences while it is being
        // set up, so they must be written first.
        PrefsHelper.saveDthPrefs(app, DthServiceEnum.TataSky);
        // The "rd" flag is written false with commit(), which is synchronous, so the value is in
        // place before the screen below reads its preferences.
        app.getSharedPreferences("in.sydavel.android.prefs", 0).edit().putBoolean("rd", false).commit();
        DthRechargeActivity recharge = Robolectric.buildActivity(DthRechargeActivity.class, new Intent(app, DthRechargeActivity.class)
                .putExtra("in.sydavel.bundle.amount", 219.0)
                .putExtra("in.sydavel.android.extras.rechargeOption", "paytm")).setup().get();
        EditText subscriberId = recharge.findViewById(R.id.subscriberId);

        // A ten-digit id led by 2 gets a field error and starts nothing. The same length led by 1
        // is accepted below, so the check looks at more than the length.
        subscriberId.setText("2012345678");
        recharge.findViewById(R.id.rechargeButton).performClick();
        assertNotNull(subscriberId.getError());
        assertNull(shadowOf(app).getNextStartedActivity());

        subscriberId.setText("1012345678");
        recharge.findViewById(R.id.rechargeButton).performClick();
        String link = shadowOf(app).getNextStartedActivity().getDataString();
        // The link must use the deep-link scheme and carry the fields between '$' separators;
        // 1012345678 and 219.0 become "$recharge_number=1012345678$price=219$". The link is passed
        // as the failure message so a mismatch shows it.
        assertTrue(link, link.startsWith("paytmmp://dth?") && link.contains("$recharge_number=1012345678$price=219$"));
    }

    @Test
    public void anAmountThatIsNoNumberGetsTheAmountError() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.saveDthPrefs(app, DthServiceEnum.TataSky);
        DthRechargeActivity recharge = Robolectric.buildActivity(DthRechargeActivity.class, new Intent(app, DthRechargeActivity.class)
                .putExtra("in.sydavel.android.extras.rechargeOption", "paytm")).setup().get();
        EditText amount = recharge.findViewById(R.id.dthRechargeAmount);
        // No amount extra is given here, so the typed field is what gets checked. "." alone is not
        // a number, so the amount field gets the error even though the subscriber id is valid.
        amount.setText(".");
        ((EditText) recharge.findViewById(R.id.subscriberId)).setText("1012345678");
        recharge.findViewById(R.id.rechargeButton).performClick();
        assertNotNull(amount.getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inAppRechargeSignsInFirstThenPaysTheChosenOperator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test saves a different operator and uses the in-app payment option, which needs a
        // signed-in user.
        PrefsHelper.saveDthPrefs(app, DthServiceEnum.DishTv);
        app.getSharedPreferences("in.sydavel.android.prefs", 0).edit().putBoolean("rd", false).commit();
        DthRechargeActivity recharge = Robolectric.buildActivity(DthRechargeActivity.class, new Intent(app, DthRechargeActivity.class)
                .putExtra("in.sydavel.bundle.amount", 309.0)
                .putExtra("in.sydavel.android.extras.rechargeOption", "sydavel")).setup().get();
        ((EditText) recharge.findViewById(R.id.subscriberId)).setText("01234567890");
        // With nobody signed in, the click starts the login screen for a result with request code
        // 11 instead of going to payment.
        recharge.findViewById(R.id.rechargeButton).performClick();
        ShadowActivity.IntentForResult login = shadowOf(recharge).getNextStartedActivityForResult();
        assertEquals("in.sydavel.android.ui.rechargenow.LoginActivity", login.intent.getComponent().getClassName());
        assertEquals(11, login.requestCode);

        shadowOf(recharge).getNextStartedActivity(); // the same login screen
        // The user is signed in before the OK result is delivered, so the returning screen finds a
        // user and goes on to payment. The payment header joins the operator name, "Dth" and the
        // 11-digit id.
        RechargeNowActivityTest.signIn();
        shadowOf(recharge).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("Recharging Dish TV Dth 01234567890", RechargeNowActivityTest.paymentHeader(recharge));
    }

    @Test
    public void listsTheOffersOfTheSavedRegionAndRetriesAfterANetworkError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved region decides which offers the screen asks for.
        PrefsHelper.saveDthRegion(app, DthRegionEnum.South);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored before the retry.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network at startup, the screen shows its error layout instead of loading
        // offers.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offers = Robolectric.buildActivity(DthConnectionActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.networkErrorLayout).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The retry reloads now that a network is active again.
        offers.findViewById(R.id.networkErrorRetry).performClick();
        RecyclerView list = offers.findViewById(R.id.recyclerView);
        // The offers load off the main thread. The loop runs up to 100 rounds, each idling the
        // main looper and sleeping 50 ms (about 5 s), until the adapter has items and rows are
        // laid out.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, offers.findViewById(R.id.contentLayout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount()); // the South offers of the stand-in's data
        View first = list.getChildAt(0);
        assertEquals("Tata Sky HD Box", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The discount text puts a line break between the percentage and "off".
        assertEquals("20%\noff", ((TextView) first.findViewById(R.id.discountPercentage)).getText().toString());
    }

    @Test
    public void listsTheOffersWhenTheUserLeavesWhileTheyLoadAndComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.saveDthRegion(app, DthRegionEnum.South);
        // Built without idling long enough for the load to finish, so the progress layout is still
        // showing at the next check.
        ActivityController<DthConnectionActivity> controller = Robolectric.buildActivity(DthConnectionActivity.class).setup();
        Activity offers = controller.get();
        idle();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.progressLayout).getVisibility());

        // A full stop-and-restart cycle runs while the load is still pending. The wait below then
        // requires the list to fill anyway.
        controller.pause().stop();
        controller.restart().start().resume();
        RecyclerView list = offers.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, offers.findViewById(R.id.contentLayout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The app's remote config as fetched from the stand-in's values (recharge partners, DTH operators). */
    @org.junit.Before
    public void remoteConfig() {
        // fetch(0) asks for values with a cache expiry of zero, so each test fetches fresh values.
        // Idling lets the fetch's completion run before activateFetched() makes the values visible
        // to getters.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch(0);
        idle();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
