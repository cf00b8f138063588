/*
 * Schedules a one-off GCM Network Manager task that later posts a user-type JSON payload to the
 * server, and builds that authenticated POST for any caller. scheduleSelf stores the payload as a
 * string in the task extras. When the task runs, onRunTask parses it back and passes it to
 * updateUserType, which queues a Volley request and reports the outcome only through analytics
 * events. updateUserType is public and static, so callers can also use it directly with their own
 * listeners, timeout and retry count.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserTypeBgTask extends GcmTaskService {

    private static final String LOG_TAG = "UpdateUserTypeBgTask";
    private static final boolean DEBUG = false;
    /**
     * Extras key under which the payload string travels from scheduleSelf to onRunTask.
     */
    private static final String BUNDLE_EXTRA_PAYLOAD = "in.sydavel.android.extras.payload";

    public static void scheduleSelf(
            Context context,
            JSONObject payload
    ) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EXTRA_PAYLOAD, payload.toString());

        // The window is in seconds, so the task may run any time within 259200 s (3 days), and
        // persistence keeps it across reboots; the fixed tag with update-current on means a new
        // schedule replaces a still-pending one, so only the latest payload is sent.
        OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(UpdateUserTypeBgTask.class)
                .setExecutionWindow(
                        0L,
                        259200L
                )
                .setPersisted(true)
                .setRequiredNetwork(0)
                .setTag(LOG_TAG)
                .setUpdateCurrent(true)
                .setExtras(bundle)
                .build();
        GcmNetworkManager.getInstance(context).schedule(oneoffTask);
    }


    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            updateUserType(
                    this,
                    new JSONObject(taskParams.getExtras().getString(BUNDLE_EXTRA_PAYLOAD)),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            ((MyApplication) getApplicationContext()).trackEvent(
                                    "Feature",
                                    "UserType",
                                    "BgUpdateSuccess",
                                    null
                            );
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((MyApplication) getApplicationContext()).trackEvent(
                                    "Feature",
                                    "UserType",
                                    "BgUpdateFailed",
                                    null
                            );
                        }
                    },
                    10000,
                    3
            );
        } catch (JSONException e) {
        }

        // Returned right after the request is queued, so the scheduler does not reschedule the
        // task; only the Volley retry policy repeats the request.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    public static Request updateUserType(
            Context context,
            JSONObject body,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener,
            int timeoutMs,
            int maxRetries
    ) {
        final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_UPDATE_USER);
        // The authenticator gets the body before its URI is read and before headers are built.
        authenticator.setBody(body.toString());
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                authenticator.getUri(),
                body,
                responseListener,
                errorListener
        ) {
            // Volley calls this when it sends the request, so the headers come from the same
            // captured authenticator.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };

        request.setShouldCache(false);
        // With 10000 ms, 3 retries and the default backoff multiplier of 1, each retry doubles the
        // timeout: 10 s, 20 s, 40 s, 80 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeoutMs,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        VolleyManager.getInstance(context).addToSydavelRequestQueue(request);

        return request;
    }
}
