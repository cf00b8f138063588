/*
 * Lets the user enter or change the mobile number that rewards are tied to, stored locally as
 * "rmn". The screen shows either an entry form or the saved number with an edit link. Saving
 * checks the trimmed input length, posts the installation id and the number to the reward-update
 * endpoint with authenticated headers, and stores the number only if the request succeeds; it then
 * returns RESULT_OK and finishes. A contact link opens a support mail, and screen start and end
 * are reported to the application's tracking in onResume and onPause.
 */
package in.sydavel.android.ui.surveyrewards.mobilenumber;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.json.JSONObject;

public class SurveyRewardsMobileNumberActivity extends FragmentActivity {

    public static final boolean DEBUG = false;
    public static final String LOG_TAG = "SignupActivity";
    private TextView infoTextView;
    private LinearLayout enterMobileNumberLayout;
    private EditText mobileEditText;
    private TextView mobileTextView;
    private Button saveButton;
    private LinearLayout viewMobileNumberLayout;
    private TextView editTextView;
    private TextView contactUs;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_rewards_mobile_activity);
        defineUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This stretches the window to full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void defineUi() {
        infoTextView = (TextView) findViewById(R.id.infoTextView);
        enterMobileNumberLayout = (LinearLayout) findViewById(R.id.enterMobileNumberLayout);
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        mobileTextView = (TextView) findViewById(R.id.mobileTextView);
        saveButton = (Button) findViewById(R.id.saveButton);
        viewMobileNumberLayout = (LinearLayout) findViewById(R.id.viewMobileNumberLayout);
        editTextView = (TextView) findViewById(R.id.editTextView);
        contactUs = (TextView) findViewById(R.id.contactUs);
        // Because the dialog cannot be cancelled, the user cannot dismiss it while a save request
        // is in flight; only the request callbacks close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.survey_rewards_activity_loading));
        progressDialog.setCancelable(false);
        setupMobileUi();
        defineListeners();
    }

    private void setupMobileUi() {
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String mobileNumber = sp.getString("rmn", "");
        if (mobileNumber.equals("")) {
            // The same call is used in both branches, but the header it builds depends on whether
            // a number is stored.
            infoTextView.setText(getMobileNumberHeaderText());
            enterMobileNumberLayout.setVisibility(View.VISIBLE);
            viewMobileNumberLayout.setVisibility(View.GONE);
        } else {
            infoTextView.setText(getMobileNumberHeaderText());
            enterMobileNumberLayout.setVisibility(View.GONE);
            viewMobileNumberLayout.setVisibility(View.VISIBLE);
            mobileTextView.setText(mobileNumber);
        }
    }

    private void defineListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileNumber = mobileEditText.getText().toString();
                // Only the trimmed length is checked here. For example, " 9876543210 " trims to 10
                // characters and is accepted, while an empty entry or one of any other length gets
                // the same error.
                if (mobileNumber.trim().length() > 0) {
                    if (mobileNumber.trim().length() == 10) {
                        final String mobileNum = mobileNumber.trim();
                        try {
                            progressDialog.show();
                            final JSONObject body = new JSONObject();
                            body.put("uid", Installation.id(getApplicationContext()));
                            body.put("mobileNumber", mobileNum);
                            // The body is handed to the authenticator before its URI and headers
                            // are requested.
                            final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_UPDATE_REWARD);
                            authenticator.setBody(body.toString());
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                                    authenticator.getUri(), body, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // The dialog is dismissed only if it is still showing, before
                                    // any other handling.
                                    if(progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                                    // The number is stored locally only after the server accepts
                                    // it, so a failed save never changes "rmn".
                                    sp.edit().putString("rmn", mobileNum).apply();
                                    Toast.makeText(SurveyRewardsMobileNumberActivity.this, getResources().getString(R.string.survey_rewards_activity_toast_number_updated), Toast.LENGTH_SHORT).show();
                                    mobileEditText.setText(mobileNum);
                                    // RESULT_OK tells SurveyRewardsActivity to rebuild its
                                    // mobile-number section.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure nothing is stored and the screen stays open, so
                                    // the user can try again.
                                    if(progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(SurveyRewardsMobileNumberActivity.this, getResources().getString(R.string.survey_rewards_activity_toast_could_not_save_number), Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    // Every send takes its headers from the same authenticator
                                    // that supplied the URI.
                                    return authenticator.getVolleyHttpHeaders();
                                }
                            };
                            jsObjRequest.setShouldCache(false);
                            // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry
                            // count and a backoff multiplier, so each save is one attempt with a
                            // 10 second timeout.
                            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
                            VolleyManager.getInstance(SurveyRewardsMobileNumberActivity.this).addToSydavelRequestQueue(jsObjRequest);
                        } catch (Exception e) {
                            // Errors raised while building the request are only printed, and no
                            // toast is shown for them.
                            e.printStackTrace();
                        }
                    } else {
                        mobileEditText.setError(getResources().getString(R.string.survey_rewards_activity_error_text));
                    }
                } else {
                    mobileEditText.setError(getResources().getString(R.string.survey_rewards_activity_error_text));
                }
            }
        });

        // The edit link switches to the entry form and pre-fills it with the stored number.
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                show the layout for entering number
                 */
                infoTextView.setText(getMobileNumberHeaderText());
                enterMobileNumberLayout.setVisibility(View.VISIBLE);
                viewMobileNumberLayout.setVisibility(View.GONE);
                SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                mobileEditText.setText(sp.getString("rmn", ""));
            }
        });

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent doc = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getSupportMailtoLink(SurveyRewardsMobileNumberActivity.this)));
                // The installation id goes into the subject, for example "Rewards support request
                // [<id>]".
                doc.putExtra(Intent.EXTRA_SUBJECT, String.format("Rewards support request [%s]", Installation.id(SurveyRewardsMobileNumberActivity.this)));
                // The mail is started only if some app can handle the mailto intent, which avoids
                // ActivityNotFoundException; the tracking event below is sent either way.
                if (doc.resolveActivity(getPackageManager()) != null) {
                    startActivity(doc);
                }
                MyApplication application = (MyApplication) getApplication();
                application.trackEvent("Rewards", "SupportRequest", null, null);
            }
        });
    }

    /**
     * When no number is stored, this starts with the update label and a space, then appends the
     * remote-config "rewards_processing_label" text; once a number exists, only the remote text is
     * shown.
     */
    private String getMobileNumberHeaderText() {
        StringBuilder stringBuilder = new StringBuilder();
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String mobileNumber = sp.getString("rmn", "");
        if (mobileNumber.equals("")) {
            stringBuilder.append(getResources().getString(R.string.update_mobile_number_label));
            stringBuilder.append(" ");
        }

        stringBuilder.append(FirebaseRemoteConfig.getInstance().getString("rewards_processing_label"));
        return stringBuilder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "surveyRewardsMobileNumberActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "surveyRewardsMobileNumberActivity");
    }

}
