/*
 * Tests how the payment options screen reprices an open order: coupon validation, partial payment
 * from recharge points, and a coupon answer that lacks its order detail. Each test reads the
 * screen's connector fields (amount, tnxid, hash, walletpartialbalance) to see the change, and the
 * pay button text to see it displayed. Server answers arrive asynchronously, so changes are
 * awaited with waitFor.
 */
package com.pelviria.rechargesdk.recharge;

import static com.pelviria.rechargesdk.Checkout.TOKEN;
import static com.pelviria.rechargesdk.Checkout.order;
import static com.pelviria.rechargesdk.Checkout.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.network.CouponValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class RepricingTest extends AppTestCase {

    private static String text(RechargePaymentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void invalidCouponShowsWhyAndValidCouponRepricesTheSameOrder() {
        RechargePaymentActivity options = Robolectric.buildActivity(RechargePaymentActivity.class,
                order(TOKEN, "199")).setup().get();
        String txnid = options.connector.tnxid;
        String hash = options.connector.hash;
        // Opens the coupon entry. An invalid code shows a "not valid" message and leaves the price
        // at "Pay ₹199".
        options.findViewById(R.id.couponquestion).performClick();
        ((TextView) options.findViewById(R.id.ceditText1)).setText("NOPE");
        options.findViewById(R.id.cbutton1).performClick();
        waitFor(() -> text(options, R.id.payment_error_message).contains("not valid"));
        assertEquals("Pay ₹199", ((Button) options.findViewById(R.id.payment)).getText().toString());

        ((TextView) options.findViewById(R.id.ceditText1)).setText("save 20");
        options.findViewById(R.id.cbutton1).performClick();
        waitFor(() -> "179".equals(options.connector.amount));
        assertEquals("Pay ₹179", ((Button) options.findViewById(R.id.payment)).getText().toString());
        assertEquals(txnid, options.connector.tnxid);
        assertNotEquals(hash, options.connector.hash);
    }

    @Test
    public void partOfThePointsLowersThePaymentAndUncheckingRestoresIt() {
        RechargePaymentActivity options = Robolectric.buildActivity(RechargePaymentActivity.class,
                order(TOKEN, "499")).setup().get();
        // The remainder is 499 minus the available points. For example, 50 points give "450",
        // shown as "Pay ₹450" and "Remaining Amount: ₹450".
        int points = options.connector.walletpartialbalance;
        assertTrue(points > 0);
        String rest = String.valueOf(499 - points);
        options.findViewById(R.id.partial_wallet).performClick();
        waitFor(() -> rest.equals(options.connector.amount));
        assertEquals("Pay ₹" + rest, ((Button) options.findViewById(R.id.payment)).getText().toString());
        assertEquals("Remaining Amount: ₹" + rest, text(options, R.id.partial_wallet_label));

        // A second click unchecks the box and restores the full 499.
        options.findViewById(R.id.partial_wallet).performClick();
        waitFor(() -> "499".equals(options.connector.amount));
    }

    @Test
    public void aCouponAnswerWithoutItsOrderDetailLeavesTheOrderAlone() {
        RechargePaymentActivity options = Robolectric.buildActivity(RechargePaymentActivity.class,
                order(TOKEN, "199")).setup().get();
        String txnid = options.connector.tnxid;
        // Drives the task by hand instead of executing it: onPreExecute, mark it validated, then
        // apply an answer that carries only an amount. Both txnid and amount must stay unchanged.
        CouponTask task = new CouponTask(options);
        task.onPreExecute();
        task.validated = true;
        CouponValidator answer = new CouponValidator();
        answer.amount = "179"; // read before the missing Hash stopped the rest
        task.applyValidation(answer);
        assertEquals(txnid, options.connector.tnxid);
        assertEquals("199", options.connector.amount);
    }
}
