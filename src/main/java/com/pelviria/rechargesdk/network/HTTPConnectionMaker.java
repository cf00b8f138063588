package com.pelviria.rechargesdk.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Plain GET requests to the recharge service. The answer is handed back as an HttpResponse whose
 * entity streams the body, so callers read it with getResult(response.getEntity().getContent()).
 */
public class HTTPConnectionMaker {

    private static final String LOG_TAG = HTTPConnectionMaker.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Sends a GET to url. Returns the response with its status and body (an error status keeps
     * the error body), or null when the server cannot be reached or the URL is malformed.
     */
    public HttpResponse doGetRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json, */*");
            connection.setUseCaches(false);

            int status = connection.getResponseCode();
            if (DEBUG) Log.d(LOG_TAG, "GET " + status);
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String reason = connection.getResponseMessage();

            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    reason == null ? "" : reason);
            BasicHttpEntity entity = new BasicHttpEntity();
            // An error status may come without a body; an empty stream keeps getContent() usable.
            entity.setContent(body != null ? body : new java.io.ByteArrayInputStream(new byte[0]));
            entity.setContentLength(connection.getContentLength());
            if (connection.getContentType() != null) {
                entity.setContentType(connection.getContentType());
            }
            response.setEntity(entity);
            return response;
        } catch (IOException | RuntimeException e) {
            Log.i(LOG_TAG, "doGetRequest failed: " + e);
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it. Returns null for a null stream;
     * on a read error, the text read so far.
     */
    public String getResult(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.i(LOG_TAG, "getResult: " + e);
        }
        return sb.toString();
    }
}
