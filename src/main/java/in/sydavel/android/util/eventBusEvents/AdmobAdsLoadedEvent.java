/*
 * Has no fields or methods, so only its class carries meaning.
 */
package in.sydavel.android.util.eventBusEvents;

public class AdmobAdsLoadedEvent {
}
