/*
 * Shows a DTH recharge form in a full-width window whose height wraps its content. It reads the
 * service from prefs and takes that service's limits, hints and subscriber-id regex from the
 * remote config JSON, keyed by the service name. The recharge button validates the amount, the
 * subscriber id and, when its row is visible, the mobile number, then may show a disclaimer before
 * branching on the provider name. The sydavel branch needs a stored token, sending the user to
 * LoginActivity otherwise and resuming in onActivityResult, then runs RechargeConnectorTask behind
 * a progress dialog. The other branch launches the partner provider's intent and finishes.
 */
package in.sydavel.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.recharge.RechargeConnectorTask;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.SydavelAppRechargeProvider;
import in.sydavel.android.recharge.PaytmAppRechargeProvider;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.ui.rechargenow.LoginActivity;
import in.sydavel.android.util.FormatUtil;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog-sized screen that takes a DTH amount and subscriber id, checks both against the
 * per-service remote config, then hands off to the sydavel flow or the partner app flow.
 */
public class DthRechargeActivity extends AppCompatActivity {
    private static final String LOG_TAG = "DthRechargeActivity";
    private static final boolean DEBUG = false;
    private EditText amountEditText;
    private EditText subscriberIdEditText;
    private LinearLayout dthMobileNumberLayout;
    private TextView dthMobileNumber;
    /**
     * Static and filled from the config entry in onCreate; initiateSydavelRecharge sends it as the
     * operator id.
     */
    private static int operator_id;
    /**
     * Public, and placed in SharedVariables.recharge_error just before the recharge task starts,
     * so the view that first shows the powered-by line is the one handed to the task.
     */
    public TextView rechargeInfo;
    private ImageView clearSubscriberId;
    private DthServiceEnum dthService;
    private String analyticsLabel;

