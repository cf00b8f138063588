/*
 * Runs the payment step for one order: either a recharge or bill payment, or a top-up of recharge
 * points. The order arrives as a RechargeConnector in the launching intent, and the screen shows
 * one radio per payment option the connector enables. A radio click goes through modeSetter, which
 * writes the short mode code, the sub-option and the request code into shared fields and the
 * connector, and then through initiatePayment. initiatePayment sends the user to a PayU card or
 * net-banking screen, to PayUMainActivity, to OtherPaymentsActivity or to RechargeGateway. Results
 * come back through onActivityResult, which opens status or wallet screens, restarts or closes.
 * The paymentInProgress and resultPending flags, checked in onResume, decide whether the screen
 * survives the user's return.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviria.rechargesdk.InfoActivity;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.payuui.PayUCreditDebitCardActivity;
import com.pelviria.rechargesdk.payuui.PayUMainActivity;
import com.pelviria.rechargesdk.payuui.PayUNetBankingActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.payu.india.Interfaces.PaymentRelatedDetailsListener;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.india.Model.PayuResponse;
import com.payu.india.Model.PostData;
import com.payu.india.Payu.Payu;
import com.payu.india.PostParams.PaymentPostParams;
import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.api.PhonePeInitException;
import com.valdano.intent.sdk.api.ShowPhonePeCallback;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Registers itself as the click listener and check listener of its option radios, and as the
 * receiver of PayU payment-detail responses, which onPaymentRelatedDetailsResponse only stores.
 */
public class RechargePaymentActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PaymentRelatedDetailsListener {

    /**
     * One radio per payment option, each bound from the layout in onCreate. Picking one makes
     * modeSetter uncheck the others by hand, so the checked state is kept in step by code rather
     * than by a group.
     */
    RadioButton walletRadio;
    RadioButton payuWalletRadio;
    RadioButton mobikwikRadio;
    RadioButton phonePeRadio;
    RadioButton freeChargeRadio;
    RadioButton paytmRadio;

    RadioButton payPalRadio;
    RadioButton simplRadio;
    RadioButton amazonPayRadio;

    RadioButton ypayRadio;
    RadioButton payuMoneyRadio;
    RadioButton jioRadio;
    RadioButton airtelRadio;
    RadioButton ideaRadio;
    RadioButton oxicashRadio;

    RadioButton netBankingRadio;
    RadioButton tezRadio;
    RadioButton ccRadio;
    RadioButton dcRadio;
    RadioButton upiRadio;
    RadioButton payZappRadio;

    RadioButton epayLaterRadio;
    RadioButton lazyPayRadio;
    RadioButton olaRadio;

    /**
     * Shows the amount still to pay while the partial wallet checkbox is ticked.
     * partialPaymentListener hides it when the box is cleared, and partialPaymentAmount overwrites
     * its text.
     */
    TextView partialWalletLabel;

    CheckBox partialWalletCheckBox;

    LinearLayout detailContainer;
    TextView makePaymentLabel;
    /**
     * Static, so it refers to the button of the most recently created instance.
     * setMakepaymentButton, showAlertDialog and onActivityResult all rewrite its label and
     * clickable state.
     */
    public static Button makepayment = null;
    Button couponQuestionButton;
    Button couponApplyButton;
    LinearLayout couponContainer;
    EditText couponEditText;

    /**
     * Static summary lines: the top line holds the "Recharging"/"Bill payment of" prefix with
     * operator and type, the middle line the phone and amount, and the bottom line coupon or
     * top-up text.
     */
    public static TextView summaryview;
    public static TextView summaryview_top;
    public static TextView summaryview_bottom;
    TextView olaCouponMessage;
    TextView paymentErrorMessage;
    TextView paymentAmount;
    TextView paymentAmountLabel;
    TextView paymentHeaderAmount;
    TextView paymentHeaderText;
    ImageView paymentHeaderLogo;

    CheckBox termsCheckBox;
    TextView termsTextView;

    TextView otherCharges;
    TextView faqLink;

    /**
     * Read by PaymentTask's cancel listener, which cancels whatever task this field holds when its
     * progress dialog is dismissed.
     */
    PaymentTask paymentTask;
    /**
     * Raw order values from the intent. value is replaced by connector.amount right after the
     * connector is read, and PaymentTask passes these fields when it builds a fresh connector.
     */
    String value, number, opCode, atype, rechargeType, packId = "", connectionType = "true";
    /**
     * letItGoThrough defaults to 1 when the extra is absent. errorCode is set by
     * PaymentTask.loadConnector to 1, 2 or 3 and later passed to showAlertDialog.
     */
    int letItGoThrough, errorCode;

    /**
     * The order being paid. It is changed in place: modeSetter writes mode, setCouponDetails may
     * rewrite amount, and each payment screen launched from here gets it as the "connector" extra.
     */
    RechargeConnector connector;
    ScrollView scrollDown;
    /**
     * Both feed PaymentTask.finishTask, which appends sharedFlag to the posted URL and keeps that
     * URL in requestUrl.
     */
    String sharedFlag = "false";
    String requestUrl = "";

    /**
     * Static and filled in asynchronously by the PhonePe shouldShow callback. It stays false until
     * that callback runs, and initiatePayment reads it at tap time to route the "phonepe" mode.
     */
    private static boolean isPhonePeInstalled = false;

    String statusText = "";
    String faqUrl;

    /**
     * Last non-null label given to setMakepaymentButton. Being static, it carries over to later
     * instances until a new label replaces it.
     */
    public static String makepaymentStr = "";
    InputMethodManager inputMethodManager;

    /**
     * When true, the next onResume finishes the screen. initiatePayment sets it before leaving;
     * result codes 100, 104 and any unlisted code clear it in onActivityResult, which runs before
     * onResume on return.
     */
    boolean paymentInProgress = false;
    /**
     * Set after a StatusTask starts so that the single onResume that follows does not cancel it.
     * onResume clears it again on every call.
     */
    boolean resultPending = false;
    boolean addRechargePoints = false;
    /**
     * When true, back and menu presses restart this screen with its original intent instead of
     * closing it.
     */
    boolean reloadOnReturn = false;

    /**
     * Request code for the OtherPaymentsActivity and PayUMainActivity launches, chosen per mode in
     * modeSetter (for example 119 for "upi", 142 for "CASH"). Direct PayU launches in
     * launchActivity use 100 instead.
     */
    private int payment_request_code;
    private static final String TAG = "RechargePaymentActivity";

    private static final boolean DEBUG = false;

    public String recharge_prefix = "";

    /**
     * Shown when a payment returns result code 100 and dismissed by callStatusActivityForOla.
     */
    ProgressDialog progressDialog = null;
    StatusTask statusTask = null;
    /**
     * Set to "CC" or "NB" by initiatePayment just before a direct PayU card or net-banking launch.
     */
    private String paymentMode = "CC";

    private Bundle bundle;
    PayuResponse payuResponse;
    PayuConfig payuConfig;
    private PostData postData;

    private PayuHashes payuHashes;
    /**
     * Sub-option key sent as the "payment_option" extra. For mode "CASH" it tells the wallets
     * apart ("amon", "payz", "ypay", "oxicash"), and "amon" is what sends Airtel to the
     * net-banking screen.
     */
    private String otherPaymentOption = "upi";
    String paymentType;
    String bankName;
    /**
     * The raw text last passed to modeSetter, such as a radio label or a short code, forwarded as
     * "payment_option_title".
     */
    private String otherPaymentOption_title = "upi";

    /**
     * Static exit request checked at the end of onActivityResult. It is cleared before finishing
     * so that it acts only once.
     */
    public static boolean mExitFlag = false;

    /**
     * Label of the radio last clicked, used in the "Processing ..." toast. It stays empty when
     * payment starts without a radio click.
     */
    private String payment_option_title = "";
    /**
     * Set by onClick and consumed by scrollPageDown, so the page scrolls at most once per click.
     */
    private boolean radioClicked = false;
    private String token = "";
    /**
     * While true, onActivityResult skips both extra-based branches and handles the return only by
     * result code.
     */
    public static boolean expectingOla = false;
    private LinearLayout payment_header_container;

