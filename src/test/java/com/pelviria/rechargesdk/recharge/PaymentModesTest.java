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
import android.widget.TextView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.payuui.PayUCreditDebitCardActivity;
import com.pelviria.rechargesdk.payuui.PayUMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class PaymentModesTest extends AppTestCase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void debitCardPaymentThatPayUDoesNotCompleteShowsPaymentFailed() throws Exception {
        Intent intent = order(TOKEN, "199");
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        options.findViewById(R.id.radio1).performClick();
        Activity payu = next(options);
        assertTrue(payu instanceof PayUMainActivity);
        Activity card = next(payu);
        assertTrue(card instanceof PayUCreditDebitCardActivity);
        ((TextView) card.findViewById(R.id.edit_text_card_number)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.edit_text_name_on_card)).setText("Asha");
        ((TextView) card.findViewById(R.id.edit_text_expiry_month)).setText("12/30");
        ((TextView) card.findViewById(R.id.edit_text_card_cvv)).setText("123");
        card.findViewById(R.id.button_card_make_payment).performClick();
        Activity page = next(card);
        assertTrue(page instanceof PaymentsActivity);
        returnResult(page, card);
        returnResult(card, payu);
        returnResult(payu, options);

        Activity status = next(options);
        assertEquals("Payment Failed", text(status, R.id.status));
        assertEquals(intent.getStringExtra("txnid"), text(status, R.id.order));
        assertEquals("3", ((StatusActivity) status).statusObject.statuscode);
    }

    @Test
    public void rechargePointsPayOnceAndASecondRedeemShowsNoStatus() throws Exception {
        Intent intent = order(TOKEN, "30");
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        options.findViewById(R.id.wallet_radio_btn).performClick();
        Activity points = next(options);
        assertTrue(points instanceof OtherPaymentsActivity);
        Activity status = next(points);
        assertEquals("Success", text(status, R.id.status));
        waitFor(points::isFinishing);
        assertEquals(160, shadowOf(points).getResultCode());

        // The order is paid: the service refuses a second redeem with its error flag.
        Activity again = Robolectric.buildActivity(OtherPaymentsActivity.class, points.getIntent()).setup().get();
        waitFor(() -> text(again, R.id.other_payments_title3).contains("could not pay"));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aModeNoOtherScreenTakesIsPaidOnTheServicesPaymentPage() {
        Intent intent = order(TOKEN, "199");
        ((RechargeConnector) intent.getSerializableExtra("connector")).mode = "emi";
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, intent).setup().get();
        options.findViewById(R.id.payment).performClick();
        Intent gateway = shadowOf(options).getNextStartedActivity();
        assertEquals(RechargeGateway.class.getName(), gateway.getComponent().getClassName());
        assertEquals("emi", gateway.getStringExtra("mode"));
        assertEquals(intent.getStringExtra("txnid"), gateway.getStringExtra("txnid"));
    }
}
