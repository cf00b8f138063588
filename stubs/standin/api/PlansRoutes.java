/* Plans route of the API stand-in: GET /v1/plans (AppConstants.ENDPOINT_PLANS) with "service" and
 * "circle", as HomeActivity.refreshPlansIfStale calls it after a change of operator or circle. The
 * answer is the JSON array of that pair's plans in plans.json (empty for a pair it has none of). */
package standin.api;

public class PlansRoutes {
    public static final String PLANS = "/v1/plans";

    static void register(final ApiServer server) {
        server.route("GET", PLANS, call -> new ApiServer.Reply(200,
                server.data().plans(call.param("service", ""), call.param("circle", "")).toString()));
    }
}
