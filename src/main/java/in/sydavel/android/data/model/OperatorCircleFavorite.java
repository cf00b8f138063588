/*
 * A Firebase Realtime Database model for a favorite service and circle pair with a display name.
 * The no-arg constructor is there for Firebase, and unknown stored fields are ignored.
 */
package in.sydavel.android.data.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class OperatorCircleFavorite {

    private String service;
    private String circle;
    private String displayName;

    public OperatorCircleFavorite() {
    }

    public OperatorCircleFavorite(String service, String circle, String displayName) {
        this.service = service;
        this.circle = circle;
        this.displayName = displayName;
    }

    public String getService() {
        return service;
    }

    public String getCircle() {
        return circle;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Left out of mapping; builds keys such as "Prepaid-Delhi", in the same format as
     * FrequentServiceCircle.
     */
    @Exclude
    public static String getKey(String service, String circle) {
        return service + "-" + circle;
    }
}
