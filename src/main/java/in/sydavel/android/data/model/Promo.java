/*
 * Mutable holder for one promotion: its text, terms link and terms text, end time, campaign id,
 * promo code and call-to-action link. The constructor sets every field, and each field has its own
 * getter and setter. Values are stored exactly as given, with no checks or derived state, so a
 * null or empty argument is kept as is. RechargeOptions keeps a list of these for each provider.
 */
package in.sydavel.android.data.model;

public class Promo {
    private String promoText;

    private String promoTncLink;

    private String promoTncText;

    private long promoEndDate;

    private String campaignId;

    private String promoCode;

    private String ctaLink;



    /**
     * Arguments are assigned by position, and six of them are Strings, so callers must keep this
     * exact order; the end time is the fourth argument.
     */
    public Promo(String promoText, String promoTncLink, String promoTncText, long promoEndDate, String campaignId, String promoCode, String ctaLink) {
        this.promoText = promoText;
        this.promoTncLink = promoTncLink;
        this.promoTncText = promoTncText;
        this.promoEndDate = promoEndDate;
        this.campaignId = campaignId;
        this.promoCode = promoCode;
        this.ctaLink = ctaLink;
    }

    public String getPromoText() {
        return promoText;
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    public String getPromoTncLink() {
        return promoTncLink;
    }

    public void setPromoTncLink(String promoTncLink) {
        this.promoTncLink = promoTncLink;
    }

    public String getPromoTncText() {
        return promoTncText;
    }

    public void setPromoTncText(String promoTncText) {
        this.promoTncText = promoTncText;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getCtaLink() {
        return ctaLink;
    }

    public void setCtaLink(String ctaLink) {
        this.ctaLink = ctaLink;
    }

    public long getPromoEndDate() {
        return promoEndDate;
    }

    public void setPromoEndDate(long promoEndDate) {
        this.promoEndDate = promoEndDate;
    }
}
