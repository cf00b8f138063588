/*
 * Tests the recharge payment options screen and the screens it hands off to: debit card through
 * PayU, recharge points, a mode only the service's gateway page takes, and the terms checkbox
 * gate. Flows step forward with next and carry results back with returnResult. The card helpers
 * depend on results going back in reverse order until they reach the options screen. Whether PayU
 * reports a payment complete is switched with CustomBrowser.answerPaidForTest. It is reset in a
 * finally block, so later tests get the default not-completed answer.
 */
package com.pelviria.rechargesdk.recharge;

import static com.pelviria.rechargesdk.Checkout.TOKEN;
import static com.pelviria.rechargesdk.Checkout.next;
import static com.pelviria.rechargesdk.Checkout.order;
import static com.pelviria.rechargesdk.Checkout.returnResult;
import static com.pelviria.rechargesdk.Checkout.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.payuui.PayUCreditDebitCardActivity;
import com.pelviria.rechargesdk.payuui.PayUMainActivity;
import com.payu.custombrowser.CustomBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class PaymentModesTest extends AppTestCase {

    /**
     * Reads a TextView's current text as a plain String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Pays the order by debit card with a test card, as far as the status screen. */
    private static Activity payByCard(Intent intent) throws Exception {
        // radio1 selects card payment. The path is options, then PayU's main screen, then the card
        // screen.
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        options.findViewById(R.id.radio1).performClick();
        Activity payu = next(options);
        assertTrue(payu instanceof PayUMainActivity);
        Activity card = next(payu);
        payOnCardScreen(card);
        // Results travel back in reverse: card to PayU main, then PayU main to options. Options
        // then starts the status screen, which is returned.
        returnResult(card, payu);
        returnResult(payu, options);
        return next(options);
    }

    /** Enters a test card, pays, and hands PayU's page's result to the card screen. */
    private static void payOnCardScreen(Activity card) throws Exception {
        assertTrue(card instanceof PayUCreditDebitCardActivity);
        ((TextView) card.findViewById(R.id.edit_text_card_number)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.edit_text_name_on_card)).setText("Asha");
        ((TextView) card.findViewById(R.id.edit_text_expiry_month)).setText("12/30");
        ((TextView) card.findViewById(R.id.edit_text_card_cvv)).setText("123");
        // Paying starts the payments page, and its result is handed straight back to the card
        // screen.
        card.findViewById(R.id.button_card_make_payment).performClick();
        Activity page = next(card);
        assertTrue(page instanceof PaymentsActivity);
        returnResult(page, card);
    }

    @Test
    public void debitCardPaymentThatPayUDoesNotCompleteShowsPaymentFailed() throws Exception {
        // With no paid answer set, PayU does not complete. The status screen shows "Payment
        // Failed" with code "3" and the same txnid the order was created with.
        Intent intent = order(TOKEN, "199");
        Activity status = payByCard(intent);
        assertEquals("Payment Failed", text(status, R.id.status));
        assertEquals(intent.getStringExtra("txnid"), text(status, R.id.order));
        assertEquals("3", ((StatusActivity) status).statusObject.statuscode);
    }

    @Test
    public void debitCardPaymentThatPayUCompletesShowsTheServicesSuccess() throws Exception {
        // Makes PayU report the payment completed for this test only. The finally block restores
        // the default even if an assertion fails.
        CustomBrowser.answerPaidForTest(true);
        try {
            Activity status = payByCard(order(TOKEN, "199"));
            assertEquals("Success", text(status, R.id.status));
            // A completed payment ends at "Success" with status code "6".
            assertEquals("6", ((StatusActivity) status).statusObject.statuscode);
        } finally {
            CustomBrowser.answerPaidForTest(false);
        }
    }

    @Test
    public void cardTopUpOfRechargePointsThatPayUDoesNotCompleteShowsTheWalletsFailure() throws Exception {
        // A top-up goes from the wallet straight to options and then to the card screen, without
        // PayU's main screen in between. The card result returns to options, which starts a screen
        // showing the info message.
        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The token is written after setup but before the add button is clicked, which is when it
        // is needed.
        PreferenceManager.getDefaultSharedPreferences(wallet).edit().putString("token", TOKEN).commit();
        ((TextView) wallet.findViewById(R.id.amount_to_add_to_wallet)).setText("100");
        wallet.findViewById(R.id.add_amount_to_wallet_button).performClick();
        Activity options = next(wallet);
        options.findViewById(R.id.radio1).performClick();
        Activity card = next(options);
        payOnCardScreen(card);
        returnResult(card, options);
        assertEquals("Failed to add recharge points.", text(next(options), R.id.info_message));
    }

    @Test
    public void rechargePointsPayOnceAndASecondRedeemShowsNoStatus() throws Exception {
        Intent intent = order(TOKEN, "30");
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        // The wallet radio pays the 30 order with recharge points through OtherPaymentsActivity,
        // which starts the status screen.
        options.findViewById(R.id.wallet_radio_btn).performClick();
        Activity points = next(options);
        assertTrue(points instanceof OtherPaymentsActivity);
        Activity status = next(points);
        assertEquals("Success", text(status, R.id.status));
        // The points screen finishes on its own with result code 160.
        waitFor(points::isFinishing);
        assertEquals(160, shadowOf(points).getResultCode());

        // The order is paid: the service refuses a second redeem with its error flag.
        Activity again = Robolectric.buildActivity(OtherPaymentsActivity.class, points.getIntent()).setup().get();
        // A second screen built from the same intent tries to redeem again. The server refuses, so
        // the title reads "could not pay", nothing is started, and the screen stays open.
        waitFor(() -> text(again, R.id.other_payments_title3).contains("could not pay"));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aModeNoOtherScreenTakesIsPaidOnTheServicesPaymentPage() {
        // "emi" is a mode no other screen takes, so Pay starts RechargeGateway with that mode and
        // the order's txnid.
        Intent intent = order(TOKEN, "199");
        ((RechargeConnector) intent.getSerializableExtra("connector")).mode = "emi";
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        options.findViewById(R.id.payment).performClick();
        Intent gateway = shadowOf(options).getNextStartedActivity();
        assertEquals(RechargeGateway.class.getName(), gateway.getComponent().getClassName());
        assertEquals("emi", gateway.getStringExtra("mode"));
        assertEquals(intent.getStringExtra("txnid"), gateway.getStringExtra("txnid"));
    }

    @Test
    public void payTakesATapAgainOnceTheTermsAreTicked() {
        Intent intent = order(TOKEN, "199");
        ((RechargeConnector) intent.getSerializableExtra("connector")).mode = "emi";
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        CheckBox terms = (CheckBox) options.findViewById(R.id.termsandcond);
        View pay = options.findViewById(R.id.payment);
        // With terms unticked, a tap starts nothing. Ticking must make pay clickable again, so a
        // second tap reaches the gateway.
        terms.setChecked(false);
        pay.performClick();
        assertNull(shadowOf(options).getNextStartedActivity());
        terms.setChecked(true);
        assertTrue(pay.isClickable());
        pay.performClick();
        assertEquals(RechargeGateway.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }
}
