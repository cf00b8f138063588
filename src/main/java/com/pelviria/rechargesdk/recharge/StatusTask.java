/*
 * Runs up to ten status requests for one order on a background thread, three seconds apart, and
 * hands each parsed answer to the UI thread, where it is merged into the shared statusObject and
 * shown. doInBackground does the polling through fetchStatus and removes a finished order with
 * forgetOrder. onProgressUpdate does the merging, and onPostExecute picks its follow-up by which
 * constructor built the task. The payment constructor fills statusObject before the task runs, and
 * later only the UI thread writes to it. fetchStatus and forgetOrder are static and need only a
 * Context.
 */
package com.pelviria.rechargesdk.recharge;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelviria.rechargesdk.OrderDBHelper;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.StatusCheckerService;
import com.pelviria.rechargesdk.network.HTTPConnectionMaker;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the recharge service for an order's status until it succeeds or fails, or until the
 * polls run out.
 * <ul>
 * <li>For a StatusActivity it updates the screen after each answer. A final status removes the
 * order from OrderDB and stops the reminder alarm; an order still pending at the end is left to
 * StatusCheckerService.</li>
 * <li>For a RechargePaymentActivity (after a payment) it fills the given StatusObject and then
 * opens the status screen through callStatusActivityForOla.</li>
 * </ul>
 */
public class StatusTask extends AsyncTask<Void, StatusObject, StatusObject> {

    private static final String LOG_TAG = StatusTask.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * There are at most 10 requests, and a non-final or failed request is followed by a 3000 ms
     * sleep, so the task waits about 30 seconds at most, plus request time.
     */
    private static final int MAX_POLLS = 10;
    private static final long POLL_INTERVAL_MS = 3000;

    /**
     * Only one of these two fields is set, depending on the constructor, and onPostExecute
     * branches on which one is non-null.
     */
    private StatusActivity statusActivity;
    private RechargePaymentActivity paymentActivity;
    private final Context context;
    private final StatusObject statusObject;

    public StatusTask(StatusActivity activity) {
        this.statusActivity = activity;
        this.context = activity.getApplicationContext();
        // A fresh StatusObject has an empty orderid, which doInBackground checks with isStringOk
        // before it sends any request.
        this.statusObject = activity.statusObject != null ? activity.statusObject : new StatusObject();
    }

    /**
     * The order's known fields go into statusObject at once, so a status screen opened with it
     * right away already shows the order.
     */
    public StatusTask(RechargePaymentActivity activity, StatusObject statusObject, String txnid,
                      String phone, String amount, String operator) {
        this.paymentActivity = activity;
        this.context = activity.getApplicationContext();
        this.statusObject = statusObject;
        statusObject.orderid = txnid;
        statusObject.number = phone;
        statusObject.amount = amount;
        statusObject.carrier = operator;
        // A status the caller already set is kept; otherwise the in-progress text shows until the
        // first answer arrives.
        if (!SharedMethods.isStringOk(statusObject.status)) {
            statusObject.status = "Recharge In Progress";
        }
    }

