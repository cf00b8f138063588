package in.sydavel.android.ui.rechargenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;

import in.sydavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.Servers;

/** Recharge Now from the home tab's mobile tile: operator detection, login, the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class RechargeNowActivityTest extends AppTestCase {

    @Test
    public void rechargeGoesThroughLoginToPaymentOptions() throws Exception {
        // The test counts this user's orders first, so the later check proves exactly one new
        // order, whatever earlier tests left on the server.
        int ordersBefore = Servers.recharge().data().ordersOf("asha@example.com").size();
        RechargeNowActivity now = open();
        type(now, R.id.recharge_number, "9811012345");
        // The operator is detected from the number after typing, so the test waits until the
        // spinner's selected item reads Vodafone.
        waitFor(() -> "Vodafone".equals(((Spinner) now.findViewById(R.id.recharge_operator)).getSelectedItem()));
        type(now, R.id.recharge_amount, "249");
        // No token has been stored in this test, so the click must lead to the login screen
        // instead of a payment.
        now.findViewById(R.id.recharge_button).performClick();

        // started blocks until the activity launches something and asserts that it is
        // LoginActivity.
        Intent login = started(now, LoginActivity.class);
        Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        type(loginScreen, R.id.loginEmail, "asha@example.com");
        type(loginScreen, R.id.loginPassword, "recharge123");
        loginScreen.findViewById(R.id.loginButton).performClick();
        // The login screen finishing is the sign that login succeeded.
        waitFor(loginScreen::isFinishing);
        // no recharge went out with an empty token meanwhile
        assertNotEquals(View.VISIBLE, now.findViewById(R.id.recharge_error).getVisibility());
        // Robolectric does not send results back by itself, so the test hands RESULT_OK to the
        // recharge screen for the login intent.
        shadowOf(now).receiveResult(login, Activity.RESULT_OK, null);

        Intent payment = started(now, RechargePaymentActivity.class);
        // The payment intent carries the operator's name, its opcode and a region id as string
        // extras.
        assertEquals("Vodafone", payment.getStringExtra("operator"));
        assertEquals("2", payment.getStringExtra("opcode"));
        assertEquals("10", payment.getStringExtra("region_id"));
        // The recharge server now holds exactly one more order for this user than before.
        assertEquals(ordersBefore + 1, Servers.recharge().data().ordersOf("asha@example.com").size());
        Activity pay = Robolectric.buildActivity(RechargePaymentActivity.class, payment).setup().get();
        // The payment screen shows the typed amount, 249, in its pay label.
        assertEquals("Pay ₹249", ((TextView) pay.findViewById(R.id.payment)).getText().toString());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.radio_upi).getVisibility());
    }

    @Test
    public void serviceRefusalsAndWarningsShowOnTheScreen() throws Exception {
        // A stored token skips the login step, so each invalid input shows its error directly.
        signIn();
        RechargeNowActivity now = open();
        TextView error = now.findViewById(R.id.recharge_error);
        // A five-digit number is refused with a message on the screen.
        type(now, R.id.recharge_number, "98100");
        type(now, R.id.recharge_amount, "199");
        now.findViewById(R.id.recharge_button).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Enter a valid 10 digit mobile number.", error.getText().toString());

        type(now, R.id.recharge_number, "9810012345");
        // With a valid number but an empty amount, the error mentions the amount and no activity
        // is started.
        type(now, R.id.recharge_amount, "");
        now.findViewById(R.id.recharge_button).performClick();
        waitFor(() -> error.getText().toString().contains("amount"));
        assertNull(shadowOf(now).getNextStartedActivity());

        // BSNL's notice is a warning: shown once, then the same recharge goes through
        Spinner operator = now.findViewById(R.id.recharge_operator);
        // The operator is picked by its index in this four-name list, so BSNL is position 1.
        operator.setSelection(java.util.Arrays.asList("Airtel", "BSNL", "Jio", "Vodafone").indexOf("BSNL"));
        // Idling runs the spinner's selection callback before the amount is typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(now, R.id.recharge_amount, "99");
        now.findViewById(R.id.recharge_button).performClick();
        waitFor(() -> error.getText().toString().startsWith("BSNL"));
        assertNull(shadowOf(now).getNextStartedActivity());
        // The same recharge, clicked a second time, goes through to payment with opcode 4.
        now.findViewById(R.id.recharge_button).performClick();
        assertEquals("4", started(now, RechargePaymentActivity.class).getStringExtra("opcode"));
    }

    /**
     * The same token is written to both the app's named preferences and the default preferences.
     * commit() is synchronous, so the token is stored before the next step reads it.
     */
    public static void signIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE)
                .edit().putString("token", "standin-token-asha").commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("token", "standin-token-asha").commit();
    }

    /**
     * The helper first waits until the remote config value get_recharge_options is longer than two
     * characters. It then builds the screen as the home tab's mobile tile opens it.
     */
    public static RechargeNowActivity open() throws Exception {
        // the app's start fetches remote config, which holds the tabs and operators
        waitFor(() -> com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
                .getString("get_recharge_options").length() > 2);
        // selectedTab is static, so it keeps its value across tests and is set again here before
        // each build.
        RechargeNowActivity.selectedTab = "mobile";
        RechargeNowActivity now = Robolectric.buildActivity(RechargeNowActivity.class,
                new Intent().putExtra("FROM_HOME_TAB", true)).setup().get();
        // Idling lets the screen finish its posted setup before a test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return now;
    }

    /**
     * The helper sets a view's text and then idles, so any text watchers' posted work, such as
     * operator lookup, gets to run.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * waitFor makes at most 100 rounds of idling the main looper and sleeping 50 ms, about five
     * seconds in all. The sleeps give real time to threads off the main looper.
     */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a condition that is already true costs no
        // wait.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The condition is checked once more after the last sleep, so a late success still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A one-element array lets the lambda keep the intent across polls. Once next[0] is set, the
     * || stops further getNextStartedActivity calls, so no later intent is taken from the queue.
     */
    public static Intent started(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The header of the payment screen that the activity started ("Recharging <operator> <type> <number>"). */
    public static String paymentHeader(Activity from) throws InterruptedException {
        // The helper builds the payment activity from the intent that started delivers and reads
        // its header text.
        Activity pay = Robolectric.buildActivity(RechargePaymentActivity.class, started(from, RechargePaymentActivity.class))
                .setup().get();
        return ((TextView) pay.findViewById(R.id.payment_header_text)).getText().toString();
    }
}
