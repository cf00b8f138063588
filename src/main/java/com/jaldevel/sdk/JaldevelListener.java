package com.jaldevel.sdk;

/**
 * Callbacks of the survey SDK to the app. "extra" is the extra parameter the app gave with the
 * fetch (or the one the server echoed back with an upload).
 */
public interface JaldevelListener {

    /** A fetch request went out. */
    void jaldevelSurveyFetchStarted(String extra);

    /**
     * The survey page loaded and reported a survey: it is ready to be shown.
     *
     * @param surveyId the server's id of the survey, or null
     * @param reward   the reward the survey pays
     * @param currency the reward's currency
     */
    void jaldevelSurveyFetchSuccess(String surveyId, int reward, String currency, String extra);

    /** No survey: the request was refused, failed or the page reported none. */
    void jaldevelSurveyFetchFailed(String message, String extra);

    /** The survey screen opened. */
    void jaldevelSurveyDisplayed(String extra);

    /** The user finished the survey; its responses are being uploaded. */
    void jaldevelSurveySubmittedForUpload(int reward, String currency, String responseCode, boolean rewardEnabled, String extra);

    /** The completed responses were accepted by the server. */
    void jaldevelUploadComplete(int reward, String currency, String responseCode, boolean rewardEnabled, String extra);

    /** The server did not accept the responses. */
    void jaldevelUploadFailed(String extra);

    /** The answers disqualified the user. */
    void jaldevelUserDisqualified(int reward, String currency, String responseCode, boolean rewardEnabled, String extra);

    /** The user left the survey before finishing it. */
    void jaldevelSurveyClosed(String extra);

    /**
     * The survey screen closed.
     *
     * @param pendingResponses JSON array of the responses of this screen and their upload state
     */
    void jaldevelClosed(String pendingResponses);
}
