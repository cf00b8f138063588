/* Access-code routes of the API stand-in: POST /v1/access-info/report (AppConstants.ENDPOINT_REPORT_ACCESS_INFO,
 * ui.ReportAccessInfoActivity) and POST /v1/access-info/suggest (ENDPOINT_SUGGEST_ACCESS_INFO,
 * ui.SuggestAccessInfoActivity). Reports must name a code group of the data file's plans ("accessInfo");
 * both are kept, across every server of this process, for the host or a test to read. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AccessInfoRoutes {
    public static final String REPORT = "/v1/access-info/report";
    public static final String SUGGEST = "/v1/access-info/suggest";

    private static final List<JSONObject> RECEIVED = new ArrayList<>();

    static void register(final ApiServer server) {
        server.route("POST", REPORT, call -> report(server, call));
        server.route("POST", SUGGEST, call -> suggest(server, call));
    }

    /** Copies of the reports and suggestions received so far, oldest first; each has "kind". */
    public static synchronized List<JSONObject> received() {
        return new ArrayList<>(RECEIVED);
    }

    private static synchronized int keep(String kind, JSONObject body, String key, String value)
            throws Exception {
        JSONObject copy = new JSONObject(body.toString());
        copy.put("kind", kind);
        RECEIVED.add(copy);
        int count = 0;
        for (JSONObject o : RECEIVED) {
            if (kind.equals(o.getString("kind")) && value.equals(o.optString(key))) {
                count++;
            }
        }
        return count;
    }

    /** The code group with this id in the data file's plans, or null. */
    private static JSONObject accessInfo(ApiServer server, String id) throws Exception {
        JSONArray plans = server.data().array("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONArray groups = plans.getJSONObject(i).optJSONArray("accessInfo");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                if (id.equals(groups.getJSONObject(g).getString("id"))) {
                    return groups.getJSONObject(g);
                }
            }
        }
        return null;
    }

    /**
     * Body: {uid, id, reason, remarks (may be empty)}. 400 without a reason, 404 for an unknown id.
     * Answer: status, id, the group's title and how many reports that id has had.
     */
    static ApiServer.Reply report(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String id = body.optString("id", "");
        if (body.optString("reason", "").trim().isEmpty()) {
            return ApiServer.Reply.error(400, "reason is required");
        }
        JSONObject group = accessInfo(server, id);
        if (group == null) {
            return ApiServer.Reply.error(404, "no such code: " + id);
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("id", id);
        answer.put("title", group.getString("title"));
        answer.put("reports", keep("report", body, "id", id));
        return ApiServer.Reply.ok(answer);
    }

    /**
     * Body: {uid, service, circle, code, remarks}. 400 when code or remarks is blank. Answer: status,
     * known (whether that service and circle already have the code) and how many times it was suggested.
     */
    static ApiServer.Reply suggest(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String code = body.optString("code", "").trim();
        if (code.isEmpty() || body.optString("remarks", "").trim().isEmpty()) {
            return ApiServer.Reply.error(400, "code and remarks are required");
        }
        boolean known = false;
        JSONArray plans = server.data().plans(body.optString("service", ""), body.optString("circle", ""));
        for (int i = 0; i < plans.length(); i++) {
            JSONArray groups = plans.getJSONObject(i).optJSONArray("accessInfo");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONArray codes = groups.getJSONObject(g).getJSONArray("accessCodes");
                for (int c = 0; c < codes.length(); c++) {
                    known |= code.equals(codes.getJSONObject(c).getString("number"));
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("known", known);
        answer.put("suggestions", keep("suggestion", body, "code", body.optString("code")));
        return ApiServer.Reply.ok(answer);
    }
}
