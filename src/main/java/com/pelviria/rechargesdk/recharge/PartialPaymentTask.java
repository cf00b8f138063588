/*
 * Asks the server whether part of the user's wallet balance can cover an order and, if so,
 * reconfigures a RechargePaymentActivity for the smaller remaining payment. onPreExecute shows a
 * cancelable progress dialog, and doInBackground runs PartialPaymentValidator.validatePayment with
 * four strings. onPostExecute hands the validator to applyPaymentResult, which writes the returned
 * order fields into activity.connector. The validated field carries the network outcome from the
 * background thread to the UI thread.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.json.JSONObject;

public class PartialPaymentTask extends AsyncTask {

    ProgressDialog progressDialog;
    String tag = "PartialPaymentTask";
    boolean validated = false;
    RechargePaymentActivity activity;

    public PartialPaymentTask(RechargePaymentActivity a) {
        activity = a;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "Processing your Request", "Validating Transaction", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    /**
     * Expects orderid, use_balance, balance and auth_token in that order, matching the form fields
     * validatePayment sends.
     */
    protected PartialPaymentValidator validatePaymentInBackground(String... strings) {
        PartialPaymentValidator partialPaymentValidator = new PartialPaymentValidator();

        validated = partialPaymentValidator.validatePayment(strings[0], strings[1], strings[2], strings[3]);

        return partialPaymentValidator;
    }

    protected void applyPaymentResult(PartialPaymentValidator partialPaymentValidator) {
        int payment_amount;
        JSONObject orderDetail = new JSONObject();

        String olaOrderDetail, olaHash;

        if (partialPaymentValidator != null) {
            if (validated) {
                try {
                    payment_amount = partialPaymentValidator.payment_amount;
                    orderDetail = partialPaymentValidator.orderDetail;
                    olaOrderDetail = partialPaymentValidator.olaOrderDetail;
                    olaHash = partialPaymentValidator.olaHash;

                    // Only a positive remaining amount changes the activity; payment_amount 0
                    // leaves the button and connector as they were, with only the dialog
                    // dismissed.
                    if (payment_amount > 0) {
                        activity.partialPaymentAmount(String.valueOf(payment_amount));
                        // For example, payment_amount 150 gives the label "Pay ₹150".
                        activity.setMakepaymentButton("Pay ₹" + String.valueOf(payment_amount));

                        // optString with "" defaults means a key missing from orderdetail clears
                        // the matching connector field rather than keeping its old value.
                        activity.connector.tnxid = orderDetail.optString("txnid", "");
                        activity.connector.amount = orderDetail.optString("amount", "");
                        activity.connector.email = orderDetail.optString("Email", "");
                        activity.connector.user_credentials = orderDetail.optString("user_credentials", "");
                        activity.connector.hash = orderDetail.optString("Hash", "");
                        activity.connector.stored_card_hash = orderDetail.optString("stored_card_hash", "");
                        activity.connector.deleted_stored_card_hash = orderDetail.optString("deleted_stored_card_hash", "");
                        activity.connector.get_stored_card_hash = orderDetail.optString("get_stored_card_hash", "");
                        // The regex matches a backslash followed by a slash, and the replacement
                        // writes a plain slash, so "a\/b" becomes "a/b".
                        activity.connector.olajson = olaOrderDetail.replaceAll("\\\\\\/", "\\/");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Placed after the try block so the dialog closes whether the result was applied, skipped
        // or threw.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.validatePaymentInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        this.applyPaymentResult((PartialPaymentValidator) o);
    }
}
