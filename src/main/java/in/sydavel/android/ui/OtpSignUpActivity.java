package in.sydavel.android.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.events.FirebaseAuthFailedEvent;
import in.sydavel.android.events.FirebaseAuthSuccessEvent;
import in.sydavel.android.otplogin.AppSignatureHelper;
import in.sydavel.android.otplogin.OtpReceivedInterface;
import in.sydavel.android.otplogin.OtpSmsReceiver;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InitRequestBuilder;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.VolleyManager;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone sign-in with a one-time code. The user types a mobile number, the app API
 * (ENDPOINT_AUTH) sends a code to it by SMS, and the code (typed, or read from the SMS by
 * {@link OtpSmsReceiver}) goes to the init API (ENDPOINT_INIT, "otp"). A right code gives back
 * the uid, the mobile number and a Firebase token; the screen finishes with RESULT_OK only when
 * the Firebase sign-in success event arrives. Every failure keeps the user signed out, shows a
 * message and leaves the result at RESULT_CANCELED.
 * <p>
 * With the extra "in.sydavel.extras.signupAutoProceed" the start panel is skipped and going back
 * from the number entry closes the screen.
 */
public class OtpSignUpActivity extends BaseActivity implements OtpReceivedInterface {

    private static final String LOG_TAG = OtpSignUpActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String EXTRA_SIGNUP_AUTO_PROCEED = "in.sydavel.extras.signupAutoProceed";

    private static final String BUNDLE_EXTRA_BUTTON_AUTO_CLICKED = "bundleExtraButtonAutoClicked";
    private static final String BUNDLE_EXTRA_STAGE = "bundleExtraStage";
    private static final String BUNDLE_EXTRA_MOBILE_NUMBER = "bundleExtraMobileNumber";

    /** Start panel: what sign-in does, start and cancel. */
    private static final int STAGE_START = 0;
    /** Mobile number entry. */
    private static final int STAGE_MOBILE = 1;
    /** Code entry, after the code was sent. */
    private static final int STAGE_OTP = 2;

    private View startLayout;
    private View mobileLayout;
    private View otpLayout;
    private View progressBar;
    private EditText mobileNumberEditText;
    private EditText otpEditText;
    private TextView otpSentToTextView;
    private TextView messageTextView;
    private Button sendOtpButton;
    private Button verifyOtpButton;
    private Button resendOtpButton;

    private final OtpSmsReceiver otpSmsReceiver = new OtpSmsReceiver();

