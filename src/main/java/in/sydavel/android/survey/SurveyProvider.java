package in.sydavel.android.survey;

/**
 * A source of paid surveys. SurveyManager picks one by the names in remote config
 * "survey_providers", loads a survey from it and shows it once loaded; the provider reports back
 * through the SurveyListener it was built with.
 */
public interface SurveyProvider {

    /**
     * @return the provider name used in analytics and in the reward record ("provider")
     */
    String getName();

    /**
     * Starts fetching a survey. The result comes later as SurveyListener.onLoaded or onFailed.
     */
    void load();

    /**
     * Opens the loaded survey. Call only while isAvailable() is true.
     */
    void show();

    /**
     * @return true while a fetched survey is ready to be shown
     */
    boolean isAvailable();

    /**
     * @return the reward for the current survey, as the provider announced it (0 while unknown)
     */
    int getRewardAmount();

    /**
     * @return the provider's id of the current survey, or null when it gave none
     */
    String getSurveyId();
}
