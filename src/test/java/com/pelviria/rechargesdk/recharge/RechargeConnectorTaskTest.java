/*
 * Checks what RechargeConnectorTask sends and the BBPS marker it leaves in SharedVariables. A
 * coupon reaches the server's record of the order, a non-BBPS order leaves the flag at "false",
 * and with the flag set to "true" the task replaces it with the order's txnid. Each recharge runs
 * the task and returns the intent of the payment screen it started.
 */
package com.pelviria.rechargesdk.recharge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.pelviria.rechargesdk.SharedVariables;

import in.sydavel.android.ui.rechargenow.RechargeNowActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;
import standin.Servers;

/** What a recharge task sends and leaves for the status screen. */
@RunWith(RobolectricTestRunner.class)
public class RechargeConnectorTaskTest extends AppTestCase {

    @Test
    public void couponIsSentAndOnlyBbpsOrdersAreMarked() throws Exception {
        // Signs in and opens the recharge-now screen, which serves as the task's host activity.
        RechargeNowActivityTest.signIn();
        Activity now = RechargeNowActivityTest.open();

        SharedVariables.BBPS_TRANSACTION = "false";
        Intent plain = recharge(now, "WELCOME50");
        // The server's record for the new txnid holds the coupon code that was passed in.
        assertEquals("WELCOME50", Servers.recharge().data().order(plain.getStringExtra("txnid")).getString("coupon_code"));
        assertEquals("false", SharedVariables.BBPS_TRANSACTION);

        SharedVariables.BBPS_TRANSACTION = "true";
        Intent bbps = recharge(now, "");
        // When the flag starts as "true", it ends up holding this order's txnid.
        assertEquals(bbps.getStringExtra("txnid"), SharedVariables.BBPS_TRANSACTION);
    }

    private static Intent recharge(Activity from, String coupon) throws Exception {
        // Only the coupon varies between calls; every other argument describes the same fixed
        // mobile recharge of 199.
        new RechargeConnectorTask("Recharge", from, "standin-token-asha", "Airtel", "1", "9810012345", "10", "199",
                "mobile", "R", "", "true", coupon, 0, "", "", "", "").execute();
        return RechargeNowActivityTest.started(from, RechargePaymentActivity.class);
    }
}
