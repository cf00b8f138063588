/*
 * Collects a suggested code or number, plus what it is used for, and posts it as a JSON body
 * through Volley. The body also carries the stored service, the stored circle and the installation
 * id. The access info type comes from saved state or the launching intent, is saved again in
 * onSaveInstanceState, and picks the title, hints and error texts. sendSuggestion checks both
 * fields and disables submit while the request runs; success finishes the activity, while failure
 * re-enables the form and offers a retry snackbar. onResume and onPause report the screen's start
 * and end to the application.
 */
package in.sydavel.android.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class SuggestAccessInfoActivity extends BaseActivity {
	
	/**
	 * Compared against the self-care type without a null check here and in sendSuggestion, so it
	 * must be set by the end of onCreate.
	 */
	private String accessInfoType;
	/**
	 * Holds only the most recent request so onDestroy can cancel it; each retry overwrites it.
	 */
	private JsonObjectRequest volleyRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_access_info_activity);
		
		// Saved state wins over the intent, so the type written in onSaveInstanceState survives
		// recreation.
		if(savedInstanceState != null) {
			accessInfoType = savedInstanceState.getString("in.sydavel.bundle.accessInfoType");
		}
		else if(getIntent() != null) {
			accessInfoType = getIntent().getStringExtra("in.sydavel.bundle.accessInfoType");
		}
		
		setSupportActionBar((Toolbar) findViewById(R.id.include2));
		
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Any type other than self-care, including an unrecognised one, gets the number wording.
		if(accessInfoType.equals(AccessInfo.TYPE_SELF_CARE)) {
			ab.setTitle("Suggest New Code");
			((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setHint("Enter the code");
			((TextInputLayout) findViewById(R.id.descTextInputLayout)).setHint("What is the code used for?");
		}
		else {
			ab.setTitle("Suggest New Number");
			((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setHint("Enter the number");
			((TextInputLayout) findViewById(R.id.descTextInputLayout)).setHint("What is the number used for?");
		}

		((TextView) findViewById(R.id.textViewOperator)).setText(PrefsHelper.getService(this).getLongName());
		((TextView) findViewById(R.id.textViewCircle)).setText(PrefsHelper.getCircle(this).getLongName());

		((ProgressBar) findViewById(R.id.submitProgressBar)).getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSuggestion();
			}
		});
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		MyApplication application = (MyApplication) getApplication();
		application.trackActivityStart(this, "suggestAccessInfo");
	}
	
	/**
	 * Runs from the submit button and from the snackbar retry. The description is checked, and its
	 * error shown, only once the code is non-blank. Whitespace-only input counts as empty ("  "
	 * trims to length 0), but accepted values are sent untrimmed.
	 */
	void sendSuggestion() {
		
		String code = ((EditText) findViewById(R.id.code)).getText().toString();
		String description = ((EditText) findViewById(R.id.description)).getText().toString();
		
		if(code.trim().length() == 0) {
			if(accessInfoType.equals(AccessInfo.TYPE_SELF_CARE)) {
				((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setError("Please enter code");
			}
			else {
				((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setError("Please enter number");
			}
			((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setErrorEnabled(true);
		}
		else {
			
			((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setError(null);
			((TextInputLayout) findViewById(R.id.codeTextInputLayout)).setErrorEnabled(false);
			
			if(description.trim().length() == 0) {
				if(accessInfoType.equals(AccessInfo.TYPE_SELF_CARE)) {
					((TextInputLayout) findViewById(R.id.descTextInputLayout)).setError("Please explain what the code is used for");
				}
				else {
					((TextInputLayout) findViewById(R.id.descTextInputLayout)).setError("Please explain what the number is used for");
				}
				((TextInputLayout) findViewById(R.id.descTextInputLayout)).setErrorEnabled(true);
			}
			else {

				((TextInputLayout) findViewById(R.id.descTextInputLayout)).setError(null);
				((TextInputLayout) findViewById(R.id.descTextInputLayout)).setErrorEnabled(false);

				String uid = Installation.id(this);
				String service = PrefsHelper.getService(this).name();
				String circle = PrefsHelper.getCircle(this).name();

				// Blocks a second submission while this request runs; only the error listener
				// turns the button back on, because success finishes the activity.
				findViewById(R.id.submitButton).setEnabled(false);
				findViewById(R.id.submitProgressBar).setVisibility(View.VISIBLE);

				JSONObject params = new JSONObject();
				try {
					params.put("uid", uid);
					params.put("service", service);
					params.put("circle", circle);
					params.put("code", code);
					params.put("remarks", description);
				} catch (JSONException e) {
				}

				// Given the same JSON text that the request sends as its body, and supplies the
				// request's URI and, through getHeaders, its headers.
				final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_SUGGEST_ACCESS_INFO);
				authenticator.setBody(params.toString());

				volleyRequest = new JsonObjectRequest(Request.Method.POST, authenticator.getUri(), params,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Toast mToast = Toast.makeText(SuggestAccessInfoActivity.this, "Suggestion sent successfully. Thank you!", Toast.LENGTH_SHORT);
								mToast.show();
								finish();
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								findViewById(R.id.submitButton).setEnabled(true);
								findViewById(R.id.submitProgressBar).setVisibility(View.GONE);
								// The indefinite snackbar stays until dismissed; its action calls
								// sendSuggestion again, which re-reads both fields, so edits made
								// in the meantime are what gets sent.
								Snackbar snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), "Could not send suggestion",
										Snackbar.LENGTH_INDEFINITE).setAction("TRY AGAIN", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										sendSuggestion();
									}
								});

								// Changing background color
								View snackView = snackbar.getView();
								snackView.setBackgroundColor(getResources().getColor(R.color.accent));
								snackbar.setActionTextColor(Color.YELLOW);
								// Show snackbar
								snackbar.show();
							}
						}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						return authenticator.getVolleyHttpHeaders();
					}
				};

				// A 10 second timeout with zero retries and a backoff multiplier of 1 means one
				// attempt, after which the error listener runs and the user retries by hand.
				volleyRequest.setShouldCache(false);
				volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

				// Add the request to the RequestQueue.
				VolleyManager.getInstance(this).addToSydavelRequestQueue(volleyRequest);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation behaves like back, and the result from super is still returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication application = (MyApplication) getApplication();
		application.trackActivityEnd(this, "suggestAccessInfo");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled request delivers no callback, so nothing touches the views after the
		// activity is destroyed.
		if(volleyRequest != null) {
			volleyRequest.cancel();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putString("in.sydavel.bundle.accessInfoType", accessInfoType);
	}
}
