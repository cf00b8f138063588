/*
 * Lets a user report a problem with one access-info entry, either a code or a number, and posts
 * the report to the server. onCreate restores the entry type and id, labels the screen for that
 * type and fills in the entry details from the launching intent. submitReport builds a JSON body,
 * signs it through Authenticator and queues a POST via VolleyManager. The pending request is kept
 * in volleyRequest so that onPause can cancel it and onResume can restore the submit button
 * afterwards. Success closes the screen; failure offers a retry.
 */
package in.sydavel.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAccessInfoActivity extends BaseActivity {

    /**
     * These labels become the radio-button texts, and submitReport sends the checked button's text
     * as the "reason" field, so editing them changes what the server receives.
     */
    private static final String DOES_NOT_WORK = "Does not work";
    private static final String WRONG_NUMBER = "Wrong number";
    private static final String WORKS_BUT_WRONG_REPLY = "Works, but shows wrong reply";
    private static final String SOMETHING_ELSE_WRONG = "Something else is wrong";

    /**
     * Compared with AccessInfo.TYPE_SELF_CARE to choose between code and number wording; kept
     * across recreation together with id through onSaveInstanceState.
     */
    private String accessInfoType;
    private String id;
    /**
     * Set while a report is queued; onPause reads it to cancel the request, and onResume reads it
     * to reset the UI once the request has been cancelled.
     */
    private JsonObjectRequest volleyRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_access_info_activity);

        Intent intent = getIntent();
        // Saved state takes priority over intent extras, so the same entry is reported after
        // recreation. accessInfoType must come from one of the two, since equals is called on it
        // below.
        if (savedInstanceState != null) {
            accessInfoType = savedInstanceState.getString("in.sydavel.bundle.accessInfoType");
            id = savedInstanceState.getString("id");
        } else if (intent != null) {
            accessInfoType = intent.getStringExtra("in.sydavel.bundle.accessInfoType");
            id = intent.getStringExtra("id");
        }

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the second option differs between the two types; the first and third reasons are
        // shared.
        if (accessInfoType.equals(AccessInfo.TYPE_SELF_CARE)) {
            ((TextView)findViewById(R.id.toolbarTitle)).setText("Report Code");
            ((TextView)findViewById(R.id.codeLabel)).setText("Code");
            ((TextView)findViewById(R.id.whatsWrongLabel)).setText("What is wrong with this code?");
            ((RadioButton)findViewById(R.id.radioButton1)).setText(DOES_NOT_WORK);
            ((RadioButton)findViewById(R.id.radioButton2)).setText(WORKS_BUT_WRONG_REPLY);
            ((RadioButton)findViewById(R.id.radioButton3)).setText(SOMETHING_ELSE_WRONG);
        } else {
            ((TextView)findViewById(R.id.toolbarTitle)).setText("Report Number");
            ((TextView)findViewById(R.id.codeLabel)).setText("Number");
            ((TextView)findViewById(R.id.whatsWrongLabel)).setText("What is wrong with this number?");
            ((RadioButton)findViewById(R.id.radioButton1)).setText(DOES_NOT_WORK);
            ((RadioButton)findViewById(R.id.radioButton2)).setText(WRONG_NUMBER);
            ((RadioButton)findViewById(R.id.radioButton3)).setText(SOMETHING_ELSE_WRONG);
        }

        // The display fields are always read from the intent, even on recreation, unlike the type
        // and id.
        if (intent != null) {
            ((TextView)findViewById(R.id.code)).setText(intent.getStringExtra("code"));
            ((TextView)findViewById(R.id.title)).setText(intent.getStringExtra("title"));
            String desc = intent.getStringExtra("desc");
            // A null or whitespace-only description hides its view rather than showing an empty
            // line.
            if (desc != null && desc.trim().length() > 0)
                ((TextView)findViewById(R.id.desc)).setText(desc);
            else
                findViewById(R.id.desc).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.serviceCircle)).setText(PrefsHelper.getService(this).name() + ", " + PrefsHelper.getCircle(this).getShortName());

        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport();
            }
        });

        ((ProgressBar)findViewById(R.id.submitProgressBar)).getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Hidden until a submit starts; the tint above makes the spinner white.
        findViewById(R.id.submitProgressBar).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication)getApplication()).trackActivityStart(ReportAccessInfoActivity.this, "reportAccessInfo");
        // A request cancelled in onPause delivers no callback, so neither listener would re-enable
        // the button; this step drops the stale request and restores the idle state.
        if (volleyRequest != null && volleyRequest.isCanceled()) {
            volleyRequest = null;
            findViewById(R.id.submitButton).setEnabled(true);
            findViewById(R.id.submitProgressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Called by the submit button and by the snackbar's retry action; each call builds and queues
     * a new request.
     */
    void submitReport() {

        int checkedRadioButtonId = ((RadioGroup)findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when no option is chosen, so nothing is sent until a
        // reason is picked.
        if (checkedRadioButtonId == -1) {
            Toast.makeText(ReportAccessInfoActivity.this, "Please select a reason", Toast.LENGTH_SHORT).show();
        } else {
            // The button stays disabled while the request is in flight so one tap sends one
            // report. The error path and a resume after a cancelled request re-enable it; success
            // finishes the activity.
            findViewById(R.id.submitButton).setEnabled(false);
            findViewById(R.id.submitProgressBar).setVisibility(View.VISIBLE);

            JSONObject requestData = new JSONObject();
            try {
                // The body holds the installation id, the entry id, the checked option's label as
                // the reason, and the free-text remarks, which are an empty string if none were
                // typed.
                requestData.put("uid", Installation.id(this));
                requestData.put("id", id);
                requestData.put("reason", ((RadioButton)findViewById(checkedRadioButtonId)).getText().toString());
                requestData.put("remarks", ((EditText)findViewById(R.id.remarks)).getText().toString());
            } catch (JSONException e) {}

            // generate auth headers
            final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_REPORT_ACCESS_INFO);
            // Authenticator is given the same serialized JSON that JsonObjectRequest sends as the
            // body, and it supplies both the request URI and the headers.
            authenticator.setBody(requestData.toString());
            volleyRequest = new JsonObjectRequest(Request.Method.POST, authenticator.getUri(), requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Toast.makeText(ReportAccessInfoActivity.this, "Report sent successfully. Thank you!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, new Response.ErrorListener() {
                // Restores the form so the user can try again; the snackbar stays on screen until
                // it is dismissed or its action is tapped.
                @Override
                public void onErrorResponse(VolleyError error) {
                    findViewById(R.id.submitButton).setEnabled(true);
                    findViewById(R.id.submitProgressBar).setVisibility(View.GONE);

                    Snackbar snackBar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), "Could not send report", Snackbar.LENGTH_INDEFINITE)
                            .setAction("TRY AGAIN", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    submitReport();
                                }
                            });
                    snackBar.getView().setBackgroundColor(getResources().getColor(R.color.accent));
                    snackBar.setActionTextColor(0xFFFFFF00);
                    snackBar.show();
                }
            }) {
                // Volley calls this when it sends the request, so the headers come from the
                // authenticator that was given this body.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return authenticator.getVolleyHttpHeaders();
                }
            };

            // Disabling the cache makes every report reach the server.
            volleyRequest.setShouldCache(false);
            // One 10-second attempt with no automatic retries; the snackbar action is the only
            // retry path.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            VolleyManager.getInstance(ReportAccessInfoActivity.this).addToSydavelRequestQueue(volleyRequest);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts as back, and the call still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * trackActivityEnd here pairs with trackActivityStart in onResume under the same screen name.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication)getApplication()).trackActivityEnd(ReportAccessInfoActivity.this, "reportAccessInfo");
        // Leaving the screen abandons an in-flight report, and onResume then resets the button.
        if (volleyRequest != null)
            volleyRequest.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the type and id are saved; the other fields are read again from the intent in
        // onCreate.
        savedInstanceState.putString("in.sydavel.bundle.accessInfoType", accessInfoType);
        savedInstanceState.putString("id", id);
    }
}
