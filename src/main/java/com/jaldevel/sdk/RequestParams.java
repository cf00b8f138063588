package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the parameters of SDK requests. A request's parameters travel as one JSON object (see
 * serialize), encrypted by RequestSigner into the single form field "q".
 */
public class RequestParams {

    static final String PREFS_NAME = "com.survey.one.library.shared.preference";

    /**
     * Pref holding the app's own parameters (Jaldevel.setParam) as a JSON object.
     */
    static final String PREF_APP_PARAMS = "app_params";

    /**
     * The parameters every request carries: the app's account, the device and what the SDK
     * stored about it (advertising id, cell, IP location, test mode), and the app's own
     * parameters.
     */
    public Map<String, String> getDefaultParams(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<String, String>();

        params.put("app_id", prefs.getString("app_id", ""));
        params.put("publisher_key", prefs.getString("publisher_key", ""));
        params.put("package_name", context.getPackageName());
        params.put("google_ad_id", String.valueOf(prefs.getString("google_ad_id", "")));
        params.put("cellID", prefs.getString("cellID", "NOT_SET"));
        params.put("cellLocationCode", prefs.getString("cellLocationCode", "NOT_SET"));
        params.put("cellMCC", prefs.getString("cellMCC", "NOT_SET"));
        params.put("cellMNC", prefs.getString("cellMNC", "NOT_SET"));
        params.put("ip_location", prefs.getString("IPlocation", ""));
        params.put("user_counter", String.valueOf(prefs.getInt("user_counter", 0)));
        params.put("test_mode", prefs.getString("test_mode", "false"));
        params.put("survey_test_code", prefs.getString("survey_test_code", ""));
        params.put("device_manufacturer", String.valueOf(Build.MANUFACTURER));
        params.put("device_model", String.valueOf(Build.MODEL));
        params.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        params.put("os_api_level", String.valueOf(Build.VERSION.SDK_INT));
        params.put("language", Locale.getDefault().toString());
        params.put("timezone", TimeZone.getDefault().getID());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

        try {
            JSONObject appParams = new JSONObject(prefs.getString(PREF_APP_PARAMS, "{}"));
            Iterator<String> keys = appParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The app's parameters never replace the SDK's own.
                if (!params.containsKey(key)) {
                    params.put(key, appParams.optString(key, ""));
                }
            }
        } catch (JSONException e) {
            // A broken store only loses the app's parameters.
        }

        return params;
    }

    /**
     * @return the parameters as the text of one JSON object (null values become "")
     */
    public static String serialize(Map<String, String> params) {
        JSONObject jsonObject = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                } catch (JSONException e) {
                    // Only a null key fails; it is left out.
                }
            }
        }
        return jsonObject.toString();
    }

    /**
     * The payload of a report request's "q"; the same JSON form as serialize.
     */
    public static String toQuery(Map<String, String> params) {
        return serialize(params);
    }

    /**
     * @return true when s is the text of a JSON object or array and nothing else
     */
    public static boolean isValidJson(String s) {
        if (s == null) {
            return false;
        }
        try {
            JSONTokener tokener = new JSONTokener(s);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                return false;
            }
            // Nothing but whitespace may follow.
            return tokener.nextClean() == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * @return the time from start to end (both in milliseconds) in whole seconds, as text; "0"
     * when end is not after start
     */
    public static String calculateDuration(long start, long end) {
        long millis = end - start;
        if (millis <= 0) {
            return "0";
        }
        return String.valueOf(millis / 1000);
    }
}
