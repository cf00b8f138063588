/* App-start routes of the API stand-in: init (AppConstants.ENDPOINT_INIT), update user
 * (ENDPOINT_UPDATE_USER) and log install (ENDPOINT_LOG_INSTALL). Answers are computed from the
 * request body, the user store and the data file. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartRoutes {
    public static final String INIT = "/v1/init";
    public static final String UPDATE_USER = "/v1/user/update";
    public static final String LOG_INSTALL = "/v1/log/install";

    static void register(final ApiServer server) {
        server.route("POST", INIT, call -> init(server, call));
        server.route("POST", UPDATE_USER, call -> updateUser(server, call));
        server.route("POST", LOG_INSTALL, call -> logInstall(server, call));
    }

    /** The uid the call names (body "uid", else the X-Sydavel-Uid header), or "". */
    private static String requestedUid(ApiServer.Call call, JSONObject body) {
        String uid = body.optString("uid", "");
        return uid.isEmpty() || uid.equals("null") ? call.uid : uid;
    }

    /**
     * Body: what util.InitRequestBuilder builds. Answer: uid (new when the request names none),
     * newUser, the detected service and circle, plans of that pair (empty when fetchPlans is
     * false), and firebaseToken + mobileNumber when otp/accountKitAuthCode is a verified code.
     */
    static ApiServer.Reply init(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        Users users = server.users();
        String uid = requestedUid(call, body);
        boolean newUser = uid.isEmpty() || !users.has(uid);
        JSONObject user = uid.isEmpty() ? users.create() : users.getOrCreate(uid);
        uid = user.getString("uid");
        users.merge(user, body);

        String[] pair = server.data().detect(body);
        user.put("service", pair[0]);
        user.put("circle", pair[1]);

        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("uid", uid);
        answer.put("newUser", newUser);
        answer.put("service", pair[0]);
        answer.put("circle", pair[1]);
        answer.put("plans", body.optBoolean("fetchPlans", true)
                ? server.data().plans(pair[0], pair[1]) : new JSONArray());

        String mobile = users.mobileForCode(body.optString("otp", ""));
        if (mobile == null) {
            mobile = users.mobileForCode(body.optString("accountKitAuthCode", ""));
        }
        if (mobile != null) {
            user.put("mobileNumber", mobile);
            answer.put("firebaseToken", users.firebaseToken(uid));
            answer.put("mobileNumber", mobile);
        } else {
            answer.put("firebaseToken", "");
        }
        return ApiServer.Reply.ok(answer);
    }

    /** Body: InitRequestBuilder fields or a user-type payload. Stores them; answers the uid. */
    static ApiServer.Reply updateUser(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        Users users = server.users();
        String uid = requestedUid(call, body);
        JSONObject user = uid.isEmpty() ? users.create() : users.getOrCreate(uid);
        JSONArray updated = users.merge(user, body);
        if (body.has("phone_no")) {
            user.put("mobileNumber", body.getString("phone_no"));
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("uid", user.getString("uid"));
        answer.put("updated", updated);
        return ApiServer.Reply.ok(answer);
    }

    /**
     * Body: {uid, platform, appName, status ("try"|"complete"), action | appVersion}. Appends the
     * log to the user; answers how many logs that user has for the app.
     */
    static ApiServer.Reply logInstall(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String appName = body.optString("appName", "");
        String status = body.optString("status", "");
        if (appName.isEmpty() || status.isEmpty()) {
            return ApiServer.Reply.error(400, "appName and status are required");
        }
        Users users = server.users();
        String uid = requestedUid(call, body);
        JSONObject user = uid.isEmpty() ? users.create() : users.getOrCreate(uid);
        JSONObject log = new JSONObject(body.toString());
        log.put("time", System.currentTimeMillis());
        int count = 0;
        synchronized (users) {
            JSONArray installs = user.getJSONArray("installs");
            installs.put(log);
            for (int i = 0; i < installs.length(); i++) {
                if (appName.equals(installs.getJSONObject(i).optString("appName"))) {
                    count++;
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("uid", user.getString("uid"));
        answer.put("appName", appName);
        answer.put("installStatus", status);
        answer.put("count", count);
        return ApiServer.Reply.ok(answer);
    }
}
