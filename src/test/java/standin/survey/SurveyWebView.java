package standin.survey;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView keeps what it was asked to POST (Robolectric's WebView loads nothing), so
 * SurveyPage can make the request the WebView would make. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class SurveyWebView extends ShadowWebView {
    private String postedUrl;
    private byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }

    public String getPostedUrl() {
        return postedUrl;
    }

    public byte[] getPostedData() {
        return postedData;
    }
}
