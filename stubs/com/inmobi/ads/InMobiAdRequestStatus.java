/* Stand-in for InMobi's InMobiAdRequestStatus: the status code and message of a failed ad request. */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return "Ad request successful but no ad served.";
    }

    @Override
    public String toString() {
        return statusCode + ": " + getMessage();
    }
}
