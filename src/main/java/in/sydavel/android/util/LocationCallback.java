/*
 * Callback that receives a new Location through onLocationChanged.
 */
package in.sydavel.android.util;

import android.location.Location;

public interface LocationCallback {
    public void onLocationChanged(Location location);
}
