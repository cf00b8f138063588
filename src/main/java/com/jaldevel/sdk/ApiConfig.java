package com.jaldevel.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * The survey API: its base URL, its host, and the endpoints under it.
 *
 * Jaldevel.setAppId sets the base URL and host of the app's account through setBaseUrl, which
 * derives every endpoint from them. Until then the production API of the SDK is used.
 *
 * The setting "jaldevel.api.url" (a system property, read each time the URL is built) replaces
 * the production base URL, so a test can point the SDK at a local server; the host is then
 * the setting's host.
 */
public final class ApiConfig {

    public static final String BASE_URL_PROPERTY = "jaldevel.api.url";

    private static final String PRODUCTION_BASE_URL = "https://www.survey-api.example/apis/api_v4/api_sdk_v4/";
    private static final String PRODUCTION_HOST = "www.survey-api.example";

    /** Base URL of all endpoints, ends with "/". */
    public static String baseUrl;
    /** The only host whose pages may use the "Android" JavaScript bridge. */
    public static String host;

    /** POST: answers {"enkey": [...]} with the request encryption key. */
    public static String keyEndpoint;
    /**
     * POST: answers {"enkey": [...]} like keyEndpoint, and "location", the IP location of the
     * caller, which the bundled location page reads.
     */
    public static String locationUrl;
    /** The query given to the bundled location page (file:///android_asset/location.html). */
    public static String locationQuery;
    /** POST q: answers the survey page (HTML) for the WebView. */
    public static String surveyUrl;
    /** POST q: saves the user and device details once per install. */
    public static String saveUserDetailsUrl;
    /** POST q: takes survey responses and fetch reports. */
    public static String endpoint;

    /**
     * Both fields start empty and any caller can reassign them.
     */
    public static String defaultValue = "";
    public static String defaultName = "";

    static {
        setBaseUrl(PRODUCTION_BASE_URL, PRODUCTION_HOST);
    }

    private ApiConfig() {
    }

    /**
     * Sets the base URL and host, unless the setting "jaldevel.api.url" replaces them, and
     * derives the endpoints from the base URL.
     */
    public static synchronized void setBaseUrl(String url, String urlHost) {
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null && override.trim().length() > 0) {
            url = override.trim();
            urlHost = hostOf(url, urlHost);
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        baseUrl = url;
        host = urlHost;
        keyEndpoint = url + "key";
        locationUrl = url + "location";
        surveyUrl = url + "survey";
        saveUserDetailsUrl = url + "save_user_details";
        endpoint = url + "upload";
        locationQuery = "url=" + encode(locationUrl) + "&host=" + encode(urlHost);
    }

    private static String hostOf(String url, String fallback) {
        try {
            String h = new URI(url).getHost();
            return h != null ? h : fallback;
        } catch (URISyntaxException e) {
            return fallback;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
