/* Web pages and files of the app's API stand-in: the postpaid, broadband, channel-wizard and terms pages
   (AppConstants.ENDPOINT_POSTPAID_PLANS, BROADBAND_PLANS, CHANNEL_WIZARD, PLANS_TNC), rendered as HTML from
   pages.json and the request's query, and the images under static/ (banners and posters that the remote
   config stand-in's offers point at). */
package standin.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PageRoutes {
    private PageRoutes() {
    }

    static void register(ApiServer server) throws IOException {
        JSONObject pages;
        try {
            pages = new JSONObject(new String(read("pages.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad pages.json: " + e.getMessage(), e);
        }
        for (Iterator<String> it = pages.optJSONObject("pages").keys(); it.hasNext(); ) {
            String path = it.next();
            JSONObject page = pages.optJSONObject("pages").optJSONObject(path);
            server.openRoute("GET", path, call -> html(page, call));
        }
        JSONArray files = pages.optJSONArray("static");
        for (int i = 0; files != null && i < files.length(); i++) {
            String name = files.optString(i);
            server.openRoute("GET", "/static/" + name, call -> new ApiServer.Reply(200, "",
                    name.endsWith(".png") ? "image/png" : "application/octet-stream", read("static/" + name)));
        }
    }

    /** The page's items; a "service" or "circle" in the query keeps those items made for it or for all. */
    private static ApiServer.Reply html(JSONObject page, ApiServer.Call call) {
        String service = call.param("service", "");
        String circle = call.param("circle", "");
        StringBuilder out = new StringBuilder("<html><head><title>")
                .append(escape(page.optString("title"))).append("</title></head><body><h1>")
                .append(escape(page.optString("title"))).append("</h1><ul>");
        JSONArray items = page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (!matches(item.optString("service"), service) || !matches(item.optString("circle"), circle)) {
                continue;
            }
            out.append("<li><b>").append(escape(item.optString("name"))).append("</b> ")
                    .append(escape(item.optString("text"))).append("</li>");
        }
        out.append("</ul></body></html>");
        return new ApiServer.Reply(200, "", "text/html; charset=utf-8",
                out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String itemValue, String wanted) {
        return itemValue.isEmpty() || wanted.isEmpty() || itemValue.equalsIgnoreCase(wanted);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = PageRoutes.class.getResourceAsStream("/standin/api/" + name);
        if (in == null) in = new java.io.FileInputStream("stubs/standin/api/" + name);
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
