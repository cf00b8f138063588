package com.pelviria.rechargesdk.network;

import android.util.Log;
import android.widget.TextView;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * Tells the recharge service how a payment made outside it ended (a gateway's answer, a UPI app's
 * answer, a pay-later token) and builds the payment results RechargePaymentActivity reads from the
 * "result" extra:
 * <ul>
 * <li>a recharge: "txnid,amount,responseCode,responseDescription,statusText"; responseCode is the
 * status screen's code ("6" success, "3" or "7" failure, anything else in progress);</li>
 * <li>a recharge points top-up: "added,amount,oldBalance,newBalance", added "true" or "false".</li>
 * </ul>
 * Fields cannot hold commas, so texts put into a result lose theirs.
 */
public class PaymentReporter {

    private static final String LOG_TAG = PaymentReporter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** The status screen's code of a failed payment or recharge. */
    public static final String STATUS_FAILED = "3";

    /**
     * Posts the form to url and returns the body of the answer, or null when the service cannot
     * be reached or answers with a server error.
     */
    /** The payment screens' titles: what is paid with what, and for which recharge or top-up. */
    public static void showTitles(TextView title1, TextView title2, RechargeConnector connector,
            String paymentOptionTitle, boolean addRechargePoints, RechargePaymentActivity rechargePaymentActivity) {
        title1.setText("Paying ₹" + connector.amount + " with " + paymentOptionTitle);
        if (addRechargePoints) {
            title2.setText("Adding " + connector.amount + " recharge points to your account");
        } else {
            String prefix = rechargePaymentActivity != null
                    && SharedMethods.isStringOk(rechargePaymentActivity.recharge_prefix)
                    ? rechargePaymentActivity.recharge_prefix : "Recharging ";
            title2.setText(prefix + connector.operator + " " + connector.type + " " + connector.phone);
        }
    }

    public static String post(String url, List<NameValuePair> fields) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(fields, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.i(LOG_TAG, "post: " + e);
            return null;
        }
        httppost.setHeader("Accept", "*/*");
        try {
            HttpResponse response = httpclient.execute(httppost);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : new HTTPConnectionMaker().getResult(entity.getContent());
            if (DEBUG) Log.d(LOG_TAG, "POST " + status + ": " + body);
            if (status >= 500) {
                return null;
            }
            return body == null ? "" : body.trim();
        } catch (IOException | RuntimeException e) {
            Log.i(LOG_TAG, "post failed: " + e);
            SharedMethods.getFallbackUrl();
            return null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /** A recharge result of a failed payment, made here when the service gave none. */
    public static String failureResult(String txnid, String amount, String description) {
        return clean(txnid) + "," + clean(amount) + "," + STATUS_FAILED + ",Payment Failed,"
                + (SharedMethods.isStringOk(description) ? clean(description) : "The payment was not completed");
    }

    /**
     * A recharge result of a payment whose outcome is not known yet (the service could not be
     * asked); the status screen keeps checking the order.
     */
    public static String pendingResult(String txnid, String amount, String description) {
        return clean(txnid) + "," + clean(amount) + ",2,Payment Pending,"
                + (SharedMethods.isStringOk(description) ? clean(description) : "The payment is being confirmed");
    }

    /** True for a five-field recharge result, the form that opens the status screen. */
    public static boolean isStatusResult(String result) {
        return result != null && !result.trim().startsWith("{") && result.split(",").length == 5;
    }

    /** True for a four-field recharge points result, the form that opens the wallet screen. */
    public static boolean isWalletResult(String result) {
        return result != null && !result.trim().startsWith("{") && result.split(",").length == 4;
    }

    /** The text without commas and line breaks, so that it fits in one result field. */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        return text.replace(',', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