    // Recharge providers
    private PaytmAppRechargeProvider paytmProvider;
    private SydavelAppRechargeProvider sydavelProvider;
    /**
     * Whichever of the two providers onCreate built; this class reads only its powered-by text
     * from it.
     */
    private AppRechargeProvider provider;
    /**
     * Static, set from the intent extra in onCreate and read again by the click and disclaimer
     * handlers, each comparing it case-insensitively with "sydavel" to pick the flow.
     */
    private static String providerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dth_recharge);
        Window window = this.getWindow();

        // full width, height wraps the content
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applied after setContentView so the window spans the full screen width while its height
        // follows the form.
        window.setLayout(width, height);

        // The enum's name() is the key into the remote config object and, lowercased, the service
        // name sent with the sydavel request.
        dthService = PrefsHelper.getDthService(this);
        TextView dthServiceTextView = (TextView) findViewById(R.id.dthOperatorName);

        dthServiceTextView.setText(dthService.getLongName());
        amountEditText = (EditText) findViewById(R.id.dthRechargeAmount);

        subscriberIdEditText = (EditText) findViewById(R.id.subscriberId);
        dthMobileNumberLayout = (LinearLayout) findViewById(R.id.dthMobileNumberLayout);
        dthMobileNumber = (TextView) findViewById(R.id.dthMobileNumber);
        rechargeInfo = (TextView) findViewById(R.id.rechargeInfo);
        clearSubscriberId = (ImageView) findViewById(R.id.clearSubscriberId);
        clearSubscriberId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriberIdEditText.setText("");
            }
        });

        // Gives -1 when no amount extra was passed; any value above zero prefills the field and
        // moves focus to the subscriber id, e.g. 299.0 from a detail screen sets analyticsLabel to
        // FromDetail.
        Double amount = getIntent().getDoubleExtra("in.sydavel.bundle.amount", -1);
        providerName = getIntent().getStringExtra("in.sydavel.android.extras.rechargeOption");
        // Anything but "sydavel" (any case), including a missing extra, selects the Paytm provider.
        // So paytmProvider is non-null only on that path, which is the only path that calls
        // startPartnerRechargeActivity.
        if (Utils.isStringNotEmpty(providerName) && providerName.equalsIgnoreCase("sydavel")) {
            sydavelProvider = SydavelAppRechargeProvider.newInstance(this);
            provider = sydavelProvider;
        } else {
            paytmProvider = PaytmAppRechargeProvider.newInstance(this);
            provider = paytmProvider;
        }

        try {
            // An unset or unparsable config value, a missing service key or a missing field throws
            // JSONException, which skips the button listener entirely; the catch below then closes
            // the screen.
            final JSONObject dthRechargeConfig = new JSONObject(FirebaseRemoteConfig.getInstance().getString("dth_recharge_config"));
            JSONObject objItem = (JSONObject) dthRechargeConfig.get(dthService.name());
            operator_id = objItem.getInt("id");
            // Both limits are inclusive ints; they feed the hint, isValidAmount and the error text
            // shown on a bad amount.
            final int amountMin = objItem.getInt("amountMin");
            final int amountMax = objItem.getInt("amountMax");
            amountEditText.setHint(getResources().getString(R.string.dth_price_hint, amountMin, amountMax));
            subscriberIdEditText.setHint(objItem.getString("subscriberIdHint"));

            if (amount > 0) {
                amountEditText.setText(FormatUtil.valueFormat.format(amount));
                subscriberIdEditText.requestFocus();
                analyticsLabel = "FromDetail";
            } else {
                amountEditText.requestFocus();
                analyticsLabel = "FromFAB";
            }

            ((TextView) findViewById(R.id.subscriberIdDesc)).setText(objItem.getString("subscriberIdDesc"));

            ((TextView) findViewById(R.id.rechargeInfo)).setText("Recharge Powered by " + provider.getPoweredBy());
            // Compiled once and captured by the click listener; isValidSubscriberId uses
            // matches(), so the whole entry must fit the pattern, not just part of it.
            final Pattern subscriberIdPattern = Pattern.compile(objItem.getString("subscriberIdRegex"));

            findViewById(R.id.rechargeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order and stop at the first failure, which alone gets the
                    // error and focus; e.g. amount 50 with a minimum of 100 flags only the amount
                    // even if the subscriber id is also wrong.
                    if (!isValidAmount(amountMin, amountMax)) {
                        amountEditText.setError(String.format("Enter amount between %s to %s", amountMin, amountMax));
                        amountEditText.requestFocus();
                    } else if (!isValidSubscriberId(subscriberIdPattern)) {
                        subscriberIdEditText.setError("Enter correct number. " + ((TextView) findViewById(R.id.subscriberIdDesc)).getText());
                        subscriberIdEditText.requestFocus();
                    } else if (dthMobileNumberLayout.getVisibility() == View.VISIBLE && !isValidMobileNumber(dthMobileNumber.getText().toString().trim())) {
                        dthMobileNumber.setError("Please enter valid 10 digit mobile number" + ((TextView) findViewById(R.id.dthMobileNumber)).getText());
                        dthMobileNumber.requestFocus();
                    } else {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // The disclaimer's OK button continues into the same sydavel/partner choice
                        // below.
                        if (isShowDisclaimer()){
                            showDisclaimer();
                        } else if ("sydavel".equalsIgnoreCase(providerName)){
                            startSydavelRechargeActivity();
                        } else {
                            startPartnerRechargeActivity();
                        }
                    }
                }
            });
        } catch (JSONException ex) {
            // Logged to Crashlytics, then finish() closes the screen, since without limits and a
            // pattern the form cannot be validated.
            Crashlytics.logException(ex);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "dthRecharge");

        // Runs on every resume, so a non-empty last subscriber id saved by initiateSydavelRecharge
        // replaces whatever the field held.
        String recentSubscriberId = getPrefString("dth_recent1");
        if (Utils.isStringNotEmpty(recentSubscriberId)) {
            subscriberIdEditText.setText(recentSubscriberId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "dthRecharge");
    }

    // get preferences
    String getPrefString(String key) {
        // Defaults to an empty string rather than null, so callers test presence with
        // Utils.isStringNotEmpty.
        return getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString(key, "");
    }

    // set preferences
    void setPrefString(String key, String value) {
        // apply() writes in the background, unlike the commit() used in setShowDisclaimer.
        getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * A non-empty stored token counts as logged in; without one the recharge waits for
     * LoginActivity's result.
     */
    private void startSydavelRechargeActivity() {
        if (!Utils.isStringNotEmpty(getPrefString("token"))) {
            authenicateUser();
        } else {
            initiateSydavelRecharge();
        }
    }

    private void authenicateUser() {
        Intent authIntent = new Intent(this, LoginActivity.class);
        // REQUEST_CODE routes the result back to onActivityResult, which continues the recharge
        // only if a token was stored meanwhile.
        startActivityForResult(authIntent, REQUEST_CODE);
    }

    private void initiateSydavelRecharge() {
        ((in.sydavel.android.MyApplication) getApplication()).trackEvent("Recharge", "DthRechargeAttempt", analyticsLabel, null);
        try {

            // Saved before the request is sent, so onResume prefills it next time whatever the
            // request's outcome.
            setPrefString("dth_recent1", subscriberIdEditText.getText().toString());

            showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_desc));

            String user_id = getPrefString("token");
            String accountId = subscriberIdEditText.getText().toString();
            String serviceName = dthService.name().toLowerCase();
            // operator_id is the static value taken from the config entry in onCreate.
            String operatorId = String.valueOf(operator_id);
            // Fixed values for every DTH request; only the token, subscriber id, service name,
            // operator id and amount vary between calls.
            String accountGroup = "1";
            String amount = amountEditText.getText().toString();
            String sms = "dth";
            String isMobileCircle = "R";
            String passbook = "";
            String details = "true";
            String referedBy = "";
            String encrypted = "";

            // Set just before execute() so these static fields hold this screen's result view,
            // advertising id and app context when the task runs.
            SharedVariables.recharge_error = rechargeInfo;
            SharedVariables.advertising_id = ((MyApplication) getApplicationContext()).getAdvertisingId();
            SharedVariables.appcontext = getApplicationContext();
            // The amount goes as the raw text already checked by isValidAmount; the positional
            // strings must stay in the constructor's parameter order.
            new RechargeConnectorTask("Recharge", this, user_id, serviceName, operatorId, accountId, accountGroup, amount, sms,
                    isMobileCircle, passbook, details, referedBy, SharedVariables.letitgothrough, encrypted, "", "", "").execute();
        } catch (Exception ex) {
        }
    }

    private void showProgressDialog(String title, String desc) {

        // Uses the support-library AlertDialog, while showDisclaimer uses the framework one.
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(DthRechargeActivity.this);
        View mView = LayoutInflater.from(DthRechargeActivity.this).inflate(R.layout.progress_dialog, null, false);
        TextView mTitle = (TextView) mView.findViewById(R.id.pd_title);
        TextView mDesc = (TextView) mView.findViewById(R.id.pd_message);
        mTitle.setText(title);
        mDesc.setText(desc);
        mBuilder.setView(mView);
        // Kept in SharedVariables.alertDialog, the only reference to this dialog that the class
        // keeps.
        SharedVariables.alertDialog = mBuilder.create();
        SharedVariables.alertDialog.show();
    }

    private void startPartnerRechargeActivity() {
        // Stays 0.0 if the text does not parse, though the click handler has already validated it.
        Double amount = 0.0;
        try {
            amount = Double.valueOf(amountEditText.getText().toString());
        } catch (Exception ex) {
        }

        // The partner intent gets the service enum, the raw subscriber id and the parsed amount;
        // finish() follows so going back skips this form.
        startActivity(paytmProvider.getDthRechargeIntent(dthService,
                subscriberIdEditText.getText().toString(),
                amount));
        finish();
        ((MyApplication) getApplication()).trackEvent("Recharge", "DthRechargeAttempt", analyticsLabel, null);

        // add_to_cart event for the DTH recharge
        Bundle params = new Bundle();
        params.putString("merchant", "SampleMerchant");
        params.putString("item_category", "DTHRecharge");
        params.putString("item_name", dthService.name());
        // Parses the same validated text again as a float, e.g. "299" gives 299.0f.
        params.putFloat("price", Float.valueOf(amountEditText.getText().toString()));
        params.putString("currency", "INR");
        ((MyApplication) getApplication()).trackEvent("add_to_cart", params);
    }

    /**
     * Builds a dialog with a checkbox and no dismissal by back press or outside touch because of
     * setCancelable(false); only OK continues the recharge.
     */
    public void showDisclaimer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recharge_disclaimer, null);
        TextView disclaimerText = (TextView) view.findViewById(R.id.disclaimerText);
        disclaimerText.setText("Payment & Recharge will be processed by " + provider.getPoweredBy());
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The tick is stored only when OK is pressed; Cancel leaves the
                                // flag unchanged, so the disclaimer returns on the next attempt.
                                if (checkBox.isChecked()) {
                                    setShowDisclaimer(false);
                                }

                                if ("sydavel".equalsIgnoreCase(providerName)){
                                    startSydavelRechargeActivity();
                                } else {
                                    startPartnerRechargeActivity();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder.setInverseBackgroundForced(true);
        }
        builder.show();
    }

    private boolean isShowDisclaimer() {
        SharedPreferences prefs = getSharedPreferences(
                "in.sydavel.android.prefs", Context.MODE_PRIVATE);
        // Defaults to true, so the disclaimer shows until the user ticks the box and confirms with
        // OK.
        return prefs.getBoolean("rd", true);
    }

    private void setShowDisclaimer(boolean isShowDisclaimer) {
        SharedPreferences settings = getSharedPreferences(
                "in.sydavel.android.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("rd", isShowDisclaimer);
        // commit() writes synchronously before the recharge flow continues in the OK handler.
        editor.commit();
    }

    private boolean isValidAmount(int amountMin, int amountMax) {
        boolean isValid = false;
        // Trimmed text is parsed as a double, so decimals pass: with a range of 100 to 1000,
        // "150.5" is valid while "99.99" and "abc" are not; empty text returns false without
        // parsing.
        String amountString = amountEditText.getText().toString().trim();
        if (!amountString.isEmpty()) {
            try {
                Double amount = Double.valueOf(amountString);
                if (amount >= amountMin && amount <= amountMax) {
                    isValid = true;
                }
            } catch (NumberFormatException ex) {
                isValid = false;
            }
        }
        return isValid;
    }

    private boolean isValidSubscriberId(Pattern subscriberIdPatten) {
        // Matched untrimmed, so leading or trailing spaces fail unless the config regex allows
        // them.
        return subscriberIdPatten.matcher(subscriberIdEditText.getText().toString()).matches();
    }

    private boolean isValidMobileNumber(String mobileNumber) {
        // Accepts exactly 10 digits starting with 6, 7, 8 or 9; e.g. 9876543210 passes, while
        // 5876543210 or a 9-digit value fails.
        Pattern pattern = Pattern.compile("^[6789]\\d{9}$");
        Matcher matcher = pattern.matcher(mobileNumber);
        return matcher.matches();
    }

    // Result of the LoginActivity started to authenticate the user
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the stored token alone decides whether to continue, so a
        // login that stores none leaves the form open with nothing sent.
        if (requestCode == REQUEST_CODE) {

            if (Utils.isStringNotEmpty(getPrefString("token"))) {
                // Performing task after authentication.

                ((MyApplication) getApplication()).trackEvent("Login", "Success", "FromDthRechargeOptions", null);
                initiateSydavelRecharge();
            }
        }
    }

    /**
     * Shared by authenicateUser and onActivityResult to match the login result.
     */
    private static final int REQUEST_CODE = 11;
}
