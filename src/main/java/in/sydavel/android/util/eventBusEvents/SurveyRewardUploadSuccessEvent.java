/*
 * Has nothing inside; the class itself is the entire message.
 */
package in.sydavel.android.util.eventBusEvents;

public class SurveyRewardUploadSuccessEvent {
}
