package in.sydavel.android.survey;

/**
 * Callbacks from a survey provider; SurveyManager implements them and hands itself to
 * JaldevelSurvey.
 */
interface SurveyListener {

    void onLoaded();

    void onFailed();

    void onOpened();

    void onClosed();

    void onDisqualified(boolean showToast);

    void onCompleted(String surveyOfferId);

    void onRewardingFailed();

}
