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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-off background task that POSTs SMS the user reported (recharge messages the app missed, or
 * offer messages) to the SMS-report endpoint and reports the outcome only as an analytics event.
 * <p/>
 * Body: {"uid": installation id, "messageType": "rechargeMessage"|"offerMessage", "sms": [ {senderId,
 * service, circle, smsBody, sub-type}, ... ]}.
 */
public class ReportSmsBgTask extends GcmTaskService {

    private static final String LOG_TAG = "ReportSmsBgTask";
    private static final boolean DEBUG = false;
    private static final String BUNDLE_EXTRA_MESSAGE_TYPE = "in.sydavel.android.extras.messageType";
    private static final String BUNDLE_EXTRA_PAYLOAD = "in.sydavel.android.extras.payload";

    // schedule a persisted one-off task that reports the given messages
    public static void scheduleSelf(Context context, String messageType, JSONArray smsArray) {
        Bundle bundle = new Bundle();
        // A Bundle cannot carry a JSONArray, so the messages travel as a string and are parsed
        // again in onRunTask().
        bundle.putString(BUNDLE_EXTRA_MESSAGE_TYPE, messageType);
        bundle.putString(BUNDLE_EXTRA_PAYLOAD, smsArray.toString());

        // The window is in seconds, so 259200 is 3 days, and persisted tasks survive a reboot. The
        // timestamp in the tag and setUpdateCurrent(false) give every report its own task, so a
        // later report never replaces a pending one.
        OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(ReportSmsBgTask.class)
                .setExecutionWindow(
                        0L,
                        259200L
                )
                .setPersisted(true)
                .setRequiredNetwork(0)
                .setTag(LOG_TAG + Long.toString(System.currentTimeMillis()))
                .setUpdateCurrent(false)
                .setExtras(bundle)
                .build();
        GcmNetworkManager.getInstance(context).schedule(oneoffTask);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            // This only queues the request and returns before any response arrives. The listeners
            // just log success or failure.
            reportSms(
                    this,
                    taskParams.getExtras().getString(BUNDLE_EXTRA_MESSAGE_TYPE),
                    new JSONArray(taskParams.getExtras().getString(BUNDLE_EXTRA_PAYLOAD)),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            ((MyApplication) getApplicationContext()).trackEvent(
                                    "Feature",
                                    "ReportSms",
                                    "BgReportSuccess",
                                    null
                            );
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((MyApplication) getApplicationContext()).trackEvent(
                                    "Feature",
                                    "ReportSms",
                                    "BgReportFailed",
                                    null
                            );
                        }
                    },
                    10000,
                    3
            );
        } catch (Exception e) {
            // A payload that does not parse cannot succeed later either.
        }

        // Always reports success, so GCM never reschedules this task. Retries come only from the
        // Volley retry policy.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Builds, queues and returns an authenticated POST. The returned request can be used to cancel
     * it.
     */
    public static Request reportSms(
            Context context,
            String messageType,
            JSONArray smsArray,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener,
            int timeoutMs,
            int maxRetries
    ) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("uid", Installation.id(context));
        body.put("messageType", messageType);
        body.put("sms", smsArray);

        final Authenticator authenticator = new Authenticator(
                AppConstants.ENDPOINT_REPORT_SMS
        );
        // The same JSON string is given to the authenticator and sent as the body. It is set
        // before getUri() and the headers are read.
        authenticator.setBody(body.toString());
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                authenticator.getUri(),
                body,
                responseListener,
                errorListener
        ) {
            // Headers are taken from the authenticator when Volley sends the request, not when the
            // request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authenticator.getVolleyHttpHeaders();
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeoutMs,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        VolleyManager.getInstance(context).addToSydavelRequestQueue(request);

        return request;
    }
}
