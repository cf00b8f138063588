/*
 * Holds a service and circle pair in one eagerly created, process-wide instance. isDeepLinked
 * reports whether both are set, and clear resets both to null.
 */
package in.sydavel.android.util;

import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;

public class PlansDeepLink {

    private static PlansDeepLink mInstance = new PlansDeepLink();

    public static PlansDeepLink getInstance() {
        return mInstance;
    }

    private PlansDeepLink() {
    }

    private ServiceEnum service;
    private CircleEnum circle;

    /**
     * Setting only one of the two still gives false.
     */
    public boolean isDeepLinked() {
        return (service!=null && circle!=null);
    }

    public void clear() {
        service = null;
        circle = null;
    }

    public ServiceEnum getService() {
        return service;
    }

    public void setService(ServiceEnum service) {
        this.service = service;
    }

    public CircleEnum getCircle() {
        return circle;
    }

    public void setCircle(CircleEnum circle) {
        this.circle = circle;
    }
}
