package com.pelviria.rechargesdk.recharge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansaro.android.sdk.SimplAuthorizeTransactionListener;
import com.lansaro.android.sdk.SimplUser;
import com.lansaro.android.sdk.internal.SimplSdk;
import com.lansaro.approvalsdk.SimplUserApprovalListenerV2;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.PaymentReporter;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.network.WalletPayer;
import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.api.PhonePeInitException;
import com.valdano.intent.sdk.api.ShowPhonePeCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays an order with the options that do not go through PayU, chosen on RechargePaymentActivity
 * ("payment_option"):
 * <ul>
 * <li>"wa": recharge points, redeemed at the recharge service (WalletTask); the status screen
 * opens from there and this screen answers 160;</li>
 * <li>"upi", "tez", "paytm": a UPI app (any, Google Pay, Paytm) is handed the payment details the
 * service gives; the app's answer is sent to the service, which answers the result;</li>
 * <li>"simpl": Simpl pay later: the user's approval is checked, then the transaction is authorised
 * and its token sent to the service;</li>
 * <li>"phonepe" (when the PhonePe app is offered), "ola" (with the Ola app) and the wallets
 * (MobiKwik, Freecharge, Amazon Pay, Jio Money, LazyPay, ePayLater, PayPal): the service's
 * payment page (RechargeGateway), which shows the outcome itself; this screen then answers 120,
 * 130, 132 or 133 so the option screen closes.</li>
 * </ul>
 * A payment that ends with an outcome is answered with the "result" extra (see PaymentReporter).
 * When a payment cannot start (not approved, no app, not offered) the reason stays on this screen
 * and its button returns to the options with RESULT_CANCELED.
 */
public class OtherPaymentsActivity extends AppCompatActivity {

    private static final String LOG_TAG = OtherPaymentsActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The option screen that started this one, set by it before each start; dropped when this
     * screen closes.
     */
    public static RechargePaymentActivity rechargePaymentActivity;

    private static final int REQUEST_UPI_APP = 201;
    private static final int REQUEST_GATEWAY = 202;

    /** Result codes on which RechargePaymentActivity closes: the outcome was shown elsewhere. */
    private static final int RESULT_AMAZON = 120;
    private static final int RESULT_WALLET = 130;
    private static final int RESULT_FREECHARGE = 132;
    private static final int RESULT_MOBIKWIK = 133;
    private static final int RESULT_RECHARGE_POINTS = 160;

    /** How long a payment handed to a UPI app stays resumable from the saved state. */
    private static final long UPI_APP_TIMEOUT_MS = 10 * 60 * 1000L;

    private static final String TEZ_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    private static final String PAYTM_PACKAGE = "net.one97.paytm";

    private static final int CALL_UPI_DETAILS = 1;
    private static final int CALL_CONFIRM = 2;

    private RechargeConnector connector;
    private String paymentOption = "";
    private String paymentOptionTitle = "";
    private boolean addRechargePoints = false;
    private SharedPreferences preferences;

    private TextView title1;
    private TextView title2;
    private TextView title3;
    private ProgressBar progressBar;
    private Button backButton;

    /** True while a UPI app has the payment and has not answered. */
    private boolean awaitingUpiApp = false;

