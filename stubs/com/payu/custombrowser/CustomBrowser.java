/*
 * Stand-in for PayU's CustomBrowser: opens no payment page and contacts no server. Every payment
 * is reported as not paid through callback.onPaymentFailure, posted on the main looper. Only a
 * test may switch it to answer paid, through answerPaidForTest(true).
 */
package com.payu.custombrowser;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.payu.custombrowser.bean.CustomBrowserConfig;

import org.json.JSONObject;

public class CustomBrowser {

    private static volatile boolean answerPaid = false;

    /** Test hook: true makes later payments answer paid. Main code must never call this. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public void addCustomBrowser(Activity activity, CustomBrowserConfig config,
            final PayUCustomBrowserCallback callback) {
        final boolean paid = answerPaid;
        String txnId = config != null ? config.getTransactionId() : null;
        final String payuResponse = "{\"status\":" + JSONObject.quote(paid ? "success" : "failure")
                + ",\"txnid\":" + JSONObject.quote(txnId == null ? "" : txnId)
                + ",\"message\":" + JSONObject.quote(paid ? "Payment successful" : "Payment was not completed")
                + "}";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (paid) {
                    callback.onPaymentSuccess(payuResponse, payuResponse);
                } else {
                    callback.onPaymentFailure(payuResponse, payuResponse);
                }
            }
        });
    }
}
