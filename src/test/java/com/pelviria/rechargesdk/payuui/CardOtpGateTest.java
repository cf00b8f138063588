/*
 * Checks that the card payment form stays locked behind phone-number OTP verification for an
 * account without a confirmed number. The test walks from the payment options to the card screen
 * and requests an OTP for a number. It then submits a wrong code, and finally the code
 * CheckoutRoutes recorded as sent. The pay button must stay GONE until the right code is accepted.
 */
package com.pelviria.rechargesdk.payuui;

import static com.pelviria.rechargesdk.Checkout.login;
import static com.pelviria.rechargesdk.Checkout.next;
import static com.pelviria.rechargesdk.Checkout.order;
import static com.pelviria.rechargesdk.Checkout.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestCase;
import standin.recharge.CheckoutRoutes;

@RunWith(RobolectricTestRunner.class)
public class CardOtpGateTest extends AppTestCase {

    @Test
    public void cardFormOpensOnlyAfterTheRightOtpForTheNumber() throws Exception {
        // a recharge account without a confirmed number
        String token = login("ravi@example.com", "ravi-pass");
        Activity options = Robolectric.buildActivity(RechargePaymentActivity.class, order(token, "199")).setup().get();
        options.findViewById(R.id.radio1).performClick();
        // next is applied twice: first from the options screen to PayU's main screen, then on to
        // the card screen.
        Activity card = next(next(options));
        View pay = card.findViewById(R.id.button_card_make_payment);
        // Before verification the OTP box is shown and the pay button is GONE.
        assertEquals(View.VISIBLE, card.findViewById(R.id.otp_container).getVisibility());
        assertEquals(View.GONE, pay.getVisibility());

        ((TextView) card.findViewById(R.id.otp_phone_number)).setText("9123456780");
        card.findViewById(R.id.otp_initiate_button).performClick();
        // Requesting an OTP reveals the confirm section once the send completes.
        waitFor(() -> card.findViewById(R.id.otp_confirm_container).getVisibility() == View.VISIBLE);
        String code = CheckoutRoutes.lastOtpTo("9123456780");
        ((TextView) card.findViewById(R.id.otp_code)).setText(code.equals("111111") ? "222222" : "111111");
        card.findViewById(R.id.otp_confirm_button).performClick();
        // A wrong code produces a toast containing "not right" and leaves pay hidden.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not right"));
        assertEquals(View.GONE, pay.getVisibility());

        ((TextView) card.findViewById(R.id.otp_code)).setText(code);
        card.findViewById(R.id.otp_confirm_button).performClick();
        // Only the right code makes pay visible and shows the add-card layout.
        waitFor(() -> pay.getVisibility() == View.VISIBLE);
        assertTrue(card.findViewById(R.id.add_card_layout).isShown());
    }
}
