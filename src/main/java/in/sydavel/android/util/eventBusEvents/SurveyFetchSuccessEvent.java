/*
 * Holds no state; creating one needs no arguments and conveys only its type.
 */
package in.sydavel.android.util.eventBusEvents;

public class SurveyFetchSuccessEvent {
}
