/*
 * Mutable pair of a ServiceEnum and a CircleEnum value; both stay null until set, and nothing
 * checks them.
 */
package in.sydavel.android.multisimlib;

import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;

public class SimServiceCircle {

    private ServiceEnum simService;
    private CircleEnum simCircle;

    public CircleEnum getSimCircle() {
        return simCircle;
    }

    public void setSimCircle(CircleEnum simCircle) {
        this.simCircle = simCircle;
    }

    public ServiceEnum getSimService() {
        return simService;
    }

    public void setSimService(ServiceEnum simService) {
        this.simService = simService;
    }
}
