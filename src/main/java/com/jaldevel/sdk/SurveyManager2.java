/*
 * Fetches and prepares in-app surveys. The constructor asks the location endpoint for a list of
 * key parts, builds an encryption key from them and stores it. While no location is saved in
 * prefs, it also loads a location page in a WebView, and its LocationCallback saves the location
 * and replays any fetch that was held back. fetchSurveyDetails throttles requests, encrypts the
 * request fields with the stored key and posts them from a new WebView handed to
 * JaldevelWebActivity, or loads saved HTML when offline. Most state is static and shared with the
 * web activity, so putValue and setSurveyReady need an instance to have been constructed first.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SurveyManager2 {
	/**
	 * Opened in the constructor and static, so each new instance replaces it for every caller. It
	 * holds isIPLocation, save_user_details_flag, isSurveyReady, last_fetch_request_timestamp and
	 * the other flags read across this class.
	 */
	static SharedPreferences prefs;

    String locationName = "defaultLocation";
    public static Map<String, String> values;
    /**
     * Private app directory named "location_" plus locationName, created in the constructor. Any
     * exception there is ignored, and this field then keeps its previous value.
     */
    public static File locationDir;
    public static boolean sdkEnabled;
    /**
     * Set when fetchSurveyDetails runs before a location is saved. The LocationCallback then
     * repeats the fetch with the saved surveyId and extra.
     */
    boolean pendingFetch = false;
    /**
     * 0 selects the default online survey. A nonzero id skips the daily ready check, marks the
     * request as a manual fetch and allows the offline HTML fallback.
     */
    static int surveyId = 0;

    static JaldevelListener listener = null;

    /**
     * extra is the caller's extra_param from the latest fetch, passed back in every listener
     * callback.
     */
    public static String extra = "", sanityError;
    public static boolean autoFetch = true;

    int requestCount = 0;

    Context context;
    public static LocationCallback loc = null;
    /**
     * The WebView holding either the location page or a survey. It is also stored in
     * JaldevelWebActivity.webView.
     */
    public static WebView myWebView;

    /**
     * True from Jaldevel.showSurvey until the survey screen closes; Jaldevel.destroy does nothing
     * meanwhile.
     */
    static boolean surveyOpen = false;
    /** Code of the last failure to show a survey, passed to jaldevelSurveyFetchFailed as its extra. */
    static String lastErrorCode = "";
    /** An offline survey (surveyId != 0) has handed its responses for upload. */
    static boolean responseSubmitted = false;
    /** The survey screen is open. */
    static boolean surveyActive = false;

    /**
     * values is created in the constructor, so this throws until a SurveyManager2 has been constructed.
     */
    public static void putValue(String k,String v){
    	values.put(k, v);
    }
    
    /**
     * Returns true only when the stored value equals "true", ignoring case. A missing key or an
     * unset map raises an exception, which the catch turns into false.
     */
    public static boolean getBooleanValue(String k){
    	boolean toReturn = false;
    	try {
    		toReturn = values.get(k).equalsIgnoreCase("true");
    	} catch (Exception e) {}
    	return toReturn;
    }
    
    public SurveyManager2(Context c, JaldevelListener l) {
        super();

        listener = l;


        prefs = c.getSharedPreferences(
                "com.survey.one.library.shared.preference",
                Context.MODE_PRIVATE);

        values = new HashMap<String, String>();

        // Receives the location p. It does nothing once isIPLocation is "1", so the location is
        // saved only once. It first sends user details if they are still unsaved, then stores the
        // flag and the location, then replays a fetch held by pendingFetch.
        loc = new LocationCallback() {

            @Override
            public void onLocationReceived(String p) {
            	if (!prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
            		if(!prefs.getString("save_user_details_flag", "").equalsIgnoreCase("1"))
	                    saveUserDetails();

	                // update isIPLocation flag & ip location in preference
	                SharedPreferences.Editor edit2 = prefs.edit();
	                edit2.putString("isIPLocation", "1");
	                edit2.putString("IPlocation", p);
	                edit2.commit();

	                if (pendingFetch) {
	                    fetchSurveyDetails(context, listener, surveyId, extra);
	                }
				}
            }
        };

        this.context = c;

        try {

            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            locationDir = cw.getDir("location_" + locationName, Context.MODE_PRIVATE);

            locationDir.mkdirs();
        } catch (Exception e) {

        }


        Map<String, String> params = new HashMap<String, String>();

        PostRequestTask requestTask = new PostRequestTask(){

            @Override
            public void onResponse(String response) {

                // The enkey array needs at least 11 entries, since indices up to 10 are read
                // below.
                ArrayList<String> encKey = new ArrayList<String>();
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    JSONArray encKeyArray = responseJSON.getJSONArray("enkey");

                    for(int i=0;i<encKeyArray.length();i++) {

                        // Entries 2 and 7 are raised by one and entry 4 is lowered by one, then
                        // padded back to two digits. For example, "09" at index 2 becomes "10",
                        // and "10" at index 4 becomes "09". All other entries are kept as text.
                        if(i==2){
                            int val = Integer.parseInt(encKeyArray.getString(i))+1;
                            encKey.add(String.format("%02d", val));
                        } else if(i==4){
                            int val = Integer.parseInt(encKeyArray.getString(i))-1;
                            encKey.add(String.format("%02d",val));
                        } else if(i==7){
                            int val = Integer.parseInt(encKeyArray.getString(i))+1;
                            encKey.add(String.format("%02d",val));
                        } else {
                            encKey.add(encKeyArray.getString(i));
                        }
                    }

                    // The key joins eight adjusted entries in the order 6, 1, 2, 4, 3, 7, 0, 5.
                    // Entries 8 to 10 are joined and parsed as the key's timestamp, so together
                    // they must form a decimal long.
                    String encryptionKey = encKey.get(6)+encKey.get(1)+encKey.get(2)+encKey.get(4)+encKey.get(3)+encKey.get(7)+encKey.get(0)+encKey.get(5);
                    long timestamp = Long.parseLong(encKey.get(8)+encKey.get(9)+encKey.get(10));

                    // save timestamp & encryption key in shared pref
                    EncryptionKeyManager.storeEncryptionKey(context, "543", timestamp , encryptionKey);

                    // With no saved location, this loads the location page in a new WebView
                    // registered with JaldevelWebActivity. Otherwise it only sends user details if
                    // they are still unsaved.
                    if(!prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
                        myWebView = new WebView(context.getApplicationContext());
                        RelativeLayout.LayoutParams webPageRL = new
                                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        myWebView.setLayoutParams(webPageRL);

                        JaldevelWebActivity.jsBridge = new ActivityHolder(context);
                        JaldevelWebActivity.webView = myWebView;
                        JaldevelWebActivity.initWebView();

                        // Load the Location Data
                        myWebView.loadUrl("file:///android_asset/location.html?" + ApiConfig.locationQuery);
                    } else {

                        if(!prefs.getString("save_user_details_flag", "").equalsIgnoreCase("1"))
                            saveUserDetails();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        // params is empty, so the key request carries no fields.
        requestTask.params = params;

        // The key request runs when EncryptionKeyManager reports the stored key should be
        // refreshed, or while no location is stored, so the location page gets loaded.
        if (EncryptionKeyManager.isKeyExpired(context) || !prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.locationUrl);
        }
    }



    /**
     * Drops the callback, detaches myWebView from any parent before destroying it, then releases
     * the bridge and destroys the activity's WebView. Each step is skipped when its field is
     * already null.
     */
    public static void cleanup() {
        loc = null;

        if(myWebView != null) {
            ViewParent p = myWebView.getParent();
            if (p != null) {
                ViewGroup mp = (ViewGroup) p;
                mp.removeView(myWebView);
            }
            myWebView.destroy();
            myWebView = null;
        }

        if (JaldevelWebActivity.jsBridge != null) {
            (JaldevelWebActivity.jsBridge).release();
            JaldevelWebActivity.jsBridge = null;
        }
        if (JaldevelWebActivity.webView != null) {
            JaldevelWebActivity.webView.destroy();
            JaldevelWebActivity.webView = null;
        }
    }

    /**
     * The context, listener, id and extra are stored before the location check, so a held fetch
     * can be replayed with the same arguments.
     */
    public void fetchSurveyDetails(Context context, JaldevelListener l, int sID, String e) {

        this.context = context;
        listener = l;
        this.extra = e;
        this.surveyId = sID;

        if(!prefs.getString("isIPLocation", "").equalsIgnoreCase("1")){
            pendingFetch = true;
            return;
        }

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

        String reportDate = simpleDateFormat.format(calendar.getTime());
        if (sID == 0) {
            // For the default survey, a fetch more than 86400000 ms (one day) after the last one
            // clears the ready flag. If the flag is still "true", the call ends with
            // jaldevelSurveyFetchFailed carrying sanityError.
            if (Long.parseLong(calendar.getTimeInMillis() + "") > Long.parseLong(prefs.getString("last_fetch_request_timestamp", "0")) + 86400000) {
                setSurveyReady("false");
            }

            if (prefs.getString("isSurveyReady", "").equalsIgnoreCase("true")) {

                if (listener != null)
                    l.jaldevelSurveyFetchFailed(sanityError, extra);
                return;
            }
        }

        // a minimum 10 seconds delay is required between 2 request to fetch survey
        // details
        if (Long.parseLong(calendar.getTimeInMillis() + "") > Long.parseLong(prefs.getString("last_fetch_request_timestamp", "0")) + 10000) {

            // The timestamp is saved before the extra is validated. A rejected request therefore
            // still restarts both the 10-second and the one-day windows.
            SharedPreferences.Editor edit2 = prefs.edit();
            edit2.putString("last_fetch_request_timestamp", "" + calendar.getTimeInMillis());
            edit2.commit();

            if (RequestParams.isValidJson(e) || e.equalsIgnoreCase("")) {

                // When the Default value is "true" (set through clearSurveyCache), nothing is
                // fetched and no callback fires.
                if (!getBooleanValue("Default")) {

                    // reset user count @ new day
                    if (!reportDate.equalsIgnoreCase(prefs.getString("last_survey_upload_timestamp", "NOT_SET"))) {

                        // resetting the counter
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("user_counter", 0);
                        edit.commit();
                    }

                    requestCount++;

                    myWebView = new WebView(context.getApplicationContext());
                    RelativeLayout.LayoutParams webPageRL = new
                            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    myWebView.setLayoutParams(webPageRL);

                    JaldevelWebActivity.jsBridge = new ActivityHolder(context);
                    JaldevelWebActivity.webView = myWebView;
                    JaldevelWebActivity.initWebView();

                    Map<String, String> params = new RequestParams().getDefaultParams(context);

                    params.put("purpose", "get-survey-details-sdk");
                    params.put("sdk_version", context.getString(R.string.version));
                    params.put("app_location", "Default");
                    // A survey_id saved in prefs takes precedence over sID.
                    params.put("survey_id", prefs.getString("survey_id", String.valueOf(sID)));
                    params.put("extra_param",e);

                    if(sID != 0) {

                        // add flag to let server know we are doing a manual fetch call
                        params.put("client_app_url", "true");
                    }

                    // clear SURVEY TEST CODE in shared pref
                    SharedPreferences.Editor edit1 = prefs.edit();
                    edit1.putString("survey_test_code", "");
                    edit1.commit();

                    // The serialized fields are encrypted with the key stored from the enkey
                    // response, falling back to "NOT_SET" when none is stored. The result is then
                    // URL-encoded as the single form field q.
                    String encParam = RequestSigner.encrypt(RequestParams.serialize(params), EncryptionKeyManager.getEncryptionKey(context, "543", "NOT_SET"));

                    String data = null;

                    try {
                        data = "q=" + URLEncoder.encode(encParam, "UTF-8");
                    } catch(UnsupportedEncodingException ee){
                        // since UTF-8 should always be present as encoding.
                    }

                    JaldevelWebActivity.appContext = context;

                    // The default survey is always posted. A specific survey is posted when
                    // online; when offline it uses HTML saved under its id and fails if none was
                    // saved.
                    if (sID == 0) {
                        myWebView.postUrl(ApiConfig.surveyUrl, data.getBytes());
                    } else {

                        // check whether internet is available or not
                        ConnectivityChecker cc = new ConnectivityChecker(context);
                        if (cc.isOnline()) {

                            myWebView.postUrl(ApiConfig.surveyUrl, data.getBytes());
                        } else {

                            // offline case now
                            // check html code is available or not
                            if (EncryptionKeyManager.getPreference(context, sID + "", "").equalsIgnoreCase("")) {
                                if (listener != null)
                                    l.jaldevelSurveyFetchFailed("JALDEVEL :: Request cancelled.You are offline so Please download survey first.", extra);
                                return;
                            } else {
                                // at offline time... load html data directly from shared pref
                                String htmlCode = EncryptionKeyManager.getPreference(context, sID + "", "");
                                myWebView.loadDataWithBaseURL("", htmlCode, "text/html", "utf-8", "");
                            }
                        }
                    }

                    // Reached after a post or an offline load, but not after the offline failure,
                    // which returns early.
                    if (listener != null)
                        l.jaldevelSurveyFetchStarted(extra);
                }
            } else {

                if (listener != null)
                    l.jaldevelSurveyFetchFailed("JALDEVEL :: Extra Parameter should be blank or valid json object", extra);
            }
        } else {

            if(listener != null)
                l.jaldevelSurveyFetchFailed("JALDEVEL :: Request cancelled. Flood detected. Please wait for 10 seconds before making a new request", extra);
        }
    }

    /**
     * Posts the default fields, encrypted into one q field, to saveUserDetailsUrl. The saved flag
     * is set only when responseId is "0", so a failed save is sent again at the next location or
     * key response.
     */
    protected void saveUserDetails() {



        final PostRequestTask postTaskSaveUserParam = new PostRequestTask() {

            @Override
            public void onResponse(String response) {

                // mark user details as saved
                if (isResponseSuccess(response)) {
                    SharedPreferences.Editor edit2 = prefs.edit();
                    edit2.putString("save_user_details_flag", "1");
                    edit2.commit();
                }
            }
        };

        Map<String, String> params = new RequestParams().getDefaultParams(context);

        params.put("purpose", "save-user-details");
        params.put("sdk_version", context.getString(R.string.version));

        // clear survey test code
        SharedPreferences.Editor edit1 = prefs.edit();
        edit1.putString("survey_test_code", "");
        edit1.commit();

        String q = RequestSigner.encrypt(RequestParams.serialize(params), EncryptionKeyManager.getEncryptionKey(context, "543", "NOT_SET"));

        // The plain fields are removed so that only the encrypted q is sent.
        params.clear();
        params.put("q", q);

        postTaskSaveUserParam.params = params;
        postTaskSaveUserParam.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.saveUserDetailsUrl);
    }

    /**
     * Test mode ("true"/"false") is sent with every request as test_mode.
     */
    static void setTestMode(String mode) {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("test_mode", mode);
            edit.commit();
        }
    }

    /**
     * A fetched survey of this tag is waiting in the survey WebView.
     */
    static boolean isSurveyAvailable(String tag) {
        // Both the tag's value "true" and an existing survey WebView are required.
        return getBooleanValue(tag) && JaldevelWebActivity.webView != null;
    }

    static void storeSetting(String k, String v) {
        if (values != null) {
            putValue(k, v);
        }
    }

    /**
     * Marks the survey of this tag as available ("true") or not; for "Default" the ready pref
     * follows, so a cleared survey no longer blocks the next fetch.
     */
    static void clearSurveyCache(String tag, String value) {
        // The map is only written when values exists, so before construction this changes nothing
        // in the map.
        storeSetting(tag, value);
        if ("Default".equals(tag) && prefs != null) {
            setSurveyReady(value);
        }
    }

    /**
     * The survey screen closed: nothing is open or ready any more, and the next fetch is online.
     */
    static void clearSurvey() {
        // Resetting surveyId to 0 makes the next fetch use the default online path.
        surveyOpen = false;
        responseSubmitted = false;
        surveyId = 0;
        if (prefs != null) {
            setSurveyReady("false");
        }
    }

    /**
     * mode is passed through as the survey id.
     */
    void fetch(Context c, JaldevelListener l, int mode, String extraParam) {
        // A ready survey lives only in this process's WebView, so a ready pref left by an
        // earlier process must not block the fetch for a day.
        if (!isSurveyAvailable("Default") && prefs != null) {
            setSurveyReady("false");
        }
        fetchSurveyDetails(c, l, mode, extraParam);
    }

    /**
     * Fails with code 120 when no survey WebView exists. Otherwise it marks the screen active and
     * starts JaldevelWebActivity from the given activity.
     */
    void showSurveyAvailableSurvey(Activity activity, JaldevelListener l) {
        listener = l;
        if (JaldevelWebActivity.webView == null) {
            lastErrorCode = "120";
            surveyOpen = false;
            if (l != null)
                l.jaldevelSurveyFetchFailed("JALDEVEL :: No survey loaded. error Code :: 120", lastErrorCode);
            return;
        }
        surveyActive = true;
        activity.startActivity(new Intent(activity, JaldevelWebActivity.class));
    }

    /**
     * pendingFetch is cleared before cleanup, so a location received afterwards does not replay a
     * fetch.
     */
    void release() {
        pendingFetch = false;
        listener = null;
        cleanup();
    }

    /**
     * Uses prefs directly; the callers in this class that run without an instance check prefs for
     * null first.
     */
    public static void setSurveyReady(String status){
        SharedPreferences.Editor edit2 = prefs.edit();
        edit2.putString("isSurveyReady", status);
        edit2.commit();
    }

    /**
     * Success means valid JSON whose responseId string is "0". A parse error or a missing field
     * yields false.
     */
    private static boolean isResponseSuccess(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.getString("responseId").equals("0"))
                return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
