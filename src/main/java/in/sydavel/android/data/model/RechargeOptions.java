/*
 * Describes what one provider allows for recharging: whether install and recharge are enabled, its
 * promotions, its logo URL, and flags for being blocked and for needing app setup. The constructor
 * sets every field, and each has a getter and setter. Nothing ties the flags together, so for
 * example blocked and recharge-enabled can both be true at once, and callers must decide which
 * flag wins.
 */
package in.sydavel.android.data.model;

import java.util.List;

public class RechargeOptions {

    private String provider;

    private boolean installEnabled;

    private boolean rechargeEnabled;

    /**
     * The constructor and setPromoList keep the list reference as given, without copying or
     * checking it, so it may be null.
     */
    private List<Promo> promoList;

    private String providerLogoUrl;

    /**
     * The field keeps its "is" prefix, but its accessors are isBlocked and setBlocked, following
     * the bean naming convention that drops the prefix for booleans.
     */
    private boolean isBlocked;

    private boolean isAppSetupRequired;

    /**
     * Takes seven positional arguments, including two boolean pairs, one in the middle and one at
     * the end, that are easy to swap without a compile error.
     */
    public RechargeOptions(String provider, boolean installEnabled, boolean rechargeEnabled, List<Promo> promoList, String providerLogoUrl, boolean isBlocked, boolean isAppSetupRequired) {
        this.provider = provider;
        this.installEnabled = installEnabled;
        this.rechargeEnabled = rechargeEnabled;
        this.promoList = promoList;
        this.providerLogoUrl = providerLogoUrl;
        this.isBlocked = isBlocked;
        this.isAppSetupRequired = isAppSetupRequired;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isInstallEnabled() {
        return installEnabled;
    }

    public void setInstallEnabled(boolean installEnabled) {
        this.installEnabled = installEnabled;
    }

    public boolean isRechargeEnabled() {
        return rechargeEnabled;
    }

    public void setRechargeEnabled(boolean rechargeEnabled) {
        this.rechargeEnabled = rechargeEnabled;
    }

    public List<Promo> getPromoList() {
        return promoList;
    }

    public void setPromoList(List<Promo> promoList) {
        this.promoList = promoList;
    }

    public String getProviderLogoUrl() {
        return providerLogoUrl;
    }

    public void setProviderLogoUrl(String providerLogoUrl) {
        this.providerLogoUrl = providerLogoUrl;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * The parameter is named blocked, so the field can be assigned without "this.".
     */
    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public boolean isAppSetupRequired() {
        return isAppSetupRequired;
    }

    public void setAppSetupRequired(boolean appSetupRequired) {
        isAppSetupRequired = appSetupRequired;
    }
}
