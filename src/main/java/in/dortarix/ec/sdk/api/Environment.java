package in.dortarix.ec.sdk.api;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A convenient class to hold information about the environment such as staging, development, production servers, etc.
 * It also includes URL building methods, which append end points to the URL of the server. The environment URL to be used
 * must be set once in the beginning by calling the <code>configure</code> methods.
 */
@Keep
public class Environment {

    /**
     * Used for testing and staging apps.
     */
    public static final String SANDBOX = "https://sandbox.dortarix.in";

    /**
     * For production environment.
     */
    public static final String PRODUCTION = "https://api.dortarix.in";

    /**
     * For local server.
     */
    public static final String LOCAL = "http://localhost:8080";

    /**
     * Marks values that name one of the available environments.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Env{}

    /**
     * URL of the server to be used. This has to be set once, by calling one of the <code>configure</code> methods
     * in the beginning.
     */
    public static String ENVIRONMENT = "http://localhost:8080";

    /**
     * The merchant id being used.
     */
    public static String MERCHANT_ID = "your-test-merchant-id";

    /**
     * Timeouts for network requests.
     */
    public static int netUtilsConnectTimeout;
    public static int netUtilsReadTimeout;

    /**
     * Setup the environment which will be used to fetch the configuration options from the
     * server.
     *
     * @param environment server environment. One of the fields in {@link Environment.Env}
     */
    public static void configure(@Env String environment, @NonNull String merchantId) {
        // These are globals. ExpressCheckoutService copies the timeouts when it is constructed, so
        // call configure before creating one.
        MERCHANT_ID = merchantId;
        ENVIRONMENT = environment;
        // Default timeouts
        netUtilsConnectTimeout = 15 * 1000;
        // 15 * 1000 = 15000 for connect and 30 * 1000 = 30000 for read.
        netUtilsReadTimeout = 30 * 1000;
    }


    /**
     * Setup the environment, along with timeout values for network requests.
     * @param environment Server environment. One of the given in {@link Environment.Env}
     * @param merchantId The Merchant ID String
     */
    public static void configure(@Env String environment, @NonNull String merchantId, int netUtilsReadTimeout, int netUtilsConnectTimeout) {
        // This call resets both timeouts to their defaults, so the two assignments below must come
        // after it. Note that read comes before connect in the parameter list.
        configure(environment, merchantId);
        Environment.netUtilsReadTimeout = netUtilsReadTimeout;
        Environment.netUtilsConnectTimeout = netUtilsConnectTimeout;
    }

    /**
     * Casts a string to to a <code>URL</code> object to be used for opening future connections.
     * Also, appends a forward slash '/' in front of the string.
     *
     * @param string a path to the server, with or without a leading slash.
     * @return URL object with the path.
     * @throws MalformedURLException if the string is not a valid URL.
     */
    public static URL getUrl(@NonNull String string) throws MalformedURLException {
        // An empty string throws StringIndexOutOfBoundsException here. Both "txns" and "/txns"
        // produce ENVIRONMENT + "/txns".
        String path = string.charAt(0) == '/' ? string : "/" + string;
        // Plain concatenation. A trailing slash in ENVIRONMENT would produce a double slash.
        return new URL(ENVIRONMENT + path);
    }

    /**
     * Returns the full URL to the server.
     *
     * @return String URL of server.
     */
    public static String getUrlString() {
        return ENVIRONMENT;
    }
}
