/*
 * Robolectric tests of the home screen's live-balance section on a two-SIM device. Refreshing the
 * first SIM dials a USSD code, and the reply arrives as an accessibility event from the phone app.
 * Refreshing the second SIM places a call from that SIM's phone account, and the answer arrives as
 * an SMS broadcast. Parsed balances are read back per SIM serial through SimInfo and then from the
 * screen. A reply that matches no pattern must leave the stored balance unchanged. A second test
 * feeds outgoing-call and phone-state broadcasts and checks that the dialled number is saved.
 */
package in.sydavel.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.multisimlib.UssdAccessibilityService;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.SplashActivity;
import in.sydavel.android.ui.onboarding.IntroActivity;
import in.sydavel.android.util.SimInfo;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.Device;

import static standin.Host.*;

/** Live balance of two SIMs on the home screen: a USSD reply for Airtel, an SMS reply for Jio. */
@RunWith(RobolectricTestRunner.class)
public class BalanceFragmentTest extends AppTestCase {

    @Test
    public void showsBothSimsBalancesAfterUssdAndSmsReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.twoSims(true);
        // Granted before the home screen starts, because the section reads phone state and SMS and
        // places calls.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE);
        // the user finished the live-balance setup earlier
        app.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putBoolean("lbsc", true).apply();
        Activity home = start();
        View live = home.findViewById(R.id.liveBalanceFragmentItem);
        assertEquals(View.VISIBLE, live.getVisibility());
        View sim1 = live.findViewById(R.id.sim1Layout);
        View sim2 = live.findViewById(R.id.sim2Layout);
        // The first SIM row is labelled with its operator's name.
        assertEquals("Airtel", ((TextView) sim1.findViewById(R.id.operatorName)).getText().toString());

        // Airtel: the system runs the enabled accessibility service; the refresh dials *123#,
        // the phone app shows the reply
        UssdAccessibilityService ussd = Device.accessibilityService();
        // The pump after the click lets the dial happen before the reply is fed in, so the service
        // handles the reply as the answer to this request.
        sim1.findViewById(R.id.refresh).performClick();
        pump(20);
        // The service parses "Main Bal Rs 45.50" into 45.5 and stores it as the first SIM's main
        // balance.
        ussd.onAccessibilityEvent(dialog("Main Bal Rs 45.50 valid till 31-12-2026"));
        waitFor(() -> balance(Device.AIRTEL_ICCID, true) != null);
        // The delta of 0.001 allows for floating-point error in the parsed double.
        assertEquals(45.5, balance(Device.AIRTEL_ICCID, true), 0.001);
        // contains() is used because shown() joins every child of the switcher, not only the
        // visible one.
        assertTrue(shown(sim1, R.id.balance).contains("45.5"));

        // a reply no pattern knows leaves the balance as it was
        sim1.findViewById(R.id.refresh).performClick();
        pump(20);
        // An unrecognised reply. The 30 pumps give the service time to handle it before the stored
        // balance is checked again.
        ussd.onAccessibilityEvent(dialog("Your request cannot be processed now"));
        pump(30);
        assertEquals(45.5, balance(Device.AIRTEL_ICCID, true), 0.001);

        // Jio: the refresh calls 1299 from SIM 2's phone account, the answer comes by SMS on SIM 2
        shadowOf(app).clearNextStartedActivities();
        sim2.findViewById(R.id.refresh).performClick();
        pump(20);
        // Earlier starts were cleared above, so this is the call the refresh just started.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:1299", call.getDataString());
        // The call's phone account handle id equals the second SIM's serial, so the call is placed
        // from SIM 2.
        assertEquals(Device.JIO_ICCID, ((PhoneAccountHandle) call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());
        // The last argument is the receiving SIM's index (1 means SIM 2). The data figure, 1.5 GB,
        // is stored as that SIM's data balance.
        app.sendBroadcast(Device.smsReceived("JMJIOSVC", "Data left 1.5 GB, Main balance Rs 12.00", 1));
        waitFor(() -> balance(Device.JIO_ICCID, false) != null);
        assertEquals(1.5, balance(Device.JIO_ICCID, false), 0.001);
        assertTrue(shown(sim2, R.id.dataBalance).contains("1.5"));
    }

    @Test
    public void aFinishedOutgoingCallIsSavedForTheBalanceReply() {
        Application app = RuntimeEnvironment.getApplication();
        // Order matters: the number arrives first, then off-hook, then idle. The looper is idled
        // after each state change so the receivers handle them in that order. The outcome is
        // isOutgoing true and "121" in the default preferences.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "121"));
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("isOutgoing", false));
        assertEquals("121", prefs.getString("number", null));
    }

    /**
     * Builds the kind of event a USSD reply popup raises: a window-state change from the
     * "com.android.phone" package, carrying the reply text.
     */
    private static AccessibilityEvent dialog(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.getText().add(text);
        return event;
    }

    /**
     * Returns null while the SIM is unknown or has no balance of the asked kind, which is what the
     * waits poll on. A true main reads the main balance; false reads the data balance.
     */
    private static Double balance(String iccid, boolean main) {
        SimInfo sim = SimInfo.fromSimSerial(iccid, RuntimeEnvironment.getApplication());
        if (sim == null) return null;
        if (main) return sim.getMainBalanceInfo() == null ? null : sim.getMainBalanceInfo().getBalance();
        return sim.getDataBalanceInfo() == null ? null : sim.getDataBalanceInfo().getBalance();
    }

    /** The texts the switcher id in sim holds. */
    private static String shown(View sim, int id) {
        // Idles first so pending UI updates are applied before the texts are read. Each child's
        // text is followed by a space.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        ViewGroup switcher = (ViewGroup) sim.findViewById(id);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            texts.append(((TextView) switcher.getChildAt(i)).getText()).append(' ');
        }
        return texts.toString();
    }
}
