/*
 * Carries no data; its type alone signals that the sort option changed.
 */
package in.sydavel.android.util;

public class SortOptionChangedEvent {
    public SortOptionChangedEvent() {
    }
}
