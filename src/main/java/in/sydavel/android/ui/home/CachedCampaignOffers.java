/*
 * Holds a banner offer's image URL, link and campaign id together with its downloaded Bitmap; the
 * constructor copies the three strings from a CampaignOffers.
 */
package in.sydavel.android.ui.home;

import android.graphics.Bitmap;

public class CachedCampaignOffers {

    public String imageUrl;
    public String ctaUrl;
    public String campaignId;
    public Bitmap bitmap;

    public CachedCampaignOffers(CampaignOffers campaignOffers, Bitmap bitmap) {
        this.imageUrl = campaignOffers.imageUrl;
        this.ctaUrl = campaignOffers.ctaUrl;
        this.campaignId = campaignOffers.campaignId;
        this.bitmap = bitmap;
    }
}
