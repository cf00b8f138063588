/*
 * Marker event with no data; the rewards screen answers it by building its mobile-number section.
 */
package in.sydavel.android.ui.surveyrewards;

public class RewardListNotEmptyEvent {
}
