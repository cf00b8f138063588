/* Recharge log route of the API stand-in: POST /v1/log/recharge (AppConstants.ENDPOINT_LOG_RECHARGE),
 * as ui.ProductDetailActivity and ui.QuickRechargeActivity call it once a recharge is handed to a
 * provider. Each log is appended to the user's "recharges" in the user store. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeLogRoutes {
    public static final String LOG_RECHARGE = "/v1/log/recharge";

    static void register(final ApiServer server) {
        server.route("POST", LOG_RECHARGE, call -> logRecharge(server, call));
    }

    /**
     * Body: {uid, platform, pmid?, rechargeProvider, mobileNumber (10 digits, sent as a number),
     * rechargeType?, service?, circle?, price?}. Answer: status, uid, rechargeProvider, and count,
     * the user's logged recharges to that number. 400 without a provider or with a bad number.
     */
    static ApiServer.Reply logRecharge(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String provider = body.optString("rechargeProvider", "");
        String mobile = body.optString("mobileNumber", "");
        if (provider.isEmpty() || !mobile.matches("[6789]\\d{9}")) {
            return ApiServer.Reply.error(400, "rechargeProvider and a 10 digit mobileNumber are required");
        }
        Users users = server.users();
        String uid = body.optString("uid", call.uid);
        JSONObject user = uid.isEmpty() ? users.create() : users.getOrCreate(uid);
        JSONObject log = new JSONObject(body.toString());
        log.put("mobileNumber", mobile);
        log.put("time", System.currentTimeMillis());
        int count = 0;
        synchronized (users) {
            JSONArray recharges = user.optJSONArray("recharges");
            if (recharges == null) {
                recharges = new JSONArray();
                user.put("recharges", recharges);
            }
            recharges.put(log);
            for (int i = 0; i < recharges.length(); i++) {
                if (mobile.equals(recharges.getJSONObject(i).optString("mobileNumber"))) {
                    count++;
                }
            }
        }
        System.out.println("api stand-in: recharge logged " + log);
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("uid", user.getString("uid"));
        answer.put("rechargeProvider", provider);
        answer.put("count", count);
        return ApiServer.Reply.ok(answer);
    }
}
