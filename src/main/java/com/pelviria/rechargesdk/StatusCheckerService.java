/*
 * Checks recharge orders saved on the device until each reaches a final status or has been checked
 * MAX_CHECKS times, notifying the user of each final status it learns. Every run reads all stored
 * rows, skips repeated order ids, removes finished or exhausted orders, and asks StatusTask for
 * the rest. An order with a final answer is deleted and announced; any other order gets its check
 * count raised. The run ends by setting a single alarm that starts the service again if any order
 * is still pending, or by cancelling that alarm if none is.
 */
package com.pelviria.rechargesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelviria.rechargesdk.recharge.StatusActivity;
import com.pelviria.rechargesdk.recharge.StatusObject;
import com.pelviria.rechargesdk.recharge.StatusTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks the orders kept in OrderDB (table orderinfo) that are still in progress. An order that
 * has succeeded or failed is removed and announced in a notification that opens StatusActivity
 * with the extras "status-reminder", "message" and "notifier". An order is given up after
 * MAX_CHECKS checks. While orders remain, the service sets an alarm to run again; the alarm's
 * PendingIntent is the one StatusActivity builds, so its stopAlarm cancels it.
 */
public class StatusCheckerService extends IntentService {

    private static final String LOG_TAG = StatusCheckerService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * When runs come only from the alarm, an order is fetched at counts 0 through 11 and deleted
     * unasked when its count reaches 12, about an hour of checking.
     */
    private static final int MAX_CHECKS = 12;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; the L suffix makes the product a long.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;
    private static final String CHANNEL_ID = "recharge_status";

    public StatusCheckerService() {
        super("StatusCheckerService");
    }

    /**
     * IntentService runs this on its worker thread, so the blocking network call in fetchStatus
     * stays off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<StatusObject> orders = readOrders();
        // The first row read for an id is the one used, together with its count; later rows with
        // that id are skipped.
        Set<String> seen = new HashSet<String>();
        int pending = 0;
        for (StatusObject order : orders) {
            // StatusActivity adds a row each time it shows an order, so ids repeat.
            if (!SharedMethods.isStringOk(order.orderid) || !seen.add(order.orderid)) {
                continue;
            }
            // Such an order is removed without a notification.
            if (order.isFinal() || order.count >= MAX_CHECKS) {
                deleteOrder(order.orderid);
                continue;
            }
            // A null answer is handled like a status that is not final yet.
            StatusObject answer = StatusTask.fetchStatus(this, order.orderid);
            if (answer != null && answer.isFinal()) {
                deleteOrder(order.orderid);
                notifyStatus(order, answer);
            } else {
                // Stores the first row's count plus one, so duplicate rows do not change how many
                // checks the order gets.
                updateCount(order.orderid, order.count + 1);
                pending++;
            }
        }
        if (DEBUG) Log.d(LOG_TAG, "orders still pending: " + pending);
        // Only orders that were actually asked about and are not final keep the alarm alive.
        scheduleNextCheck(pending > 0);
    }

    /**
     * Returns whatever performSelect put into statuses, which may be partial or empty if the
     * select threw.
     */
    private ArrayList<StatusObject> readOrders() {
        OrderDBHelper helper = new OrderDBHelper(getApplicationContext());
        try {
            SQLiteDatabase db = openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null);
            // performSelect closes the database it is given.
            helper.performSelect(db);
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "readOrders: " + e);
        } finally {
            helper.close();
        }
        return helper.statuses;
    }

    /**
     * Unlike readOrders, this catches nothing, so a database exception ends the run before the
     * next alarm is set.
     */
    private void deleteOrder(String orderId) {
        OrderDBHelper helper = new OrderDBHelper(getApplicationContext());
        SQLiteDatabase db = null;
        try {
            db = openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null);
            helper.performDelete(db, orderId);
        } finally {
            helper.close();
            // The database is closed here only if the helper call left it open.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    private void updateCount(String orderId, int count) {
        OrderDBHelper helper = new OrderDBHelper(getApplicationContext());
        SQLiteDatabase db = null;
        try {
            db = openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null);
            helper.updateCount(db, orderId, count);
        } finally {
            helper.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * The alarm is one-shot, so it must be set again on each run that leaves orders pending.
     */
    private void scheduleNextCheck(boolean ordersPending) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Without an alarm service, no further run is scheduled.
        if (am == null) {
            return;
        }
        // Same intent and request code as StatusActivity's alarm PendingIntent.
        PendingIntent sender = PendingIntent.getService(this, 0,
                new Intent(this, StatusCheckerService.class), 0);
        if (ordersPending) {
            // Elapsed-realtime time keeps counting while the device sleeps, and the WAKEUP type
            // wakes the device when the alarm is due.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS, sender);
        } else {
            am.cancel(sender);
        }
    }

    /** Announces the final status; the message fields are ':'-separated as StatusActivity reads them. */
    private void notifyStatus(StatusObject order, StatusObject answer) {
        // The server's values are preferred; the stored order fills in any that are empty.
        String carrier = SharedMethods.isStringOk(answer.carrier) ? answer.carrier : order.carrier;
        String number = SharedMethods.isStringOk(answer.number) ? answer.number : order.number;
        String amount = SharedMethods.isStringOk(answer.amount) ? answer.amount : order.amount;
        // Example: status "Success", empty description, amount "100", carrier "X", id "A1", number
        // "98" gives "r:Success:-:100:X:A1:98", which splits into seven fields.
        String message = "r:" + field(answer.status) + ":" + field(answer.statusdesc) + ":"
                + field(amount) + ":" + field(carrier) + ":" + field(order.orderid) + ":"
                + field(number);

        Intent statusIntent = new Intent(this, StatusActivity.class);
        statusIntent.putExtra("status-reminder", true);
        statusIntent.putExtra("message", message);
        statusIntent.putExtra("notifier", true);
        // NEW_TASK is required to start an activity from a service context.
        statusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code taken from the order id gives each order its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, order.orderid.hashCode(),
                statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Notification channels exist only from Android 8.0 on, and creating the channel again on
        // every call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.rechargesdk_status_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Only status code "6" counts as success; any other final answer gets the failure title
        // and icon.
        boolean success = "6".equals(answer.statuscode);
        String title = getString(success ? R.string.rechargesdk_status_success_title
                : R.string.rechargesdk_status_failure_title);
        String text = amount + " " + carrier + " " + number + ": " + answer.status;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(success ? R.drawable.osuccess : R.drawable.ofailure)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // The id matches the request code, so a new notice for the same order replaces the old
        // one.
        manager.notify(order.orderid.hashCode(), builder.build());
    }

    /**
     * A message field without the ':' separator. An empty field becomes "-", because split drops
     * trailing empty fields and StatusActivity needs all seven.
     */
    private static String field(String value) {
        // For example, "a:b" becomes "a b", and null or "  " becomes "-".
        return value == null || value.trim().isEmpty() ? "-" : value.replace(':', ' ');
    }
}
