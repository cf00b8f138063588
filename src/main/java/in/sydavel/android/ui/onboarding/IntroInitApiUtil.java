/*
 * Builds and sends the init POST that finishes onboarding, and turns its JSON reply into stored
 * state. The call stops the slide timer, shows a progress dialog and queues a Volley request whose
 * headers come from an Authenticator built for the init endpoint. A reply with a Firebase token
 * starts Firebase sign-in and leaves the next step to IntroActivity's auth event handlers. A reply
 * without one launches the next screen from here. Network errors and missing required fields both
 * end in IntroUtil.handleError.
 */
package in.sydavel.android.ui.onboarding;

import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InitRequestBuilder;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.PlansDeepLink;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroInitApiUtil {
    private static final String LOG_TAG = "IntroInitApiUtil";
    private static final boolean DEBUG = false;

    public static void callInitAPI(final IntroActivity activity, final String accountKitAuthCode) {
        // Does nothing once the activity is destroyed, so no dialog is attached to a dead window.
        if (!activity.destroyed) {
            IntroViewPagerUtil.stopViewPagerScrolling(activity);
            activity.progressDialog = ProgressDialog.show(activity, null,
                    activity.getString(R.string.sign_in_progress_desc), false);
            // Plans are requested only when no deep link is active; when one is active, the deep
            // link supplies the circle and service instead (see the response handler).
            boolean fetchPlans = !PlansDeepLink.getInstance().isDeepLinked();
            JSONObject body = new InitRequestBuilder(activity)
                    .setDebugIfApplicable()
                    .setAifa()
                    .setAppVersion()
                    .setSimOperator()
                    .setBuildManufacturer()
                    .setBuildModel()
                    .setAuthOtpCode(SharedPref.read(activity, "otp", ""))
                    .setFetchPlans(fetchPlans)
                    .setAccountKitAuthCode(accountKitAuthCode)
                    .build();

            final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_INIT);
            // The body text is given to the Authenticator before the request is created;
            // getHeaders below takes its headers from the same object.
            authenticator.setBody(body.toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, authenticator.getUri(), body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // optString yields an empty string for a missing key, so an absent
                                // token takes the no-Firebase path rather than throwing.
                                String firebaseToken = jsonObject.optString("firebaseToken");
                                if (!firebaseToken.equals("")) {
                                    FirebaseManager.getInstance().authenticate(firebaseToken);
                                    // getString throws JSONException when the key is missing, and
                                    // the catch below turns that into handleError; the same holds
                                    // for uid.
                                    String phoneNumber = jsonObject.getString("mobileNumber");
                                    SharedPref.write(activity, "pmn", phoneNumber);
                                }

                                String uid = jsonObject.getString("uid");
                                Installation.setNewId(activity, uid);
                                // Deep-linked installs store the linked circle and service; all
                                // others replace the cached plans with those from the reply.
                                if (PlansDeepLink.getInstance().isDeepLinked()) {
                                    PrefsHelper.savePrefs(activity, PlansDeepLink.getInstance().getCircle(), PlansDeepLink.getInstance().getService());
                                } else {
                                    JSONArray planArray = jsonObject.optJSONArray("plans");
                                    IntroSavePlansUtil.savePlans(activity, planArray);
                                }
                                ((MyApplication) activity.getApplication()).updateIds();
                                // With a token, the screen change waits for the Firebase auth
                                // event instead.
                                if (firebaseToken.equals("")) {
                                    IntroUtil.launchNextActivity(activity, false);
                                }
                            } catch (JSONException e) {
                                IntroUtil.handleError(activity);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    IntroUtil.handleError(activity);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return authenticator.getVolleyHttpHeaders();
                }
            };
            jsonObjectRequest.setShouldCache(false);
            // 10000 ms initial timeout, up to 2 retries, backoff multiplier 2.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2));
            VolleyManager.getInstance(activity).addToSydavelRequestQueue(jsonObjectRequest);
        }
    }
}
