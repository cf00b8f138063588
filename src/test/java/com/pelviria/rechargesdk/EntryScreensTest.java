/*
 * Drives the SDK's screens under Robolectric and checks where each one leads. InitiateActivity and
 * MainActivity each turn an order into a RechargePaymentActivity intent carrying a
 * RechargeConnector. WalletActivity either opens the payment options for a recharge points top-up,
 * refuses an amount of ".", or confirms an account only with the right code. Steps that wait on a
 * reply go through Checkout.waitFor, which idles the main looper until the expected value shows
 * up.
 */
package com.pelviria.rechargesdk;

import static com.pelviria.rechargesdk.Checkout.TOKEN;
import static com.pelviria.rechargesdk.Checkout.login;
import static com.pelviria.rechargesdk.Checkout.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;
import com.pelviria.rechargesdk.recharge.WalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestCase;

/** The SDK's own entry screens, and the recharge points top-up that starts on the wallet screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest extends AppTestCase {

    @Test
    public void initiateActivityOrdersFromItsExtrasAndMainActivityFromItsForm() {
        // Each extra is set by name as InitiateActivity reads them, and the opcode is "2" while
        // the operator extra is "Airtel".
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), InitiateActivity.class)
                .putExtra("token", TOKEN).putExtra("type", "mobile").putExtra("number", "9876543210")
                .putExtra("operator", "Airtel").putExtra("opcode", "2").putExtra("region_id", "5")
                .putExtra("value", "149").putExtra("conn_type", "true").putExtra("atype", "R").putExtra("pack_id", "");
        Activity initiate = Robolectric.buildActivity(InitiateActivity.class, extras).setup().get();
        Intent payment = waitFor(() -> shadowOf(initiate).getNextStartedActivity());
        assertEquals(RechargePaymentActivity.class.getName(), payment.getComponent().getClassName());
        RechargeConnector connector = (RechargeConnector) payment.getSerializableExtra("connector");
        // The test expects Vodafone although the operator extra says Airtel, so the name the
        // connector carries does not come unchanged from that extra.
        assertEquals("Vodafone", connector.operator);
        assertEquals("149", connector.amount);
        // InitiateActivity has finished itself once it has started the payment screen.
        assertTrue(initiate.isFinishing());

        Activity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] fields = {{"token", TOKEN}, {"type", "mobile"}, {"number", "9876543210"},
                {"operator_name", "Jio"}, {"operator_id", "5"}, {"region_id", "5"}, {"amount", "20"},
                {"conn_type", "true"}, {"atype", "R"}, {"pack_id", ""}};
        // Views are looked up by resource name, so each first entry must match an id in
        // MainActivity's layout. An unknown name gives id 0, then a null view, and setText throws.
        for (String[] f : fields) {
            ((TextView) form.findViewById(form.getResources().getIdentifier(f[0], "id", form.getPackageName())))
                    .setText(f[1]);
        }
        form.findViewById(R.id.button_recharge).performClick();
        // The form's intent is read from the application's shadow, not from the form activity's.
        Intent fromForm = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Jio", ((RechargeConnector) fromForm.getSerializableExtra("connector")).operator);
    }

    @Test
    public void addingRechargePointsOpensThePaymentOptionsForTheTopUp() {
        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The token goes into the default preferences after setup and before the click, so it is
        // there when the add button is pressed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(wallet).edit().putString("token", TOKEN).commit();
        ((TextView) wallet.findViewById(R.id.amount_to_add_to_wallet)).setText("100");
        wallet.findViewById(R.id.add_amount_to_wallet_button).performClick();
        Intent payment = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(payment.getBooleanExtra("add_recharge_points", false));
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, payment).setup().get();
        // The amount typed as "100" comes back in the options screen's heading.
        assertEquals("Adding 100 recharge points to your account.",
                ((TextView) options.findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void aLoneDecimalPointToAddIsAskedAgain() {
        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        ((TextView) wallet.findViewById(R.id.amount_to_add_to_wallet)).setText(".");
        wallet.findViewById(R.id.add_amount_to_wallet_button).performClick();
        // A lone "." gives no amount of at least 1, so the screen shows this toast.
        assertEquals("Please enter a value greater than or equal to ₹1 ", ShadowToast.getTextOfLatestToast());
        // No screen is started for the refused amount.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void walletScreenConfirmsTheAccountOnlyWithTheRightCode() throws Exception {
        // The token comes from a real login, so the confirmation calls act on that account.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", login("ravi@example.com", "ravi-pass")).commit();
        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        View panel = wallet.findViewById(R.id.verify_account_layout);
        View confirm = wallet.findViewById(R.id.confirm_btn);
        // The verify panel appears only once the account is known to be unconfirmed.
        waitFor(panel::isShown);
        ((TextView) wallet.findViewById(R.id.confirmation_code)).setText("000000");
        confirm.performClick();
        // Waiting for the confirm button to be visible again lets the wrong code's answer arrive
        // before the panel is checked.
        waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        assertTrue(panel.isShown());

        ((TextView) wallet.findViewById(R.id.confirmation_code)).setText("482913");
        confirm.performClick();
        // Only the right code hides the panel and sets the confirmation message.
        waitFor(() -> !panel.isShown());
        assertEquals("Your account is confirmed. You can now use recharge points.",
                ((TextView) wallet.findViewById(R.id.info_message)).getText().toString());
    }
}
