/*
 * A Serializable deal or offer record that holds banner and image links, two prices, text, a
 * call-to-action link, provider and category, tagged with its source through DealsOffersTypeEnum.
 */
package in.sydavel.android.data.model;

import in.sydavel.android.util.Utils;

import java.io.Serializable;

public class DealsOffers implements Serializable {


    public String bannerUrl;
    public String imageUrl;
    public float mrp;
    public float discountedMrp;
    public String title;
    public String desc;
    public String ctaUrl;
    public String provider;

    public String category;

    public DealsOffersTypeEnum dealsOffersTypeEnum;


    public DealsOffers() {

    }

    public DealsOffers(String bannerUrl, String imageUrl, String mrp, String discountedMrp, String title, String desc, String ctaUrl, String provider, String category, DealsOffersTypeEnum dealsOffersTypeEnum) {
        this.bannerUrl = bannerUrl;
        this.imageUrl = imageUrl;

        // Prices arrive as strings: when Utils.isStringNotEmpty rejects one, the field keeps its
        // default 0, and a non-numeric string makes Float.parseFloat throw NumberFormatException.
        if (Utils.isStringNotEmpty(mrp))
            this.mrp = Float.parseFloat(mrp);

        if (Utils.isStringNotEmpty(discountedMrp))
            this.discountedMrp = Float.parseFloat(discountedMrp);

        this.title = title;
        this.desc = desc;
        this.ctaUrl = ctaUrl;
        this.provider = provider;
        this.category = category;
        this.dealsOffersTypeEnum = dealsOffersTypeEnum;

    }


}
