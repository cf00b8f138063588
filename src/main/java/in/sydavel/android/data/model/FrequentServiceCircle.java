/*
 * A Firebase Realtime Database model that counts how often a service and circle pair is used. The
 * no-arg constructor and the getter and setter pairs let Firebase map it, and unknown stored
 * fields are ignored.
 */
package in.sydavel.android.data.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FrequentServiceCircle {

    private String service;

    private String circle;

    private int usageCount;

    public FrequentServiceCircle(String service, String circle, int usageCount) {
        this.service = service;
        this.circle = circle;
        this.usageCount = usageCount;
    }

    public FrequentServiceCircle() {

    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getCircle() {
        return circle;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    /**
     * Left out of mapping; builds the record key, so ("Prepaid", "Delhi") gives "Prepaid-Delhi",
     * the same format OperatorCircleFavorite uses.
     */
    @Exclude
    public static String getKey(String service, String circle) {
        return service + "-" + circle;
    }
}
