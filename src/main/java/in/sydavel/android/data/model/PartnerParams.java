package in.sydavel.android.data.model;

/**
 * One recharge partner row of the recharge options screen: the partner's name as given by the
 * remote "recharge_partner_config", and whether the row is shown blocked (the partner cannot take
 * this recharge, or it is switched off).
 */
public class PartnerParams {

    private String name;

    private boolean blocked;

    public PartnerParams(String name, boolean blocked) {
        this.name = name;
        this.blocked = blocked;
    }

    public String getName() {
        return name;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
