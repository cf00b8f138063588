/* In-memory users of the API stand-in: one record per installation id (uid), holding the fields
 * the app sent, the detected service/circle, and the install logs. Sign-in codes (OTPs) map to a
 * mobile number once a sign-in route verifies them. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Users {
    private final Map<String, JSONObject> byUid = new HashMap<>();
    private final Map<String, String> mobileByCode = new HashMap<>();

    /** A new installation with a fresh uid. */
    public synchronized JSONObject create() throws JSONException {
        return getOrCreate(UUID.randomUUID().toString());
    }

    /** The record of uid, made (and remembered) when the server has not seen it. */
    public synchronized JSONObject getOrCreate(String uid) throws JSONException {
        JSONObject user = byUid.get(uid);
        if (user == null) {
            user = new JSONObject();
            user.put("uid", uid);
            user.put("created", System.currentTimeMillis());
            user.put("installs", new JSONArray());
            byUid.put(uid, user);
        }
        return user;
    }

    public synchronized JSONObject get(String uid) {
        return byUid.get(uid);
    }

    public synchronized boolean has(String uid) {
        return byUid.containsKey(uid);
    }

    public synchronized int count() {
        return byUid.size();
    }

    /** Copies the fields of from into user, except uid and secret codes; returns their names. */
    public synchronized JSONArray merge(JSONObject user, JSONObject from) throws JSONException {
        JSONArray names = new JSONArray();
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("uid") || key.equals("otp") || key.equals("accountKitAuthCode")) {
                continue;
            }
            user.put(key, from.get(key));
            names.put(key);
        }
        user.put("updated", System.currentTimeMillis());
        return names;
    }

    /** Records that a sign-in code belongs to a verified mobile number. */
    public synchronized void verifyCode(String code, String mobileNumber) {
        mobileByCode.put(code, mobileNumber);
    }

    /** The mobile number a verified code belongs to, or null. */
    public synchronized String mobileForCode(String code) {
        return code == null || code.isEmpty() ? null : mobileByCode.get(code);
    }

    /**
     * A custom sign-in token for the Firebase auth stand-in, shaped as Firebase's are (header, claims
     * with "uid", signature; Base64url, dot-separated): "<header>.<claims>.<hmac of uid>".
     */
    public String firebaseToken(String uid) throws Exception {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("uid", uid).toString();
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes("UTF-8")) + "."
                + b64.encodeToString(claims.getBytes("UTF-8")) + "."
                + ApiServer.hmacHex(ApiServer.secret(), "firebase\n" + uid);
    }
}