    private int stage = STAGE_START;
    /** The cleaned 10-digit number the last code was sent to. */
    private String mobileNumber;
    /** A request to the API is on its way; buttons are off meanwhile. */
    private boolean busy = false;
    /** The init call gave a Firebase token; the auth events now decide. */
    private boolean awaitingFirebaseAuth = false;
    private boolean destroyed = false;
    private boolean buttonAutoClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp_sign_up);

        // Only RESULT_OK (set on the Firebase success event) tells the caller the user signed in.
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);

        startLayout = findViewById(R.id.startLayout);
        mobileLayout = findViewById(R.id.mobileLayout);
        otpLayout = findViewById(R.id.otpLayout);
        progressBar = findViewById(R.id.progressBar);
        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);
        otpEditText = (EditText) findViewById(R.id.otpEditText);
        otpSentToTextView = (TextView) findViewById(R.id.otpSentToTextView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        sendOtpButton = (Button) findViewById(R.id.sendOtpButton);
        verifyOtpButton = (Button) findViewById(R.id.verifyOtpButton);
        resendOtpButton = (Button) findViewById(R.id.resendOtpButton);

        otpSmsReceiver.setOtpReceivedInterface(this);
        EventBus.getDefault().register(this);

        if (savedInstanceState != null) {
            buttonAutoClicked = savedInstanceState.getBoolean(BUNDLE_EXTRA_BUTTON_AUTO_CLICKED);
            stage = savedInstanceState.getInt(BUNDLE_EXTRA_STAGE, STAGE_START);
            mobileNumber = savedInstanceState.getString(BUNDLE_EXTRA_MOBILE_NUMBER);
        }

        findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStage(STAGE_MOBILE);
                mobileNumberEditText.requestFocus();
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApplication) getApplication()).trackEvent("Login", "Cancel", "FromSignup", null);
                OtpSignUpActivity.this.finish();
            }
        });

        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp(mobileNumberEditText.getText().toString());
            }
        });

        pressOnDone(mobileNumberEditText, sendOtpButton);

        verifyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOtp(otpEditText.getText().toString());
            }
        });

        pressOnDone(otpEditText, verifyOtpButton);

        resendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp(mobileNumber);
            }
        });

        findViewById(R.id.changeNumberButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpSmsReceiver.unregister();
                otpEditText.setText("");
                showStage(STAGE_MOBILE);
                mobileNumberEditText.requestFocus();
            }
        });

        if (stage == STAGE_OTP && mobileNumber != null) {
            // Recreated while waiting for the code: keep waiting for the SMS.
            showStage(STAGE_OTP);
            otpSmsReceiver.register(this);
        } else if (stage == STAGE_MOBILE) {
            showStage(STAGE_MOBILE);
        } else {
            showStage(STAGE_START);
        }

        // Auto-proceed opens the number entry once. The flag is saved in the bundle so that
        // recreation does not open it again.
        if (getIntent().getBooleanExtra(EXTRA_SIGNUP_AUTO_PROCEED, false) && !buttonAutoClicked) {
            Button start = (Button) findViewById(R.id.startButton);
            start.callOnClick();
            buttonAutoClicked = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(BUNDLE_EXTRA_BUTTON_AUTO_CLICKED, buttonAutoClicked);
        savedInstanceState.putInt(BUNDLE_EXTRA_STAGE, stage);
        savedInstanceState.putString(BUNDLE_EXTRA_MOBILE_NUMBER, mobileNumber);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (!busy && stage == STAGE_OTP) {
            otpSmsReceiver.unregister();
            showStage(STAGE_MOBILE);
        } else if (!busy && stage == STAGE_MOBILE && !getIntent().getBooleanExtra(EXTRA_SIGNUP_AUTO_PROCEED, false)) {
            showStage(STAGE_START);
        } else {
            ((MyApplication) getApplication()).trackEvent("Login", "Cancel", "FromMobileInput", null);
            super.onBackPressed();
        }
    }

    /**
     * Asks the app API to send a code to the number. The body carries the number ("phone_no")
     * and the SMS Retriever hash ("appHash") for the SMS text.
     */
    private void requestOtp(String typedNumber) {
        if (destroyed || busy) {
            return;
        }
        if (typedNumber == null || typedNumber.trim().isEmpty()) {
            showMessage(getString(R.string.otp_sign_in_mobile_empty));
            return;
        }
        final String cleanedNumber = getCleanedMobileNumber(typedNumber);
        if (cleanedNumber == null) {
            showMessage(getString(R.string.otp_sign_in_mobile_invalid));
            return;
        }
        if (!enforceConnection()) {
            return;
        }

        JSONObject jsonObject = new InitRequestBuilder(this)
                .setDebugIfApplicable()
                .setAifa()
                .setAppVersion()
                .setUid()
                .setPhoneNumber(cleanedNumber)
                .build();
        try {
            jsonObject.put("appHash", getAppHash());
        } catch (JSONException ignored) {
        }

        final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_AUTH);
        // The authenticator signs the same serialized body the request sends.
        authenticator.setBody(jsonObject.toString());

        setBusy(true);
        clearMessage();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                authenticator.getUri(),
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) { /* UI thread */
                        if (destroyed) {
                            return;
                        }
                        setBusy(false);
                        if (DEBUG) Log.d(LOG_TAG, "Auth response: " + object);
                        if (!"ok".equals(object.optString("status", "ok"))) {
                            showMessage(getString(R.string.otp_sign_in_send_failed));
                            return;
                        }
                        mobileNumber = cleanedNumber;
                        otpEditText.setText("");
                        showStage(STAGE_OTP);
                        otpEditText.requestFocus();
                        // Listens for the SMS; the code fills in by itself when it arrives.
                        otpSmsReceiver.register(OtpSignUpActivity.this);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { /* UI thread */
                        if (destroyed) {
                            return;
                        }
                        setBusy(false);
                        if (DEBUG) Log.w(LOG_TAG, "Auth request failed", error);
                        showMessage(getString(R.string.otp_sign_in_send_failed));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };

        request.setShouldCache(false);
        // No retries: each request makes the server send a new SMS with a new code.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1F));
        VolleyManager.getInstance(this).addToSydavelRequestQueue(request);
    }

    /**
     * Sends the code to the init API. A right code gives a Firebase token, the number and the
     * uid; a wrong one gives an empty token.
     */
    private void verifyOtp(String typedOtp) {
        if (destroyed || busy || mobileNumber == null) {
            return;
        }
        final String otp = typedOtp == null ? "" : typedOtp.trim();
        if (otp.isEmpty() || !TextUtils.isDigitsOnly(otp)) {
            showMessage(getString(R.string.otp_sign_in_otp_empty));
            return;
        }
        if (!enforceConnection()) {
            return;
        }

        JSONObject jsonObject = new InitRequestBuilder(this)
                .setDebugIfApplicable()
                .setAifa()
                .setAppVersion()
                .setUid()
                .setBuildManufacturer()
                .setBuildModel()
                .setAuthOtpCode(otp)
                .setFetchPlans(false)
                .build();

        final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_INIT);
        authenticator.setBody(jsonObject.toString());

        setBusy(true);
        clearMessage();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                authenticator.getUri(),
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) { /* UI thread */
                        if (destroyed) {
                            return;
                        }
                        try {
                            String firebaseToken = object.optString("firebaseToken");
                            if (firebaseToken.equals("")) {
                                // The server did not take the code: still signed out.
                                setBusy(false);
                                ((MyApplication) getApplication()).trackEvent("Login", "Failed", "WrongOtp", null);
                                showMessage(getString(R.string.otp_sign_in_otp_wrong));
                                otpEditText.selectAll();
                                return;
                            }
                            String primaryMobileNumber = object.getString("mobileNumber");
                            String returnedID = object.getString("uid");

                            SharedPref.write(OtpSignUpActivity.this, "pmn", primaryMobileNumber);
                            // Later init calls send the code again (IntroInitApiUtil,
                            // MyApplication.oneTimeOldUserInit).
                            SharedPref.write(OtpSignUpActivity.this, "otp", otp);

                            /* if old uid is not same as what server returned, update */
                            String presentID = Installation.id(OtpSignUpActivity.this);
                            if (!returnedID.equals(presentID)) {
                                Installation.setNewId(OtpSignUpActivity.this, returnedID);
                                ((MyApplication) getApplication()).updateIds();
                            }

                            // The user is signed in on the server; the Firebase sign-in follows
                            // and ends in one of the auth events.
                            awaitingFirebaseAuth = true;
                            otpSmsReceiver.unregister();
                            FirebaseManager.getInstance().authenticate(firebaseToken);
                        } catch (JSONException e) {
                            if (DEBUG) Log.w(LOG_TAG, "Bad init response", e);
                            handleError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { /* UI thread */
                        if (DEBUG) Log.w(LOG_TAG, "Init request failed", error);
                        handleError();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };

        request.setShouldCache(false);
        // 10 s initial timeout, 2 retries, multiplier 2, as the other init calls.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2F));
        VolleyManager.getInstance(this).addToSydavelRequestQueue(request);
    }

    /** From {@link OtpSmsReceiver}: the code came in the SMS; fill it in and check it. */
    @Override
    public void onOtpReceived(String otp) {
        if (destroyed || stage != STAGE_OTP) {
            return;
        }
        otpEditText.setText(otp);
        otpEditText.setSelection(otp.length());
        verifyOtp(otp);
    }

    /** From {@link OtpSmsReceiver}: no SMS came in time; the code can still be typed. */
    @Override
    public void onOtpTimeout() {
        if (destroyed || stage != STAGE_OTP || busy) {
            return;
        }
        showMessage(getString(R.string.otp_sign_in_otp_timeout));
    }

    /**
     * Auth events are received between onCreate and onDestroy, while registered on the bus, so
     * one that comes while the screen is in the background is still handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseAuthSuccess(FirebaseAuthSuccessEvent event) {
        if (!awaitingFirebaseAuth) {
            return;
        }
        awaitingFirebaseAuth = false;

        ((MyApplication) getApplicationContext()).startInboxSmsProcessingService();

        setBusy(false);
        Toast.makeText(this, getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseAuthFailed(FirebaseAuthFailedEvent event) {
        if (!awaitingFirebaseAuth) {
            return;
        }
        awaitingFirebaseAuth = false;
        handleError();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "signup");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "signup");
    }

    @Override
    protected void onDestroy() {
        // Set before super so that late callbacks skip all UI work.
        destroyed = true;
        otpSmsReceiver.unregister();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void handleError() {
        // Tracking and the message are both skipped once the activity is destroyed.
        if (destroyed) {
            return;
        }
        ((MyApplication) getApplication()).trackEvent("Login", "Failed", "FromSignup", null);
        setBusy(false);
        showMessage(getString(R.string.sign_in_failed));
    }

    private void showStage(int newStage) {
        stage = newStage;
        startLayout.setVisibility(newStage == STAGE_START ? View.VISIBLE : View.GONE);
        mobileLayout.setVisibility(newStage == STAGE_MOBILE ? View.VISIBLE : View.GONE);
        otpLayout.setVisibility(newStage == STAGE_OTP ? View.VISIBLE : View.GONE);
        if (newStage == STAGE_OTP && mobileNumber != null) {
            otpSentToTextView.setText(getString(R.string.otp_sign_in_code_sent_to, mobileNumber));
        }
        clearMessage();
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        sendOtpButton.setEnabled(!busy);
        verifyOtpButton.setEnabled(!busy);
        resendOtpButton.setEnabled(!busy);
        mobileNumberEditText.setEnabled(!busy);
        otpEditText.setEnabled(!busy);
    }

    private void showMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void clearMessage() {
        messageTextView.setText("");
        messageTextView.setVisibility(View.GONE);
    }

    /** The first SMS Retriever hash of the app, or "" when the package has no signature. */
    private String getAppHash() {
        try {
            List<String> hashes = new AppSignatureHelper(this).getAppSignatures();
            if (!hashes.isEmpty()) {
                return hashes.get(0);
            }
        } catch (RuntimeException e) {
            // No signature records for the package.
            if (DEBUG) Log.w(LOG_TAG, "No app signature", e);
        }
        return "";
    }

    /**
     * The 10-digit Indian mobile number in what was typed (spaces, dashes and a leading +91, 91
     * or 0 are dropped), or null when it is not one. The first digit must be 6 to 9.
     */
    static String getCleanedMobileNumber(String typed) {
        if (typed == null) {
            return null;
        }
        String digits = typed.replaceAll("[\\s\\-()]", "");
        if (digits.startsWith("+91")) {
            digits = digits.substring(3);
        } else if (digits.length() == 12 && digits.startsWith("91")) {
            digits = digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return digits.matches("[6-9]\\d{9}") ? digits : null;
    }

    private boolean enforceConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (!isConnected) {
            showMessage(getString(R.string.no_internet));
        }

        return isConnected;
    }

    /** The keyboard's done or go key in the field presses the button. */
    private static void pressOnDone(TextView field, final View button) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, android.view.KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
