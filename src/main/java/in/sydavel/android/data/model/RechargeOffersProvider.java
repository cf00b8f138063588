/*
 * Groups the offers of one provider under its name and icon URL, with a flag for whether a
 * view-all control should be shown.
 */
package in.sydavel.android.data.model;

import java.util.ArrayList;

public class RechargeOffersProvider {

    public String provider;

    public String providerIconUrl;

    public ArrayList<RechargeOffersProviderData> rechargeOffersProviderDataArrayList;

    public boolean shouldViewAllBeVisible;

    public RechargeOffersProvider(String provider, String providerIconUrl, ArrayList<RechargeOffersProviderData> rechargeOffersProviderDataArrayList, boolean shouldViewAllBeVisible) {
        this.provider = provider;
        this.providerIconUrl = providerIconUrl;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show up here too.
        this.rechargeOffersProviderDataArrayList = rechargeOffersProviderDataArrayList;
        this.shouldViewAllBeVisible = shouldViewAllBeVisible;
    }
}
