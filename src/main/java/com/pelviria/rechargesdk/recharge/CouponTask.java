/*
 * Validates a coupon off the main thread and applies the server's revised payment details to a
 * RechargePaymentActivity. onPreExecute shows a cancelable progress dialog. doInBackground hands
 * three strings to CouponValidator and stores its boolean in validated. onPostExecute passes the
 * validator to applyValidation, which dismisses the dialog and, on success, copies amount,
 * transaction id and hash fields into activity.connector before updating the screen. The validated
 * field carries the outcome from the background thread to the UI thread.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.network.CouponValidator;

public class CouponTask extends AsyncTask {
    boolean validated;
    RechargePaymentActivity activity;
    ProgressDialog progressDialog;
    private static final String TAG = "CouponTask";

    public CouponTask(RechargePaymentActivity a) {
        activity = a;
    }

    @Override
    protected void onPreExecute() {
        // Cancelling the dialog calls cancel(true); AsyncTask then skips onPostExecute, so
        // applyValidation never runs for a cancelled request.
        progressDialog = ProgressDialog.show(activity, "Processing your Request", "Validating Coupons", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }


    /**
     * Needs at least three strings, passed in order to ValidateCoupon; fewer would throw
     * ArrayIndexOutOfBoundsException on the background thread.
     */
    protected CouponValidator validateInBackground(String... strings) {
        CouponValidator couponValidator = new CouponValidator();

        validated = couponValidator.ValidateCoupon(strings[0], strings[1], strings[2]);
        return couponValidator;
    }

    protected void applyValidation(CouponValidator couponValidator) {
        progressDialog.dismiss();
        // When validated is false, nothing is shown beyond closing the dialog.
        if (validated) {
            if (couponValidator != null) {
                // Applying requires errorapplying to be false and a txnid that
                // SharedMethods.isStringOk accepts; any other validated reply shows the server's
                // message instead.
                if (!couponValidator.errorapplying && SharedMethods.isStringOk(couponValidator.txnid)) {
                    activity.connector.amount = couponValidator.amount;
                    activity.connector.cashback_amount = couponValidator.cashback_amount;
                    activity.connector.tnxid = couponValidator.txnid;
                    activity.connector.user_credentials = couponValidator.user_credentials;
                    activity.connector.stored_card_hash = couponValidator.stored_card_hash;
                    activity.connector.deleted_stored_card_hash = couponValidator.deleted_stored_card_hash;
                    activity.connector.get_stored_card_hash = couponValidator.get_stored_card_hash;
                    activity.connector.hash = couponValidator.Hash;
                    activity.disableWallet();
                    activity.couponContainer.setVisibility(View.GONE);
                    activity.paymentErrorMessage.setVisibility(View.GONE);
                    activity.connector.olajson = couponValidator.ola_orderdetail;
                    // Runs after connector is updated, so the cashback and amount shown are the
                    // new values.
                    activity.setCouponDetails(activity.connector.cashback_amount, activity.connector.amount, true, couponValidator.ola_only);

                    if (couponValidator.ola_only) {
                        activity.disableOthers(couponValidator.ola_message);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "Your coupon was validated and your new recharge amount after applying the coupon is ₹ " + activity.connector.amount, Toast.LENGTH_LONG).show();
                    }

                } else {
                    activity.showErrorMessage(couponValidator.message);
                }

            }
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only when the array given to execute is itself a String[].
        return this.validateInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        this.applyValidation((CouponValidator) o);
    }
}
