/* Survey reward routes of the API stand-in, as survey.SurveyManager, util.UploadRewardBgTask and
 * ui.surveyrewards call them: POST /v1/rewards/add (ENDPOINT_ADD_REWARD), POST /v1/rewards/update
 * (ENDPOINT_UPDATE_REWARD, the payout number), GET /v1/rewards?uid= (ENDPOINT_LIST_REWARDS) and
 * POST /v1/survey/status (ENDPOINT_SURVEY_STATUS). Rewards and reports are kept on the user record
 * (Users), under "rewards", "rewardMobile" and "surveyStatus". */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardRoutes {
    public static final String ADD = "/v1/rewards/add";
    public static final String UPDATE = "/v1/rewards/update";
    public static final String LIST = "/v1/rewards";
    public static final String STATUS = "/v1/survey/status";

    static void register(final ApiServer server) {
        server.route("POST", ADD, call -> add(server, call));
        server.route("POST", UPDATE, call -> update(server, call));
        server.route("GET", LIST, call -> list(server, call));
        server.route("POST", STATUS, call -> status(server, call));
    }

    private static JSONObject user(ApiServer server, String uid) throws Exception {
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("uid is required");
        }
        return server.users().getOrCreate(uid);
    }

    /**
     * Body: provider, uid, reward (> 0), token (the survey response), surveyId, created. A token
     * already rewarded is not added again. Listed as held ("Pending - ...") until the user has a
     * payout number, then "Pending payment.". Answer: status, the reward count.
     */
    static ApiServer.Reply add(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        int reward = body.optInt("reward", 0);
        if (reward <= 0) {
            return ApiServer.Reply.error(400, "reward must be positive");
        }
        JSONObject user = user(server, body.optString("uid", call.uid));
        synchronized (server.users()) {
            JSONArray rewards = user.optJSONArray("rewards");
            if (rewards == null) {
                rewards = new JSONArray();
                user.put("rewards", rewards);
            }
            String token = body.optString("token", "");
            for (int i = 0; i < rewards.length(); i++) {
                if (!token.isEmpty() && token.equals(rewards.getJSONObject(i).optString("token"))) {
                    return ApiServer.Reply.ok(new JSONObject().put("status", "duplicate").put("count", rewards.length()));
                }
            }
            rewards.put(new JSONObject()
                    .put("provider", body.optString("provider"))
                    .put("surveyId", body.optString("surveyId"))
                    .put("token", token)
                    .put("reward", reward)
                    .put("created", body.optLong("created", System.currentTimeMillis()))
                    .put("rewardType", "Rs"));
            return ApiServer.Reply.ok(new JSONObject().put("status", "ok").put("count", rewards.length()));
        }
    }

    /** Body: uid, mobileNumber (10 digits). Answer: status, the number. */
    static ApiServer.Reply update(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String mobile = body.optString("mobileNumber", "").trim();
        if (!mobile.matches("[6-9][0-9]{9}")) {
            return ApiServer.Reply.error(400, "a valid 10-digit mobile number is required");
        }
        JSONObject user = user(server, body.optString("uid", call.uid));
        synchronized (server.users()) {
            user.put("rewardMobile", mobile);
        }
        return ApiServer.Reply.ok(new JSONObject().put("status", "ok").put("mobileNumber", mobile));
    }

    /** Query: uid. Answer: rewards [{reward, created, status, rewardType}]. */
    static ApiServer.Reply list(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject user = user(server, call.param("uid", call.uid));
        JSONArray out = new JSONArray();
        synchronized (server.users()) {
            JSONArray rewards = user.optJSONArray("rewards");
            // the statuses SurveyRewardsRvAdapter tells apart: pending payment, or held ("Pending -")
            String status = user.has("rewardMobile") ? "Pending payment."
                    : "Pending - add the Paytm mobile number for your rewards.";
            for (int i = 0; rewards != null && i < rewards.length(); i++) {
                JSONObject r = rewards.getJSONObject(i);
                out.put(new JSONObject().put("reward", r.getInt("reward")).put("created", r.getLong("created"))
                        .put("status", status).put("rewardType", r.getString("rewardType")));
            }
        }
        return ApiServer.Reply.ok(new JSONObject().put("rewards", out));
    }

    /** Body: uid, mobileNumber, status (onOpened, onCompleted...), reward, rewardType, created. */
    static ApiServer.Reply status(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String status = body.optString("status", "");
        if (status.isEmpty()) {
            return ApiServer.Reply.error(400, "status is required");
        }
        JSONObject user = user(server, body.optString("uid", call.uid));
        synchronized (server.users()) {
            JSONArray reports = user.optJSONArray("surveyStatus");
            if (reports == null) {
                reports = new JSONArray();
                user.put("surveyStatus", reports);
            }
            reports.put(status);
            return ApiServer.Reply.ok(new JSONObject().put("status", "ok").put("count", reports.length()));
        }
    }
}
