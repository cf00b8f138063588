/*
 * Tests the screen for changing the saved service and circle, and its recents list built from
 * usage counts and favorites in the signed-in user's Firebase data. Helpers walk from the splash
 * through home, open the change screen from the home menu, pick an operator logo and a circle row
 * in the browse screen, and pass each activity result back by hand to the caller. Most steps wait
 * on background work through a waitFor that idles the main looper and sleeps between checks. A
 * signed-out user instead sees a sign-in prompt that starts the OTP sign-up screen for a result.
 */
package in.sydavel.android.ui.changeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.FrequentServiceCircle;
import in.sydavel.android.data.model.OperatorCircleFavorite;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.ui.SplashActivity;
import in.sydavel.android.ui.changeservice.browsecircle.BrowseCircleActivity;
import in.sydavel.android.ui.onboarding.IntroActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.AppTestCase;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class ChangeServiceActivityTest extends AppTestCase {

    @Test
    public void changingTwiceSavesThePairReloadsTabsAndListsRecents() throws Exception {
        // Home must exist before sign-in and the changes, since each change returns its result to
        // this home.
        Activity home = homeWithPlans();
        signIn();

        change(home, R.id.viewVodafone, CircleEnum.Karnataka);
        assertEquals(ServiceEnum.Vodafone, PrefsHelper.getService(home));
        assertEquals(CircleEnum.Karnataka, PrefsHelper.getCircle(home));
        // The home menu title changes once home has handled the result, so the test waits for it.
        waitFor(() -> "Vodafone KA".equals(((TextView) home.findViewById(R.id.action_change_service)).getText().toString()));
        ViewPager pager = home.findViewById(R.id.viewpager);
        // More than one page means the plan tabs were loaded again for the new pair.
        waitFor(() -> pager.getAdapter().getCount() > 1);

        change(home, R.id.viewAirtel, CircleEnum.Karnataka);
        assertEquals(ServiceEnum.Airtel, PrefsHelper.getService(home));
        waitFor(() -> pager.getAdapter().getCount() > 1);

        ChangeServiceActivity again = open(home).get();
        // After two changes the test expects the second pair's row above the first's.
        assertEquals(Arrays.asList("Airtel Karnataka", "Vodafone Karnataka"), recents(again, 2));
    }

    @Test
    public void recentsShowTheFiveMostUsedPairsFirst() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        signIn();
        // Usage values are negative; the expected order is ascending by stored value, and the
        // entry with 0 is not expected in the list.
        int[] usage = {-1, -4, 0, -2, -3, -5};
        for (int i = 0; i < usage.length; i++) {
            CircleEnum circle = CircleEnum.values()[i];
            FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents")
                    .child(FrequentServiceCircle.getKey("Airtel", circle.name()))
                    .setValue(new FrequentServiceCircle("Airtel", circle.name(), usage[i]));
        }
        ChangeServiceActivity change = Robolectric.buildActivity(ChangeServiceActivity.class).setup().get();

        // CircleEnum.values() 5, 1, 4, 3, 0 hold usage -5, -4, -3, -2, -1; the 0 of index 2 is dropped
        List<String> expected = new ArrayList<>();
        // Rows show the medium circle name, so the expected strings are built from that.
        for (int i : new int[] {5, 1, 4, 3, 0}) expected.add("Airtel " + CircleEnum.values()[i].getMediumName());
        assertEquals(expected, recents(change, 5));
    }

    @Test
    public void favoritesBecomeRecentsSkippingOneWithoutCircle() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        signIn();
        // A favorite stored with a null circle; the test expects it not to turn into a recent.
        FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFavorites").child("Vodafone-")
                .setValue(new OperatorCircleFavorite("Vodafone", null, "Vodafone"));
        FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFavorites").child("Airtel-Karnataka")
                .setValue(new OperatorCircleFavorite("Airtel", "Karnataka", "Airtel KA"));
        // signing in again converts the favorites
        signIn();
        ChangeServiceActivity change = Robolectric.buildActivity(ChangeServiceActivity.class).setup().get();
        // Only the favorite that has a circle is expected as a recent.
        assertEquals(Arrays.asList("Airtel Karnataka"), recents(change, 1));
    }

    @Test
    public void signedOutUserIsOfferedSignIn() {
        ChangeServiceActivity change = Robolectric.buildActivity(ChangeServiceActivity.class).setup().get();
        // With no user signed in, the sign-in layout is shown instead of recents.
        assertEquals(android.view.View.VISIBLE, change.findViewById(R.id.loginLayout).getVisibility());
        change.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(change).getNextStartedActivityForResult();
        // Sign-in is started for a result with request code 4, with an extra asking the sign-up
        // screen to proceed on its own.
        assertEquals(4, signIn.requestCode);
        assertEquals(OtpSignUpActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertTrue(signIn.intent.getBooleanExtra(OtpSignUpActivity.EXTRA_SIGNUP_AUTO_PROCEED, false));
    }

    /** HomeActivity after a first start that skipped sign-in, with the plan tabs of its pair. */
    private static Activity homeWithPlans() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The first home starts the intro, and skipping the intro starts home again with the plan
        // tabs.
        Activity intro = next(next(splash, HomeActivity.class), IntroActivity.class);
        intro.findViewById(R.id.skipTextView).performClick();
        return next(intro, HomeActivity.class);
    }

    /** Signs the installation in to Firebase with the token the API stand-in gives for it. */
    private static void signIn() throws Exception {
        // Falls back to "u1" when the installation has no id yet, then waits until the manager
        // reports it has finished signing in.
        String uid = Installation.id(RuntimeEnvironment.getApplication());
        FirebaseManager.getInstance().authenticate(Servers.api().users().firebaseToken(uid == null ? "u1" : uid));
        waitFor(() -> FirebaseManager.getInstance().isUpgraded());
    }

    /**
     * Clicks the home menu item and builds the change screen from the intent home started for a
     * result, so it sees the same extras.
     */
    private static org.robolectric.android.controller.ActivityController<ChangeServiceActivity> open(Activity home) {
        shadowOf(home).clickMenuItem(R.id.action_change_service);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ChangeServiceActivity.class, forResult.intent).setup();
    }

    /** From the home screen: the operator logo, then the circle's row; the result goes back to home. */
    private static void change(Activity home, int logo, CircleEnum circle) throws Exception {
        ChangeServiceActivity change = open(home).get();
        change.findViewById(logo).performClick();
        // The logo starts the browse screen with request code 3.
        ShadowActivity.IntentForResult browseStart = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(3, browseStart.requestCode);
        Activity browse = Robolectric.buildActivity(BrowseCircleActivity.class, browseStart.intent).setup().get();
        ListView list = browse.findViewById(R.id.listView);
        // Rows are built fresh from the adapter and the one whose long name matches is clicked; if
        // none matches, the browse screen does not finish and the next assertion fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(circle.getLongName())) {
                row.findViewById(R.id.item).performClick();
            }
        }
        assertTrue(browse.isFinishing());
        // Robolectric does not deliver results between built activities, so the browse result is
        // handed to the change screen by hand.
        shadowOf(change).receiveResult(browseStart.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
        waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The change screen's result is forwarded to home the same way, and idling runs home's
        // handling of it.
        shadowOf(home).receiveResult(new Intent(home, ChangeServiceActivity.class), Activity.RESULT_OK,
                shadowOf(change).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service and circle of the first n recents rows, once they are shown. */
    private static List<String> recents(ChangeServiceActivity change, int n) throws Exception {
        // Waits for at least n rows but collects every shown row, so the caller's list has to
        // match all of them.
        RecyclerView list = change.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() >= n);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.serviceTextView)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.circleTextView)).getText());
        }
        return rows;
    }

    /**
     * Waits until some activity start is pending, consumes it and checks its class before building
     * the activity.
     */
    static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Up to 200 rounds of idling and a 25 ms sleep, about five seconds; a last idle and check
     * decide the result, failing with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
