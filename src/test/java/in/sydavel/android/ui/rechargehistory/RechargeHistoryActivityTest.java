/*
 * Robolectric tests of the recharge history built by scanning the SMS inbox. history() seeds two
 * recharge messages and one unrelated offer, with dates relative to now. It resets the static scan
 * flag, signs in, opens the screen and waits for a header plus two rows. The tests check the rows,
 * that an amount changed in the database reaches the shown row, and that the alarm receiver stops
 * reminding once a row's switch is off. layout() and text() run measure and layout by hand and
 * collect the visible texts.
 */
package in.sydavel.android.ui.rechargehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.pump;
import static standin.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.R;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InboxSmsProcessingService;
import in.sydavel.android.util.RechargeAlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.Device;
import standin.device.SmsInboxProvider;

/** Recharge history built from the SMS inbox, and the reminder of a recharge that expires tomorrow. */
@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryActivityTest extends AppTestCase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A signed-in user with two recharge SMS (Airtel, expiring tomorrow; Jio) and an offer SMS opens the history. */
    private RecyclerView history() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.twoSims(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
        long now = System.currentTimeMillis();
        // Received 27 days ago with 28 days of validity, so it expires tomorrow, which the
        // reminder test relies on. The date uses dd-MM-yyyy, and the message is on SIM index 0.
        SmsInboxProvider.add("AD-AIRTEL", "Recharge of Rs.299 is successful on "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(now - 27 * DAY))
                + ". Validity 28 days. Thank you.", now - 27 * DAY, 0);
        // Received a day ago on SIM index 1. Its expiry, 20 days ahead, is written in "d MMM yyyy"
        // with English month names.
        SmsInboxProvider.add("JM-JIOINF", "Your Jio number has been recharged with Rs 239 plan. Plan expires on "
                + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(now + 20 * DAY)) + ".", now - DAY, 1);
        // Has no recharge wording, so it must not become a row.
        SmsInboxProvider.add("VM-SHOPPE", "Flat 50 off on shoes this weekend only", now - 2 * DAY, 0);
        // a new process: no inbox scan has started yet
        java.lang.reflect.Field started = InboxSmsProcessingService.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        // Signing in comes before the screen opens, and the wait makes sure a user exists before
        // the scan's results are used.
        FirebaseManager.getInstance().authenticate("asha");
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);

        Activity activity = Robolectric.buildActivity(RechargeHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Three items: the header and the two recharges.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        pump(5);
        return list;
    }

    @Test
    public void showsTheTwoRechargesOfTheInbox() throws Exception {
        RecyclerView list = history();
        // Binds the rows so text() can read their views.
        layout(list);
        assertEquals("a header and two recharges", 3, list.getAdapter().getItemCount());
        assertTrue(text(list), text(list).contains("299"));
        assertTrue(text(list).contains("239"));
        assertTrue(!text(list).contains("shoes"));
    }

    @Test
    public void showsAnAmountChangedWhileTheListIsShown() throws Exception {
        RecyclerView list = history();
        layout(list);
        // A one-slot array, because the anonymous listener can only assign through an effectively
        // final reference.
        final DataSnapshot[] messages = new DataSnapshot[1];
        FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snapshot) { messages[0] = snapshot; }
                    @Override public void onCancelled(DatabaseError error) { }
                });
        waitFor(() -> messages[0] != null);
        for (DataSnapshot message : messages[0].getChildren()) {
            // Every stored message with an amount of 299 is set to 349.0.
            if (message.child("rechargeAmount").getValue(Double.class) == 299) {
                message.getRef().child("rechargeAmount").setValue(349.0);
            }
        }
        // Gives the change time to reach the screen's listener and the adapter.
        pump(10);
        // laid out again without a full refresh: only the rows the adapter notified are rebound
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertTrue(text(list), text(list).contains("349"));
    }

    @Test
    public void remindsOfTheRechargeExpiringTomorrowUntilSwitchedOff() throws Exception {
        RecyclerView list = history();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is recognised by this title string from the app's resources.
        String title = app.getString(R.string.recharge_history_reminder_notif_title);
        // An explicit broadcast to the alarm receiver, which must post a reminder for the recharge
        // that expires tomorrow.
        app.sendBroadcast(new Intent(app, RechargeAlarmReceiver.class));
        waitFor(() -> reminded(nm, title));

        // switched off, the recharge is no longer reminded of
        nm.cancelAll();
        layout(list);
        View airtel = null;
        // The Airtel row is the child whose texts contain "299".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains("299")) airtel = list.getChildAt(i);
        }
        assertTrue(text(list), airtel != null);
        SwitchCompat reminder = airtel.findViewById(R.id.reminderSwitch);
        assertEquals(View.VISIBLE, reminder.getVisibility());
        // The click switches this row's reminder off.
        reminder.performClick();
        pump(10);
        app.sendBroadcast(new Intent(app, RechargeAlarmReceiver.class));
        // A second alarm after switching off must post no notification with the reminder title.
        pump(20);
        assertFalse(reminded(nm, title));
    }

    private static boolean reminded(NotificationManager nm, String title) {
        // Scans every posted notification for the title. String.valueOf turns a missing title into
        // "null" instead of throwing.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    /**
     * notifyDataSetChanged() makes every row rebind. Two exact 480 × 1600 passes with pumps in
     * between let rows bound in the first pass settle and posted updates apply.
     */
    private static void layout(RecyclerView list) throws Exception {
        list.getAdapter().notifyDataSetChanged();
        for (int i = 0; i < 2; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            pump(2);
        }
    }

    /**
     * Walks the tree depth-first and appends each TextView's text followed by '|'. Views that are
     * neither TextViews nor groups add nothing.
     */
    private static String text(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.widget.TextView) texts.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
