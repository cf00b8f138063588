/* Data of the API stand-in: plans (in the product JSON form util.JsonProductUtil parses; a plan's
 * "query" there holds the words the plans search matches, and answers leave it out, since the app
 * marks stored search results by that field), the SIM
 * operator (MCC+MNC) and operator-name tables used to detect service and circle, and the default
 * pair. Read from the file named by the setting standin.api.data, else the classpath resource
 * standin/api/plans.json, else stubs/standin/api/plans.json under the working directory. */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ApiData {
    private final JSONObject root;

    ApiData(JSONObject root) {
        this.root = root;
    }

    static ApiData load() throws IOException {
        String text;
        String file = System.getProperty("standin.api.data");
        if (file != null && !file.isEmpty()) {
            text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } else {
            InputStream in = ApiData.class.getResourceAsStream("/standin/api/plans.json");
            if (in != null) {
                try (InputStream s = in) {
                    text = new String(s.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                Path path = Paths.get("stubs", "standin", "api", "plans.json");
                text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            }
        }
        try {
            return new ApiData(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad stand-in data file: " + e.getMessage(), e);
        }
    }

    /**
     * Service and circle (enum names) for a request: its own "service"/"circle" when given, else
     * the pair its SIM operator codes (simOperator1, then simOperator2) map to, else the service
     * its operator name maps to, and for what is still missing the data file's defaults.
     */
    public String[] detect(JSONObject request) throws JSONException {
        String service = request.optString("service", "");
        String circle = request.optString("circle", "");
        JSONObject sims = root.optJSONObject("simOperators");
        for (String key : new String[] {"simOperator1", "simOperator2"}) {
            String code = request.optString(key, "");
            JSONObject pair = sims == null ? null : sims.optJSONObject(code);
            if (pair != null) {
                if (service.isEmpty()) {
                    service = pair.getString("service");
                }
                if (circle.isEmpty()) {
                    circle = pair.getString("circle");
                }
            }
        }
        JSONObject names = root.optJSONObject("operatorNames");
        for (String key : new String[] {"simOperatorName1", "simOperatorName2"}) {
            String name = request.optString(key, "").trim().toLowerCase();
            if (service.isEmpty() && names != null && names.has(name)) {
                service = names.getString(name);
            }
        }
        JSONObject defaults = root.getJSONObject("defaults");
        if (service.isEmpty()) {
            service = defaults.getString("service");
        }
        if (circle.isEmpty()) {
            circle = defaults.getString("circle");
        }
        return new String[] {service, circle};
    }

    /** A copy of the top-level array named key, or an empty array when the file has none. */
    public JSONArray array(String key) throws JSONException {
        JSONArray a = root.optJSONArray(key);
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    /** The data file's tree. */
    JSONObject root() {
        return root;
    }

    /** Copies of the plans of one service and circle, in file order, without their search words. */
    public JSONArray plans(String service, String circle) throws JSONException {
        return search(service, circle, null);
    }

    /**
     * Copies of the plans of one service and circle whose search words, category, sub-category,
     * details and price hold every word of query (case ignored), each answering the query as its
     * "query". A null query matches every plan and leaves "query" out.
     */
    public JSONArray search(String service, String circle, String query) throws JSONException {
        String[] words = query == null ? new String[0] : query.trim().toLowerCase().split("\\s+");
        JSONArray all = root.getJSONArray("plans");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject plan = all.getJSONObject(i);
            if (!service.equals(plan.getString("service")) || !circle.equals(plan.getString("circle"))) {
                continue;
            }
            String text = (plan.optString("query") + " " + plan.optString("category") + " "
                    + plan.optString("subCategory") + " " + plan.optJSONArray("detail") + " "
                    + plan.get("price")).toLowerCase();
            boolean hit = true;
            for (String word : words) {
                hit &= text.contains(word);
            }
            if (hit) {
                JSONObject copy = new JSONObject(plan.toString());
                copy.remove("query");
                if (query != null) {
                    copy.put("query", query);
                }
                out.put(copy);
            }
        }
        return out;
    }
}
