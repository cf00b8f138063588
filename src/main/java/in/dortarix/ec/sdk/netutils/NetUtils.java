/*
 * Sends one form-encoded POST per call over HttpURLConnection and gathers the code, body and
 * headers into a DortarixHttpResponse. The public methods all go through post and differ only in
 * parameters and redirect handling; encode builds the body and read drains the reply. The timeouts
 * are fields, so a change through the setters applies to the next request on the same instance.
 */
package in.dortarix.ec.sdk.netutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends form-encoded POST requests and returns the whole response. postForm leaves redirects to
 * the caller (a 302 is a result there); postUrl follows them.
 */
public class NetUtils {

    /**
     * The values are milliseconds, passed straight to HttpURLConnection, where zero means no
     * timeout.
     */
    private int connectTimeout;
    private int readTimeout;

    public NetUtils(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void setConnectionTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public DortarixHttpResponse postForm(URL url, Map<String, String> params) throws IOException, URISyntaxException {
        return post(url, params, false);
    }

    public DortarixHttpResponse postUrl(URL url) throws IOException, URISyntaxException {
        return post(url, Collections.<String, String>emptyMap(), true);
    }

    public DortarixHttpResponse postUrl(URL url, Map<String, String> params) throws IOException, URISyntaxException {
        return post(url, params, true);
    }

    private DortarixHttpResponse post(URL url, Map<String, String> params, boolean followRedirects)
            throws IOException, URISyntaxException {
        // Rejects URLs that are not valid URIs (e.g. spaces in an id) before connecting.
        url.toURI();
        // The body is encoded before connecting, so its byte length is known for the fixed-length
        // streaming mode set below.
        byte[] body = encode(params).getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            // This sends a Content-Length header and streams without buffering. The bytes written
            // must match body.length exactly.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            // For codes 400 and up, getInputStream would throw, so a 404 is returned as a response
            // carrying the error body. getErrorStream may give null, which read turns into "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String payload = read(in);

            // With CASE_INSENSITIVE_ORDER, "content-type" and "Content-Type" look up the same
            // entry.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (e.getKey() != null) {
                    headers.put(e.getKey(), e.getValue());
                }
            }
            return new DortarixHttpResponse(code, payload, headers);
        } finally {
            // The connection is disconnected even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value drops the whole pair, and '&' goes only between emitted pairs. A map
            // iterating a=1, b=null, c="x y" encodes to "a=1&c=x+y".
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The whole buffer is decoded at once, so a multi-byte UTF-8 character split across
            // two 4096-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
