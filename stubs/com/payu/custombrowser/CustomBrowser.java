/*
 * Stand-in for PayU's CustomBrowser: opens no payment page and takes no money. It does the
 * gateway's part of a payment: PayU's answer (status, txnid, amount, the customer, and PayU's
 * response hash made with the merchant salt of the setting standin.payu.salt) is posted, as the
 * browser would post it, to the payment's furl, and the answer of that URL (the service) is handed
 * back as the merchant response, through callback.onPaymentFailure on the main looper. Only a test
 * may switch it to answer paid, through answerPaidForTest(true): then the answer goes to the surl
 * and back through callback.onPaymentSuccess.
 */
package com.payu.custombrowser;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.payu.custombrowser.bean.CustomBrowserConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomBrowser {

    private static volatile boolean answerPaid = false;

    /** Test hook: true makes later payments answer paid. Main code must never call this. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public void addCustomBrowser(Activity activity, CustomBrowserConfig config,
            final PayUCustomBrowserCallback callback) {
        final boolean paid = answerPaid;
        final Map<String, String> post = new HashMap<>();
        for (String piece : (config == null || config.getPayuPostData() == null ? "" : config.getPayuPostData())
                .split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                post.put(piece.substring(0, eq), URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String payuResponse = null;
                String merchantResponse = null;
                try {
                    JSONObject answer = payuAnswer(paid, post);
                    payuResponse = answer.toString();
                    merchantResponse = postTo(post.getOrDefault(paid ? "surl" : "furl", ""), answer);
                } catch (IOException | JSONException | NoSuchAlgorithmException e) {
                    // the page could not be reached: no merchant response
                }
                final String payu = payuResponse;
                final String merchant = merchantResponse;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (paid) {
                            callback.onPaymentSuccess(payu, merchant);
                        } else {
                            callback.onPaymentFailure(payu, merchant);
                        }
                    }
                });
            }
        }).start();
    }

    /** PayU's answer to the merchant, with its response hash. */
    private static JSONObject payuAnswer(boolean paid, Map<String, String> post)
            throws JSONException, NoSuchAlgorithmException {
        String status = paid ? "success" : "failure";
        JSONObject answer = new JSONObject();
        String[] names = {"key", "txnid", "amount", "productinfo", "firstname", "email", "phone",
                "udf1", "udf2", "udf3", "udf4", "udf5"};
        for (String name : names) {
            answer.put(name, post.getOrDefault(name, ""));
        }
        answer.put("status", status);
        answer.put("mode", post.getOrDefault("pg", ""));
        answer.put("error_Message", paid ? "No Error" : "Payment was not completed");
        answer.put("hash", sha512(System.getProperty("standin.payu.salt", "") + "|" + status + "||||||"
                + answer.getString("udf5") + "|" + answer.getString("udf4") + "|" + answer.getString("udf3") + "|"
                + answer.getString("udf2") + "|" + answer.getString("udf1") + "|" + answer.getString("email") + "|"
                + answer.getString("firstname") + "|" + answer.getString("productinfo") + "|"
                + answer.getString("amount") + "|" + answer.getString("txnid") + "|" + answer.getString("key")));
        return answer;
    }

    /** Posts the answer as a form to the URL and returns that page's text. */
    private static String postTo(String url, JSONObject answer) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                    .append(URLEncoder.encode(answer.optString(key), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    s.transferTo(body);
                }
            }
            return body.toString(StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }

    private static String sha512(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