    @Override
    protected StatusObject doInBackground(Void... params) {
        // The id is read once, so every request asks for the same order even though
        // onProgressUpdate may later overwrite statusObject.orderid with the id the server
        // returns.
        String orderId = statusObject.orderid;
        if (!SharedMethods.isStringOk(orderId)) {
            return null;
        }
        StatusObject latest = null;
        // cancel(true) interrupts the sleep below, and the catch then ends the loop, so a
        // cancelled task stops without waiting out the interval.
        for (int poll = 0; poll < MAX_POLLS && !isCancelled(); poll++) {
            StatusObject answer = fetchStatus(context, orderId);
            // A null answer (no connection, a non-200 code or an unparsable body) is neither
            // published nor counted as final. The loop just waits and asks again, so ten failures
            // leave latest null.
            if (answer != null) {
                latest = answer;
                publishProgress(answer);
                // The loop breaks before the sleep, so onPostExecute runs as soon as a final
                // answer arrives.
                if (answer.isFinal()) {
                    break;
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Only a final order is removed. If all ten answers carry, for example, statuscode "1",
        // the order stays in OrderDB for the background checker.
        if (latest != null && latest.isFinal()) {
            forgetOrder(context, orderId);
        }
        return latest;
    }

    @Override
    protected void onProgressUpdate(StatusObject... answers) {
        // publishProgress passes exactly one answer. Because copy skips empty fields, a reply
        // without a carrier keeps the carrier the payment constructor stored.
        copy(answers[0], statusObject);
        // The merge above happens even when the screen is closing, so onPostExecute still sees the
        // newest values.
        if (statusActivity != null && !statusActivity.isFinishing()) {
            showOn(statusActivity);
        }
    }

    @Override
    protected void onPostExecute(StatusObject latest) {
        if (statusActivity != null) {
            if (latest != null && latest.isFinal()) {
                statusActivity.stopAlarm();
            } else if (SharedMethods.isStringOk(statusObject.orderid)) {
                // Still pending: the background checker keeps polling and sends a reminder.
                try {
                    // startService can throw at runtime; the failure is only logged, and the task
                    // ends normally.
                    context.startService(new Intent(context, StatusCheckerService.class));
                } catch (RuntimeException e) {
                    Log.i(LOG_TAG, "status checker not started: " + e);
                }
            }
        } else if (paymentActivity != null) {
            // The status screen opens whatever the outcome, even when every request failed and
            // latest is null, using the partly filled statusObject.
            paymentActivity.callStatusActivityForOla(statusObject);
        }
    }

    private void showOn(StatusActivity activity) {
        // When the screen holds another object, values are copied into it rather than replacing
        // it. A screen with none adopts the task's object, so later updates reach it directly.
        if (activity.statusObject != statusObject) {
            if (activity.statusObject == null) {
                activity.statusObject = statusObject;
            } else {
                copy(statusObject, activity.statusObject);
            }
        }
        StatusObject s = activity.statusObject;
        if (activity.orderTextView != null) activity.orderTextView.setText(s.orderid);
        if (activity.carrierTextView != null) activity.carrierTextView.setText(s.carrier);
        if (activity.numberTextView != null) activity.numberTextView.setText(s.number);
        if (activity.amountTextView != null) activity.amountTextView.setText(s.amount);
        if (activity.statusTextView != null) activity.statusTextView.setText(s.status);
        if (activity.statusDescriptionView != null) activity.statusDescriptionView.setText(s.statusdesc);
        if (activity.statusImage != null && activity.receiptLink != null) {
            activity.setStatusImage();
        }
    }

    /** Copies the non-empty fields of from into to. */
    private static void copy(StatusObject from, StatusObject to) {
        if (SharedMethods.isStringOk(from.orderid)) to.orderid = from.orderid;
        if (SharedMethods.isStringOk(from.carrier)) to.carrier = from.carrier;
        if (SharedMethods.isStringOk(from.number)) to.number = from.number;
        if (SharedMethods.isStringOk(from.amount)) to.amount = from.amount;
        if (SharedMethods.isStringOk(from.status)) to.status = from.status;
        // Unlike the other fields, an empty statuscode is copied too. A reply without a code
        // therefore clears an earlier "6", and isFinal then returns false.
        if (from.statuscode != null) to.statuscode = from.statuscode;
        if (SharedMethods.isStringOk(from.statusdesc)) to.statusdesc = from.statusdesc;
    }

    /**
     * One status request for the order, with the stored "token". Returns null when the service
     * cannot be reached or does not answer with a status.
     */
    public static StatusObject fetchStatus(Context context, String orderId) {
        // A missing token gives "", and the request is still sent.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        // Uri.encode escapes both values, so an id such as "A/1" becomes "A%2F1" and stays one
        // path segment.
        String url = SharedVariables.url + "/orders/" + Uri.encode(orderId) + "/status.json?auth_token="
                + Uri.encode(token);
        HTTPConnectionMaker connectionMaker = new HTTPConnectionMaker();
        HttpResponse response = connectionMaker.doGetRequest(url);
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            return null;
        }
        try {
            String result = connectionMaker.getResult(response.getEntity().getContent());
            JSONObject json = new JSONObject(result);
            StatusObject status = new StatusObject();
            // The requested id is used when the reply has no orderid. status is the only required
            // key: getString throws JSONException without it, and the method then returns null.
            status.orderid = json.optString("orderid", orderId);
            status.carrier = json.optString("carrier", "");
            status.number = json.optString("number", "");
            status.amount = json.optString("amount", "");
            status.status = json.getString("status");
            status.statuscode = json.optString("statuscode", "");
            status.statusdesc = json.optString("statusdesc", "");
            return status;
        } catch (IOException | IllegalStateException | JSONException e) {
            if (DEBUG) Log.d(LOG_TAG, "fetchStatus: " + e);
            return null;
        }
    }

    /** Removes a finished order from OrderDB, so the background checker stops polling it. */
    static void forgetOrder(Context context, String orderId) {
        SQLiteDatabase db = null;
        OrderDBHelper helper = null;
        try {
            // The database is opened by name and passed to the helper. The finally block closes
            // both, and errors are only logged, so a failed delete does not fail the task.
            db = context.openOrCreateDatabase("OrderDB", Context.MODE_PRIVATE, null);
            helper = new OrderDBHelper(context);
            helper.performDelete(db, orderId);
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "forgetOrder: " + e);
        } finally {
            if (helper != null) {
                helper.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
}
