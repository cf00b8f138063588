/* SMS-report route of the API stand-in (AppConstants.ENDPOINT_REPORT_SMS, util.ReportSmsBgTask):
 * keeps the reported messages with the user and answers what it kept. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsRoutes {
    public static final String REPORT_SMS = "/v1/sms/report";

    static void register(final ApiServer server) {
        server.route("POST", REPORT_SMS, call -> reportSms(server, call));
    }

    /**
     * Body: {uid, messageType, sms: [{senderId, smsBody, service, circle, ...}]}. Each message needs
     * a sender and a text; they are appended to the user's "reportedSms". Answer: the type, how many
     * were accepted and the user's total.
     */
    static ApiServer.Reply reportSms(ApiServer server, ApiServer.Call call) throws Exception {
        JSONObject body = call.json();
        String type = body.optString("messageType", "");
        JSONArray sms = body.optJSONArray("sms");
        if (type.isEmpty() || sms == null || sms.length() == 0) {
            return ApiServer.Reply.error(400, "messageType and sms are required");
        }
        String uid = body.optString("uid", "");
        Users users = server.users();
        JSONObject user = users.getOrCreate(uid.isEmpty() ? call.uid : uid);
        int accepted = 0;
        int total;
        synchronized (users) {
            JSONArray reported = user.optJSONArray("reportedSms");
            if (reported == null) {
                reported = new JSONArray();
                user.put("reportedSms", reported);
            }
            for (int i = 0; i < sms.length(); i++) {
                JSONObject one = sms.optJSONObject(i);
                if (one == null || one.optString("senderId").isEmpty() || one.optString("smsBody").isEmpty()) {
                    continue;
                }
                one.put("messageType", type);
                reported.put(one);
                accepted++;
            }
            total = reported.length();
        }
        if (accepted == 0) {
            return ApiServer.Reply.error(400, "no message with a sender and a text");
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("messageType", type);
        answer.put("accepted", accepted);
        answer.put("total", total);
        return ApiServer.Reply.ok(answer);
    }
}
