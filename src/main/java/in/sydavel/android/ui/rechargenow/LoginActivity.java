/*
 * Presents one form that either signs in or creates an account. signupMode decides the visible
 * fields, the checks, the parameters sent and the endpoint, and it survives recreation through the
 * saved-state bundle. submit validates the fields, posts them once through the shared Volley queue
 * and sets requestRunning. Both a normal reply and an error reply with a body go to handleAnswer.
 * handleAnswer either stores the token and finishes with RESULT_OK or passes a message to
 * showError, which clears requestRunning and re-enables the button without leaving the screen.
 */
package in.sydavel.android.ui.rechargenow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelviria.rechargesdk.SharedVariables;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login to the recharge service (the host of the in-app recharge SDK), with an email and a
 * password, or a new account. On success the service's auth token is stored as String pref
 * "token" in "in.sydavel.android.prefs", where the recharge screens look for it, and also in the
 * default preferences with the account's email and mobile number, where the SDK's payment screens
 * read them. The result is RESULT_OK; back gives RESULT_CANCELED. Callers: RechargeNowActivity and
 * OrdersActivity (request code 8), RechargeFragment (10), DthRechargeActivity (11).
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String PREFS = "in.sydavel.android.prefs";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private LinearLayout nameLayout;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private LinearLayout mobileLayout;
    private EditText mobileEditText;
    private Button loginButton;
    private TextView switchModeTextView;
    private TextView errorTextView;
    private ProgressBar progressBar;

    /** False: log in to an existing account; true: create one. */
    private boolean signupMode = false;
    /**
     * Set by submit just before the request is queued, and cleared by showError or by a successful
     * handleAnswer. While it is true, submit returns at once. This is what blocks the keyboard's
     * Done action, because only the button is disabled.
     */
    private boolean requestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        nameLayout = (LinearLayout) findViewById(R.id.loginNameLayout);
        nameEditText = (EditText) findViewById(R.id.loginName);
        emailEditText = (EditText) findViewById(R.id.loginEmail);
        passwordEditText = (EditText) findViewById(R.id.loginPassword);
        mobileLayout = (LinearLayout) findViewById(R.id.loginMobileLayout);
        mobileEditText = (EditText) findViewById(R.id.loginMobile);
        loginButton = (Button) findViewById(R.id.loginButton);
        switchModeTextView = (TextView) findViewById(R.id.loginSwitchMode);
        errorTextView = (TextView) findViewById(R.id.loginError);
        progressBar = (ProgressBar) findViewById(R.id.loginProgress);

        loginButton.setOnClickListener(this);
        switchModeTextView.setOnClickListener(this);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Done on the password field submits only in login mode. In sign-up mode it
                // returns false, so the keyboard's default handling runs instead.
                if (actionId == EditorInfo.IME_ACTION_DONE && !signupMode) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        // The last account's email, or the one the app knows, is filled in.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        emailEditText.setText(defaults.getString("email", ""));
        // The mobile number is prefilled from key "rmn" of the app's own preferences, not from
        // "mobile_number", which handleAnswer writes to the default preferences.
        mobileEditText.setText(getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rmn", ""));

        if (savedInstanceState != null) {
            signupMode = savedInstanceState.getBoolean("signupMode", false);
        }
        showMode();
        // Setting this first means every exit reports cancellation unless a successful
        // handleAnswer overrides it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("signupMode", signupMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeLogin");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeLogin");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes rather than navigating to a parent, so the caller receives the
            // cancellation set in onCreate.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginButton) {
            submit();
        } else if (id == R.id.loginSwitchMode) {
            // Typed text is kept across the toggle; showMode also hides any error left from the
            // other mode.
            signupMode = !signupMode;
            showMode();
        }
    }

    private void showMode() {
        nameLayout.setVisibility(signupMode ? View.VISIBLE : View.GONE);
        mobileLayout.setVisibility(signupMode ? View.VISIBLE : View.GONE);
        loginButton.setText(signupMode ? R.string.recharge_login_signup_button : R.string.recharge_login_button);
        switchModeTextView.setText(signupMode ? R.string.recharge_login_switch_to_login
                : R.string.recharge_login_switch_to_signup);
        setTitle(signupMode ? R.string.recharge_login_signup_title : R.string.recharge_login_title);
        errorTextView.setVisibility(View.GONE);
    }

    /** Checks the form, then sends it to the recharge service's login or sign-up endpoint. */
    private void submit() {
        if (requestRunning) {
            return;
        }
        // Email, name and mobile are trimmed, but the password is taken as typed, so leading or
        // trailing spaces count toward its length and are sent.
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();
        final String name = nameEditText.getText().toString().trim();
        final String mobile = mobileEditText.getText().toString().trim();

        // Checks run in field order and stop at the first failure, so only one field shows an
        // error and takes focus at a time.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.recharge_login_error_email));
            emailEditText.requestFocus();
            return;
        }
        // Sign-up needs at least MIN_PASSWORD_LENGTH characters, while login only needs a
        // non-empty password: "abc" passes at login but fails at sign-up.
        if (password.length() < (signupMode ? MIN_PASSWORD_LENGTH : 1)) {
            passwordEditText.setError(getString(R.string.recharge_login_error_password));
            passwordEditText.requestFocus();
            return;
        }
        if (signupMode && name.length() == 0) {
            nameEditText.setError(getString(R.string.recharge_login_error_name));
            nameEditText.requestFocus();
            return;
        }
        // The mobile number is optional. If it is given, matches tests the whole string, so it
        // must be exactly ten digits: "9876543210" passes, while "+919876543210" or "98765 43210"
        // fail.
        if (signupMode && mobile.length() > 0 && !mobile.matches("[0-9]{10}")) {
            mobileEditText.setError(getString(R.string.recharge_login_error_mobile));
            mobileEditText.requestFocus();
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // Name and mobile are sent only for sign-up; a blank mobile is sent as an empty string.
        if (signupMode) {
            params.put("name", name);
            params.put("mobile", mobile);
        }
        String androidId = AppConstants.getAndroidId(this);
        // A null Android id is sent as an empty value rather than leaving the key out.
        params.put("androidid", androidId == null ? "" : androidId);
        params.put("app_name", getString(R.string.app_name));
        params.put("app_version", String.valueOf(AppConstants.getAppVersionCode(this)));

        String url = SharedVariables.url + (signupMode ? "/signup.json" : "/login.json");
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The typed email is passed along as the fallback for a reply that omits
                        // "email".
                        handleAnswer(response, email);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error status may still carry the service's message.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            handleAnswer(new String(networkResponse.data, StandardCharsets.UTF_8), email);
                        } else {
                            // With no response body, as on a timeout or lost connection, only the
                            // generic network message can be shown.
                            showError(getString(R.string.recharge_login_error_network));
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body. It was filled when submit ran, so
                // later edits to the fields do not change a request in flight.
                return params;
            }
        };
        request.setShouldCache(false);
        // One try with a 15 s timeout: a repeated sign-up could be refused as a duplicate.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));

        // The flag and the disabled button are set before queueing, so a second tap or Done press
        // cannot send a duplicate.
        requestRunning = true;
        errorTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        VolleyManager.getInstance(this).addToGenericRequestQueue(request);
    }

    /**
     * Answer: {"error": false, "auth_token": "...", "email", "name", "mobile"} on success,
     * {"error": true, "message": "..."} otherwise.
     */
    private void handleAnswer(String response, String email) {
        // A reply that arrives after the screen is closing is dropped entirely: nothing is stored,
        // and the canceled result stands.
        if (isFinishing()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            String token = json.optString("auth_token", "");
            // Success needs "error" to be false or missing and a non-empty auth_token. A reply of
            // {"error":false} alone is a failure, shown with the server's message if there is one,
            // otherwise with the generic one.
            if (json.optBoolean("error", false) || !Utils.isStringNotEmpty(token)) {
                String message = json.optString("message", "");
                showError(Utils.isStringNotEmpty(message) ? message : getString(R.string.recharge_login_error_failed));
                return;
            }
            String accountEmail = json.optString("email", email);
            String mobile = json.optString("mobile", "");

            // apply writes to disk later, but the in-memory preferences already hold the token
            // when the caller resumes.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
            SharedPreferences.Editor defaults = PreferenceManager.getDefaultSharedPreferences(this).edit();
            defaults.putString("token", token);
            defaults.putString("email", accountEmail);
            defaults.putString("name", json.optString("name", ""));
            // A blank mobile leaves any earlier "mobile_number" in place instead of clearing it.
            if (Utils.isStringNotEmpty(mobile)) {
                defaults.putString("mobile_number", mobile);
            }
            defaults.apply();

            requestRunning = false;
            progressBar.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            // A body that is not JSON, such as an HTML error page, ends here with the generic
            // failure message.
            showError(getString(R.string.recharge_login_error_failed));
        }
    }

    private void showError(String message) {
        // Clearing the flag and re-enabling the button lets the user correct the form and submit
        // again.
        requestRunning = false;
        progressBar.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
