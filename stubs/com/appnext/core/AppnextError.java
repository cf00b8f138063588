/* Stand-in for Appnext's AppnextError: the error message handed to banner and native ad listeners. */
package com.appnext.core;

public class AppnextError {

    public static final String NO_ADS = "No Ads";

    private final String errorMessage;

    public AppnextError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
