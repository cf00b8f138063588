/*
 * Contains only the implicit no-argument constructor, so it carries no data.
 */
package in.sydavel.android.util.eventBusEvents;

public class SurveyRewardUploadStartEvent {
}
