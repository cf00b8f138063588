/*
 * One offer listed under a RechargeOffersProvider; it repeats the provider name for each entry but
 * has no icon URL, which the enclosing provider holds.
 */
package in.sydavel.android.data.model;

public class RechargeOffersProviderData {

    public String provider;

    public String promoCode;

    public String promoText;

    public String tncLink;

    public String tncText;

    public String ctaLink;

    public String campaignId;

    public long endDate;


    /**
     * Same parameter order as RechargeOffers, minus the icon URL; the arguments are assigned by
     * position.
     */
    public RechargeOffersProviderData(String provider, String promoCode, String promoText, String tncLink, String tncText, String ctaLink, String campaignId, long endDate) {
        this.provider = provider;
        this.promoCode = promoCode;
        this.promoText = promoText;
        this.tncLink = tncLink;
        this.tncText = tncText;
        this.ctaLink = ctaLink;
        this.campaignId = campaignId;
        this.endDate = endDate;
    }
}
