/*
 * A callback with a single method, signalling that plans are loaded.
 */
package in.sydavel.android.util;

public interface PlansListener {
    void onPlansLoaded();
}
