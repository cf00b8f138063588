/* Operator detection route of the API stand-in: GET /v1/detect-operator?id=<mobile number>
 * (AppConstants.ENDPOINT_DETECT_OPERATOR, as ui.rechargenow.RechargeNowActivity calls it, unsigned).
 * The number's series (its first four digits, "numberSeries" in the data file) gives the SIM
 * operator code, whose service and circle ("simOperators") give the recharge operator id and
 * region id ("rechargeOperatorIds", "rechargeRegionIds"). Answer: {"o": operator id, "r": region
 * id}, -1 for what is not known. */
package standin.api;

import org.json.JSONObject;

public class OperatorRoutes {
    public static final String DETECT_OPERATOR = "/v1/detect-operator";

    static void register(final ApiServer server) {
        server.openRoute("GET", DETECT_OPERATOR, call -> detect(server, call));
    }

    static ApiServer.Reply detect(ApiServer server, ApiServer.Call call) throws Exception {
        String number = call.param("id", "").replaceAll("[^0-9]", "");
        if (number.length() > 10) {
            number = number.substring(number.length() - 10);
        }
        if (number.length() != 10) {
            return ApiServer.Reply.error(400, "id must be a 10 digit mobile number");
        }
        JSONObject root = server.data().root();
        String sim = root.getJSONObject("numberSeries").optString(number.substring(0, 4), "");
        JSONObject pair = root.getJSONObject("simOperators").optJSONObject(sim);
        JSONObject answer = new JSONObject();
        answer.put("o", pair == null ? -1
                : root.getJSONObject("rechargeOperatorIds").optInt(pair.getString("service"), -1));
        answer.put("r", pair == null ? -1
                : root.getJSONObject("rechargeRegionIds").optInt(pair.getString("circle"), -1));
        return ApiServer.Reply.ok(answer);
    }
}
