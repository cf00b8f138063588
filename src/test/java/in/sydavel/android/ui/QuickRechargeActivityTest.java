/*
 * Tests the quick recharge screen in a Robolectric activity after saving a circle and service to
 * preferences and passing the provider name as an intent extra. Each test types an amount and a
 * number, presses the recharge button and idles the main looper so any dialog or toast shows. The
 * first test walks through validation errors and the confirmation dialog, then checks the intent
 * that opens the partner app and the logged recharge. The second test checks that an unsupported
 * circle and provider pair is refused with a toast.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestCase;
import standin.PartnerApps;

/** Quick recharge of any amount through a partner app, as the home menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class QuickRechargeActivityTest extends AppTestCase {
    private Application app;

    @Before
    public void setUp() {
        // A fresh application per test; idling the main looper lets work queued during startup run
        // before the installation id is replaced.
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // A random id per test, so no test reuses an installation id from another.
        Installation.setNewId(app, java.util.UUID.randomUUID().toString()); // as the init call gives it
    }

    @Test
    public void opensThePartnerAppWithTheAmountAndLogsTheRecharge() throws Exception {
        // The partner package is registered on the device before the activity opens.
        PartnerApps.install(app, "freecharge");
        QuickRechargeActivity quick = open(CircleEnum.Delhi, "freecharge");
        // An empty amount fails first, so only the amount field gets an error here.
        press(quick, "", "9876543210");
        assertEquals("Enter amount", String.valueOf(((TextView) quick.findViewById(R.id.rechargeAmount)).getError()));
        // With a valid amount, the five-digit number fails the ten-digit check.
        press(quick, "150", "12345");
        assertEquals("Please enter valid 10 digit mobile number",
                String.valueOf(((TextView) quick.findViewById(R.id.mobileNumber)).getError()));
        // Neither failed press gets past validation, so no confirmation dialog has been shown yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        press(quick, "150", "9876543210");
        // The positive button of the confirmation dialog is what hands the recharge to the partner
        // app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent freecharge = shadowOf(quick).getNextStartedActivity();
        assertEquals("com.freecharge.android.MainSplashActivity", freecharge.getAction());
        assertEquals("9876543210", freecharge.getStringExtra("mobileNumber"));
        // The amount goes out as an int extra; the default of 0 means a missing extra fails the
        // check instead of matching.
        assertEquals(150, freecharge.getIntExtra("amount", 0));
        assertEquals("AT", freecharge.getStringExtra("operator"));
        assertEquals("DL", freecharge.getStringExtra("circle"));
        // The screen closes itself once the partner app is started.
        assertTrue(quick.isFinishing());
        JSONObject log = PartnerRechargeTest.lastRecharge(app);
        assertEquals("freecharge", log.getString("rechargeProvider"));
        assertEquals("Airtel", log.getString("service"));
        assertEquals("Delhi NCR", log.getString("circle")); // CircleEnum.toString()
        // A delta of 0 demands an exact price of 150.
        assertEquals(150, log.getDouble("price"), 0);
    }

    @Test
    public void aPairThePartnerCannotTakeIsRefused() throws Exception {
        // Only this partner is installed, and it is paired with a different circle below.
        PartnerApps.install(app, "paytm");
        QuickRechargeActivity quick = open(CircleEnum.Karnataka, "paytm");
        press(quick, "150", "9876543210");
        // The refusal is shown as a toast and no confirmation dialog follows, so the screen stays
        // open.
        assertEquals("Recharge not supported", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(quick.isFinishing());
    }

    /**
     * Saves the circle and service before the activity is built, because the screen reads them
     * when it is created; the provider goes in the intent extra.
     */
    private QuickRechargeActivity open(CircleEnum circle, String provider) {
        PrefsHelper.savePrefs(app, circle, ServiceEnum.Airtel);
        QuickRechargeActivity quick = Robolectric.buildActivity(QuickRechargeActivity.class,
                new Intent(app, QuickRechargeActivity.class).putExtra("in.sydavel.bundle.rechargeProvider", provider))
                .setup().get();
        // Runs work posted during creation so views are ready before the test types into them.
        shadowOf(Looper.getMainLooper()).idle();
        return quick;
    }

    /**
     * Fills both fields, then presses the button and idles the looper so a posted dialog, toast or
     * start request exists before the caller asserts.
     */
    private static void press(QuickRechargeActivity quick, String amount, String number) {
        ((TextView) quick.findViewById(R.id.rechargeAmount)).setText(amount);
        ((TextView) quick.findViewById(R.id.mobileNumber)).setText(number);
        quick.findViewById(R.id.rechargeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
