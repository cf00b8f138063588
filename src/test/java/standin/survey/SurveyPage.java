package standin.survey;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.jaldevel.sdk.ActivityHolder;
import com.jaldevel.sdk.JaldevelWebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the survey SDK's pages, whose JavaScript Robolectric's WebView does not run:
 * it makes the request the SDK's WebView was given and calls the "Android" bridge (ActivityHolder)
 * as the page's script would: the location page reports the location its POST answers; the survey
 * page reports the survey of its data element (or that there is none); in the survey screen the
 * user's answers go up through postResponse (status 1 completed, 0 when an answer disqualifies),
 * and the page closes the screen once the upload is answered.
 */
public final class SurveyPage {
    private SurveyPage() {
    }

    /** Plays the location page if it is loaded, then the survey page once it is posted. */
    public static boolean load() throws Exception {
        WebView view = waitFor(() -> JaldevelWebActivity.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && url.startsWith("file:///android_asset/location.html")) {
            String answer = post(Uri.parse(url).getQueryParameter("url"), "purpose=get-ip-location".getBytes());
            bridge(view).onLocationReceived(new JSONObject(answer).optString("location", ""));
            idle();
        }
        WebView page = waitFor(() -> {
            WebView v = JaldevelWebActivity.webView;
            return v != null && ((SurveyWebView) Shadow.extract(v)).getPostedUrl() != null ? v : null;
        });
        SurveyWebView shadow = Shadow.extract(page);
        JSONObject data = data(post(shadow.getPostedUrl(), shadow.getPostedData()));
        if (data.has("id")) {
            bridge(page).surveyFetched(data.getString("id"), data.getInt("reward"), data.getString("currency"));
        } else {
            bridge(page).surveyFetchFailed(data.optString("message"));
        }
        idle();
        return data.has("id");
    }

    /** Answers the survey on the open survey screen with these option ids and submits it. */
    public static void answer(String... optionIds) throws Exception {
        WebView page = JaldevelWebActivity.webView;
        SurveyWebView shadow = Shadow.extract(page);
        JSONObject survey = data(post(shadow.getPostedUrl(), shadow.getPostedData()));
        JSONObject answers = new JSONObject();
        boolean qualified = true;
        JSONArray questions = survey.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONArray options = questions.getJSONObject(i).getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                for (String id : optionIds) {
                    if (options.getJSONObject(j).getString("id").equals(id)) {
                        answers.put(questions.getJSONObject(i).getString("id"), id);
                        qualified &= !options.getJSONObject(j).optBoolean("disqualify");
                    }
                }
            }
        }
        String code = UUID.randomUUID().toString();
        JSONObject upload = new JSONObject().put("survey_id", survey.getString("id"))
                .put("user", survey.getString("user")).put("response_code", code)
                .put("status", qualified ? 1 : 0).put("answers", answers);
        bridge(page).postResponse(qualified ? 1 : 0, upload.toString(), "true",
                survey.getInt("reward"), survey.getString("currency"), code);
        idle();
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() != null
                && !shadowOf(page).getLastLoadedUrl().startsWith("javascript:uploadCompleted"); i++) {
            Thread.sleep(100);
            idle();
        }
        bridge(page).closeSurvey();
        idle();
    }

    private static ActivityHolder bridge(WebView view) {
        return (ActivityHolder) shadowOf(view).getJavascriptInterface("Android");
    }

    private static JSONObject data(String html) throws Exception {
        String open = "<script id=\"" + SurveyServer.DATA_ID + "\" type=\"application/json\">";
        int start = html.indexOf(open) + open.length();
        return new JSONObject(html.substring(start, html.indexOf("</script>", start)));
    }

    private interface Probe<T> {
        T get();
    }

    private static <T> T waitFor(Probe<T> probe) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("the survey page was not loaded");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String post(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }
}
