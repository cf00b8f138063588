/*
 * Declares no state; receivers can tell it apart only by type.
 */
package in.sydavel.android.util.eventBusEvents;

public class FacebookAdsLoadedEvent {
}
