/*
 * Empty class: it signals purely by its type and holds no payload.
 */
package in.sydavel.android.util.eventBusEvents;

public class SurveyFetchFailedEvent {
}