    SharedPreferences preferences;
    private TextView radio_paytm_text;
    private EditText upi_vpa;
    private TextView upi_vpa_label;
    private LinearLayout upi_vpa_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rechargepayment);
        // Toolbar colour and back icon are set inside a try; a failure is only logged and setup
        // continues with the default look.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            toolbar.setTitleTextColor(getApplicationContext().getResources().getColor(R.color.sydavel_app_bg));
            toolbar.setNavigationIcon(getApplicationContext().getResources()
                    .getDrawable(R.drawable.baseline_arrow_back_24));
        } catch (Exception ex) {
            Log.i(TAG, "Toolbar Error: " + ex.toString());
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sydavel_primary)));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final int action_bar_share = R.id.action_bar_share;
        // Default preferences hold the auth "token" written below, which the coupon,
        // partial-payment and payment-URL code read back later.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        scrollDown = (ScrollView) this.findViewById(R.id.sv);

        // Any failure here is swallowed so the screen still opens without PhonePe. The shouldShow
        // call below then decides whether the app counts as installed.
        try {
            PhonePe.init(this);
            PhonePe.prime();
        } catch (Exception e) {
        }

        try {
            // The answer may arrive after onCreate returns. Until it does, isPhonePeInstalled
            // keeps its old value, which is false in a fresh process. A PhonePeInitException is
            // only printed.
            PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean isPhonePeAppInstalled) {
                    Log.d(TAG, "onResponse: " + isPhonePeAppInstalled);
                    isPhonePeInstalled = isPhonePeAppInstalled;
                }
            });
        } catch (PhonePeInitException e) {
            e.printStackTrace();
        }

        // Each radio gets the proxima nova face here; onCheckedChanged later swaps between its
        // bold and regular forms as radios are checked.
        ccRadio = (RadioButton) this.findViewById(R.id.radio0);
        ccRadio.setTypeface(SharedMethods.getproximaNova(this));
        dcRadio = (RadioButton) this.findViewById(R.id.radio1);
        dcRadio.setTypeface(SharedMethods.getproximaNova(this));
        netBankingRadio = (RadioButton) this.findViewById(R.id.radio2);
        netBankingRadio.setTypeface(SharedMethods.getproximaNova(this));
        payuMoneyRadio = (RadioButton) this.findViewById(R.id.radio3);
        payuMoneyRadio.setTypeface(SharedMethods.getproximaNova(this));
        walletRadio = (RadioButton) this.findViewById(R.id.wallet_radio_btn);
        walletRadio.setTypeface(SharedMethods.getproximaNova(this));
        payuWalletRadio = (RadioButton) this.findViewById(R.id.payu_wallet);
        payuWalletRadio.setTypeface(SharedMethods.getproximaNova(this));

        simplRadio = (RadioButton) this.findViewById(R.id.radio_simpl);
        simplRadio.setTypeface(SharedMethods.getproximaNova(this));
        tezRadio = (RadioButton) this.findViewById(R.id.radio_tez);
        tezRadio.setTypeface(SharedMethods.getproximaNova(this));
        jioRadio = (RadioButton) this.findViewById(R.id.radio_jio);
        jioRadio.setTypeface(SharedMethods.getproximaNova(this));
        upiRadio = (RadioButton) this.findViewById(R.id.radio_upi);
        upiRadio.setTypeface(SharedMethods.getproximaNova(this));
        freeChargeRadio = (RadioButton) this.findViewById(R.id.radio_free);
        freeChargeRadio.setTypeface(SharedMethods.getproximaNova(this));
        epayLaterRadio = (RadioButton) this.findViewById(R.id.radio_epay);
        epayLaterRadio.setTypeface(SharedMethods.getproximaNova(this));
        payPalRadio = (RadioButton) this.findViewById(R.id.radio_paypal);
        payPalRadio.setTypeface(SharedMethods.getproximaNova(this));
        paytmRadio = (RadioButton) this.findViewById(R.id.radio_paytm);
        paytmRadio.setTypeface(SharedMethods.getproximaNova(this));
        amazonPayRadio = (RadioButton) this.findViewById(R.id.radio_amazonpay);
        amazonPayRadio.setTypeface(SharedMethods.getproximaNova(this));

        phonePeRadio = (RadioButton) this.findViewById(R.id.radio_phonepe);
        phonePeRadio.setTypeface(SharedMethods.getproximaNova(this));
        mobikwikRadio = (RadioButton) this.findViewById(R.id.radio_mobi);
        mobikwikRadio.setTypeface(SharedMethods.getproximaNova(this));
        lazyPayRadio = (RadioButton) this.findViewById(R.id.radio_lazypay);
        lazyPayRadio.setTypeface(SharedMethods.getproximaNova(this));
        airtelRadio = (RadioButton) this.findViewById(R.id.radio_amon);
        airtelRadio.setTypeface(SharedMethods.getproximaNova(this));
        ideaRadio = (RadioButton) this.findViewById(R.id.radio_idea_money);
        ideaRadio.setTypeface(SharedMethods.getproximaNova(this));
        payZappRadio = (RadioButton) this.findViewById(R.id.radio_payz);
        payZappRadio.setTypeface(SharedMethods.getproximaNova(this));
        ypayRadio = (RadioButton) this.findViewById(R.id.radio_ypay);
        ypayRadio.setTypeface(SharedMethods.getproximaNova(this));
        oxicashRadio = (RadioButton) this.findViewById(R.id.radio_oxicash);
        oxicashRadio.setTypeface(SharedMethods.getproximaNova(this));
        // Click listeners lead to onClick, which sets the mode and starts payment; check listeners
        // only restyle the text. walletRadio gets its click listener in addWalletRadio, and
        // olaRadio gets both listeners only when ola_present is true.
        oxicashRadio.setOnClickListener(this);
        ypayRadio.setOnClickListener(this);

        payZappRadio.setOnClickListener(this);
        airtelRadio.setOnClickListener(this);
        ideaRadio.setOnClickListener(this);
        paytmRadio.setOnClickListener(this);
        payPalRadio.setOnClickListener(this);
        phonePeRadio.setOnClickListener(this);
        amazonPayRadio.setOnClickListener(this);
        mobikwikRadio.setOnClickListener(this);
        lazyPayRadio.setOnClickListener(this);

        freeChargeRadio.setOnClickListener(this);
        epayLaterRadio.setOnClickListener(this);
        upiRadio.setOnClickListener(this);
        tezRadio.setOnClickListener(this);
        jioRadio.setOnClickListener(this);
        simplRadio.setOnClickListener(this);

        oxicashRadio.setOnCheckedChangeListener(this);
        ypayRadio.setOnCheckedChangeListener(this);
        payZappRadio.setOnCheckedChangeListener(this);
        airtelRadio.setOnCheckedChangeListener(this);
        ideaRadio.setOnCheckedChangeListener(this);
        paytmRadio.setOnCheckedChangeListener(this);
        payPalRadio.setOnCheckedChangeListener(this);
        phonePeRadio.setOnCheckedChangeListener(this);
        amazonPayRadio.setOnCheckedChangeListener(this);
        mobikwikRadio.setOnCheckedChangeListener(this);
        lazyPayRadio.setOnCheckedChangeListener(this);

        freeChargeRadio.setOnCheckedChangeListener(this);
        epayLaterRadio.setOnCheckedChangeListener(this);
        upiRadio.setOnCheckedChangeListener(this);
        tezRadio.setOnCheckedChangeListener(this);
        jioRadio.setOnCheckedChangeListener(this);
        simplRadio.setOnCheckedChangeListener(this);

        ccRadio.setOnCheckedChangeListener(this);
        dcRadio.setOnCheckedChangeListener(this);
        netBankingRadio.setOnCheckedChangeListener(this);
        payuMoneyRadio.setOnCheckedChangeListener(this);

        ccRadio.setOnClickListener(this);
        dcRadio.setOnClickListener(this);
        netBankingRadio.setOnClickListener(this);
        payuMoneyRadio.setOnClickListener(this);

        olaRadio = (RadioButton) this.findViewById(R.id.radio_ola);
        olaRadio.setTypeface(SharedMethods.getproximaNova(this));

        partialWalletCheckBox = (CheckBox) this.findViewById(R.id.partial_wallet);
        partialWalletCheckBox.setTypeface(SharedMethods.getproximaNova(this));
        partialWalletLabel = (TextView) this.findViewById(R.id.partial_wallet_label);
        partialWalletLabel.setTypeface(SharedMethods.getproximaNova(this));

        // Every toggle calls partialPaymentListener, which sends a PartialPaymentTask request for
        // both ticking and clearing the box.
        partialWalletCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                partialPaymentListener(b);
            }
        });

        Intent intent = getIntent();
        bundle = getIntent().getExtras();

        // Falls back to an empty PayuConfig when the extras carry no "payuConfig" parcel.
        payuConfig = (PayuConfig) bundle.getParcelable("payuConfig");
        payuConfig = payuConfig != null ? payuConfig : new PayuConfig();
        // The token is copied into preferences under "token", because later code reads it from
        // there rather than from this intent.
        token = intent.getStringExtra("token");
        SharedMethods.updatePreferences(preferences, "token", token);

        number = intent.getStringExtra("number");
        value = intent.getStringExtra("value");
        opCode = intent.getStringExtra("opcode");
        rechargeType = intent.getStringExtra("type");
        atype = intent.getStringExtra("atype");
        packId = intent.getStringExtra("pack_id");
        connectionType = intent.getStringExtra("connectionType");

        letItGoThrough = intent.getIntExtra("letitgothrough", 1);
        addRechargePoints = intent.getBooleanExtra("add_recharge_points", false);
        // The rest of onCreate and every payment path dereference this connector, so the intent
        // must carry it.
        connector = (RechargeConnector) intent.getSerializableExtra("connector");

        value = connector.amount;

        // Without a transaction id nothing can be paid. Error 1 shows a toast, and
        // paymentInProgress true makes the first onResume finish the screen straight away.
        if (connector.tnxid == null || connector.tnxid.length() == 0) {
            paymentInProgress = true;
            showAlertDialog(1);
        }

        // ola_present decides visibility and listeners here, but populateLayout later shows the
        // radio again if olaenabled is true, in which case it has no listeners attached.
        if (!connector.ola_present) {
            if (olaRadio != null) {
                olaRadio.setVisibility(View.GONE);
            }
        } else {
            if (olaRadio != null) {
                olaRadio.setVisibility(View.VISIBLE);
                olaRadio.setOnClickListener(this);
                olaRadio.setOnCheckedChangeListener(this);
            }
        }

        termsCheckBox = (CheckBox) this.findViewById(R.id.termsandcond);
        termsTextView = (TextView) findViewById(R.id.termsandcondtextview);
        SharedMethods.applyFontFaceForId(termsTextView, this, false);
        detailContainer = (LinearLayout) this.findViewById(R.id.detailcontainer);
        makePaymentLabel = (TextView) this.findViewById(R.id.make_payment_label);
        summaryview = (TextView) this.findViewById(R.id.textView1);
        summaryview_top = (TextView) this.findViewById(R.id.textView2);
        summaryview_bottom = (TextView) this.findViewById(R.id.textView3);
        olaCouponMessage = (TextView) this.findViewById(R.id.ola_couponcode_message);

        upi_vpa_layout = (LinearLayout) this.findViewById(R.id.upi_vpa_layout);
        upi_vpa = (EditText) this.findViewById(R.id.upi_vpa);
        upi_vpa_label = (TextView) this.findViewById(R.id.upi_vpa_label);

        SharedMethods.applyFontFaceForId(makePaymentLabel, this, true);
        SharedMethods.applyFontFaceForId(summaryview, this, false);
        SharedMethods.applyFontFaceForId(summaryview_top, this, false);
        SharedMethods.applyFontFaceForId(summaryview_bottom, this, false);
        SharedMethods.applyFontFaceForId(olaCouponMessage, this, false);
        SharedMethods.applyFontFaceForId(upi_vpa, this, false);
        SharedMethods.applyFontFaceForId(upi_vpa_label, this, false);

        makepayment = (Button) this.findViewById(R.id.payment);
        makepayment.setTypeface(SharedMethods.getproximaNova(this));

        faqLink = (TextView) this.findViewById(R.id.faq_link);
        faqLink.setTypeface(SharedMethods.getproximaNova(this));

        // The FAQ text and target page depend on whether wallet points were suppressed for this
        // order; openFaqLink opens whichever faqUrl is chosen here.
        if (connector.wallet_suppressed) {
            faqLink.setText("Why cannot I use my Recharge Points for this Transaction?");
            faqUrl = "https://rechargehub.example/support/solutions/articles/238081-where-are-my-recharge-points-";
        } else {
            faqLink.setText("Are some payment options missing? See FAQ");
            faqUrl = "https://rechargehub.example/support/solutions/articles/238080-why-are-some-payment-options-not-displayed-";
        }

        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFaqLink();
            }
        });

        payment_header_container = (LinearLayout) findViewById(R.id.payment_header_container);
        otherCharges = (TextView) findViewById(R.id.other_charges);
        otherCharges.setTypeface(SharedMethods.getproximaNova(this));
        // The fee line appears only for a positive convenience_fee; zero or less leaves the
        // layout's own visibility.
        if (connector.convenience_fee > 0) {
            otherCharges.setVisibility(View.VISIBLE);
            otherCharges.setText(getResources().getString(R.string.payment_other_charges,
                    String.valueOf(connector.convenience_fee)));
        }
        paymentAmountLabel = (TextView) findViewById(R.id.payment_amount_label);
        paymentAmount = (TextView) findViewById(R.id.payment_amount);

        paymentAmount.setTypeface(SharedMethods.getproximaNovaBold(this));
        // The body shows connector.amount, the amount to pay, while the header shows
        // connector.actual_amount.
        paymentAmount.setText(" " + connector.amount);
        paymentHeaderAmount = (TextView)findViewById(R.id.payment_header_amount);
        paymentHeaderAmount.setTypeface(SharedMethods.getproximaNovaBold(this));
        paymentHeaderAmount.setText("₹ " + connector.actual_amount);
        paymentHeaderLogo = (ImageView)findViewById(R.id.payment_header_logo);
        // The logo address is OPERATOR_ASSETS_PATH followed by opCode and ".png". Picasso loads it
        // asynchronously into the header image.
        String url = SharedVariables.OPERATOR_ASSETS_PATH + opCode + ".png";
        Picasso.with(this).load(url).into(paymentHeaderLogo);
        paymentHeaderText = (TextView) findViewById(R.id.payment_header_text);

        paymentErrorMessage = (TextView) this.findViewById(R.id.payment_error_message);
        paymentErrorMessage.setTypeface(SharedMethods.getproximaNova(this));

        couponQuestionButton = (Button) this.findViewById(R.id.couponquestion);
        couponQuestionButton.setTypeface(SharedMethods.getproximaNova(this));
        makepayment.setTypeface(SharedMethods.getproximaNova(this));
        // Stores "Pay ₹" plus the amount as the default label. If the connector's starting mode is
        // one of the PROCEED modes, such as "upi", the button shows PROCEED instead while the
        // stored label waits for a later mode.
        setMakepaymentButton("Pay ₹" + connector.amount);

        couponApplyButton = (Button) this.findViewById(R.id.cbutton1);
        couponApplyButton.setTypeface(SharedMethods.getproximaNova(this));
        couponContainer = (LinearLayout) this.findViewById(R.id.couponcontainer);
        couponEditText = (EditText) this.findViewById(R.id.ceditText1);
        couponEditText.setTypeface(SharedMethods.getproximaNova(this));

        // Recharge or bill payment path. The points top-up path in the else branch hides the
        // header, terms and coupon controls and sets the PayU product info to "WALLET".
        if (!addRechargePoints) {

            SharedVariables.payu_product_info = "Recharge";
            // A connectionType equal to "true" in any case gives "Recharging "; any other value
            // gives "Bill payment of ". Example: "Recharging " + operator + " " + type on the top
            // line.
            recharge_prefix = connectionType.equalsIgnoreCase("true") ? "Recharging " : "Bill payment of ";
            summaryview_top.setText(recharge_prefix + connector.operator + " " + connector.type);
            summaryview.setText(connector.phone + " for ₹ " + connector.amount);
            // With ola false, this always shows the bottom summary and may lower connector.amount
            // when an applied coupon has no cashback.
            setCouponDetails(connector.cashback_amount, connector.amount, connector.couponapplied, false);

            termsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                    intent.putExtra("title", "Terms and Conditions");
                    intent.putExtra("uri", SharedVariables.url + "/blog/index.php/terms_of_use.html");
                    startActivity(intent);
                }
            });

            // Coupon entry is offered only while no coupon is applied. The question button swaps
            // itself for the entry container on tap.
            if (!connector.couponapplied) {
                couponQuestionButton.setVisibility(View.VISIBLE);
                couponQuestionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        couponQuestionButton.setVisibility(View.GONE);
                        couponContainer.setVisibility(View.VISIBLE);
                    }
                });

                couponApplyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Focus is cleared before the code is read. The task receives the
                        // transaction id, the typed code and the stored token, and it is not run
                        // when offline, though the keyboard is still hidden.
                        if (couponEditText.hasFocus()) {
                            couponEditText.clearFocus();
                        }

                        SharedPreferences sharedPreference = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        CouponTask applyTask = new CouponTask(RechargePaymentActivity.this);
                        if (SharedMethods.isNetConnected(getApplicationContext())) {
                            applyTask.execute(new String[]{connector.tnxid, couponEditText.getText().toString(),
                                    sharedPreference.getString("token", "")});
                        }
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    couponEditText.getWindowToken(), 0);
                        }
                    }
                });
            }
            // The header reuses the top summary plus the phone, for example "Recharging" +
            // operator + type + phone.
            final String text = summaryview_top.getText().toString() + " " + connector.phone;
            paymentHeaderText.setText(text);
        } else {
            // In points top-up mode the terms checkbox is hidden, while initiatePayment still
            // reads its checked state.
            payment_header_container.setVisibility(View.GONE);
            SharedVariables.payu_product_info = "WALLET";
            summaryview_bottom.setText("Adding " + connector.amount + " recharge points to your account.");
            summaryview_bottom.setVisibility(View.VISIBLE);
            termsTextView.setVisibility(View.GONE);
            termsCheckBox.setVisibility(View.GONE);

            couponQuestionButton.setVisibility(View.GONE);
        }

        // Order matters: enablePartialPayment hides walletRadio, then addWalletRadio shows it
        // again when walletenabled is also true.
        if (connector.walletpartialbalanceavailable) {
            enablePartialPayment();
        }
        if (connector.walletenabled) {
            addWalletRadio();
        }

        // With no mode from the server, the credit card radio's label is fed to modeSetter, which
        // recognises it by display name (such as "Credit Card") and stores "cc". Only this branch
        // clears the detail container.
        if (connector.mode.equals("")) {
            String mode = ccRadio.getText().toString();
            modeSetter(mode);
            detailSetter(mode);
        } else {
            // A server-given short code such as "upi" or "cc" goes through the same modeSetter
            // branches as a radio label.
            modeSetter(connector.mode);
        }

        makepayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiatePayment();
            }
        });

        // Runs last, so the enable flags can make radios visible after the wallet and ola
        // adjustments above; it never hides any.
        populateLayout();
    }

    /**
     * Opens the in-app InfoActivity on the FAQ page chosen in onCreate, sliding up from the
     * bottom.
     */
    private void openFaqLink() {
        Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
        intent.putExtra("title", "Rechargehub.example Support");
        intent.putExtra("uri", faqUrl);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Gets the payment from button or radio to a payment screen. It guards on connectivity and
     * terms, builds the success and failure URLs, launches the PayU card or net-banking screen
     * directly where needed, and otherwise routes by connector.mode.
     */
    private void initiatePayment() {
        // The button stays unclickable until showAlertDialog, the terms check below or
        // onActivityResult re-enables it, which blocks double taps while a launch is pending.
        makepayment.setClickable(false);

        if (SharedMethods.isNetConnected(this)) {
            if (termsCheckBox.isChecked()) {
                Toast.makeText(this, "Processing " + payment_option_title + " ...", Toast.LENGTH_SHORT).show();
                // Set before leaving so that onResume closes this screen when the user comes back,
                // unless onActivityResult clears the flag first.
                paymentInProgress = true;
                // Built on every attempt but started only in the final fallback for modes that no
                // other route takes.
                Intent paymentIntent = new Intent(getApplicationContext(), RechargeGateway.class);
                paymentIntent.putExtra("txnid", connector.tnxid);
                paymentIntent.putExtra("amount", connector.amount);
                paymentIntent.putExtra("mode", connector.mode);
                paymentIntent.putExtra("bank", bankName);
                paymentIntent.putExtra("type", paymentType);
                String postUrl = "";

                // Net banking adds the recharge type and bank. Example for "nb":
                // auth_token=T&mode=nb&type=R&txamount=A&txnid=X&sid=P&hash=H&bank=B, with each
                // letter the matching field value.
                if (connector.mode.equalsIgnoreCase("nb")) {
                    postUrl = "auth_token=" + preferences.getString("token", "") + "&mode=" + connector.mode + "&type="
                            + rechargeType + "&txamount=" + connector.amount + "&txnid=" + connector.tnxid + "&sid="
                            + connector.phone + "&hash=" + connector.hash + "&bank=" + bankName;

                } else {
                    postUrl = "auth_token=" + preferences.getString("token", "") + "&mode=" + connector.mode
                            + "&txamount=" + connector.amount + "&txnid=" + connector.tnxid + "&sid=" + connector.phone
                            + "&hash=" + connector.hash;
                }

                String surl = "";
                String furl = "";

                // The same query string is appended to both success and failure URLs. Recharges
                // use the /recharge/ endpoints and also pass "sid"; points top-ups use the
                // /wallet/ endpoints and pass "add_recharge_points".
                if (!addRechargePoints) {

                    paymentIntent.putExtra("sid", connector.phone);
                    surl = SharedVariables.url + "/recharge/recieve?" + postUrl;
                    furl = SharedVariables.url + "/recharge/failure?" + postUrl;

                } else {
                    paymentIntent.putExtra("add_recharge_points", true);
                    surl = SharedVariables.url + "/wallet/recieve?" + postUrl;
                    furl = SharedVariables.url + "/wallet/failure?" + postUrl;
                }

                Double paymentAmount = Double.parseDouble(connector.amount);

                // A debit-card top-up goes straight to the PayU card screen with request code 100.
                // There is no return, but the routing below then matches nothing and its fallback
                // skips "dc", so only one screen opens.
                if (addRechargePoints) {
                    if (connector.mode.equalsIgnoreCase("dc")) {
                        paymentMode = "CC";

                        PaymentParams mPaymentParams = new PaymentParams();
                        mPaymentParams.setKey(SharedVariables.payu_merchant_id);
                        mPaymentParams.setAmount(connector.amount);
                        mPaymentParams.setProductInfo(SharedVariables.payu_product_info);
                        mPaymentParams.setFirstName(connector.firstName);
                        mPaymentParams.setEmail(connector.email);
                        mPaymentParams.setTxnId(connector.tnxid);
                        mPaymentParams.setSurl(surl);
                        mPaymentParams.setFurl(furl);

                        mPaymentParams.setUdf1("");
                        mPaymentParams.setUdf2("");
                        mPaymentParams.setUdf3("");
                        mPaymentParams.setUdf4("");
                        mPaymentParams.setUdf5("");

                        mPaymentParams.setPhone(connector.phone);
                        mPaymentParams.setHash(connector.hash);
                        mPaymentParams.setUserCredentials(connector.user_credentials);

                        Intent intent = new Intent(getApplicationContext(), PayUCreditDebitCardActivity.class);
                        intent.putExtra("connector", connector);
                        launchActivity(intent, mPaymentParams, "PAYU_MONEY");
                    }
                }

                // Net banking for recharges, and Airtel money ("CASH" with option "amon") when
                // airtelenabled is set and airtelpg is "tpsl" in any case, both open the PayU
                // net-banking screen with the connector's bank list.
                if ((!addRechargePoints && connector.mode.equalsIgnoreCase("nb"))
						|| (connector.mode.equalsIgnoreCase("CASH")
								&& otherPaymentOption.equalsIgnoreCase("amon")
								&& connector.airtelenabled
								&& connector.airtelpg
										.equalsIgnoreCase("tpsl"))) {
					paymentMode = "NB";
					PaymentParams mPaymentParams = new PaymentParams();
					mPaymentParams.setKey(SharedVariables.payu_merchant_id);
					mPaymentParams.setAmount(connector.amount);
					mPaymentParams
							.setProductInfo(SharedVariables.payu_product_info);
					mPaymentParams.setFirstName(connector.firstName);
					mPaymentParams.setEmail(connector.email);
					mPaymentParams.setTxnId(connector.tnxid);
					mPaymentParams.setSurl(surl);
					mPaymentParams.setFurl(furl);

					mPaymentParams.setUdf1("");
					mPaymentParams.setUdf2("");
					mPaymentParams.setUdf3("");
					mPaymentParams.setUdf4("");
					mPaymentParams.setUdf5("");

					mPaymentParams.setPhone(connector.phone);
					mPaymentParams.setHash(connector.hash);
					mPaymentParams
							.setUserCredentials(connector.user_credentials);

					Intent intent = new Intent(getApplicationContext(),
							PayUNetBankingActivity.class);
					intent.putStringArrayListExtra("netbanking",
							connector.bankName);
					intent.putExtra("connector", connector);
					// Carries "nb" for plain net banking, "amon" for Airtel, or "Idea", since
					// modeSetter maps "Idea Money" to mode "nb".
					intent.putExtra("payment_option", otherPaymentOption);
					launchActivity(intent, mPaymentParams,
							"PAYU_MONEY");
					// Returning here stops the routing below from opening a second payment screen
					// for the same tap.
					return;
				}

                // Modes in the first list go to OtherPaymentsActivity, and "cc", "pp" and "CASH"
                // go to PayUMainActivity. Debit card counts as PayU only for recharges and net
                // banking only for points top-ups, mirroring the direct launches above. A mode
                // matched by no branch leaves mode empty and goes to RechargeGateway, except "nb"
                // and "dc", launched above.
                String mode = "";
                if (connector.mode.equalsIgnoreCase("ola") || connector.mode.equalsIgnoreCase("wa")
                        || connector.mode.equalsIgnoreCase("tez") || connector.mode.equalsIgnoreCase("simpl")
                        || connector.mode.equalsIgnoreCase("upi") || connector.mode.equalsIgnoreCase("mobikwik")
                        || connector.mode.equalsIgnoreCase("freecharge") || connector.mode.equalsIgnoreCase("jio")
                        || connector.mode.equalsIgnoreCase("lazypay") || connector.mode.equalsIgnoreCase("epaylater")
                        || connector.mode.equalsIgnoreCase("paytm") || connector.mode.equalsIgnoreCase("paypal")
                        || connector.mode.equalsIgnoreCase("amazon")) {
                    mode = "other";
                } else if ((!addRechargePoints && connector.mode.equalsIgnoreCase("dc"))
                        || (addRechargePoints && connector.mode.equalsIgnoreCase("nb")) || connector.mode.equalsIgnoreCase("cc")
                        || connector.mode.equalsIgnoreCase("pp") || connector.mode.equalsIgnoreCase("CASH")) {
                    mode = "payu";
                } else if (connector.mode.equalsIgnoreCase("phonepe")) {
                    // Trace: gateway "payu" in any case goes to PayUMainActivity. Any other
                    // gateway goes to OtherPaymentsActivity only if the asynchronous PhonePe check
                    // reported the app installed, otherwise to PayUMainActivity.
                    if (connector.phonepegateway.equalsIgnoreCase("payu")) {
                        mode = "payu";
                    } else {
                        if (isPhonePeInstalled) {
                            mode = "other";
                        } else {
                            mode = "payu";
                        }
                    }
                }

                if (mode.equalsIgnoreCase("other")) {
                    Intent intent = new Intent(getApplicationContext(), OtherPaymentsActivity.class);
                    // The opened screen gets a static reference to this instance before it starts.
                    OtherPaymentsActivity.rechargePaymentActivity = RechargePaymentActivity.this;
                    intent.putExtra("connector", connector);
                    intent.putExtra("payment_option", otherPaymentOption);
                    intent.putExtra("payment_option_title", otherPaymentOption_title);
                    if (addRechargePoints) {
                        intent.putExtra("add_recharge_points", true);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The request code comes from modeSetter. onActivityResult branches on the
                    // returned result code and extras, not on this request code.
                    startActivityForResult(intent, payment_request_code);
                    paymentInProgress = true;
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                } else if (mode.equalsIgnoreCase("payu")) {
                    // Like the "other" route, but into PayUMainActivity, which also receives a
                    // static back-reference first.
                    Intent intent = new Intent(getApplicationContext(), PayUMainActivity.class);
                    PayUMainActivity.rechargePaymentActivity = RechargePaymentActivity.this;
                    intent.putExtra("connector", connector);
                    intent.putExtra("payment_option", otherPaymentOption);
                    intent.putExtra("payment_option_title", otherPaymentOption_title);
                    if (addRechargePoints) {
                        intent.putExtra("add_recharge_points", true);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, payment_request_code);
                    paymentInProgress = true;
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                } else if (!connector.mode.equalsIgnoreCase("nb") && !connector.mode.equalsIgnoreCase("dc")) {
                    // A mode no screen above takes is paid on the service's payment page.
                    startActivity(paymentIntent);
                }

            } else {
                // Only the button is re-enabled. paymentInProgress is left as it was, so returning
                // after an unticked attempt behaves as before the tap.
                makepayment.setClickable(true);
                Toast.makeText(getApplicationContext(),
                        "Please check the terms and conditions before payment", Toast.LENGTH_LONG).show();
            }
        } else {
            // Code 5 is the no-internet message. showAlertDialog also makes the button clickable
            // again.
            showAlertDialog(5);
        }
    }

    /**
     * Only ever makes radios visible. A false flag leaves the layout's own visibility, and a null
     * connector changes nothing.
     */
    private void populateLayout() {
        if (connector != null) {
            if (connector.ccenabled) {
                ccRadio.setVisibility(View.VISIBLE);
            }
            if (connector.dcenabled) {
                dcRadio.setVisibility(View.VISIBLE);
            }
            if (connector.netbankingenabled) {
                netBankingRadio.setVisibility(View.VISIBLE);
            }
            if (connector.payu_walletenabled) {
                payuMoneyRadio.setVisibility(View.VISIBLE);
            }
            if (connector.tezenabled) {
                tezRadio.setVisibility(View.VISIBLE);
            }
            if (connector.jioenabled) {
                jioRadio.setVisibility(View.VISIBLE);
            }
            // Simpl needs both the connector flag and the SharedVariables.SIMPL_SWITCH switch.
            if (connector.simplenabled && SharedVariables.SIMPL_SWITCH) {
                simplRadio.setVisibility(View.VISIBLE);
            }
            if (connector.upienabled) {
                upiRadio.setVisibility(View.VISIBLE);
            }
            if (connector.freechargeenabled) {
                freeChargeRadio.setVisibility(View.VISIBLE);
            }
            if (connector.epaylaterenabled) {
                epayLaterRadio.setVisibility(View.VISIBLE);
            }
            if (connector.paytmenabled) {
                paytmRadio.setVisibility(View.VISIBLE);
            }
            // This can show olaRadio even when onCreate hid it for ola_present being false.
            if (connector.olaenabled) {
                olaRadio.setVisibility(View.VISIBLE);
            }
            if (connector.paypalenabled) {
                payPalRadio.setVisibility(View.VISIBLE);
            }
            if (connector.phonepeenabled) {
                phonePeRadio.setVisibility(View.VISIBLE);
            }
            if (connector.amazonenabled) {
                amazonPayRadio.setVisibility(View.VISIBLE);
            }
            if (connector.mobikwikenabled) {
                mobikwikRadio.setVisibility(View.VISIBLE);
            }
            if (connector.lazypayenabled) {
                lazyPayRadio.setVisibility(View.VISIBLE);
            }
            if (connector.airtelenabled) {
                airtelRadio.setVisibility(View.VISIBLE);
            }
            if (connector.ideaenabled) {
                ideaRadio.setVisibility(View.VISIBLE);
            }
            if (connector.payzappenabled) {
                payZappRadio.setVisibility(View.VISIBLE);
            }
            if (connector.ypayenabled) {
                ypayRadio.setVisibility(View.VISIBLE);
            }
            if (connector.oxygenenabled) {
                oxicashRadio.setVisibility(View.VISIBLE);
            }

            // An offer value of exactly 1 puts the option logo on the left and the offer icon on
            // the right. Any other value keeps the drawables from the layout.
            if (connector.upioffer == 1) {
                upiRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_upi, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.mobikwikoffer == 1) {
                mobikwikRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_mobikwik, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.phonepeoffer == 1) {
                phonePeRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_phonepe, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.paypaloffer == 1) {
                payPalRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_paypal, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.paytmoffer == 1) {
                paytmRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_paytm, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.olaoffer == 1) {
                olaRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_ola, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.amazonoffer == 1) {
                amazonPayRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_amazon, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.freechargeoffer == 1) {
                freeChargeRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_freecharge, 0,
                        R.drawable.offer_icon, 0);
            }
            if (connector.simploffer == 1) {
                simplRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payment_logo_simpl, 0,
                        R.drawable.offer_icon, 0);
            }
        }
    }

    /**
     * Helper Methods
     */
    private void installOlaApp() {
        // Both buttons finish this screen. Install then opens the store page for
        // SharedVariables.ola_prod_package.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View alertDilogView = LayoutInflater.from(this).inflate(R.layout.ola_install_dialog, null, false);

        SharedMethods.applyFontFaceForId(alertDilogView, R.id.ola_install_label, this, false);

        dialogBuilder.setView(alertDilogView);
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                RechargePaymentActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });
        dialogBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                try {
                    // The market: scheme needs a store app. With none, ActivityNotFoundException
                    // falls back to the Play Store web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + SharedVariables.ola_prod_package)));
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SharedVariables.ola_prod_package)));
                }

            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        // The window animation is set on the created dialog before show so that the first
        // appearance uses it.
        alertDialog.getWindow().getAttributes().windowAnimations = R.anim.slide_in_from_bottom;
        alertDialog.show();
    }

    /**
     * getPackageInfo throws for a package that is not installed, so any exception here reads as
     * not installed.
     */
    private boolean check_olacabs() {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(SharedVariables.ola_prod_package, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // setMakepaymentButton with the stored "Pay ₹" label re-picks between PROCEED and that
        // label for the current mode.
        if (makepayment != null) {
            makepayment.setClickable(true);
            setMakepaymentButton("Pay ₹" + connector.amount);
            makepayment.setClickable(true);
            makepayment.setEnabled(true);
        }

        // "key_txn_result" is checked before "result", and expectingOla true skips both so only
        // the result code is used.
        if (expectingOla == false && data != null && data.hasExtra("key_txn_result")) {

            String ola_result = data.getStringExtra("key_txn_result");
            // Any code but RESULT_CANCELED opens the status screen as "Recharge In Progress" with
            // an empty status code, whatever the result text says.
            if (resultCode != RESULT_CANCELED) {
                StatusObject statusObject = new StatusObject(connector.tnxid, connector.operator, connector.phone,
                        connector.amount, "Recharge In Progress", "", "");
                Intent statusIntent = new Intent(this, StatusActivity.class);
                statusIntent.putExtra("status", statusObject);
                statusIntent.putExtra("statusCode", "");
                statusIntent.putExtra("statusInfo", "Recharge In Progress");
                statusIntent.putExtra("amount", connector.amount);
                statusIntent.putExtra("carrier", connector.operator);
                statusIntent.putExtra("txnid", connector.tnxid);
                statusIntent.putExtra("number", connector.phone);
                startActivity(statusIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (!ola_result.toUpperCase().contains("FAILED") && !ola_result.toUpperCase().contains("ERROR")) {
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            } else {
                StatusObject statusObject = new StatusObject(connector.tnxid, connector.operator, connector.phone,
                        connector.amount, "Recharge Failed", "3", "");
                Intent statusIntent = new Intent(this, StatusActivity.class);
                statusIntent.putExtra("status", statusObject);
                statusIntent.putExtra("statusCode", "3");
                statusIntent.putExtra("statusInfo", "Recharge Failed");
                statusIntent.putExtra("amount", connector.amount);
                statusIntent.putExtra("carrier", connector.operator);
                statusIntent.putExtra("txnid", connector.tnxid);
                statusIntent.putExtra("number", connector.phone);
                startActivity(statusIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

        } else if (expectingOla == false && data != null && data.hasExtra("result")) {
            String result = data.getStringExtra("result");
            if (result != null) {
                // String.split drops trailing empty fields, so "a,b,c,d," has 4 parts and takes
                // the wallet branch. Two or three parts match neither inner branch, and no comma
                // at all leads to the reload branch.
                String[] resultSplit = result.split(",");
                if (result != null && resultSplit.length > 1) {
                    // Five parts are txnId, amount, response code, description and status code.
                    // The status screen still uses the connector's transaction id and amount, not
                    // the parsed ones.
                    if (resultSplit.length == 5) {
                        String txnId = resultSplit[0];
                        String amount = resultSplit[1];
                        String responseCode = resultSplit[2];
                        String responseDescription = resultSplit[3];
                        String statusCode = resultSplit[4];

                        StatusObject statusObject = new StatusObject(connector.tnxid, connector.operator, connector.phone,
                                connector.amount, responseDescription, responseCode, statusCode);
                        Intent statusIntent = new Intent(this, StatusActivity.class);
                        statusIntent.putExtra("status", statusObject);
                        statusIntent.putExtra("statusCode", responseCode);
                        statusIntent.putExtra("statusInfo", responseDescription);
                        statusIntent.putExtra("amount", connector.amount);
                        statusIntent.putExtra("carrier", connector.operator);
                        statusIntent.putExtra("txnid", connector.tnxid);
                        statusIntent.putExtra("number", connector.phone);
                        startActivity(statusIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else if (resultSplit.length == 4) {
                        String result_addreachrg = resultSplit[0];
                        String req_amt = resultSplit[1];
                        String old_amt = resultSplit[2];
                        String updated_amt = resultSplit[3];

                        Intent intent = new Intent(this, WalletActivity.class);
                        intent.putExtra("add_balance_status", Boolean.valueOf(result_addreachrg));
                        intent.putExtra("old_balance", old_amt);
                        intent.putExtra("amount", req_amt);
                        intent.putExtra("current_balance", updated_amt);
                        startActivity(intent);
                    }
                } else {
                    // A result with no comma restarts the flow: a top-up launch opens the wallet
                    // screen, and anything else re-creates this screen from its original intent.
                    if (getIntent().hasExtra("add_recharge_points")) {
                        finish();
                        Intent intent = new Intent(this, WalletActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }

                }
            }
        } else {
            if (makepayment != null) {
                makepayment.setClickable(true);
                setMakepaymentButton("Pay ₹" + connector.amount);
                makepayment.setClickable(true);
                makepayment.setEnabled(true);
            }


            // Reached when expectingOla is true or neither extra is present, and keyed on the
            // result code only.
            switch (resultCode) {
                case 100: {
                    paymentInProgress = false;
                    try {
                        // A failure to show the progress dialog is ignored so that the status task
                        // still starts.
                        progressDialog = ProgressDialog.show(this, "Payment Successful",
                                "Processing your Request and starting Recharge", true, true, null);
                        progressDialog.setCanceledOnTouchOutside(false);
                    } catch (Exception ex) {
                    }

                    StatusObject statusObject = new StatusObject();
                    // Starts polling the transaction and sets resultPending so the next onResume
                    // leaves the task running. The status screen opens at once with the same,
                    // still empty, StatusObject.
                    statusTask = new StatusTask(this, statusObject, connector.tnxid, connector.phone, connector.amount,
                            connector.operator);
                    statusTask.execute();
                    resultPending = true;

                    Log.i("ola", "OLA OLA OLA STILL HERE");
                    Intent statusIntent = new Intent(this, StatusActivity.class);
                    statusIntent.putExtra("status", statusObject);
                    startActivity(statusIntent);

                }
                break;
                // Code 104 keeps the screen open and explains the failed wallet payment with the
                // refund message.
                case 104: {
                    paymentInProgress = false;
                    showAlertDialog(104);
                }
                break;
                // Codes 119, 120, 160 and 130 to 133 close this screen without opening another.
                case 120: {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
                break;
                case 119: {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
                break;
                case 160: {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
                break;
                case 133:
                case 132:
                case 131:
                case 130: {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
                break;
                // An unlisted code clears paymentInProgress, so the coming onResume keeps the
                // screen for another attempt.
                default: {
                    paymentInProgress = false;
                    if (connector.mode.equalsIgnoreCase("ola")) {
                    }
                }
                break;
            }
        }

        // Exit requests are consumed, by resetting the flag, before finishing, so that the next
        // instance is not closed by the same flag.
        if (mExitFlag) {
            mExitFlag = false;
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        if(SharedVariables.finish_activity) {
            SharedVariables.finish_activity = false;
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }


    /**
     * Closes the progress dialog opened for result 100 and shows the given status.
     */
    public void callStatusActivityForOla(StatusObject statusObject) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent statusIntent = new Intent(this, StatusActivity.class);
        statusIntent.putExtra("status", statusObject);
        startActivity(statusIntent);
    }

    /**
     * Fetches a fresh connector in the background and reports failures. activity must be set
     * before execute, since every step dereferences it.
     */
    class PaymentTask extends AsyncTask {

        ProgressDialog progressDialog;
        RechargePaymentActivity activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadConnector((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object connector) {
            finishTask((RechargeConnector) connector);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable by back or outside touch, and cancelling it cancels the
            // task held in activity.paymentTask.
            progressDialog = ProgressDialog.show(activity, "Processing your Request",
                    "Transmitting your information to our server", true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            activity.paymentTask.cancel(true);
                        }
                    });
            progressDialog.setCanceledOnTouchOutside(true);
        }

        /**
         * Posts the share flag, closes the progress dialog, and on a null result shows the message
         * for the errorCode that loadConnector set.
         */
        protected void finishTask(RechargeConnector result) {

            // With the default sharedFlag the URL ends in "shared=false". A failed post is only
            // printed and the rest still runs.
            activity.requestUrl = SharedVariables.url + "/set_fb_dontshare.json?shared=" + activity.sharedFlag;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(activity.requestUrl);

            try {
                // Execute HTTP Post Request
                httpclient.execute(httppost);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result == null) {
                activity.showAlertDialog(activity.errorCode);
            }
        }

        protected RechargeConnector loadConnector(String... params) {
            RechargeConnector tConnector = null;
            // activity.connector is replaced before the fetch, so after a failure it holds the
            // new, unfilled connector. letItGoThrough is sent as text, for example 1 becomes "1".
            activity.connector = new RechargeConnector(activity.opCode, activity.number, activity.value,
                    activity.rechargeType, activity.atype, activity.packId, null, activity.letItGoThrough + "");
            try {
                tConnector = activity.connector;
                tConnector.getJSON(activity.getApplicationContext());
            } catch (ClientProtocolException e) {
                activity.errorCode = 1;
                tConnector = null;
                return tConnector;
            } catch (IOException e) {
                activity.errorCode = 2;
                tConnector = null;
                return tConnector;
            } catch (JSONException e) {
                activity.errorCode = 3;
                tConnector = null;
                return tConnector;
            }
            tConnector = activity.connector;
            return tConnector;
        }
    }

    @Override
    public void onBackPressed() {
        // statusTask is only assigned when result 100 starts one, so after that every back press
        // in this instance is ignored.
        if (statusTask == null) {
            if (reloadOnReturn) {
                reloadOnReturn = false;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the up arrow included, either restarts this screen when reloadOnReturn is
        // set or closes it.
        if (reloadOnReturn) {
            reloadOnReturn = false;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else {
            super.finish();
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rewrites the bottom summary for the coupon state; nothing happens when ola is true. An
     * applied coupon with positive cashback shows the cashback. An applied coupon with zero
     * cashback lowers connector.amount, so "90" yields "You'll pay only ₹90" and a "Pay ₹90"
     * label. Any other case clears the line.
     */
    public void setCouponDetails(int cashback, String amount, boolean couponApplied, boolean ola) {

        if (!ola) {

            String couponString = "";
            summaryview_bottom.setVisibility(View.VISIBLE);
            if (couponApplied && cashback > 0) {
                couponString = "You'll get a cash back amount of ₹" + cashback;
            }

            if (couponApplied && cashback == 0) {
                couponString = "You'll pay only ₹" + amount + " for this recharge.";
                setMakepaymentButton("Pay ₹" + amount);
                connector.amount = amount;
            }

            summaryview_bottom.setText(couponString);
        }
    }

    /**
     * Attaches only a click listener, so checking this radio does not switch it to the bold face.
     */
    public void addWalletRadio() {
        walletRadio.setVisibility(View.VISIBLE);
        walletRadio.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels a status task left from an earlier return, except on the resume right after it
        // was started, when resultPending is true. The flag is cleared either way.
        if (statusTask != null && !resultPending) {
            statusTask.cancel(false);
        }
        resultPending = false;

        // A leftover paymentInProgress means the user came back without a result that clears it,
        // for example from RechargeGateway, so the screen closes.
        if (paymentInProgress) {
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
        if(SharedVariables.finish_activity) {
            SharedVariables.finish_activity = false;
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }

	public void detailSetter(String mode) {

		// Empties the detail container each time a mode is picked or defaulted.
		if (detailContainer.getChildCount() > 0) {
			detailContainer.removeAllViews();
		}

		if (mode.equalsIgnoreCase("Net Banking") || mode.equalsIgnoreCase("nb")) {

		}

		if (mode.equalsIgnoreCase("Recharge Points") || mode.equalsIgnoreCase("wa")) {

		}
	}

	/**
	 * Maps a radio label or short code to connector.mode, otherPaymentOption and
	 * payment_request_code, and unchecks the other option radios. Branches are tried in order and
	 * the first match wins. Text matching no branch changes only otherPaymentOption_title.
	 */
	private void modeSetter(String mode) {

		otherPaymentOption_title = mode.toString();

		// Matches "Ola Money", "ola" in any case, or any label containing "OlaMoney" with that
		// exact case.
		if (mode.equalsIgnoreCase("Ola Money") || mode.equalsIgnoreCase("ola")
				|| mode.contains("OlaMoney")) {
			connector.mode = "ola";
			otherPaymentOption = "ola";
			payment_request_code = 150;

			ccRadio.setChecked(false);
			dcRadio.setChecked(false);
			netBankingRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			walletRadio.setChecked(false);
			airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
			epayLaterRadio.setChecked(false);
			mobikwikRadio.setChecked(false);
			lazyPayRadio.setChecked(false);

			paytmRadio.setChecked(false);
			payPalRadio.setChecked(false);
			amazonPayRadio.setChecked(false);
			phonePeRadio.setChecked(false);

			oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("Credit Card") || mode.equalsIgnoreCase("cc")) {
            connector.mode = "cc";
            otherPaymentOption = "cc";
			payment_request_code = 140;

			dcRadio.setChecked(false);
			netBankingRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			walletRadio.setChecked(false);
			olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);

            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("Debit Card") || mode.equalsIgnoreCase("dc")) {
			connector.mode = "dc";
			otherPaymentOption = "dc";
			payment_request_code = 123;

            ccRadio.setChecked(false);
            netBankingRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			walletRadio.setChecked(false);
			olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);

            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("Net Banking") || mode.equalsIgnoreCase("nb")) {
			connector.mode = "nb";
			otherPaymentOption = "nb";
			payment_request_code = 124;

			ccRadio.setChecked(false);
			dcRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			walletRadio.setChecked(false);
			olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
			epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);

            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("Idea Money")) {
			connector.mode = "nb";
			otherPaymentOption = "Idea";
			payment_request_code = 124;

			ccRadio.setChecked(false);
			dcRadio.setChecked(false);
			netBankingRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			walletRadio.setChecked(false);
			airtelRadio.setChecked(false);
			olaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
			epayLaterRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            mobikwikRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("Recharge Points") || mode.equalsIgnoreCase("wa")) {
			connector.mode = "wa";
			otherPaymentOption = "wa";
			payment_request_code = 160;

			ccRadio.setChecked(false);
			dcRadio.setChecked(false);
			netBankingRadio.setChecked(false);
			payuMoneyRadio.setChecked(false);
			olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
			epayLaterRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            mobikwikRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

			tezRadio.setChecked(false);
			jioRadio.setChecked(false);
			simplRadio.setChecked(false);
			upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("PayUmoney") || mode.equalsIgnoreCase("pp")) {
			connector.mode = "pp";
			otherPaymentOption = "pp";
			payment_request_code = 141;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            ideaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			freeChargeRadio.setChecked(false);
			epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);



		} else if (mode.equalsIgnoreCase("Tez") || mode.equalsIgnoreCase("tez") || mode.equalsIgnoreCase("g pay")) {
            connector.mode = "tez";
            otherPaymentOption = "tez";
            payment_request_code = 119;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            ideaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

            ypayRadio.setChecked(false);
            upiRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("Jio Money") || mode.equalsIgnoreCase("jio")) {
            connector.mode = "jio";
            otherPaymentOption = "jio";
            payment_request_code = 134;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
			ideaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            ypayRadio.setChecked(false);

            upiRadio.setChecked(false);
            tezRadio.setChecked(false);
            simplRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("Simpl") || mode.equalsIgnoreCase("simpl") || mode.contains("Simpl")) {
            connector.mode = "simpl";
            otherPaymentOption = "simpl";
            payment_request_code = 118;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            ypayRadio.setChecked(false);
            upiRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("Unified Payment Interface") || mode.equalsIgnoreCase("upi") || mode.equalsIgnoreCase("bhim upi")) {
            connector.mode = "upi";
            otherPaymentOption = "upi";
            payment_request_code = 119;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            ypayRadio.setChecked(false);
            tezRadio.setChecked(false);

            jioRadio.setChecked(false);

            simplRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("Freecharge") || mode.equalsIgnoreCase("freecharge")) {
            connector.mode = "freecharge";
            otherPaymentOption = "freecharge";
            payment_request_code = 132;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);

            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);
        } else if (mode.equalsIgnoreCase("epaylater")) {
            connector.mode = "epaylater";
            otherPaymentOption = "epaylater";
			payment_request_code = 135;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
			airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);
        }  else if (mode.equalsIgnoreCase("Paytm") || mode.equalsIgnoreCase("paytm")) {
            connector.mode = "paytm";
            otherPaymentOption = "paytm";
            payment_request_code = 131;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);

            payPalRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("PayPal") || mode.equalsIgnoreCase("paypal")) {
            connector.mode = "paypal";
            otherPaymentOption = "paypal";
            payment_request_code = 136;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);

            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);


        } else if (mode.equalsIgnoreCase("Amazon Pay") || mode.equalsIgnoreCase("amazon")) {
            connector.mode = "amazon";
            otherPaymentOption = "amazon";
            payment_request_code = 120;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            payPalRadio.setChecked(false);

            paytmRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

            // Marks this order id as "refundable" in preferences. commit writes synchronously
            // before payment starts.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(connector.userOrderId, "refundable");
            editor.commit();

        } else if (mode.equalsIgnoreCase("PhonePe") || mode.contains("PhonePe")) {
            connector.mode = "phonepe";
            otherPaymentOption = "phonepe";
            payment_request_code = 125;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            payPalRadio.setChecked(false);

            paytmRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("MobiKwik") || mode.equalsIgnoreCase("mobikwik")) {
            connector.mode = "mobikwik";
            otherPaymentOption = "mobikwik";
            payment_request_code = 133;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);


            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);
        } else if (mode.equalsIgnoreCase("LazyPay") || mode.equalsIgnoreCase("lazypay")) {
            connector.mode = "lazypay";
            otherPaymentOption = "lazypay";
            payment_request_code = 122;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("Airtel Money") || mode.equalsIgnoreCase("CASH")) {
            connector.mode = "CASH";
            otherPaymentOption = "amon";
			payment_request_code = 142;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
			ideaRadio.setChecked(false);
            olaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

		} else if (mode.equalsIgnoreCase("PayZapp") || mode.equalsIgnoreCase("CASH")) {
            connector.mode = "CASH";
            payment_request_code = 142;
            otherPaymentOption = "payz";


            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			 ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);

        } else if (mode.equalsIgnoreCase("YpayCash") || mode.equalsIgnoreCase("CASH")) {
            connector.mode = "CASH";
            otherPaymentOption = "ypay";
            payment_request_code = 142;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
			ideaRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            oxicashRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
        } else if (mode.equalsIgnoreCase("Oxigen") || mode.equalsIgnoreCase("CASH")) {
            connector.mode = "CASH";
            otherPaymentOption = "oxicash";
            payment_request_code = 142;

            ccRadio.setChecked(false);
            dcRadio.setChecked(false);
            netBankingRadio.setChecked(false);
            payuMoneyRadio.setChecked(false);
            walletRadio.setChecked(false);
            olaRadio.setChecked(false);
            airtelRadio.setChecked(false);
            freeChargeRadio.setChecked(false);
            ideaRadio.setChecked(false);
            epayLaterRadio.setChecked(false);
            mobikwikRadio.setChecked(false);
            lazyPayRadio.setChecked(false);
            paytmRadio.setChecked(false);
            payPalRadio.setChecked(false);
            amazonPayRadio.setChecked(false);
            phonePeRadio.setChecked(false);
            payZappRadio.setChecked(false);
            tezRadio.setChecked(false);
            jioRadio.setChecked(false);
            simplRadio.setChecked(false);
            upiRadio.setChecked(false);
            ypayRadio.setChecked(false);
        }

    }

    /**
     * Re-enables the pay button with a refreshed label, picks the message for the code and shows
     * it as a long toast. Any dialog held in SharedVariables.alertDialog is dismissed first.
     */
    public void showAlertDialog(Integer whichError) {
        String message;

        if (makepayment != null) {
            makepayment.setClickable(true);
            setMakepaymentButton("Pay ₹" + connector.amount);
            makepayment.setClickable(true);
            makepayment.setEnabled(true);
        }

        // Codes 1 and 2 share one message, 3 and 4 are connection messages, 5 means no internet,
        // and 104 and 105 carry refund wording. Any other code gives "Error".
        switch (whichError.intValue()) {

            case 3: {
                message = "Unable to contact Rechargehub, check your internet connection.";
            }
            break;

            case 1: {
                message = "Server returned an Error. Try again Later.";
            }
            break;

            case 2: {
                message = "Server returned an Error. Try again Later.";
            }
            break;

            case 4: {
                message = "Unable to contact Rechargehub. Please check your internet connection.";
            }
            break;

            case 5: {
                message = "No internet connection detected. To get the best plans, we need to contact Rechargehub";
            }
            break;
            case 6: {
                message = "OLA OLA OLA";
                break;
            }
            case 100: {
                message = "OLA SUCCESS";
                break;
            }
            case 104: {
                message = "Payment Failed for some reason, If money has been deducted from the OLA Wallet, Do not worry, We will refund it to your Rechargehub Account";
                break;
            }
            case 105: {
                message = "Ola Money Payment Failed, If money has been deducted from the OLA Wallet, Do not worry, We will refund it to your Rechargehub Account";
                break;
            }
            default: {
                message = "Error";
            }
            break;
        }
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        alertBox.setMessage(message);
        alertBox.setCancelable(false);

        if (whichError.intValue() == 5) {
            alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } else {
            alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }

        alertBox.create();
        if (SharedVariables.alertDialog != null && SharedVariables.alertDialog.isShowing()) {
            SharedVariables.alertDialog.dismiss();
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

    }

    /**
     * Shows the message inline above the options and shakes it, leaving the payment button
     * untouched.
     */
    public void showErrorMessage(String message) {

        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        alertBox.setMessage(message);
        alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        alertBox.setCancelable(false);
        alertBox.create();
        paymentErrorMessage.setText(message);
        paymentErrorMessage.setVisibility(View.VISIBLE);
        paymentErrorMessage.setAnimation(SharedMethods.shakeTextView());
    }

    @Override
    public void onClick(View view) {
        radioClicked = true;
        RadioButton payment_button = (RadioButton) view;
        String whichButton = payment_button.getText().toString();
        payment_option_title = payment_button.getText().toString();
        modeSetter(whichButton);
        detailSetter(whichButton);
        // A null argument keeps the stored label and only re-picks between it and PROCEED for the
        // new mode.
        setMakepaymentButton(null);
        // Because && binds tighter than ||, the trailing "CASH" conditions form one group. "CASH"
        // also appears alone earlier, so any "CASH" mode passes.
        if (connector.mode.equalsIgnoreCase("ola") || connector.mode.equalsIgnoreCase("wa")
				|| connector.mode.equalsIgnoreCase("CASH")
				|| connector.mode.equalsIgnoreCase("paytm")
				|| connector.mode.equalsIgnoreCase("paypal")
				|| connector.mode.equalsIgnoreCase("amazon")
				|| connector.mode.equalsIgnoreCase("phonepe")
				|| connector.mode.equalsIgnoreCase("mobikwik")
				|| connector.mode.equalsIgnoreCase("freecharge")
				|| connector.mode.equalsIgnoreCase("jio")
				|| connector.mode.equalsIgnoreCase("lazypay")
				|| connector.mode.equalsIgnoreCase("epaylater")
				|| connector.mode.equalsIgnoreCase("tez")
				|| connector.mode.equalsIgnoreCase("simpl")
				|| connector.mode.equalsIgnoreCase("upi")
				|| connector.mode.equalsIgnoreCase("nb")
				|| connector.mode.equalsIgnoreCase("dc")
				|| connector.mode.equalsIgnoreCase("cc")
				|| connector.mode.equalsIgnoreCase("pp")
				|| connector.mode.equalsIgnoreCase("CASH")
						&& otherPaymentOption.equalsIgnoreCase("amon")
						&& connector.airtelenabled
						&& connector.airtelpg.equalsIgnoreCase("tpsl")) {

            // For "tez", "upi" and "paytm", the saved switch-back state is reset before leaving
            // the app.
            if (connector.mode.equalsIgnoreCase("tez") || connector.mode.equalsIgnoreCase("upi")
					|| connector.mode.equalsIgnoreCase("paytm")) {
                clearFlags();
			}
			initiatePayment();
		}
	}

	/*
	 * Save flag for back switch application
	 */
	private void clearFlags() {
		// Stores the current option and resets each saved title, timer, transaction and status
		// key, leaving switched_back false.
		SharedMethods.updatePreferences(preferences, "otherPaymentOption", otherPaymentOption);
		SharedMethods.updatePreferences(preferences, "save_title1", "");
		SharedMethods.updatePreferences(preferences, "save_title2", "");
		SharedMethods.updatePreferences(preferences, "save_title3", "");
		SharedMethods.updatePreferences(preferences, "save_starttime", (long) 0);
		SharedMethods.updatePreferences(preferences, "save_timer", (long) 0);
		SharedMethods.updatePreferences(preferences, "save_tnxid", "");
		SharedMethods.updatePreferences(preferences, "save_carrier", "");
		SharedMethods.updatePreferences(preferences, "save_amount", "");
		SharedMethods.updatePreferences(preferences, "save_statusInfo", "");
		SharedMethods.updatePreferences(preferences, "save_statusCode", "");
		SharedMethods.updatePreferences(preferences, "save_statusDescription", "");
		SharedMethods.updatePreferences(preferences, "switched_back", false);
	}

    @Override
    public void onCheckedChanged(CompoundButton radioButton, boolean flag) {
        radioButton.setTypeface(flag == true ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        radioButton.setTypeface(flag == true ? SharedMethods.getproximaNovaBold(this) : SharedMethods
                .getproximaNova(this));
    }

    /**
     * Acts once per radio click. The scroll is posted so that it runs after pending layout,
     * reaching the bottom of the page.
     */
    public void scrollPageDown() {
        if (radioClicked) {
            radioClicked = false;
            getApplicationContext();
            scrollDown = (ScrollView) this.findViewById(R.id.sv);
            scrollDown.post(new Runnable() {
                public void run() {
                    scrollDown.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    public void measureCheckoutStep() {
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(2);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setProductAction(productAction);
    }

    /**
     * Hides the full-wallet option. If it was the checked choice, the debit card click runs
     * onClick, which switches the mode and calls initiatePayment.
     */
    public void disableWallet() {
        if (walletRadio != null) {
            walletRadio.setVisibility(View.GONE);
            walletRadio.setClickable(false);
            if (walletRadio.isChecked()) {
                dcRadio.performClick();
            }
        }
    }

    /**
     * Offers the partial balance as a checkbox and hides the full-wallet radio, so the user sees
     * one wallet choice at a time.
     */
    public void enablePartialPayment() {
        partialWalletCheckBox.setVisibility(View.VISIBLE);
        partialWalletCheckBox.setText(("Use Wallet Balance ₹" + String.valueOf(connector.walletpartialbalance)));
        if (walletRadio != null) {
            walletRadio.setVisibility(View.GONE);
            walletRadio.setClickable(false);
        }
    }

    /**
     * Sends the transaction id, "true" or "false", the partial balance and the token to
     * PartialPaymentTask. Ticking shows connector.amount as the remaining amount until
     * partialPaymentAmount replaces it.
     */
    public void partialPaymentListener(boolean partialpayment) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (partialpayment) {
            String[] productData = {connector.tnxid, String.valueOf(true),
                    String.valueOf(connector.walletpartialbalance), sharedPreference.getString("token", "")};
            PartialPaymentTask ppTask = new PartialPaymentTask(this);
            ppTask.execute(productData);
            partialWalletLabel.setVisibility(View.VISIBLE);
            partialWalletLabel.setText("Remaining Amount: " + connector.amount);
        } else {
            String[] productData = {connector.tnxid, String.valueOf(false),
                    String.valueOf(connector.walletpartialbalance), sharedPreference.getString("token", "")};
            PartialPaymentTask ppTask = new PartialPaymentTask(this);
            ppTask.execute(productData);
            partialWalletLabel.setVisibility(View.GONE);
            partialWalletLabel.setText("");
        }
    }

    /**
     * A non-empty amount updates the label, for example "40" gives "Remaining Amount: ₹40". An
     * empty string shows error 1 instead.
     */
    public void partialPaymentAmount(String remaining) {
        if (remaining.length() > 0) {
            partialWalletLabel.setText("Remaining Amount: ₹" + remaining);
        } else {
            showAlertDialog(1);
        }
    }

    /**
     * Does nothing when olaRadio is null. Otherwise it hides the card, net banking, PayU and
     * wallet options and clicks the ola radio, which sets mode "ola" and calls initiatePayment
     * before the message is shown.
     */
    public void disableOthers(String message) {
        if (olaRadio != null) {
            ccRadio.setVisibility(View.GONE);
            ccRadio.setClickable(false);
            dcRadio.setVisibility(View.GONE);
            dcRadio.setClickable(false);
            netBankingRadio.setVisibility(View.GONE);
            netBankingRadio.setClickable(false);
            payuMoneyRadio.setVisibility(View.GONE);
            payuMoneyRadio.setClickable(false);
            walletRadio.setVisibility(View.GONE);
            walletRadio.setClickable(false);
            olaRadio.performClick();
            olaCouponMessage.setVisibility(View.VISIBLE);
            olaCouponMessage.setText(message);

        }
    }

    /**
     * Inflates one label/value row from line_item without attaching it to a parent.
     */
    public View createLineItem(String text, String value) {
        View view = getLayoutInflater().inflate(R.layout.line_item, null);
        TextView item = (TextView) view.findViewById(R.id.label);
        TextView textView = (TextView) view.findViewById(R.id.value);

        item.setText(text);
        textView.setText(value);

        return view;
    }

    /**
     * Turns the params into PayU post data and opens the given screen with request code 100. The
     * screen opens only when PaymentPostParams returns code 0. Any other code, or any exception,
     * opens nothing and shows the server error message, code 1.
     */
    private void launchActivity(Intent intent, PaymentParams mPaymentParams, String payu_money){
        try {
            // The PayU instance is set before PaymentPostParams is built. The third argument is
            // passed through unchanged, and both callers use "PAYU_MONEY".
            Payu.setInstance(this);
            PaymentPostParams paymentPostParams = new PaymentPostParams(mPaymentParams, payu_money);
            PostData postData = paymentPostParams.getPaymentPostParams();
            if (postData.getCode() == 0) {
                PayuConfig payuConfig = new PayuConfig();
                payuConfig.setEnvironment(0);
                // The config carries the generated post data, and the screen returns through
                // onActivityResult with request code 100.
                payuConfig.setData(postData.getResult());

                intent.putExtra("payment_params", mPaymentParams);
                intent.putExtra("payuConfig", payuConfig);
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            } else {
                showAlertDialog(1);
            }
        }catch (Exception e) {
            showAlertDialog(1);
        }
    }

    @Override
    public void onPaymentRelatedDetailsResponse(PayuResponse response) {
        // Keeps the latest PayU payment-details response for this instance.
        payuResponse = response;
    }

    /**
     * Picks the pay button text. Listed modes always read PROCEED; other modes show the stored
     * label, so "Pay ₹100" stays for "cc" but becomes PROCEED for "upi". With a null connector
     * nothing changes.
     */
    public void setMakepaymentButton(String button_text) {
        if (button_text != null) {
            makepaymentStr = button_text;
        }

        if (connector != null) {
            // The list compares case-sensitively except for "simpl", so "DC" would fall through to
            // the stored label. modeSetter always writes these codes in lowercase.
            if (connector.mode.equals("dc") || connector.mode.equals("nb") || connector.mode.equalsIgnoreCase("simpl")
                    || connector.mode.equals("tez") || connector.mode.equals("upi")
                    || connector.mode.equals("mobikwik") || connector.mode.equals("freecharge")
                    || connector.mode.equals("jio") || connector.mode.equals("lazypay")
                    || connector.mode.equals("epaylater") || connector.mode.equals("phonepe")
                    || connector.mode.equals("amazon")) {
                makepayment.setText("PROCEED");
            } else {
                if (!makepaymentStr.equalsIgnoreCase("")) {
                    makepayment.setText(makepaymentStr);
                }
            }
        }
    }
}