    /** True while the payment page has the payment and has not answered. */
    private boolean awaitingPaymentPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_payments);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        connector = (RechargeConnector) intent.getSerializableExtra("connector");
        if (connector == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        paymentOption = intent.getStringExtra("payment_option");
        if (!SharedMethods.isStringOk(paymentOption)) {
            paymentOption = connector.mode;
        }
        paymentOption = paymentOption.toLowerCase();
        paymentOptionTitle = intent.getStringExtra("payment_option_title");
        if (!SharedMethods.isStringOk(paymentOptionTitle)) {
            paymentOptionTitle = paymentOption;
        }
        addRechargePoints = intent.getBooleanExtra("add_recharge_points", false);

        SharedMethods.setStatusBarColor(this, false);
        SharedMethods.setPlanhoundActionBar(getSupportActionBar(), this, true, paymentOptionTitle);

        title1 = (TextView) findViewById(R.id.other_payments_title1);
        title2 = (TextView) findViewById(R.id.other_payments_title2);
        title3 = (TextView) findViewById(R.id.other_payments_title3);
        progressBar = (ProgressBar) findViewById(R.id.other_payments_progress);
        backButton = (Button) findViewById(R.id.other_payments_button);
        SharedMethods.applyFontFaceForId(title1, this, true);
        SharedMethods.applyFontFaceForId(title2, this, false);
        SharedMethods.applyFontFaceForId(title3, this, false);
        backButton.setTypeface(SharedMethods.getproximaNova(this));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPayment();
            }
        });

        PaymentReporter.showTitles(title1, title2, connector, paymentOptionTitle, addRechargePoints,
                rechargePaymentActivity);

        if (savedInstanceState == null) {
            startPayment();
        } else {
            awaitingPaymentPage = savedInstanceState.getBoolean("awaiting_payment_page", false);
            restorePayment();
        }
    }

    private void startPayment() {
        if (paymentOption.equals("wa")) {
            payWithRechargePoints();
        } else if (paymentOption.equals("simpl")) {
            payWithSimpl();
        } else if (paymentOption.equals("upi") || paymentOption.equals("tez") || paymentOption.equals("paytm")) {
            showProgress("Getting the UPI payment details…");
            callService(CALL_UPI_DETAILS, "/upi/initiate.json", orderFields());
        } else if (paymentOption.equals("phonepe")) {
            payWithPhonePe();
        } else if (paymentOption.equals("ola")) {
            payWithOla();
        } else if (paymentOption.equals("mobikwik") || paymentOption.equals("freecharge")
                || paymentOption.equals("amazon") || paymentOption.equals("jio")
                || paymentOption.equals("lazypay") || paymentOption.equals("epaylater")
                || paymentOption.equals("paypal")) {
            openPaymentPage();
        } else {
            showFailure(paymentOptionTitle + " is not available. Choose another payment option.");
        }
    }

    /**
     * After the screen was recreated: a UPI payment whose outcome was saved is answered at once;
     * one still with the UPI app, or a payment page, waits for its onActivityResult. Any other
     * payment lost its answer with the old screen.
     */
    private void restorePayment() {
        if (isUpiAppOption() && connector.tnxid.equals(preferences.getString("save_tnxid", ""))
                && preferences.getLong("save_starttime", 0) > 0) {
            String statusCode = preferences.getString("save_statusCode", "");
            if (SharedMethods.isStringOk(statusCode)) {
                finishWithResult(PaymentReporter.clean(connector.tnxid) + ","
                        + PaymentReporter.clean(preferences.getString("save_amount", connector.amount)) + ","
                        + statusCode + "," + preferences.getString("save_statusInfo", "") + ","
                        + preferences.getString("save_statusDescription", ""));
                return;
            }
            long startTime = preferences.getLong("save_starttime", 0);
            long timer = preferences.getLong("save_timer", UPI_APP_TIMEOUT_MS);
            if (System.currentTimeMillis() - startTime <= timer) {
                title1.setText(preferences.getString("save_title1", title1.getText().toString()));
                title2.setText(preferences.getString("save_title2", title2.getText().toString()));
                awaitingUpiApp = true;
                showProgress(preferences.getString("save_title3", "Complete the payment in your UPI app…"));
                return;
            }
        }
        if (isPaymentPageOption() && awaitingPaymentPage) {
            showProgress("Complete the payment with " + paymentOptionTitle + "…");
            return;
        }
        showFailure("The payment was interrupted. Choose a payment option again.");
    }

    // Recharge points

    private void payWithRechargePoints() {
        showProgress("Paying with your recharge points…");
        String token = preferences.getString("token", "");
        // WalletTask opens the status screen once the service has taken the points; the order's
        // recharge is then shown there, so the option screen can close.
        new WalletTask(this, "") {
            @Override
            protected void onPostExecute(WalletPayer walletpayer) {
                if (isFinishing()) {
                    return;
                }
                // ordersuccess is only set by an answer that took the points.
                if (success && walletpayer != null && walletpayer.ordersuccess) {
                    super.onPostExecute(walletpayer);
                    finishWithCode(RESULT_RECHARGE_POINTS);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showFailure("Your recharge points could not pay for this order. "
                            + "Choose another payment option.");
                }
            }
        }.execute(token, connector.tnxid, connector.amount);
    }

    // Simpl pay later

    private void payWithSimpl() {
        showProgress("Checking Simpl pay later for your account…");
        SimplSdk.initFromManifest(getApplicationContext());
        final SimplUser user = new SimplUser(connector.email, connector.phone);
        final long amountInPaise = amountInPaise();
        SimplSdk.getInstance().isUserApproved(user)
                .addParam("transaction_amount_in_paise", String.valueOf(amountInPaise))
                .addParam("order_id", connector.tnxid)
                .execute(new SimplUserApprovalListenerV2() {
                    @Override
                    public void onSuccess(boolean isUserApproved, String buttonText, JSONObject data) {
                        if (isFinishing()) {
                            return;
                        }
                        if (!isUserApproved) {
                            showFailure("Simpl has not approved your account for pay later. "
                                    + "Choose another payment option.");
                            return;
                        }
                        showProgress("Authorise the payment with Simpl…");
                        authorizeSimpl(user, amountInPaise);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isFinishing()) {
                            return;
                        }
                        Log.i(LOG_TAG, "Simpl approval: " + throwable);
                        showFailure("Simpl pay later is not available right now ("
                                + throwable.getMessage() + "). Choose another payment option.");
                    }
                });
    }

    private void authorizeSimpl(SimplUser user, long amountInPaise) {
        SimplSdk.getInstance().authorizeTransaction(this, amountInPaise, user)
                .addTransactionParam("order_id", connector.tnxid)
                .execute(new SimplAuthorizeTransactionListener() {
                    @Override
                    public void onSuccess(String transactionToken) {
                        if (isFinishing()) {
                            return;
                        }
                        showProgress("Confirming your Simpl payment…");
                        List<NameValuePair> fields = orderFields();
                        fields.add(new BasicNameValuePair("response", transactionToken));
                        callService(CALL_CONFIRM, "/payments/confirm.json", fields);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isFinishing()) {
                            return;
                        }
                        showFailure("Simpl did not authorise the payment (" + throwable.getMessage()
                                + "). Choose another payment option.");
                    }
                });
    }

    // UPI apps

    private boolean isUpiAppOption() {
        return paymentOption.equals("upi") || paymentOption.equals("tez") || paymentOption.equals("paytm");
    }

    /** Hands the service's UPI payment details to a UPI app. */
    private void openUpiApp(JSONObject details) {
        Uri uri = new Uri.Builder().scheme("upi").authority("pay")
                .appendQueryParameter("pa", details.optString("pa", ""))
                .appendQueryParameter("pn", details.optString("pn", ""))
                .appendQueryParameter("tr", details.optString("tr", connector.tnxid))
                .appendQueryParameter("tn", details.optString("tn", ""))
                .appendQueryParameter("am", details.optString("am", connector.amount))
                .appendQueryParameter("cu", details.optString("cu", "INR"))
                .build();
        Intent upiIntent = new Intent(Intent.ACTION_VIEW, uri);
        String appName = "a UPI app";
        if (paymentOption.equals("tez")) {
            upiIntent.setPackage(TEZ_PACKAGE);
            appName = "Google Pay";
        } else if (paymentOption.equals("paytm")) {
            upiIntent.setPackage(PAYTM_PACKAGE);
            appName = "Paytm";
        }
        if (upiIntent.resolveActivity(getPackageManager()) == null) {
            showFailure((paymentOption.equals("upi") ? "No UPI app is" : appName + " is not")
                    + " installed on this phone. Choose another payment option.");
            return;
        }
        String waiting = "Complete the payment in " + appName + "…";
        showProgress(waiting);
        saveSwitchState(waiting);
        awaitingUpiApp = true;
        startActivityForResult(paymentOption.equals("upi")
                ? Intent.createChooser(upiIntent, "Pay with") : upiIntent, REQUEST_UPI_APP);
    }

    /**
     * Keeps what is needed to finish the payment if this process is ended while the UPI app has
     * it. RechargePaymentActivity cleared these keys before the payment started.
     */
    private void saveSwitchState(String waiting) {
        SharedMethods.updatePreferences(preferences, "otherPaymentOption", paymentOption);
        SharedMethods.updatePreferences(preferences, "save_title1", title1.getText().toString());
        SharedMethods.updatePreferences(preferences, "save_title2", title2.getText().toString());
        SharedMethods.updatePreferences(preferences, "save_title3", waiting);
        SharedMethods.updatePreferences(preferences, "save_starttime", System.currentTimeMillis());
        SharedMethods.updatePreferences(preferences, "save_timer", UPI_APP_TIMEOUT_MS);
        SharedMethods.updatePreferences(preferences, "save_tnxid", connector.tnxid);
        SharedMethods.updatePreferences(preferences, "save_carrier", connector.operator);
        SharedMethods.updatePreferences(preferences, "save_amount", connector.amount);
        SharedMethods.updatePreferences(preferences, "switched_back", false);
    }

    /** The UPI app answered, or the user came back without an answer: ask the service. */
    private void confirmUpiPayment(String response) {
        awaitingUpiApp = false;
        SharedMethods.updatePreferences(preferences, "switched_back", true);
        showProgress("Checking your payment…");
        List<NameValuePair> fields = orderFields();
        fields.add(new BasicNameValuePair("response", response == null ? "" : response));
        callService(CALL_CONFIRM, "/payments/confirm.json", fields);
    }

    // PhonePe, Ola and wallets: the service's payment page

    private boolean isPaymentPageOption() {
        return !paymentOption.equals("wa") && !paymentOption.equals("simpl") && !isUpiAppOption();
    }

    private void payWithPhonePe() {
        showProgress("Checking PhonePe…");
        try {
            PhonePe.init(this);
            PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean show) {
                    if (isFinishing()) {
                        return;
                    }
                    if (show) {
                        openPaymentPage();
                    } else {
                        showFailure("PhonePe is not available on this phone. Choose another payment option.");
                    }
                }
            });
        } catch (PhonePeInitException | RuntimeException e) {
            Log.i(LOG_TAG, "PhonePe: " + e);
            showFailure("PhonePe is not available on this phone. Choose another payment option.");
        }
    }

    private void payWithOla() {
        if (!SharedMethods.isStringOk(connector.olajson)) {
            showFailure("Ola Money is not available for this order. Choose another payment option.");
            return;
        }
        try {
            getPackageManager().getPackageInfo(SharedVariables.ola_prod_package, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            showFailure(getString(R.string.rechargesdk_ola_install));
            return;
        }
        openPaymentPage();
    }

    private void openPaymentPage() {
        Intent gateway = new Intent(this, RechargeGateway.class);
        gateway.putExtra("txnid", connector.tnxid);
        gateway.putExtra("amount", connector.amount);
        gateway.putExtra("mode", paymentOption);
        gateway.putExtra("sid", connector.phone);
        if (addRechargePoints) {
            gateway.putExtra("add_recharge_points", true);
        }
        showProgress("Complete the payment with " + paymentOptionTitle + "…");
        awaitingPaymentPage = true;
        startActivityForResult(gateway, REQUEST_GATEWAY);
    }

    /** The code on which the option screen closes after the payment page showed the outcome. */
    private int paymentPageResultCode() {
        if (paymentOption.equals("amazon")) {
            return RESULT_AMAZON;
        } else if (paymentOption.equals("freecharge")) {
            return RESULT_FREECHARGE;
        } else if (paymentOption.equals("mobikwik")) {
            return RESULT_MOBIKWIK;
        }
        return RESULT_WALLET;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPI_APP) {
            // UPI apps answer "txnId=..&responseCode=..&Status=SUCCESS|FAILURE|SUBMITTED&txnRef=..".
            String response = data == null ? null : data.getStringExtra("response");
            confirmUpiPayment(response);
        } else if (requestCode == REQUEST_GATEWAY) {
            awaitingPaymentPage = false;
            showProgress("Checking your payment…");
            new PaymentPageOutcomeTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("awaiting_payment_page", awaitingPaymentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A result from the UPI app arrives before this. Still waiting here means the user
        // switched back without the app answering.
        if (awaitingUpiApp && !isFinishing()) {
            confirmUpiPayment("");
        }
    }

    // Calls to the recharge service

    private List<NameValuePair> orderFields() {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("auth_token", preferences.getString("token", "")));
        fields.add(new BasicNameValuePair("txnid", connector.tnxid));
        fields.add(new BasicNameValuePair("mode", paymentOption));
        fields.add(new BasicNameValuePair("amount", connector.amount));
        return fields;
    }

    private void callService(int call, String path, List<NameValuePair> fields) {
        new ServiceCallTask(call, SharedVariables.url + path, fields).execute();
    }

    private void onServiceAnswer(int call, String answer) {
        JSONObject json = null;
        if (answer != null) {
            try {
                json = new JSONObject(answer);
            } catch (JSONException e) {
                if (DEBUG) Log.d(LOG_TAG, "not JSON: " + answer);
            }
        }
        if (call == CALL_UPI_DETAILS) {
            if (json == null) {
                showFailure("Could not reach the recharge service. Check your connection and try again.");
            } else if (json.optBoolean("error", true)) {
                showFailure(json.optString("message", "UPI payments are not available right now."));
            } else {
                openUpiApp(json);
            }
        } else if (call == CALL_CONFIRM) {
            String result = json == null ? null : json.optString("result", "");
            if (PaymentReporter.isStatusResult(result) || PaymentReporter.isWalletResult(result)) {
                finishWithResult(result);
            } else if (json != null && json.optBoolean("error", false)) {
                showFailure(json.optString("message", "The payment was not completed."));
            } else if (addRechargePoints) {
                showFailure("Could not confirm the payment with the recharge service. If money was "
                        + "taken, the points are added once it is confirmed.");
            } else {
                // The outcome is unknown; the status screen keeps asking the service.
                finishWithResult(PaymentReporter.pendingResult(connector.tnxid, connector.amount,
                        "The payment is being confirmed"));
            }
        }
    }

    /** Posts a form to the recharge service off the main thread. */
    private class ServiceCallTask extends AsyncTask<Void, Void, String> {
        private final int call;
        private final String url;
        private final List<NameValuePair> fields;

        ServiceCallTask(int call, String url, List<NameValuePair> fields) {
            this.call = call;
            this.url = url;
            this.fields = fields;
        }

        @Override
        protected String doInBackground(Void... params) {
            return PaymentReporter.post(url, fields);
        }

        @Override
        protected void onPostExecute(String answer) {
            if (!isFinishing()) {
                onServiceAnswer(call, answer);
            }
        }
    }

    /**
     * After the payment page: an order still waiting for its payment means the user left the page
     * without paying, so the options stay open; otherwise the page has shown the outcome.
     */
    private class PaymentPageOutcomeTask extends AsyncTask<Void, Void, StatusObject> {
        @Override
        protected StatusObject doInBackground(Void... params) {
            return StatusTask.fetchStatus(getApplicationContext(), connector.tnxid);
        }

        @Override
        protected void onPostExecute(StatusObject status) {
            if (isFinishing()) {
                return;
            }
            if (status == null || status.statuscode.equals("") || status.statuscode.equals("1")) {
                cancelPayment();
            } else {
                finishWithCode(paymentPageResultCode());
            }
        }
    }

    // Screen state and answers

    private long amountInPaise() {
        try {
            return new BigDecimal(connector.amount.trim()).movePointRight(2).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showProgress(String message) {
        progressBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        title3.setText(message);
    }

    private void showFailure(String message) {
        progressBar.setVisibility(View.GONE);
        title3.setText(message);
        title3.setAnimation(SharedMethods.shakeTextView());
        backButton.setVisibility(View.VISIBLE);
    }

    private void finishWithResult(String result) {
        if (isUpiAppOption() && PaymentReporter.isStatusResult(result)) {
            // Kept so a recreated screen answers the same outcome.
            String[] fields = result.split(",");
            SharedMethods.updatePreferences(preferences, "save_statusCode", fields[2]);
            SharedMethods.updatePreferences(preferences, "save_statusInfo", fields[3]);
            SharedMethods.updatePreferences(preferences, "save_statusDescription", fields[4]);
        }
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void finishWithCode(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /** Back to the payment options, which stay open for another try. */
    private void cancelPayment() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onBackPressed() {
        cancelPayment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelPayment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            rechargePaymentActivity = null;
        }
    }
}
