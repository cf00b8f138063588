/*
 * Serializable banner offer parsed from remote config: image URL, click-through link and campaign
 * id; the empty constructor leaves all three null.
 */
package in.sydavel.android.ui.home;

import java.io.Serializable;

public class CampaignOffers implements Serializable {

    public String imageUrl;
    public String ctaUrl;
    public String campaignId;

    public CampaignOffers() {

    }

    public CampaignOffers(String imageUrl, String ctaUrl, String campaignId) {
        this.imageUrl = imageUrl;
        this.ctaUrl = ctaUrl;
        this.campaignId = campaignId;
    }
}
