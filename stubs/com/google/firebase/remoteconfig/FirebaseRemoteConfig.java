/* Stand-in for Firebase Remote Config: fetch() reads the "server" values from a local JSON file (system property firebase.remoteconfig.file,
   else classpath resource /firebase-remote-config.json, else stubs/firebase-remote-config.json; none means an empty config) and
   activateFetched() lays them over the defaults. The file is a flat {"key": value} object or a template {"parameters": {key: {"defaultValue": {"value": v}}}}.
   A value may name a setting as ${system.property}; its value is put in its place.
   Its section "encrypt" holds plain values that the server keeps encrypted: at load each is encrypted as the app's CryptoUtil.decrypt
   expects (DESede/CBC/PKCS5Padding, key = md5 of the system property sydavel.native.key extended to 24 bytes, zero IV, then Base64),
   with the key the libnative-lib stand-in returns. An array of strings there is a table of lines; any other JSON value is its text. */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    private static final String DEFAULT_NAMESPACE = "configns:firebase";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private boolean fetchedActivated;
    private long fetchTime = -1;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /**
     * The settings are only stored and handed back by getInfo(); developer mode changes nothing in
     * fetch(), unlike Firebase, where it relaxes fetch throttling.
     */
    public synchronized void setConfigSettings(@NonNull FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(@Nullable Map<String, Object> values) {
        defaults.clear();
        if (values == null) return;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v != null) defaults.put(e.getKey(), v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v));
        }
    }

    @NonNull
    public Task<Void> fetch() {
        return fetch(12 * 60 * 60L);
    }

    /** Re-reads the file unless the last fetched values are younger than cacheExpirationSeconds; completes on the main looper. */
    @NonNull
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Exception error = null;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // The file is reread only when nothing was fetched yet or the cache time has passed
            // (43200 s for fetch()); this stub never reports LAST_FETCH_STATUS_THROTTLED, unlike
            // Firebase.
            if (fetched == null || now - fetchTime >= cacheExpirationSeconds * 1000L) {
                try {
                    fetched = readServerValues();
                    fetchedActivated = false;
                    fetchTime = now;
                    lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                } catch (Exception e) {
                    lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    error = new Exception("Remote config fetch failed: " + e.getMessage(), e);
                }
            }
        }
        final Exception failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) source.setException(failure);
            else source.setResult(null);
        });
        return source.getTask();
    }

    /** Returns false when nothing was fetched or the fetched values are already active. */
    public synchronized boolean activateFetched() {
        if (fetched == null || fetchedActivated) return false;
        active = new HashMap<>(fetched);
        fetchedActivated = true;
        return true;
    }

    @NonNull
    public synchronized String getString(@NonNull String key) {
        String v = active.get(key);
        if (v == null) v = defaults.get(key);
        return v != null ? v : DEFAULT_VALUE_FOR_STRING;
    }

    /** Only the default namespace holds values; any other namespace yields the empty string. */
    @NonNull
    public String getString(@NonNull String key, @Nullable String namespace) {
        return namespace == null || DEFAULT_NAMESPACE.equals(namespace) ? getString(key) : DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(@NonNull String key) {
        for (String v : new String[]{active.get(key), defaults.get(key)}) {
            if (v == null) continue;
            if (TRUE.matcher(v).matches()) return true;
            if (FALSE.matcher(v).matches()) return false;
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public synchronized long getLong(@NonNull String key) {
        for (String v : new String[]{active.get(key), defaults.get(key)}) {
            if (v == null) continue;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }

    public synchronized double getDouble(@NonNull String key) {
        for (String v : new String[]{active.get(key), defaults.get(key)}) {
            if (v == null) continue;
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_VALUE_FOR_DOUBLE;
    }

    @NonNull
    public synchronized Set<String> getKeysByPrefix(@Nullable String prefix) {
        Set<String> keys = new TreeSet<>();
        String p = prefix == null ? "" : prefix;
        for (String k : active.keySet()) if (k.startsWith(p)) keys.add(k);
        for (String k : defaults.keySet()) if (k.startsWith(p)) keys.add(k);
        return keys;
    }

    @NonNull
    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final long time = fetchTime;
        final int status = lastFetchStatus;
        final FirebaseRemoteConfigSettings s = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return time;
            }

            @Override
            public int getLastFetchStatus() {
                return status;
            }

            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return s;
            }
        };
    }

    private static Map<String, String> readServerValues() throws IOException, org.json.JSONException {
        Map<String, String> values = new HashMap<>();
        String text = readFile();
        if (text == null) return values;
        JSONObject json = new JSONObject(text);
        // The "encrypt" section is removed before the template check, so a template may still
        // carry it; its values skip the ${...} substitution, and a plain key with the same name
        // later overwrites them.
        JSONObject encrypt = (JSONObject) json.remove("encrypt");
        if (encrypt != null) {
            for (Iterator<String> it = encrypt.keys(); it.hasNext(); ) {
                String key = it.next();
                values.put(key, encrypt(plainText(encrypt.get(key))));
            }
        }
        JSONObject params = json.optJSONObject("parameters");
        // A template is recognised only when "parameters" is the sole key left; e.g.
        // {"parameters": {...}, "x": 1} is read as flat values, with "parameters" itself stored as
        // its JSON text.
        boolean template = json.length() == 1 && params != null;
        JSONObject source = template ? params : json;
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = source.get(key);
            if (template) {
                JSONObject dv = ((JSONObject) v).optJSONObject("defaultValue");
                // A parameter with no defaultValue, or no value inside it, is skipped; a parameter
                // that is not a JSON object makes the whole fetch fail.
                if (dv == null || !dv.has("value")) continue;
                v = dv.get("value");
            }
            if (v != JSONObject.NULL) values.put(key, settings(String.valueOf(v)));
        }
        return values;
    }

    /** Puts the value of each system property named as ${name} into a value (e.g. a stand-in server's URL). */
    private static String settings(String value) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        return m.appendTail(out).toString();
    }

    private static String plainText(Object value) throws org.json.JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (!(array.get(i) instanceof String)) return array.toString();
                lines.append(i > 0 ? "\n" : "").append(array.getString(i));
            }
            return lines.toString();
        }
        return String.valueOf(value);
    }

    /** The inverse of the app's CryptoUtil.decrypt, with the same key text. */
    private static String encrypt(String plain) throws IOException {
        try {
            String keyText = System.getProperty("sydavel.native.key", "");
            byte[] digest = MessageDigest.getInstance("md5").digest(keyText.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = Arrays.copyOf(digest, 24);
            // Copies digest bytes 0-7 into 16-23, so the 24-byte DESede key is K1 K2 K1 built from
            // the 16-byte md5.
            System.arraycopy(keyBytes, 0, keyBytes, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"), new IvParameterSpec(new byte[8]));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("can't encrypt: " + e, e);
        }
    }

    private static String readFile() throws IOException {
        String path = System.getProperty("firebase.remoteconfig.file");
        InputStream in = null;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = FirebaseRemoteConfig.class.getResourceAsStream("/firebase-remote-config.json");
            File local = new File("stubs/firebase-remote-config.json");
            // The classpath resource wins over the working-directory file; a set property naming a
            // missing file throws, so fetch() fails instead of giving an empty config.
            if (in == null && local.isFile()) in = new FileInputStream(local);
        }
        if (in == null) return null;
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
