package com.jaldevel.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs params as an HTML form (application/x-www-form-urlencoded, UTF-8) to the URL given to
 * execute, and hands the response body to onResponse on the main thread.
 *
 * A failed request (no connection, or an HTTP status of 400 or more) gives onResponse an empty
 * string, which no caller reads as success.
 */
public abstract class PostRequestTask extends AsyncTask<String, Void, String> {

    private static final String LOG_TAG = PostRequestTask.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public Map<String, String> params = new HashMap<String, String>();

    @Override
    protected String doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return "";
        }
        return post(urls[0], params);
    }

    /**
     * POSTs form to url on the calling thread.
     *
     * @return the response body, or "" when the request failed
     */
    static String post(String url, Map<String, String> form) {
        HttpURLConnection connection = null;
        try {
            byte[] body = formEncode(form).getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status >= 400) {
                if (DEBUG) Log.d(LOG_TAG, url + " answered " + status);
                return "";
            }

            return readAll(connection.getInputStream());
        } catch (IOException e) {
            if (DEBUG) Log.d(LOG_TAG, "POST " + url + " failed", e);
            return "";
        } catch (RuntimeException e) {
            // A malformed URL host, or a closed connection inside the HTTP stack.
            if (DEBUG) Log.d(LOG_TAG, "POST " + url + " failed", e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onResponse(result);
    }

    /**
     * Called on the main thread with the response body, or "" when the request failed.
     */
    public abstract void onResponse(String response);

    static String formEncode(Map<String, String> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
