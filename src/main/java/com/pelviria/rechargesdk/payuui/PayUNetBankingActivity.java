/*
 * Runs the net banking step of a recharge payment: the user picks a bank, optionally proves their
 * phone number by OTP, accepts the terms, and then pays inside an embedded WebView. onCreate reads
 * a RechargeConnector and bank list from the intent extras and fills a spinner whose positions
 * index the connector's parallel bankName, bankCode and bankType lists. The spinner, the
 * payment_option extra or the top-bank buttons set bankcode, which makePayment posts with the
 * token, transaction id and amount to the base URL plus "/tpslredirect". Pages then report the
 * outcome through the "order" JavaScript bridge, which acts only while currentPageUrl, written by
 * MyWebViewClient, shares the app's origin.
 */
package com.pelviria.rechargesdk.payuui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviria.rechargesdk.InfoActivity;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;
import com.pelviria.rechargesdk.recharge.StatusActivity;
import com.pelviria.rechargesdk.recharge.StatusObject;
import com.payu.india.Model.PaymentDetails;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PostData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUNetBankingActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "PayUNetBankingActivity";
    private WebView netbanking_webview;
    private LinearLayout netbanking_container;
    private Button payNowButton;
    private Spinner spinnerNetbanking;
    private LinearLayout banksContainer;
    private ArrayList<PaymentDetails> netBankingList;
    private ArrayList<String> bankList;
    private RechargeConnector connector;
    private ArrayAdapter<String> adapter;
    /**
     * Bank code posted by makePayment. It is written by the spinner listener, by the
     * payment_option preselection and by each top-bank button, so the last of these to run decides
     * what is sent.
     */
    private String bankcode;
    private String banktype;
    private SharedPreferences _prefs;
    private Toolbar toolbar ;
    private Bundle bundle;
    private Intent intent;
    /**
     * Bank name to preselect, taken from the "payment_option" extra. It stays empty when the extra
     * is missing, which skips preselection.
     */
    private String nbPaymentOption="";
    private TextView nb_title1;
    private TextView nb_title2;
    private TextView nb_title3;
    private TextView net_banking_title;
    private PayuConfig payuConfig;
    private PaymentParams mPaymentParams;
    private PostData postData;
    private LinearLayout tnc_container;
    private TextView tnc_label;
    private TextView tnc_link;
    private CheckBox tnc_checkbox;
    private LinearLayout otp_container;
    private LinearLayout otp_initiate_container;
    private LinearLayout otp_confirm_container;
    private Button otp_initiate_button;
    private Button otp_confirm_button;
    private EditText otp_phone_number;
    private EditText otp_code;
    private InputMethodManager imm;
    private Button topBanksAxis;
    private Button topBanksKotak;
    private Button topBanksSbi;
    private Button topBanksHdfc;
    private Button topBanksYes;
    private Button topBanksIcici;
    /**
     * Written by onPageStarted on the UI thread and read by the JavaScript bridge, which WebView
     * calls on its own background thread. volatile makes the latest page URL visible to that
     * thread.
     */
    private volatile String currentPageUrl;

    private boolean isAppOrigin(String pageUrl) {
        // Before any page has started, currentPageUrl is null, so every bridge call made then is
        // ignored.
        if (pageUrl == null || SharedVariables.url == null) return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(SharedVariables.url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /**
     * Builds the toolbar and views, wires all click listeners, loads the bank list and
     * preselection from the extras, copies the summary texts, applies the font, and finally
     * decides whether the OTP step must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_banking);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.sydavel_app_bg));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_24));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.sydavel_primary));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setElevation(0);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Default preferences supply the "token" used by every server call and the "mobile_number"
        // prefilled into the OTP form.
        _prefs = PreferenceManager.getDefaultSharedPreferences(this);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        netbanking_webview = (WebView)findViewById(R.id.netbanking_webview);
        netbanking_container = (LinearLayout)findViewById(R.id.netbanking_container);
        payNowButton = (Button)findViewById(R.id.button_pay_now);
        payNowButton.setOnClickListener(this);
        spinnerNetbanking = (Spinner)findViewById(R.id.spinner_netbanking);
        banksContainer = (LinearLayout)findViewById(R.id.banks_container);
        otp_container = (LinearLayout)findViewById(R.id.otp_container);
        otp_initiate_container = (LinearLayout)findViewById(R.id.otp_initiate_container);
        otp_confirm_container = (LinearLayout)findViewById(R.id.otp_confirm_container);
        otp_phone_number = (EditText)findViewById(R.id.otp_phone_number);
        otp_code = (EditText)findViewById(R.id.otp_code);

        otp_initiate_button = (Button)findViewById(R.id.otp_initiate_button);
        otp_initiate_button.setOnClickListener(this);

        otp_confirm_button = (Button)findViewById(R.id.otp_confirm_button);
        otp_confirm_button.setOnClickListener(this);

        otp_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Spaces are dropped before measuring, so "12345 67890" counts as 10 digits. Once
                // there are more than 9, the keyboard is hidden and focus moves to the initiate
                // button.
                String text = editable.toString().trim().replaceAll(" ", "");
                if(SharedMethods.isStringOk(text) && text.length()>9){
                    imm.hideSoftInputFromWindow(otp_phone_number.getWindowToken(), 0);
                    otp_initiate_button.requestFocus();
                }
            }
        });


        topBanksAxis = (Button)findViewById(R.id.top_banks_axis);
        topBanksAxis.setOnClickListener(this);

        topBanksKotak = (Button)findViewById(R.id.top_banks_kotak);
        topBanksKotak.setOnClickListener(this);

        topBanksHdfc = (Button)findViewById(R.id.top_banks_hdfc);
        topBanksHdfc.setOnClickListener(this);

        topBanksIcici = (Button)findViewById(R.id.top_banks_icici);
        topBanksIcici.setOnClickListener(this);

        topBanksSbi = (Button)findViewById(R.id.top_banks_sbi);
        topBanksSbi.setOnClickListener(this);

        topBanksYes = (Button)findViewById(R.id.top_banks_yes);
        topBanksYes.setOnClickListener(this);


        bundle = getIntent().getExtras();
        intent = getIntent();

        // The spinner and connector are set up only when the "netbanking" extra is present.
        // Otherwise connector stays null and only a toast is shown.
        if ( bundle != null && bundle.getStringArrayList("netbanking") != null) {
            try{
                nbPaymentOption = intent.getStringExtra("payment_option");
            }catch (Exception e){

            }
            netBankingList = new ArrayList<>();
            bankList = bundle.getStringArrayList("netbanking");
            connector = (RechargeConnector) bundle.getSerializable("connector");

            // The spinner shows connector.bankName, so a spinner position is also a valid index
            // into connector.bankCode and connector.bankType.
            adapter = new MySpinnerAdapter(PayUNetBankingActivity.this, R.layout.custom_planhound_recharge_spinner, connector.bankName);
            adapter.setDropDownViewResource(R.layout.custom_planhound_recharge_spinner);
            spinnerNetbanking.setAdapter(adapter);
            spinnerNetbanking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // matches() needs the whole label to equal "Airtel". That entry gets the fixed
                    // code "810" with type "tpsl" instead of the values at its position.
                    if( ((TextView)arg1).getText().toString().matches("Airtel") ){
                        bankcode = "810";
                        banktype = "tpsl";
                    }else{
                        bankcode = connector.bankCode.get(position);
                        banktype = connector.bankType.get(position);
                    }
                }
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });

            if(SharedMethods.isStringOk(nbPaymentOption)){
                try{
                    // indexOf gives -1 for a name not in the list; the get(-1) that follows
                    // throws, the catch logs it, and bankcode keeps whatever the spinner listener
                    // set.
                    int index = connector.bankName.indexOf(nbPaymentOption);
                    spinnerNetbanking.setSelection(index, true);
                    bankcode = connector.bankCode.get(index);
                    banktype = connector.bankType.get(index);
                }catch(Exception e){
                    Log.i(TAG, "nbPaymentOption Error: "+e.toString());
                }
            }
        } else {
            Toast.makeText(this, "Could not get netbanking list Data from the previous activity", Toast.LENGTH_LONG).show();
        }

        // With no extras at all, the payment params are left null rather than read.
        mPaymentParams = bundle != null ? (PaymentParams) bundle.getParcelable("payment_params") : null;

        nb_title1 = (TextView) findViewById(R.id.nb_title1);
        // The three summary lines and the pay button label are copied from static fields of
        // RechargePaymentActivity, so that activity must have filled them before this one starts.
        nb_title1.setText(RechargePaymentActivity.summaryview_top.getText());
        nb_title2 = (TextView) findViewById(R.id.nb_title2);
        nb_title2.setText(RechargePaymentActivity.summaryview.getText());
        nb_title3 = (TextView) findViewById(R.id.nb_title3);
        nb_title3.setText(RechargePaymentActivity.summaryview_bottom.getText());

        net_banking_title = (TextView) findViewById(R.id.net_banking_title);

        payNowButton.setText(RechargePaymentActivity.makepaymentStr);

        tnc_container = (LinearLayout)findViewById(R.id.tnc_container);
        tnc_label = (TextView)findViewById(R.id.tnc_label);
        tnc_link = (TextView)findViewById(R.id.tnc_link);
        tnc_checkbox = (CheckBox)findViewById(R.id.tnc_checkbox);
        tnc_link.setOnClickListener(this);

        nb_title1.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        nb_title2.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        nb_title3.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));

        net_banking_title.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));

        payNowButton.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));

        tnc_label.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        tnc_link.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));

        otp_phone_number.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        otp_initiate_button.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        otp_code.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));
        otp_confirm_button.setTypeface(SharedMethods.getproximaNova(PayUNetBankingActivity.this));

        // Runs last because it needs the connector and every container view to be assigned
        // already.
        setOTPContainer();
    }

    /**
     * When the connector demands OTP verification and the user is not yet verified, the terms, pay
     * button and bank list are hidden behind the OTP form. The saved mobile number is prefilled,
     * with the cursor placed after it. In every other case the layout's own visibility stands.
     */
    private void setOTPContainer() {
        if(connector != null && connector.do_otp_verification && ! connector.user_otp_verified){
            tnc_container.setVisibility(View.GONE);
            payNowButton.setVisibility(View.GONE);
            banksContainer.setVisibility(View.GONE);
            otp_container.setVisibility(View.VISIBLE);
            otp_phone_number.setText(_prefs.getString("mobile_number", ""));
            otp_phone_number.setSelection(otp_phone_number.getText().length());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animation used everywhere else in this screen when leaving.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        this.finish();
    }

    /**
     * The toolbar's up arrow sets RESULT_CANCELED before finishing, so the caller sees a
     * cancellation. The back button path does not set a result itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.setResult(Activity.RESULT_CANCELED);
                super.finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                this.finish();
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    /**
     * Dispatches on the clicked view's id. The terms link, both OTP buttons, the pay button and
     * the six top-bank buttons all share this listener.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tnc_link){
            initiateTncActivity();
        }
        else if(view.getId() == R.id.otp_initiate_button){
            // The label switches to "RESEND OTP" before sending, and every tap starts a fresh task
            // with its own fields.
            otp_initiate_button.setText("RESEND OTP");
            String predefined_email = _prefs.getString("email", "");
            String phone_number = otp_phone_number.getText().toString();
            // A String[] is passed on purpose: with the raw AsyncTask it becomes the params array
            // itself, so the cast to String[] in doInBackground holds. Separate string arguments
            // would arrive as an Object[] and that cast would fail.
            new InitiateOtpTask().execute(new String[]{phone_number});
        }
        else if(view.getId() == R.id.otp_confirm_button){
            imm.hideSoftInputFromWindow(otp_code.getWindowToken(), 0);
            String phone_number = otp_phone_number.getText().toString();
            String otp = otp_code.getText().toString();
            // Order matters: sendConfirmOtp reads the phone number from index 0 and the OTP from
            // index 1.
            new ConfirmOtpTask().execute(new String[]{phone_number, otp});
        }
        else if(view.getId() == R.id.button_pay_now){
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_axis){
            bankcode = "50";
            banktype = "tpsl";
            // indexOf returns -1 when the connector's list has no entry with this code.
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_kotak){
            bankcode = "910";
            banktype = "tpsl";
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_hdfc){
            bankcode = "300";
            banktype = "tpsl";
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_icici){
            bankcode = "10";
            banktype = "tpsl";
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_sbi){
            bankcode = "530";
            banktype = "tpsl";
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
        else if(view.getId() == R.id.top_banks_yes){
            bankcode = "130";
            banktype = "tpsl";
            int index = connector.bankCode.indexOf(bankcode);
            spinnerNetbanking.setSelection(index, true);
            makePayment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled. Its result code and data are passed through unchanged
        // to this activity's caller, and then this activity closes.
        if(requestCode == 100){
            this.setResult(resultCode, data);
            this.finish();
        }
    }

    /**
     * Swaps the form for the WebView and posts the payment details to the redirect page. The terms
     * checkbox must be ticked, or only a toast is shown. The finish_activity flag is set in both
     * cases.
     */
    private void makePayment() {
        SharedVariables.finish_activity = true;
        if(!tnc_checkbox.isChecked()){
            Toast.makeText(getApplicationContext(), "Please check the terms and conditions before payment", Toast.LENGTH_LONG).show();
        }else{
            // show webview
            netbanking_webview.setVisibility(View.VISIBLE);
            // The bank form, terms row and pay button are hidden together so that only the WebView
            // remains on screen.
            netbanking_container.setVisibility(View.GONE);
            tnc_container.setVisibility(View.GONE);
            payNowButton.setVisibility(View.GONE);

            String url = SharedVariables.url+"/tpslredirect";

            // The client is installed before postUrl so that onPageStarted sees the very first
            // page, which opens the redirect dialog and records currentPageUrl.
            netbanking_webview.setWebViewClient(new MyWebViewClient());

            WebSettings settings = netbanking_webview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setLoadWithOverviewMode(false);
            settings.setLoadsImagesAutomatically(true);
            // The bridge is registered before the load because an added interface only appears in
            // pages loaded afterwards. Pages reach it as window.order.
            netbanking_webview.addJavascriptInterface(new JSInterface(), "order");
            // The cache is cleared and turned off so that the redirect and bank pages are always
            // fetched fresh.
            netbanking_webview.clearCache(true);

            try{
                // Builds a form-encoded body with each value URL-encoded as UTF-8; for example, a
                // token of "a b+c" is sent as "a+b%2Bc". A missing token is sent as an empty
                // value. Any exception here, such as a null field, is logged and no page is
                // loaded.
                String postBody = "auth_token=" + URLEncoder.encode(_prefs.getString("token", ""), "UTF-8");
                postBody += "&txid=" + URLEncoder.encode(connector.tnxid, "UTF-8");
                postBody += "&txamount=" + URLEncoder.encode(connector.amount, "UTF-8");
                postBody += "&bank=" + URLEncoder.encode(bankcode, "UTF-8");
                netbanking_webview.postUrl(url, postBody.getBytes());
            }catch(Exception e){
                Log.i("PayUNetBankingActivity", "webview Exception: "+e.toString());
            }


        }
    }//end makePayment

    /**
     * Opens the terms page under the base URL in InfoActivity. Nothing returns from it, and the
     * checkbox is never changed from there.
     */
    public void initiateTncActivity() {
        Intent i = new Intent(getApplicationContext(), InfoActivity.class);
        i.putExtra("title", "Terms and Conditions");
        i.putExtra("uri", SharedVariables.url + "/blog/index.php/terms_of_use.html");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }


    /**
     * Loads the font once for each adapter and applies it to both the closed spinner and its
     * dropdown rows. The casts need the row layout's root to be a TextView, which is how
     * ArrayAdapter uses a layout given without a text view id.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<String> {
        private Typeface typeface;
        private MySpinnerAdapter(Context context, int textViewResourceId, List<String> items) {
            super(context, textViewResourceId, items);
            typeface = Typeface.createFromAsset(context.getAssets(), "Proxima-Nova-regular.ttf");
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView,parent);
            view.setTypeface(typeface);
            return view;
        }
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            TextView view =(TextView) super.getDropDownView(position, convertView,parent);
            view.setTypeface(typeface);
            return view;
        }
    }

    /**
     * Asks the server to send an OTP to the entered number. onPreExecute validates on the UI
     * thread, sendInitiateOtp runs on a worker thread, and handleInitiateResult updates the views
     * on the UI thread.
     */
    class InitiateOtpTask extends AsyncTask {
        InputStream inputStream = null;
        JSONObject jsonResult = null;
        String responseText = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return sendInitiateOtp((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleInitiateResult((JSONObject)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String phone_number = otp_phone_number.getText().toString().trim().replaceAll(" ", "");
            // Calling cancel(true) before the work starts means doInBackground and onPostExecute
            // never run, so an empty number costs no request.
            if(!SharedMethods.isStringOk(phone_number)) {
                Toast.makeText(getApplicationContext(), "Please enter a valid Phone Number", Toast.LENGTH_SHORT).show();
                cancel(true);
                otp_phone_number.requestFocus();
                imm.showSoftInput(otp_phone_number, 0);
            }else{
                Toast.makeText(getApplicationContext(), "Requesting OTP ...", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * POSTs with an empty body to a URL carrying token, number and a random value, then reads
         * the reply line by line, adding "\n" to each line, and parses it as JSON. When the
         * request fails, inputStream stays null, the reader throws and the error is logged.
         * responseText stays "", new JSONObject("") throws, and null is returned.
         */
        protected JSONObject sendInitiateOtp(String... params) {
            // Spaces are stripped and the number is percent-encoded into the query string. "rand"
            // gives each request a different URL.
            String phone_number = params[0].trim().replaceAll(" ", "");
            String url = SharedVariables.url + "/wallet/initiate_otp_verification?auth_token=" + _prefs.getString("token", "");
            url += "&phone_number=" + Uri.encode(phone_number);
            url += "&rand=" + new Random().nextInt();

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(url);
                HttpResponse response = client.execute(post);
                inputStream = response.getEntity().getContent();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                SharedMethods.getFallbackUrl();
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();

                responseText = sb.toString();
            } catch (Exception e) {
                Log.i(TAG, "Error converting result " + e.toString());
            } finally {
                // Called in finally, so the stream and client are handed to the shared release
                // helper whether or not reading succeeded.
                PayUCreditDebitCardActivity.release(inputStream, client);
            }

            try {
                jsonResult = new JSONObject(responseText);
            } catch (JSONException e) {
                Log.i(TAG, "Error parsing data " + e.toString());
            }

            return jsonResult;
        }

        /**
         * Runs on the UI thread and always toasts the message, even when it is empty. "error" and
         * "success" both default to true, so a reply without "error" never reveals the code entry
         * form.
         */
        protected void handleInitiateResult(JSONObject result){

            if(result != null){
                try{
                    boolean error = result.optBoolean("error", true);
                    boolean success = result.optBoolean("success", true);
                    String message = result.optString("message", "");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    // The code entry form appears only when error is false, success is not false
                    // and the message is non-empty.
                    if(!error && success && SharedMethods.isStringOk(message)){
                        otp_confirm_container.setVisibility(View.VISIBLE);
                    }
                    // An error reply whose message contains "number already confirmed" in any
                    // case, for example "Number already confirmed", skips the OTP step and brings
                    // back the bank list, terms and pay button.
                    if(error && SharedMethods.isStringOk(message) && message.toLowerCase().contains("number already confirmed")){
                        otp_container.setVisibility(View.GONE);
                        banksContainer.setVisibility(View.VISIBLE);
                        tnc_container.setVisibility(View.VISIBLE);
                        payNowButton.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){}
            }
        }
    }// end initiate otp async task


    /**
     * Sends the entered number and code for checking. It is built like InitiateOtpTask, but both
     * inputs must pass validation before any request is made.
     */
    class ConfirmOtpTask extends AsyncTask {
        InputStream inputStream = null;
        JSONObject jsonResult = null;
        String responseText = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return sendConfirmOtp((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleConfirmResult((JSONObject)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both checks run on their own, so with both fields empty two toasts show and focus
            // ends on the OTP field, which is checked second.
            String phone_number = otp_phone_number.getText().toString().trim().replaceAll(" ", "");
            if(!SharedMethods.isStringOk(phone_number)) {
                Toast.makeText(getApplicationContext(), "Please enter a valid Phone Number", Toast.LENGTH_SHORT).show();
                cancel(true);
                otp_phone_number.requestFocus();
                imm.showSoftInput(otp_phone_number, 0);
            }
            String otp = otp_code.getText().toString().trim().replaceAll(" ", "");
            if(!SharedMethods.isStringOk(otp)) {
                Toast.makeText(getApplicationContext(), "Please enter the correct OTP", Toast.LENGTH_SHORT).show();
                cancel(true);
                otp_code.requestFocus();
                imm.showSoftInput(otp_code, 0);
            }
            // "Processing ..." is shown only when neither check cancelled the task.
            if(SharedMethods.isStringOk(phone_number) && SharedMethods.isStringOk(otp)){
                Toast.makeText(getApplicationContext(), "Processing ...", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Strips spaces from both values before building the URL, then reads and parses the reply
         * the same way as sendInitiateOtp, returning null on any failure.
         */
        protected JSONObject sendConfirmOtp(String... params) {
            String phone_number = params[0].trim().replaceAll(" ", "");
            String otp = params[1].trim().replaceAll(" ", "");
            // Built like the initiate request: the number is percent-encoded, and a failed request
            // ends as a null result that handleConfirmResult ignores.
            String url = SharedVariables.url + "/wallet/confirm_otp_verification?auth_token=" + _prefs.getString("token", "");
            url += "&phone_number=" + Uri.encode(phone_number);
            url += "&otp=" + otp;
            url += "&rand=" + new Random().nextInt();

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(url);
                HttpResponse response = client.execute(post);
                inputStream = response.getEntity().getContent();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                SharedMethods.getFallbackUrl();
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();

                responseText = sb.toString();
            } catch (Exception e) {
                Log.i(TAG, "Error converting result " + e.toString());
            } finally {
                PayUCreditDebitCardActivity.release(inputStream, client);
            }

            try {
                jsonResult = new JSONObject(responseText);
            } catch (JSONException e) {
                Log.i(TAG, "Error parsing data " + e.toString());
            }

            return jsonResult;
        }

        /**
         * Unlike the initiate handler, "success" defaults to false here, so the payment controls
         * come back only when the reply explicitly has error false and success true. Every other
         * reply toasts "error_message", which may be empty.
         */
        protected void handleConfirmResult(JSONObject result){

            if(result != null){
                try{
                    boolean error = result.optBoolean("error", true);
                    boolean success = result.optBoolean("success", false);
                    boolean invalid_otp = result.optBoolean("invalid_otp", true);
                    String message = result.optString("message", "");
                    String error_message = result.optString("error_message", "");

                    if(!error && success){
                        otp_container.setVisibility(View.GONE);
                        banksContainer.setVisibility(View.VISIBLE);
                        tnc_container.setVisibility(View.VISIBLE);
                        payNowButton.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){}
            }
        }
    }// end confirm otp async task


    /**
     * Exposed to pages as window.order by makePayment. Its methods run on WebView's background
     * thread, not the UI thread.
     */
    class JSInterface{

        JSInterface(){

        }

        @JavascriptInterface
        public void setOrderStatus(String status, String amount, String operator_transaction_id, String message, String status_code){
            // Calls made while the last started page is off the app's origin, such as a bank's own
            // page, are dropped without any effect.
            if(!isAppOrigin(currentPageUrl)){
                return;
            }

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The "true" and "false" branches build the same StatusObject and extras and open
            // StatusActivity. Any other status string, including other casing, does nothing.
            if(status.equals("true")){
                StatusObject statusObject = new StatusObject( connector.tnxid, amount, connector.phone, connector.amount, message, operator_transaction_id,status_code);

                Intent intent = new Intent(PayUNetBankingActivity.this, StatusActivity.class);
                intent.putExtra("status", statusObject);
                intent.putExtra("statusCode",operator_transaction_id);
                intent.putExtra("statusInfo",message);
                intent.putExtra("amount", connector.amount);
                intent.putExtra("carrier", amount);
                intent.putExtra("txnid", connector.tnxid);
                intent.putExtra("number", connector.phone);
                PayUNetBankingActivity.this.finish();
                PayUNetBankingActivity.this.startActivity(intent);
                PayUNetBankingActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

            }else if(status.equals("false")){
                StatusObject statusObject = new StatusObject( connector.tnxid, amount, connector.phone, connector.amount, message, operator_transaction_id,status_code);

                Intent intent = new Intent(PayUNetBankingActivity.this, StatusActivity.class);
                intent.putExtra("status", statusObject);
                intent.putExtra("statusCode",operator_transaction_id);
                intent.putExtra("statusInfo",message);
                intent.putExtra("amount", connector.amount);
                intent.putExtra("carrier", amount);
                intent.putExtra("txnid", connector.tnxid);
                intent.putExtra("number", connector.phone);
                PayUNetBankingActivity.this.finish();
                PayUNetBankingActivity.this.startActivity(intent);
                PayUNetBankingActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
    }


    /**
     * Shows a cancelable "Redirecting..." dialog while the redirect page loads, and records each
     * page URL for the bridge's origin check.
     */
    class MyWebViewClient extends WebViewClient {

        private ProgressDialog fetchingPaymentDialog;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The dialog is dismissed only when the finished URL equals the base URL plus
            // "/tpslredirect", ignoring case.
            if (fetchingPaymentDialog != null && fetchingPaymentDialog.isShowing()
                    && url.equalsIgnoreCase(SharedVariables.url + "/tpslredirect"))
                fetchingPaymentDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every started URL is recorded, including redirects, so the bridge always checks the
            // page that started most recently.
            currentPageUrl = url;
            if (url.equalsIgnoreCase(SharedVariables.url + "/tpslredirect")) {
                // Cancelling the dialog, by back press or by a touch outside it, finishes this
                // activity and abandons the web payment flow.
                fetchingPaymentDialog = ProgressDialog.show(PayUNetBankingActivity.this, "Redirecting...", "Please wait while you are being redirected to your bank.", true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PayUNetBankingActivity.this.finish();
                        PayUNetBankingActivity.this.overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_top);
                    }
                });
                fetchingPaymentDialog.setCanceledOnTouchOutside(true);
            }
        }

        @Override
        public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError er){
            super.onReceivedSslError(v, handler, er);
            handler.cancel();
        }

    }// end class MyWebViewClient

}//end class
