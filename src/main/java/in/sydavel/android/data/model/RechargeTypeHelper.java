/*
 * Classifies a recharge type string into one of two naming pairs, Normal/Special or
 * Topup/Recharge, and reports the top-up and special-tariff names of the pair the seed belongs to.
 * The constructor validates the seed once, so the getters can rely on normalType being set.
 */
package in.sydavel.android.data.model;

public class RechargeTypeHelper {
    private static final String TYPE_NORMAL = "Normal";
    private static final String TYPE_SPECIAL = "Special";
    private static final String TYPE_TOPUP = "Topup";
    private static final String TYPE_RECHARGE = "Recharge";

    private String seed;

    private boolean normalType;

    public RechargeTypeHelper(String seed) {
        if (seed == null)
            throw new IllegalArgumentException();

        this.seed = seed;

        // Matching ignores case, so "TOPUP" is accepted; any value outside the four names throws.
        if (seed.equalsIgnoreCase(TYPE_NORMAL) || seed.equalsIgnoreCase(TYPE_SPECIAL)) {
            normalType = true;
        } else if (seed.equalsIgnoreCase(TYPE_TOPUP) || seed.equalsIgnoreCase(TYPE_RECHARGE)) {
            normalType = false;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean isTopup() {
        // True for the first name of each pair: "normal" and "Topup" give true, while "Special"
        // and "Recharge" give false.
        return (normalType ? seed.equalsIgnoreCase(TYPE_NORMAL) : seed.equalsIgnoreCase(TYPE_TOPUP));
    }

    public String getTopupType() {
        return (normalType ? TYPE_NORMAL : TYPE_TOPUP);
    }

    public String getStvType() {
        return (normalType ? TYPE_SPECIAL : TYPE_RECHARGE);
    }
}
