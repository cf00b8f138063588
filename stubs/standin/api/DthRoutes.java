/* DTH route of the API stand-in: GET /v1/dth/new-connection (AppConstants.ENDPOINT_DTH_NEW_CONNECTION),
 * as ui.dth.newconnection.DthConnectionFragment calls it. The answer lists every set-top box offer of
 * the data file's "dthDevices" once per region it is sold in (the app keeps those of its saved
 * region), with the discounted price computed from the MRP and the offer's discount. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class DthRoutes {
    public static final String NEW_CONNECTION = "/v1/dth/new-connection";

    static void register(final ApiServer server) {
        server.route("GET", NEW_CONNECTION, call -> newConnection(server, call));
    }

    /**
     * Answer: {status, devices: [{deviceId, dthService, region, name, thumbUrl, imageUrl, packListUrl,
     * boxInfoUrl, mrp, discountedMrp (strings, rupees), hd, recorder}]}. A "region" query parameter,
     * when given, keeps that region only. Image and page links point at this server.
     */
    static ApiServer.Reply newConnection(ApiServer server, ApiServer.Call call) throws Exception {
        String only = call.param("region", "");
        String base = "http://" + call.headers.getOrDefault("host", "127.0.0.1") + "/dth";
        JSONArray devices = new JSONArray();
        JSONArray offers = server.data().array("dthDevices");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONArray regions = offer.getJSONArray("regions");
            int mrp = offer.getInt("mrp");
            int discounted = Math.round(mrp * (100 - offer.optInt("discountPercent", 0)) / 100f);
            for (int r = 0; r < regions.length(); r++) {
                String region = regions.getString(r);
                if (!only.isEmpty() && !only.equals(region)) {
                    continue;
                }
                String id = String.valueOf(offer.getInt("deviceId"));
                JSONObject d = new JSONObject();
                d.put("deviceId", offer.getInt("deviceId"));
                d.put("dthService", offer.getString("dthService"));
                d.put("region", region);
                d.put("name", offer.getString("name"));
                d.put("thumbUrl", base + "/images/" + id + "-thumb.png");
                d.put("imageUrl", base + "/images/" + id + ".png");
                d.put("packListUrl", base + "/packs/" + id + "?region=" + region);
                d.put("boxInfoUrl", base + "/boxes/" + id);
                d.put("mrp", String.valueOf(mrp));
                d.put("discountedMrp", String.valueOf(discounted));
                d.put("hd", offer.getBoolean("hd"));
                d.put("recorder", offer.getBoolean("recorder"));
                devices.put(d);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("devices", devices);
        return ApiServer.Reply.ok(answer);
    }
}
