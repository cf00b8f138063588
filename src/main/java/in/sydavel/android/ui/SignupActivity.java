package in.sydavel.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.events.FirebaseAuthFailedEvent;
import in.sydavel.android.events.FirebaseAuthSuccessEvent;
import in.sydavel.android.util.AccountKitCustomUIManager;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InitRequestBuilder;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone sign-in through Account Kit. The returned code is exchanged with the server, and the
 * screen finishes with RESULT_OK only when the Firebase sign-in success event arrives.
 */
public class SignupActivity extends BaseActivity {

  public static final String LOG_TAG = "SignupActivity";
  public static final boolean DEBUG = false;

  private static final String BUNDLE_EXTRA_BUTTON_AUTO_CLICKED = "bundleExtraButtonAutoClicked";

  private ProgressDialog progressDialog;

  private boolean destroyed = false;
  private boolean buttonAutoClicked = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_signin);

    if (savedInstanceState != null) {
      buttonAutoClicked = savedInstanceState.getBoolean(BUNDLE_EXTRA_BUTTON_AUTO_CLICKED);
    }

    setFinishOnTouchOutside(false);

    findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        if (!enforceConnection()) {
          return;
        } else if (!enforceGooglePlayServices()) {
          ((MyApplication) getApplication()).trackEvent(
              "Login",
              "Error",
              "GooglePlayServicesBroken",
              null);
          return;
        }

        Intent intent = new Intent(SignupActivity.this, AccountKitActivity.class);

        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder
            = new AccountKitConfiguration.AccountKitConfigurationBuilder(
            LoginType.PHONE,
            AccountKitActivity.ResponseType.CODE);

        AccountKitCustomUIManager uiManager = new AccountKitCustomUIManager(R.style.AppLoginTheme_sydaVel);
        configurationBuilder.setUIManager(uiManager);

        intent.putExtra(
            AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
            configurationBuilder.build());
        // Request code 6 must match the check in onActivityResult.
        startActivityForResult(intent, 6);
      }
    });

    findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        ((MyApplication) getApplication()).trackEvent(
            "Login",
            "Cancel",
            "FromSignup",
            null);

        SignupActivity.this.finish();
      }
    });

    // Auto-proceed opens the phone login once. The flag is saved in the bundle so that recreation
    // does not open it again.
    if (getIntent().getBooleanExtra("in.sydavel.extras.signupAutoProceed", false) && !buttonAutoClicked) {
      Button start = (Button) findViewById(R.id.startButton);
      start.callOnClick();
      buttonAutoClicked = true;
    }
  }

  @SuppressWarnings("unused")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 6) {

      AccountKitLoginResult result = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);

      if (result.getError() != null) {

        handleError();

      } else if (result.wasCancelled()) {
        // A cancel closes the screen only in auto-proceed mode. Otherwise the user stays here and
        // can press start again.
        if (getIntent().getBooleanExtra("in.sydavel.extras.signupAutoProceed", false)) {
          ((MyApplication) getApplication()).trackEvent(
              "Login",
              "Cancel",
              "FromMobileInput",
              null);

          finish();
        }

      } else {
        callAuthAPI(result.getAuthorizationCode());
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    savedInstanceState.putBoolean(BUNDLE_EXTRA_BUTTON_AUTO_CLICKED, buttonAutoClicked);
    super.onSaveInstanceState(savedInstanceState);
  }

  private void callAuthAPI(String authCode)
  {
    // Results can arrive after onDestroy. The check avoids showing a dialog on a destroyed
    // activity.
    if (destroyed)
      return;

    progressDialog = ProgressDialog.show(
        this,
        null,
        getString(R.string.sign_in_progress_desc),
        false);

    InitRequestBuilder requestBuilder = new InitRequestBuilder(this)
        .setDebugIfApplicable()
        .setAifa()
        .setAppVersion()
        .setUid()
        .setAccountKitAuthCode(authCode);

    JSONObject jsonObject = requestBuilder.build();

    final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_AUTH);
    authenticator.setBody(jsonObject.toString());

    JsonObjectRequest request = new JsonObjectRequest(
        Request.Method.POST,
        authenticator.getUri(),
        jsonObject,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject object)
          { /* UI thread */
            try {
              String firebaseToken = object.optString("firebaseToken");
              // optString returns "" for a missing key. In that case the Firebase step and the
              // mobile number save are both skipped.
              if (!firebaseToken.equals("")) {
                // since user is signed in on server and we have a firebase token, lets attempt firebase
                // signin process.
                FirebaseManager.getInstance().authenticate(firebaseToken);

                // A missing mobileNumber or uid throws. The catch then ends the handler with no
                // uid update.
                String primaryMobileNumber = object.getString("mobileNumber");
                SharedPref.write(SignupActivity.this, "pmn", primaryMobileNumber);
              }

              String presentID = Installation.id(SignupActivity.this);
              String returnedID = object.getString("uid");

              /* if old uid is not same as what server returned, update */
              if (!returnedID.equals(presentID)) {

                Installation.setNewId(SignupActivity.this, returnedID);
                ((MyApplication) getApplication()).updateIds();
              }

            } catch (JSONException ignored) {}
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error)
          { /* UI thread */
            handleError();
          }
        }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError
      {
        return authenticator.getVolleyHttpHeaders();
      }
    };

    request.setShouldCache(false);
    // 10 s initial timeout, 2 retries, multiplier 2. Each retry adds timeout × 2, so the attempts
    // time out at 10 s, 30 s and 90 s.
    request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2F));

    // add it to the instance request queue
    VolleyManager.getInstance(this).addToSydavelRequestQueue(request);
  }

  /**
   * Auth events are only received between onResume and onPause, while registered on the bus.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFirebaseAuthSuccess(FirebaseAuthSuccessEvent event)
  {
    ((MyApplication) getApplicationContext()).startInboxSmsProcessingService();

    progressDialog.dismiss();
    Toast.makeText(this, "Sign-in successful", Toast.LENGTH_SHORT).show();

    setResult(RESULT_OK, new Intent());
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFirebaseAuthFailed(FirebaseAuthFailedEvent event)
  {
    handleError();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ((MyApplication) getApplication()).trackActivityStart(this, "signup");
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    ((MyApplication) getApplication()).trackActivityEnd(this, "signup");
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onDestroy()
  {
    // Set before super so that late callbacks skip all UI work.
    destroyed = true;

    // Closes the dialog so its window is not left attached to the destroyed activity.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }

    super.onDestroy();
  }

  private void handleError()
  {
    // Tracking and the toast are both skipped once the activity is destroyed.
    if (destroyed) {
      return;
    }

    ((MyApplication) getApplication()).trackEvent(
        "Login",
        "Failed",
        "FromSignup",
        null);

    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    Toast.makeText(SignupActivity.this, getString(R.string.sign_in_failed), Toast.LENGTH_SHORT).show();
  }

  private boolean enforceConnection()
  {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

    if (!isConnected) {
      Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
    }

    return isConnected;
  }

  private boolean enforceGooglePlayServices()
  {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();

    final int result = api.isGooglePlayServicesAvailable(SignupActivity.this);

    boolean canSignIn = result == ConnectionResult.SUCCESS;

    // Only user-resolvable errors get a dialog. Otherwise false is returned silently.
    if (result != ConnectionResult.SUCCESS) {
      if (api.isUserResolvableError(result)) {

        api.getErrorDialog(SignupActivity.this, result, 99).show();
      }
    }

    return canSignIn;
  }
}
