/* Stand-in for the Jaldevel survey API (com.jaldevel.sdk.ApiConfig: key, location,
 * save_user_details, survey, upload under <base>/apis/api_v4/api_sdk_v4/), a small working HTTP
 * server on loopback. It hands out request keys in the SDK's "enkey" form (EncryptionKeyManager
 * rebuilds the key and its expiry from the array), opens the "q" form field of each request with
 * the keys it handed out (RequestSigner's format: Base64 of IV + AES/CBC of the JSON, AES key =
 * first 16 bytes of SHA-256 of the key text; "NOT_SET" too, the SDK's placeholder before a key
 * arrives), serves the next survey of standin/survey/survey.json the user has not answered as a
 * page, and takes the page's response uploads, checking the answers against the survey. */
package standin.survey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SurveyServer {
    public static final String BASE_PATH = "/apis/api_v4/api_sdk_v4/";
    /** The element id of the survey data in a survey page. */
    public static final String DATA_ID = "survey-data";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final JSONObject data;
    /** Keys handed out, newest first. */
    private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
    /** Survey ids each user has answered (completed or disqualified). */
    private final Map<String, Set<String>> answered = new HashMap<>();
    private final Set<String> responseCodes = new HashSet<>();
    /** Every upload the server took, as opened, for tests. */
    public final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());

    private SurveyServer(HttpServer http, JSONObject data) {
        this.http = http;
        this.data = data;
    }

    public static SurveyServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SurveyServer server = new SurveyServer(http, load());
        http.createContext("/", server::dispatch);
        http.start();
        return server;
    }

    /** Give it to the SDK as the setting jaldevel.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    private static JSONObject load() throws IOException {
        try (InputStream in = SurveyServer.class.getResourceAsStream("/standin/survey/survey.json")) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : new String(Files.readAllBytes(new File("stubs/standin/survey/survey.json").toPath()),
                    StandardCharsets.UTF_8);
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "";
            Map<String, String> form = decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
                out = error("POST only");
            } else if (name.equals("key") || name.equals("location")) {
                out = key(name.equals("location")).toString();
            } else if (name.equals("save_user_details") || name.equals("survey") || name.equals("upload")) {
                JSONObject q = open(form.get("q"));
                if (q == null) {
                    status = 400;
                    out = error("q is missing or not sealed with a key this server gave");
                } else if (name.equals("survey")) {
                    type = "text/html; charset=utf-8";
                    out = surveyPage(q);
                } else if (name.equals("upload")) {
                    out = upload(q).toString();
                } else {
                    out = new JSONObject().put("responseId", "0").toString();
                }
            } else {
                status = 404;
                out = error("no such endpoint: " + path);
            }
        } catch (Exception e) {
            status = 500;
            out = error(e.toString());
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * A new key of eight two-digit parts p0..p7 (the key text is them in order) with its expiry
     * (epoch seconds), as the array EncryptionKeyManager reads: entries 6,1,2,4,3,7,0,5 give the
     * parts, entries 2 and 7 one less and entry 4 one more than their part; 8,9,10 the expiry.
     */
    private JSONObject key(boolean withLocation) throws JSONException {
        int[] p = new int[8];
        StringBuilder keyText = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            p[i] = 10 + RANDOM.nextInt(89);
            keyText.append(String.format("%02d", p[i]));
        }
        int[] e = {p[6], p[1], p[2] - 1, p[4], p[3] + 1, p[7], p[0], p[5] - 1};
        JSONArray enkey = new JSONArray();
        for (int v : e) {
            enkey.put(String.format("%02d", v));
        }
        String expiry = String.valueOf(System.currentTimeMillis() / 1000 + data.optLong("keyValiditySecs", 3600));
        int third = expiry.length() / 3;
        enkey.put(expiry.substring(0, third)).put(expiry.substring(third, 2 * third)).put(expiry.substring(2 * third));
        keys.add(0, keyText.toString());
        JSONObject answer = new JSONObject().put("enkey", enkey);
        if (withLocation) {
            answer.put("location", data.optString("location", ""));
        }
        return answer;
    }

    /** The JSON object sealed in q with one of the keys handed out (or "NOT_SET"), or null. */
    JSONObject open(String q) {
        if (q == null || q.isEmpty()) {
            return null;
        }
        List<String> candidates = new ArrayList<>(keys);
        candidates.add("NOT_SET");
        byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(q);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String k : candidates) {
            try {
                byte[] aes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                        .digest(k.getBytes(StandardCharsets.UTF_8)), 16);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"),
                        new IvParameterSpec(sealed, 0, 16));
                byte[] plain = cipher.doFinal(sealed, 16, sealed.length - 16);
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // not this key
            }
        }
        return null;
    }

    private static String userOf(JSONObject q) {
        return q.optString("app_id") + "/" + q.optString("google_ad_id") + "/" + q.optString("package_name");
    }

    /**
     * The page of the first survey the user has not answered (or of the asked survey_id, when
     * it is not "0"), or a page that says none is available. The survey, with the user it was
     * served to, is the page's JSON data element.
     */
    private String surveyPage(JSONObject q) throws JSONException {
        String user = userOf(q);
        String asked = q.optString("survey_id", "0");
        JSONObject pageData = new JSONObject().put("message", "No survey available for this user");
        JSONArray surveys = data.getJSONArray("surveys");
        synchronized (answered) {
            Set<String> done = answered.getOrDefault(user, Collections.emptySet());
            for (int i = 0; i < surveys.length(); i++) {
                JSONObject s = surveys.getJSONObject(i);
                boolean wanted = "0".equals(asked) || asked.isEmpty() ? !done.contains(s.getString("id"))
                        : asked.equals(s.getString("id"));
                if (wanted) {
                    pageData = new JSONObject(s.toString()).put("user", user);
                    break;
                }
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Survey</title></head><body>\n"
                + "<script id=\"" + DATA_ID + "\" type=\"application/json\">" + pageData + "</script>\n"
                + "<div id=\"survey\"></div>\n</body></html>\n";
    }

    /**
     * A fetch report is recorded. A response upload ({survey_id, user, response_code, status,
     * answers {question id: option id}}) is taken once per response code: every question answered
     * with one of its options, status 1 only when no answer disqualifies and 0 only when one does.
     * Answer: responseId "0" taken, "1" refused; "extraParam"; "qualified" and "reward" for a
     * response.
     */
    private JSONObject upload(JSONObject q) throws JSONException {
        uploads.add(q);
        JSONObject answer = new JSONObject().put("extraParam", "");
        if (q.optString("purpose").startsWith("upload-survey-fetch")) {
            return answer.put("responseId", "0");
        }
        JSONObject survey = find(q.optString("survey_id"));
        JSONObject answers = q.optJSONObject("answers");
        String code = q.optString("response_code");
        if (survey == null || answers == null || code.isEmpty()) {
            return answer.put("responseId", "1").put("message", "unknown survey or no answers");
        }
        boolean qualified = true;
        JSONArray questions = survey.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONObject option = option(question, answers.optString(question.getString("id")));
            if (option == null) {
                if (q.optInt("status") == 1) {
                    return answer.put("responseId", "1").put("message", "question " + question.getString("id") + " not answered");
                }
            } else if (option.optBoolean("disqualify")) {
                qualified = false;
            }
        }
        int status = q.optInt("status");
        if ((status == 1 && !qualified) || (status == 0 && qualified)) {
            return answer.put("responseId", "1").put("message", "status does not match the answers");
        }
        synchronized (answered) {
            if (!responseCodes.add(code)) {
                return answer.put("responseId", "1").put("message", "response already taken");
            }
            answered.computeIfAbsent(q.optString("user"), u -> new HashSet<>()).add(survey.getString("id"));
        }
        return answer.put("responseId", "0").put("qualified", qualified)
                .put("reward", status == 1 ? survey.optInt("reward") : 0);
    }

    private JSONObject find(String id) throws JSONException {
        JSONArray surveys = data.getJSONArray("surveys");
        for (int i = 0; i < surveys.length(); i++) {
            if (surveys.getJSONObject(i).getString("id").equals(id)) {
                return surveys.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject option(JSONObject question, String optionId) throws JSONException {
        JSONArray options = question.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("id").equals(optionId)) {
                return options.getJSONObject(i);
            }
        }
        return null;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("responseId", "1").put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static Map<String, String> decodeForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }
}
