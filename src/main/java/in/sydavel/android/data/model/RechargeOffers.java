/*
 * One offer together with its provider's name and icon URL, plus the promo code, text, terms link
 * and text, call-to-action link, campaign id and end time.
 */
package in.sydavel.android.data.model;

public class RechargeOffers {

    public String provider;

    public String providerIconUrl;

    public String promoCode;

    public String promoText;

    public String tncLink;

    public String tncText;

    public String ctaLink;

    public String campaignId;

    public long endDate;


    /**
     * Parameters are assigned by position, and eight of them are Strings, so a swapped argument is
     * not caught at compile time.
     */
    public RechargeOffers(String provider, String providerIconUrl, String promoCode, String promoText, String tncLink, String tncText, String ctaLink, String campaignId, long endDate) {
        this.provider = provider;
        this.providerIconUrl = providerIconUrl;
        this.promoCode = promoCode;
        this.promoText = promoText;
        this.tncLink = tncLink;
        this.tncText = tncText;
        this.ctaLink = ctaLink;
        this.campaignId = campaignId;
        this.endDate = endDate;
    }
}
