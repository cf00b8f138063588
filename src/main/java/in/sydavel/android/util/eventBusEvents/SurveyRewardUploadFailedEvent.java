/*
 * A payload-free type whose only information is which class it is.
 */
package in.sydavel.android.util.eventBusEvents;

public class SurveyRewardUploadFailedEvent {
}
