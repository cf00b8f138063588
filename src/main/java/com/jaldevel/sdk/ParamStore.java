package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's own request parameters (Jaldevel.setParam). They are stored in the SDK's prefs
 * and sent with every request by RequestParams.getDefaultParams.
 */
public class ParamStore {

    public ParamStore() {
    }

    /**
     * Stores value under type; a null or empty value removes the parameter.
     */
    public void addParameters(Context context, String type, String value) {
        if (context == null || type == null || type.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(RequestParams.PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject params;
        try {
            params = new JSONObject(prefs.getString(RequestParams.PREF_APP_PARAMS, "{}"));
        } catch (JSONException e) {
            params = new JSONObject();
        }

        try {
            if (value == null || value.length() == 0) {
                params.remove(type);
            } else {
                params.put(type, value);
            }
        } catch (JSONException e) {
            return;
        }

        prefs.edit().putString(RequestParams.PREF_APP_PARAMS, params.toString()).apply();
    }
}
