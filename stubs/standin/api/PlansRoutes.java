/* Plans route of the API stand-in: GET /v1/plans (AppConstants.ENDPOINT_PLANS), as
 * ui.SearchableActivity asks it for a search (service, circle, query) and ui.HomeActivity for the
 * plans of a stale pair (service, circle). The answer is the JSON array of plans that
 * util.JsonProductUtil parses, filtered from the data file (ApiData.search). */
package standin.api;

public class PlansRoutes {
    public static final String PLANS = "/v1/plans";

    static void register(final ApiServer server) {
        server.route("GET", PLANS, call -> plans(server, call));
    }

    /**
     * Query: service and circle (enum names, both required: 400 without), query (optional: search
     * words; an empty one is a 400), c, av, uid. Answer: the pair's plans, or those the query
     * finds; [] for a pair the data does not hold.
     */
    static ApiServer.Reply plans(ApiServer server, ApiServer.Call call) throws Exception {
        String service = call.param("service", "");
        String circle = call.param("circle", "");
        if (service.isEmpty() || circle.isEmpty()) {
            return ApiServer.Reply.error(400, "service and circle are required");
        }
        String query = call.query.get("query");
        if (query != null && query.trim().isEmpty()) {
            return ApiServer.Reply.error(400, "empty query");
        }
        return new ApiServer.Reply(200, server.data().search(service, circle, query).toString());
    }
}
