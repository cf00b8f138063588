package in.sydavel.android;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.iid.InstanceID;

import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.InitRequestBuilder;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets this install's GCM registration token and sends it with the installation id to the
 * update-user endpoint. Started when the token is refreshed and when the server assigns a new
 * installation id, so it always sends, even when the token itself did not change.
 * <p/>
 * Prefs in in.sydavel.android.prefs: "gcmt" holds the last token obtained, and "gcmts" is true once
 * the server has accepted that token for the current installation id.
 */
public class GcmRegistrationIntentService extends IntentService {

    private static final String LOG_TAG = GcmRegistrationIntentService.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String SERVICE_THREAD_NAME = "GcmRegistrationIntentService";

    public static final String PREFS_GCM_TOKEN = "gcmt";
    public static final String PREFS_GCM_TOKEN_SENT = "gcmts";

    public GcmRegistrationIntentService() {
        super(SERVICE_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try {
            // getToken may block on the network, which is why this runs in an IntentService.
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
        } catch (Exception e) {
            // No token now; the next token refresh or id change starts this service again.
            SharedPref.write(this, PREFS_GCM_TOKEN_SENT, false);
            return;
        }
        if (token == null || token.length() == 0) {
            return;
        }

        SharedPref.write(this, PREFS_GCM_TOKEN, token);
        SharedPref.write(this, PREFS_GCM_TOKEN_SENT, false);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(final String token) {
        JSONObject body = new InitRequestBuilder(this)
                .setUid()
                .setAppVersion()
                .build();
        try {
            body.put("gcmToken", token);
        } catch (JSONException e) {
            return;
        }

        final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_UPDATE_USER);
        // The same JSON string is given to the authenticator and sent as the body. It is set
        // before getUri() and the headers are read.
        authenticator.setBody(body.toString());
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                authenticator.getUri(),
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only mark the token sent if no newer token replaced it meanwhile.
                        if (token.equals(SharedPref.read(getApplicationContext(), PREFS_GCM_TOKEN, ""))) {
                            SharedPref.write(getApplicationContext(), PREFS_GCM_TOKEN_SENT, true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // "gcmts" stays false; the next start of this service sends again.
                    }
                }
        ) {
            // Headers are taken from the authenticator when Volley sends the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };

        request.setShouldCache(false);
        // Up to three retries with the default multiplier: 10, 20, 40 and 80 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        VolleyManager.getInstance(this).addToSydavelRequestQueue(request);
    }
}
