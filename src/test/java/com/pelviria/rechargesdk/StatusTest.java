/*
 * Tests order-status tracking in two places: the status screen, which polls one order until it is
 * final, and the background status checker, which works through orders kept in the local "OrderDB"
 * database. Before each test a token is written to the default preferences, because both pieces
 * read it. The stored() and store() helpers read and write rows on that same database through
 * OrderDBHelper, so a test can seed pending orders and later see which ones the code left. The
 * screen's work is asynchronous, so those checks wait with waitFor.
 */
package com.pelviria.rechargesdk;

import static com.pelviria.rechargesdk.Checkout.TOKEN;
import static com.pelviria.rechargesdk.Checkout.order;
import static com.pelviria.rechargesdk.Checkout.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelviria.rechargesdk.recharge.StatusActivity;
import com.pelviria.rechargesdk.recharge.StatusObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class StatusTest extends AppTestCase {
    private Application app;

    /**
     * Runs before every test so the screen and service find a token under "token". commit() writes
     * synchronously, so the value is in place before any activity or service reads it.
     */
    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", TOKEN).commit();
    }

    /**
     * Opens the database, creating it if it is absent, and lets the helper fill its statuses list
     * with a select. The result is whatever orders are still stored at that moment.
     */
    private List<StatusObject> stored() {
        OrderDBHelper helper = new OrderDBHelper(app);
        helper.performSelect(app.openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null));
        return helper.statuses;
    }

    /**
     * Inserts one order row and closes the handle, so repeated store calls leave no connection
     * open between the seeding and the code under test.
     */
    private void store(StatusObject order) {
        SQLiteDatabase db = app.openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null);
        new OrderDBHelper(app).performInsert(db, order);
        db.close();
    }

    @Test
    public void statusScreenPollsTheOrderUntilFinalAndOpensItsSupportPage() {
        // The order starts in progress. The screen is expected to poll until its status text reads
        // "Success" with the matching description.
        StatusObject shown = new StatusObject("RN100001", "Airtel", "9876543210", "199", "Recharge In Progress", "1", "");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class,
                new Intent(app, StatusActivity.class).putExtra("status", shown)).setup().get();
        TextView statusText = status.findViewById(R.id.status);
        waitFor(() -> "Success".equals(statusText.getText().toString()));
        assertEquals("Recharge successful", ((TextView) status.findViewById(R.id.status_description)).getText().toString());
        // Once the order is final, it is expected to disappear from the stored orders, so the wait
        // is on an empty list.
        waitFor(() -> stored().isEmpty());

        // The support link loads into the screen's own WebView. The URL must carry the order id in
        // its path and end with the auth token.
        status.findViewById(R.id.support_link).performClick();
        String page = shadowOf((WebView) status.findViewById(R.id.status_webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(SharedVariables.url + "/orders/RN100001/support?"));
        assertTrue(page.endsWith("auth_token=" + TOKEN));
    }

    @Test
    public void statusAlarmAnnouncesAFinishedOrderAndKeepsCheckingAPendingOne() {
        // A real order is created so its id stays pending on the server. The made-up RN100002 is
        // expected to come back finished with a failure.
        String pending = order(TOKEN, "99").getStringExtra("txnid");
        store(new StatusObject("RN100002", "Tata Sky", "3012345678", "300", "Recharge In Progress", "1", ""));
        store(new StatusObject(pending, "Airtel", "9876543210", "99", "Recharge In Progress", "1", ""));

        StatusCheckerService service = Robolectric.buildService(StatusCheckerService.class).create().get();
        // Calling onHandleIntent directly runs one check synchronously on the test thread, so the
        // assertions below need no waiting.
        service.onHandleIntent(new Intent(app, StatusCheckerService.class));

        List<StatusObject> left = stored();
        // Only the pending order remains, with its count at 1.
        assertEquals(1, left.size());
        assertEquals(pending, left.get(0).orderid);
        assertEquals(1, left.get(0).count);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is posted, for the finished order. Its saved content intent
        // carries a message with the status and the order id set between colons.
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(open.getStringExtra("message").contains(":Failure:"));
        assertTrue(open.getStringExtra("message").contains(":RN100002:"));
        // An alarm must still be scheduled, because one order is still pending.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
