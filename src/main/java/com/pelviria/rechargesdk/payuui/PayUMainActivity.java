/*
 * Runs one PayU payment for an order and hands its outcome back to the option screen. onCreate
 * reads the connector and the option. startPayment then opens the card screen, shows a bank list,
 * or calls pay, which builds PayU's post data from paymentParams and opens the payment page.
 * paymentParams also records the service's success and failure URLs in surl and furl;
 * reportToService needs them later, so they are kept in the saved state. onActivityResult either
 * passes a ready merchant answer on, or posts PayU's answer to one of those URLs through
 * CallbackTask and lets onServiceAnswer turn the reply into the result; with neither, it cancels.
 */
package com.pelviria.rechargesdk.payuui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.PaymentReporter;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.recharge.PaymentsActivity;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PostData;
import com.payu.india.Payu.Payu;
import com.payu.india.PostParams.PaymentPostParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays an order through PayU, in the mode chosen on RechargePaymentActivity (connector.mode,
 * with "payment_option" naming the cash card):
 * <ul>
 * <li>"cc", "dc": the card screen (PayUCreditDebitCardActivity);</li>
 * <li>"pp": PayUmoney;</li>
 * <li>"nb" (recharge points top-ups): a bank chosen from the order's list, then PayU net
 * banking;</li>
 * <li>"CASH": the cash card of the option (Airtel Money "amon", PayZapp "payz", YpayCash "ypay",
 * Oxigen "oxicash", Idea Money), and "phonepe" through PayU;</li>
 * </ul>
 * each on PayU's payment page (PaymentsActivity). The page's answer is passed back with the
 * "result" extra in the form RechargePaymentActivity reads (see PaymentReporter). When the
 * merchant response is not in that form (the page did not reach the service's callback), PayU's
 * answer is posted here to the service's success or failure URL, whose answer is the result.
 * Leaving the payment page or the card screen answers RESULT_CANCELED, so the options stay open.
 */
public class PayUMainActivity extends AppCompatActivity {

    private static final String LOG_TAG = PayUMainActivity.class.getSimpleName();
    /**
     * When true, CallbackTask logs the raw answer the callback URL returned.
     */
    private static final boolean DEBUG = false;

    /**
     * The option screen that started this one, set by it before each start; dropped when this
     * screen closes.
     */
    public static RechargePaymentActivity rechargePaymentActivity;

    /**
     * Shared by the card screen and the payment page, so both answers go through the same branch
     * of onActivityResult.
     */
    private static final int REQUEST_PAYMENT = 100;

    /** PayU's payment types. */
    private static final String PG_PAYU_MONEY = "PAYU_MONEY";
    private static final String PG_NET_BANKING = "NB";
    private static final String PG_CASH = "CASH";

    private RechargeConnector connector;
    /**
     * Falls back to connector.mode and then serves as the title fallback; for the "CASH" mode it
     * selects the cash card code.
     */
    private String paymentOption = "";
    private String paymentOptionTitle = "";
    /**
     * Chooses the /wallet/ callback path, and when the service gives no usable answer it keeps the
     * failure on screen instead of answering a pending or failed result.
     */
    private boolean addRechargePoints = false;
    private SharedPreferences preferences;
    /** The callback URLs of the payment under way. */
    private String surl = "";
    private String furl = "";

    private TextView title1;
    private TextView title2;
    private TextView message;
    private ProgressBar progressBar;
    private ListView bankList;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payu_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        connector = (RechargeConnector) intent.getSerializableExtra("connector");
        // Without the order nothing can be paid, so the screen closes at once as a cancel, before
        // any layout work.
        if (connector == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        paymentOption = intent.getStringExtra("payment_option");
        // An empty option falls back to the connector's mode, and an empty title falls back to the
        // option.
        if (!SharedMethods.isStringOk(paymentOption)) {
            paymentOption = connector.mode;
        }
        paymentOptionTitle = intent.getStringExtra("payment_option_title");
        if (!SharedMethods.isStringOk(paymentOptionTitle)) {
            paymentOptionTitle = paymentOption;
        }
        addRechargePoints = intent.getBooleanExtra("add_recharge_points", false);

        SharedMethods.setStatusBarColor(this, false);
        SharedMethods.setPlanhoundActionBar(getSupportActionBar(), this, true, paymentOptionTitle);

        title1 = (TextView) findViewById(R.id.payu_main_title1);
        title2 = (TextView) findViewById(R.id.payu_main_title2);
        message = (TextView) findViewById(R.id.payu_main_message);
        progressBar = (ProgressBar) findViewById(R.id.payu_main_progress);
        bankList = (ListView) findViewById(R.id.payu_main_banks);
        backButton = (Button) findViewById(R.id.payu_main_button);
        SharedMethods.applyFontFaceForId(title1, this, true);
        SharedMethods.applyFontFaceForId(title2, this, false);
        SharedMethods.applyFontFaceForId(message, this, false);
        backButton.setTypeface(SharedMethods.getproximaNova(this));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPayment();
            }
        });

        PaymentReporter.showTitles(title1, title2, connector, paymentOptionTitle, addRechargePoints,
                rechargePaymentActivity);

        // A recreated screen gets the payment page's answer through onActivityResult.
        if (savedInstanceState == null) {
            // Only a fresh start opens the payment; running it again on a recreated screen would
            // open a second payment page for the same order.
            startPayment();
        } else {
            // Restored because paymentParams will not run again on this screen, yet
            // reportToService still needs the URLs of the payment under way.
            surl = savedInstanceState.getString("surl", "");
            furl = savedInstanceState.getString("furl", "");
            showProgress("Waiting for PayU…");
        }
    }

    private void startPayment() {
        // Dispatches on connector.mode, not on the option; the option only picks the cash card,
        // and under "nb" an option equal to Idea (any case) pays as cash card IDEAM instead of
        // showing banks.
        String mode = connector.mode;
        if (mode.equalsIgnoreCase("cc") || mode.equalsIgnoreCase("dc")) {
            openCardScreen();
        } else if (mode.equalsIgnoreCase("pp")) {
            pay(PG_PAYU_MONEY, null, null);
        } else if (mode.equalsIgnoreCase("nb")) {
            if (paymentOption.equalsIgnoreCase("Idea")) {
                pay(PG_CASH, "IDEAM", null);
            } else {
                showBanks();
            }
        } else if (mode.equalsIgnoreCase("CASH")) {
            pay(PG_CASH, cashCardCode(paymentOption), null);
        } else if (mode.equalsIgnoreCase("phonepe")) {
            pay(PG_CASH, "PHONEPE", null);
        } else {
            // An unknown mode leaves the reason on screen with the back button, which answers
            // RESULT_CANCELED.
            showFailure(paymentOptionTitle + " is not available. Choose another payment option.");
        }
    }

    /** PayU's bank code of a cash card option. */
    private static String cashCardCode(String option) {
        // Matching ignores case, so "PayZ" gives PAYZ; any other option, "amon" or an unknown one
        // alike, gives AMON.
        if (option.equalsIgnoreCase("payz")) {
            return "PAYZ";
        } else if (option.equalsIgnoreCase("ypay")) {
            return "YPAY";
        } else if (option.equalsIgnoreCase("oxicash")) {
            return "OXICASH";
        }
        return "AMON";
    }

    /**
     * The PayU order: merchant key, amount, product, customer, transaction id, callback URLs,
     * hash and user credentials, as the service gave them.
     */
    private PaymentParams paymentParams(String bank) {
        // Example: with bank null the query is
        // auth_token=T&mode=pp&txamount=10&txnid=X&sid=P&hash=H; a non-null bank, even an empty
        // one, adds &type= after the mode and &bank= at the end.
        String query = "auth_token=" + preferences.getString("token", "") + "&mode=" + connector.mode
                + (bank != null ? "&type=" + connector.type : "")
                + "&txamount=" + connector.amount + "&txnid=" + connector.tnxid + "&sid=" + connector.phone
                + "&hash=" + connector.hash + (bank != null ? "&bank=" + bank : "");
        // Side effect: surl and furl are overwritten on every call, so the last payment built is
        // the one reportToService reports to.
        String path = addRechargePoints ? "/wallet/" : "/recharge/";
        // With addRechargePoints false the success URL is SharedVariables.url +
        // "/recharge/recieve?" + query, and the failure URL is the same with "failure".
        surl = SharedVariables.url + path + "recieve?" + query;
        furl = SharedVariables.url + path + "failure?" + query;

        PaymentParams params = new PaymentParams();
        params.setKey(SharedVariables.payu_merchant_id);
        params.setAmount(connector.amount);
        params.setProductInfo(SharedVariables.payu_product_info);
        params.setFirstName(connector.firstName);
        params.setEmail(connector.email);
        params.setTxnId(connector.tnxid);
        params.setSurl(surl);
        params.setFurl(furl);
        params.setUdf1("");
        params.setUdf2("");
        params.setUdf3("");
        params.setUdf4("");
        params.setUdf5("");
        params.setPhone(connector.phone);
        params.setHash(connector.hash);
        params.setUserCredentials(connector.user_credentials);
        return params;
    }

    private void openCardScreen() {
        // The progress stays until the card screen answers, which comes back on REQUEST_PAYMENT
        // like the payment page's answer.
        showProgress("Opening the card payment…");
        PayuConfig payuConfig = new PayuConfig();
        payuConfig.setEnvironment(0);
        Intent intent = new Intent(this, PayUCreditDebitCardActivity.class);
        intent.putExtra("payment_params", paymentParams(null));
        intent.putExtra("payuConfig", payuConfig);
        intent.putExtra("connector", connector);
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    /** Net banking: the user picks one of the order's banks. */
    private void showBanks() {
        // A missing or empty bank list offers no choice, so the failure shows with the back
        // button.
        if (connector.bankName == null || connector.bankName.isEmpty()) {
            showFailure("No bank is available for net banking. Choose another payment option.");
            return;
        }
        progressBar.setVisibility(View.GONE);
        message.setText(R.string.payments_choose_bank);
        bankList.setVisibility(View.VISIBLE);
        bankList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                connector.bankName));
        bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Names and codes are matched by position; a name past the end of the code list
                // pays with an empty code, passed as both bank code and bank.
                String code = position < connector.bankCode.size() ? connector.bankCode.get(position) : "";
                // Hiding the list keeps a second tap from opening a second payment page.
                bankList.setVisibility(View.GONE);
                pay(PG_NET_BANKING, code, code);
            }
        });
    }

    /**
     * Opens PayU's payment page for the order in the given payment type; bankCode picks the bank
     * or cash card. A rejected order (PayU's code other than 0) shows PayU's reason.
     */
    private void pay(String paymentType, String bankCode, String bank) {
        showProgress("Opening PayU…");
        PaymentParams params = paymentParams(bank);
        PostData postData;
        // Any RuntimeException from setting up PayU or building the post data is logged and shown
        // as a failure instead of ending the screen.
        try {
            Payu.setInstance(this);
            postData = new PaymentPostParams(params, paymentType).getPaymentPostParams();
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "PaymentPostParams: " + e);
            showFailure("PayU could not take this payment. Choose another payment option.");
            return;
        }
        // A nonzero code carries PayU's reason in getResult, which is shown as is.
        if (postData.getCode() != 0) {
            showFailure(postData.getResult());
            return;
        }
        String data = postData.getResult();
        // The bank code is appended only when PayU's post data has none, so the key never appears
        // twice; for example, code B1 with no bankcode in the data adds &bankcode=B1.
        if (SharedMethods.isStringOk(bankCode) && !data.contains("bankcode=")) {
            try {
                data += "&bankcode=" + URLEncoder.encode(bankCode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                data += "&bankcode=" + bankCode;
            }
        }
        PayuConfig payuConfig = new PayuConfig();
        payuConfig.setEnvironment(0);
        payuConfig.setData(data);
        Intent intent = new Intent(this, PaymentsActivity.class);
        intent.putExtra("payment_params", params);
        intent.putExtra("payuConfig", payuConfig);
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAYMENT) {
            return;
        }
        // A null data intent makes both responses null.
        String merchantResponse = data == null ? null : data.getStringExtra(getString(R.string.cb_result));
        String payuResponse = data == null ? null : data.getStringExtra(getString(R.string.cb_payu_response));
        // A merchant answer already in the form RechargePaymentActivity reads is passed on
        // unchanged; otherwise the service is told the outcome through the callback URL.
        if (PaymentReporter.isStatusResult(merchantResponse) || PaymentReporter.isWalletResult(merchantResponse)) {
            finishWithResult(merchantResponse);
        } else if (SharedMethods.isStringOk(payuResponse)) {
            reportToService(payuResponse);
        } else {
            // The payment page or the card screen was left before PayU answered.
            cancelPayment();
        }
    }

    /** Posts PayU's answer to the service's success or failure URL. */
    private void reportToService(String payuResponse) {
        JSONObject json;
        try {
            // An answer that is not JSON becomes an empty object; it then counts as unpaid, posts
            // an empty form to furl and leaves the message empty.
            json = new JSONObject(payuResponse);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        // Only a status of success, in any case, goes to surl; failure, pending or missing
        // statuses all go to furl.
        boolean paid = "success".equalsIgnoreCase(json.optString("status", ""));
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // Every top-level key of PayU's answer is forwarded as a form field, with its value taken
        // as a string.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fields.add(new BasicNameValuePair(key, json.optString(key, "")));
        }
        showProgress(paid ? "Confirming your payment…" : "PayU did not complete the payment. Updating your order…");
        new CallbackTask(paid, json.optString("message", ""), fields).execute(paid ? surl : furl);
    }

    private void onServiceAnswer(boolean paid, String payuMessage, String answer) {
        // A recognised answer from the service always wins; the branches below only decide what to
        // report when the reply is missing or in another form.
        if (PaymentReporter.isStatusResult(answer) || PaymentReporter.isWalletResult(answer)) {
            finishWithResult(answer);
        } else if (addRechargePoints) {
            showFailure(paid ? "Could not confirm the payment with the recharge service. The points are "
                    + "added once it is confirmed." : "The payment was not completed. " + payuMessage);
        } else if (paid) {
            // A paid order without confirmation is reported as pending, while an unpaid one is
            // reported as failed with PayU's message.
            finishWithResult(PaymentReporter.pendingResult(connector.tnxid, connector.amount,
                    "The payment is being confirmed"));
        } else {
            finishWithResult(PaymentReporter.failureResult(connector.tnxid, connector.amount, payuMessage));
        }
    }

    /** Posts PayU's answer to one callback URL off the main thread. */
    private class CallbackTask extends AsyncTask<String, Void, String> {
        private final boolean paid;
        private final String payuMessage;
        private final List<NameValuePair> fields;

        CallbackTask(boolean paid, String payuMessage, List<NameValuePair> fields) {
            this.paid = paid;
            this.payuMessage = payuMessage;
            this.fields = fields;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Posts to the single URL reportToService passes, surl or furl; the answer goes to
            // onServiceAnswer unparsed.
            return PaymentReporter.post(urls[0], fields);
        }

        @Override
        protected void onPostExecute(String answer) {
            if (DEBUG) Log.d(LOG_TAG, "callback answer: " + answer);
            // Skipped once the screen is finishing, as when the user backed out while the post
            // ran, so no second result is set.
            if (!isFinishing()) {
                onServiceAnswer(paid, payuMessage, answer);
            }
        }
    }

    private void showProgress(String text) {
        progressBar.setVisibility(View.VISIBLE);
        // The back button is hidden while work runs, so only the back key or the up arrow cancels.
        backButton.setVisibility(View.GONE);
        message.setText(text);
    }

    private void showFailure(String text) {
        progressBar.setVisibility(View.GONE);
        // The bank list is hidden too, so a failure after choosing a bank does not leave it
        // tappable.
        bankList.setVisibility(View.GONE);
        message.setText(text);
        message.setAnimation(SharedMethods.shakeTextView());
        backButton.setVisibility(View.VISIBLE);
    }

    private void finishWithResult(String result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        // The slide transition is set right after finish so it applies to this screen's exit.
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /** Back to the payment options, which stay open for another try. */
    private void cancelPayment() {
        // RESULT_CANCELED with no data tells the option screen to stay open for another try.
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated screen can still post PayU's answer to the URLs of this payment.
        outState.putString("surl", surl);
        outState.putString("furl", furl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish drops the static option screen; a screen recreated after a
        // configuration change still reads it in onCreate for its titles.
        if (isFinishing()) {
            rechargePaymentActivity = null;
        }
    }
}
