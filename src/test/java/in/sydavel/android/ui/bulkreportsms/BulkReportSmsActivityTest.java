/*
 * Tests reporting recharge SMS from an inbox seeded with an OTP, a promotional text and a recharge
 * message from the same sender as the OTP. SMS and phone-state permissions are granted and the
 * remote config is fetched and activated before the activity is built with the extra that marks a
 * start from recharge history. It waits for the sender list to fill, lays it out so rows exist,
 * checks that only the recharge sender is listed with the OTP left out, and then reports all
 * messages of that sender and waits for the thanks toast.
 */
package in.sydavel.android.ui.bulkreportsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.pump;
import static standin.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.sydavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestCase;
import standin.Device;
import standin.device.SmsInboxProvider;

/** Reporting missed recharge SMS from the recharge history: senders with recharge words only, OTPs left out. */
@RunWith(RobolectricTestRunner.class)
public class BulkReportSmsActivityTest extends AppTestCase {

    @Test
    public void reportsTheRechargeSenderMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.twoSims(false);
        // Permissions are granted before the activity reads the inbox; without them it would find
        // no messages.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
        // Timestamps relative to now put the OTP first, the promotional text next and the recharge
        // message last.
        long now = System.currentTimeMillis();
        SmsInboxProvider.add("AD-AIRTEL", "123456 is your OTP for the Airtel app", now - 2000, 0);
        SmsInboxProvider.add("VM-SHOPPE", "Flat 50 off on shoes this weekend only", now - 1000, 0);
        Device.step("sms0=AD-AIRTEL:Your recharge of Rs 149 is done, validity 24 days"); // arrives now
        // the remote config as the app has it after a fetch
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch(0);
        pump(2);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();

        Activity activity = Robolectric.buildActivity(BulkReportSmsActivity.class, new Intent(app, BulkReportSmsActivity.class)
                .putExtra("in.sydavel.extras.bulkReport", "startedByRechargeHistory")).setup().get();
        RecyclerView senders = activity.findViewById(R.id.recyclerView);
        waitFor(() -> senders.getAdapter() != null && senders.getAdapter().getItemCount() > 0);
        // Measuring and laying out the list makes it create child views; without layout getChildAt
        // returns null.
        senders.measure(0, 0);
        senders.layout(0, 0, 480, 1600);
        // The promotional sender has no recharge words, so only one sender row is expected.
        assertEquals("only the sender with recharge words", 1, senders.getAdapter().getItemCount());
        assertEquals("AD-AIRTEL", ((TextView) senders.getChildAt(0).findViewById(R.id.addressTextView)).getText().toString());
        RecyclerView messages = senders.getChildAt(0).findViewById(R.id.recyclerView);
        assertEquals("the OTP is left out", 1, messages.getAdapter().getItemCount());

        // Reporting is asynchronous, so the test waits for the toast instead of asserting at once.
        senders.getChildAt(0).findViewById(R.id.reportAllTextView).performClick();
        waitFor(() -> "Reported. Thanks.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
