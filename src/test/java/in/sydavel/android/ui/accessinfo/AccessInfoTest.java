/*
 * Tests the access-code screen reached from the home tab, after a first start that skips
 * onboarding and loads the codes. Before each test the package manager reports a telephony feature
 * and the cached telephony helper is cleared, so the next helper built reads that feature. The
 * tests check the listed self-care and customer-care codes, that a USSD code starts a call and an
 * SMS code sends a text, that adding a group to the widget stores its USSD code in Firebase, and
 * that an item with no codes can still be reported. Navigation polls the application for each
 * started activity and builds it in turn.
 */
package in.sydavel.android.ui.accessinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.R;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.ReportAccessInfoActivity;
import in.sydavel.android.ui.SplashActivity;
import in.sydavel.android.ui.onboarding.IntroActivity;
import in.sydavel.android.util.TelephonyUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.AppTestCase;

/** The USSD and customer-care codes of the saved operator and circle (the stand-in's Airtel Delhi). */
@RunWith(RobolectricTestRunner.class)
public class AccessInfoTest extends AppTestCase {

    @Before
    public void aPhone() throws Exception {
        // Declares telephony support so code paths that need a phone run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Clears the static helper by reflection; a helper made earlier in the process would
        // otherwise keep a feature value read before this setup.
        Field instance = TelephonyUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the process-wide helper reads the feature when first made
    }

    @Test
    public void showsTheCodesAndDialsOrTextsOne() throws Exception {
        AccessInfoActivity codes = openCodes();
        ListView selfCare = codes.findViewById(android.R.id.list);
        assertEquals("Main balance", ((TextView) selfCare.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("*123#", ((TextView) selfCare.getChildAt(0).findViewById(R.id.number)).getText().toString());
        assertEquals("121", codes.getAccessInfo(AccessInfo.TYPE_CUSTOMER_CARE).get(0).getAccessCodes().get(0).number);

        // on SIM 1, as the activity gives it for a SIM of the saved operator and circle
        List<AccessInfo> groups = codes.getAccessInfo(AccessInfo.TYPE_SELF_CARE);
        // The widget is built directly with the first group's data so its click handler can be
        // driven without the list.
        AccessCodeWidget code = new AccessCodeWidget(codes);
        code.setData(groups.get(0), 0, "0", "Self Care");
        code.findViewById(R.id.numberLayout).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The data string is decoded so the check does not depend on whether '#' is
        // percent-encoded in the tel URI.
        assertEquals("tel:*123#", Uri.decode(call.getDataString()));

        // The second group holds an SMS code, so the same click sends a text instead of starting a
        // call.
        code.setData(groups.get(1), 0, "0", "Self Care");
        code.findViewById(R.id.numberLayout).performClick();
        assertEquals("121", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("DATA BAL", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void addingAGroupWithOneUssdCodeStoresThatCode() throws Exception {
        // Signs in with a custom token and idles so the sign-in finishes before the activity
        // opens.
        FirebaseAuth.getInstance().signInWithCustomToken("uid-widget");
        idle();
        // Written with commit so the preference is on disk before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("in.sydavel.android.prefs", 0)
                .edit().putString("lt", "vau").commit();
        AccessInfoActivity codes = openCodes();

        // "Data balance": an SMS code first, then its only USSD code
        ListView selfCare = codes.findViewById(android.R.id.list);
        // The second row's overflow opens a popup menu, which the shadow keeps as the latest one.
        selfCare.getChildAt(1).findViewById(R.id.overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem add = menu.getMenu().findItem(R.id.addToWidget);
        assertTrue(add.isVisible());
        // The menu listener is called directly, as a click on the add item would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(add);
        idle();

        // A one-slot array, because the anonymous listener can only capture effectively final
        // locals, so it writes its result into the slot.
        final Object[] number = new Object[1];
        FirebaseDatabase.getInstance().getReference("users/uid-widget/widgets/AIR-DL-AI-2")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        number[0] = snapshot.child("number").getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Idling lets the single-value listener fire; if it does not, the slot stays null and the
        // check fails.
        idle();
        assertEquals("*121*2#", number[0]);
    }

    @Test
    public void reportsAnItemThatHasNoCodes() throws Exception {
        AccessInfoActivity codes = openCodes();
        // Emptying the first group's code list makes its row an item with nothing to dial.
        codes.getAccessInfo(AccessInfo.TYPE_SELF_CARE).get(0).getAccessCodes().clear(); // the server's "accessCodes": []
        ListView selfCare = codes.findViewById(android.R.id.list);
        selfCare.getChildAt(0).findViewById(R.id.overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report));
        Activity report = next(ReportAccessInfoActivity.class);
        assertEquals("Main balance", ((TextView) report.findViewById(R.id.title)).getText().toString());
        // The report form gets the item title and an empty code field when the item has no codes.
        assertEquals("", ((TextView) report.findViewById(R.id.code)).getText().toString());
    }

    /** From the start (onboarding skipped, so the init call stores the plans and codes) to the home tab's USSD tile. */
    private static AccessInfoActivity openCodes() throws Exception {
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        next(HomeActivity.class);
        Activity intro = next(IntroActivity.class);
        intro.findViewById(R.id.skipTextView).performClick();
        Activity home = next(HomeActivity.class);
        home.findViewById(R.id.mobile_ussd).performClick();
        return (AccessInfoActivity) next(AccessInfoActivity.class);
    }

    /**
     * Polls up to 100 times with a 50 ms sleep, about five seconds, because some starts come after
     * background work; the found intent is consumed, its component checked, and the activity built
     * and set up.
     */
    private static Activity next(Class<? extends Activity> expected) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("no activity started, expected " + expected.getSimpleName(), next);
        // Comparing class names catches a start of the wrong screen, not just any start.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
