/* Stand-in for the app's API host (AppConstants.ENDPOINT_*): a small working HTTP server on
 * loopback. It checks the signature util.Authenticator puts in the headers (401 when wrong) and
 * answers from the request, an in-memory user store and the data file (see ApiData). Routes live
 * in a table; StartRoutes adds the app-start ones (init, update user, log install). */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    /** Client key when "sydavel.api.secret" is unset; the same default as util.Authenticator. */
    static final String DEV_CLIENT_KEY = "sydavel-dev-client-key";
    /** Largest accepted distance between the request timestamp and the server clock. */
    static final long MAX_SKEW_SECONDS = 600;

    /** What a route does with a call. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request, as a handler sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        /** The X-Sydavel-Uid header, or "". */
        public final String uid;

        Call(String method, String path, Map<String, String> query, Map<String, String> headers,
             String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            String u = headers.get("x-sydavel-uid");
            this.uid = u == null ? "" : u;
        }

        /** The body as a JSON object ({} when empty); a malformed body gives a 400 answer. */
        public JSONObject json() throws JSONException {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        public String param(String name, String fallback) {
            String v = query.get(name);
            return v == null ? fallback : v;
        }
    }

    /** A status and a JSON text. */
    public static class Reply {
        public final int status;
        public final String json;
        final String contentType;
        final byte[] body;

        public Reply(int status, String json) {
            this(status, json, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** A page or file: its bytes with their content type. */
        public Reply(int status, String json, String contentType, byte[] body) {
            this.status = status;
            this.json = json;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ok(JSONObject o) {
            return new Reply(200, o.toString());
        }

        public static Reply error(int status, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "error");
                o.put("error", message);
            } catch (JSONException ignored) {
            }
            return new Reply(status, o.toString());
        }
    }

    private static class Route {
        final boolean signed;
        final Handler handler;

        Route(boolean signed, Handler handler) {
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final ApiData data;
    private final Users users = new Users();

    private ApiServer(HttpServer http, ApiData data) {
        this.http = http;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, ApiData.load());
        StartRoutes.register(server);
        AuthRoutes.register(server);
        DthRoutes.register(server);
        AccessInfoRoutes.register(server);
        PageRoutes.register(server);
        OperatorRoutes.register(server);
        RechargeLogRoutes.register(server);
        RewardRoutes.register(server);
        PlansRoutes.register(server);
        SmsRoutes.register(server);
        http.createContext("/", server::dispatch);
        http.start();
        return server;
    }

    /** e.g. "http://127.0.0.1:41234"; give it to the app as the setting sydavel.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public ApiData data() {
        return data;
    }

    /** What the server remembers about installations (for routes and for tests). */
    public Users users() {
        return users;
    }

    /** Adds a route checked against Authenticator's signature. path is the URL path, e.g. "/v1/init". */
    public void route(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, new Route(true, handler));
    }

    /** Adds a route the app calls without signing (plain GETs and web pages). */
    public void openRoute(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, new Route(false, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod().toUpperCase();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
                }
            }
            Route route = routes.get(method + " " + path);
            if (route == null) {
                reply = hasPath(path) ? Reply.error(405, "method not allowed")
                        : Reply.error(404, "no such endpoint: " + path);
            } else if (route.signed && !verify(headers, path, rawQuery, body)) {
                reply = Reply.error(401, "bad or missing signature");
            } else {
                try {
                    reply = route.handler.handle(
                            new Call(method, path, decodeQuery(rawQuery), headers, body));
                } catch (JSONException | IllegalArgumentException e) {
                    reply = Reply.error(400, String.valueOf(e.getMessage()));
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, e.toString());
        }
        byte[] out = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean hasPath(String path) {
        for (String key : routes.keySet()) {
            if (key.substring(key.indexOf(' ') + 1).equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Recomputes Authenticator's HMAC from the raw request and compares. */
    private boolean verify(Map<String, String> headers, String path, String rawQuery, String body)
            throws Exception {
        String ts = headers.get("x-sydavel-timestamp");
        String sig = headers.get("x-sydavel-signature");
        String uid = headers.get("x-sydavel-uid");
        if (ts == null || sig == null) {
            return false;
        }
        long seconds;
        try {
            seconds = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Math.abs(System.currentTimeMillis() / 1000L - seconds) > MAX_SKEW_SECONDS) {
            return false;
        }
        List<String> pieces = new ArrayList<>();
        for (String piece : rawQuery.split("&")) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        Collections.sort(pieces);
        String canonical = ts + "\n" + (uid == null ? "" : uid) + "\n" + path + "?"
                + String.join("&", pieces) + "\n" + body;
        String expected = hmacHex(secret(), canonical);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                sig.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }

    static String secret() {
        String key = System.getProperty("sydavel.api.secret");
        return key == null || key.isEmpty() ? DEV_CLIENT_KEY : key;
    }

    static String hmacHex(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> decodeQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String piece : rawQuery.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? piece : piece.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(name, value);
        }
        return query;
    }
}
