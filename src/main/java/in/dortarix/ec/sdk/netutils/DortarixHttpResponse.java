package in.dortarix.ec.sdk.netutils;

import java.util.List;
import java.util.Map;

/**
 * The status code, body and headers of one HTTP response. Header names are matched without
 * regard to case; headers is null for a response served from the local cache.
 */
public class DortarixHttpResponse {

    public final int responseCode;
    public final String responsePayload;
    public final Map<String, List<String>> headers;

    public DortarixHttpResponse(int responseCode, String responsePayload, Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.responsePayload = responsePayload;
        this.headers = headers;
    }
}
