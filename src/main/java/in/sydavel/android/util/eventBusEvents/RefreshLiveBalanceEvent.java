/*
 * Holds one mutable SimInfo reference, set by the constructor or setter and returned unchanged by
 * the getter.
 */
package in.sydavel.android.util.eventBusEvents;

import in.sydavel.android.util.SimInfo;

public class RefreshLiveBalanceEvent {

    private SimInfo simInfo;

    public RefreshLiveBalanceEvent(SimInfo info) {
        this.simInfo = info;
    }

    public SimInfo getSimInfo() {
        return simInfo;
    }

    public void setSimInfo(SimInfo simInfo) {
        this.simInfo = simInfo;
    }
}
