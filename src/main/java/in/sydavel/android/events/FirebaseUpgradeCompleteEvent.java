/*
 * Empty class with no state, so only its type distinguishes its instances.
 */
package in.sydavel.android.events;

public class FirebaseUpgradeCompleteEvent {
}
