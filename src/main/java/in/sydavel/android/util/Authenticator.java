package in.sydavel.android.util;

import android.content.Context;

import com.android.volley.AuthFailureError;

import in.sydavel.android.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs one app-API request. The caller gives the endpoint (which may already carry a query),
 * the GET parameters and the exact body Volley sends; getUri() is the URL to request and
 * getVolleyHttpHeaders() the headers that carry the signature:
 * <pre>
 * X-Sydavel-Timestamp: epoch seconds when the headers are made
 * X-Sydavel-Uid:       the installation id, when there is one yet
 * X-Sydavel-Signature: hex HMAC-SHA256 over
 *                      timestamp + "\n" + uid + "\n" + path + "?" + sortedQuery + "\n" + body
 * </pre>
 * sortedQuery is the URL's raw query split on "&", empty pieces dropped, sorted, joined with "&".
 * The key is the API client key from the setting "sydavel.api.secret" (DEV_CLIENT_KEY when
 * unset; the production key is not in the source).
 */
public class Authenticator {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "Authenticator";

    public static final String HEADER_TIMESTAMP = "X-Sydavel-Timestamp";
    public static final String HEADER_UID = "X-Sydavel-Uid";
    public static final String HEADER_SIGNATURE = "X-Sydavel-Signature";

    /** Client key used when "sydavel.api.secret" is not set (development and tests only). */
    public static final String DEV_CLIENT_KEY = "sydavel-dev-client-key";

    private final String endpoint;
    private final StringBuilder addedQuery = new StringBuilder();
    private String body = "";

    public Authenticator(String endpointOrUrl) {
        this.endpoint = endpointOrUrl;
    }

    /** Adds a query parameter (URL-encoded here). A null value is left out. */
    public void addParameter(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        if (addedQuery.length() > 0) {
            addedQuery.append('&');
        }
        addedQuery.append(encode(name)).append('=').append(encode(value));
    }

    /** The body as Volley sends it (JSONObject.toString()); null means no body. */
    public void setBody(String json) {
        this.body = json == null ? "" : json;
    }

    /** The endpoint with the added parameters appended to its query. */
    public String getUri() {
        if (addedQuery.length() == 0) {
            return endpoint;
        }
        String url = endpoint;
        int hash = url.indexOf('#');
        String fragment = "";
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        if (url.indexOf('?') < 0) {
            url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            url += "&";
        }
        return url + addedQuery + fragment;
    }

    /** Signature headers, made fresh on each call (Volley calls this again on a retry). */
    public Map<String, String> getVolleyHttpHeaders() throws AuthFailureError {
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        String uid = currentUid();
        String signature;
        try {
            signature = sign(secret(), canonical(ts, uid, getUri(), body));
        } catch (GeneralSecurityException e) {
            throw new AuthFailureError("Cannot sign request", e);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_TIMESTAMP, ts);
        if (!uid.isEmpty()) {
            headers.put(HEADER_UID, uid);
        }
        headers.put(HEADER_SIGNATURE, signature);
        return headers;
    }

    /** The string that is signed: see the class comment. */
    static String canonical(String ts, String uid, String url, String body) {
        String rest = url;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            int slash = rest.indexOf('/', scheme + 3);
            int question = rest.indexOf('?', scheme + 3);
            int start = slash >= 0 && (question < 0 || slash < question) ? slash : question;
            rest = start >= 0 ? rest.substring(start) : "";
        }
        String path = rest;
        String query = "";
        int question = rest.indexOf('?');
        if (question >= 0) {
            path = rest.substring(0, question);
            query = rest.substring(question + 1);
        }
        if (path.isEmpty()) {
            path = "/";
        }
        List<String> pieces = new ArrayList<>();
        for (String piece : query.split("&")) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        Collections.sort(pieces);
        return ts + "\n" + uid + "\n" + path + "?" + join(pieces) + "\n" + body;
    }

    private static String join(List<String> pieces) {
        StringBuilder sb = new StringBuilder();
        for (String piece : pieces) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(piece);
        }
        return sb.toString();
    }

    private static String sign(String key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String secret() {
        String key = System.getProperty("sydavel.api.secret");
        return key == null || key.isEmpty() ? DEV_CLIENT_KEY : key;
    }

    /** The installation id, or "" before the init call has given one. */
    private static String currentUid() {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return "";
        }
        String uid = Installation.id(context);
        return uid == null ? "" : uid;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
