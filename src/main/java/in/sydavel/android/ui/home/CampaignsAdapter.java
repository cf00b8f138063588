/*
 * Pager adapter that shows each downloaded banner from CampaignsFragment as one page. It reads the
 * fragment's cachedCampaignOffersList directly for both the count and the page content, so the
 * fragment must call notifyDataSetChanged after it changes that list. Each page is an inflated
 * item_campaigns layout whose image opens the offer's link in a browser and records a click event.
 */
package in.sydavel.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

public class CampaignsAdapter extends PagerAdapter {

    private Context mContext;
    private View itemView;
    private LayoutInflater mLayoutInflater;
    private CampaignsFragment campaignsFragment;

    public CampaignsAdapter(Context context, CampaignsFragment campaignsFragment) {
        mContext = context;
        this.campaignsFragment = campaignsFragment;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is read live from the fragment's list, which stays empty until banner images
        // finish loading.
        return campaignsFragment.cachedCampaignOffersList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated layout roots, cast to LinearLayout here and in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final CachedCampaignOffers cachedCampaignOffers = campaignsFragment.cachedCampaignOffersList.get(position);

        itemView = mLayoutInflater.inflate(R.layout.item_campaigns, container, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

        // The fragment adds entries only with a non-null bitmap, so this check normally passes;
        // otherwise the layout's own image stays.
        if (cachedCampaignOffers.bitmap != null) {
            imageView.setImageBitmap(cachedCampaignOffers.bitmap);
        }

        // The offer is stored as the view's tag and read back on click, so the listener acts on
        // whatever the tag holds at that moment.
        imageView.setTag(cachedCampaignOffers);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ctaUrl = ((CachedCampaignOffers) imageView.getTag()).ctaUrl;
                String campaignId = ((CachedCampaignOffers) imageView.getTag()).campaignId;

                // open url in browser
                ctaUrl = AppConstants.substituteUtmValues(ctaUrl, mContext);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl));
                MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                // The click is tracked before the browser starts, with the campaign id as the
                // event label.
                myApplication.trackEvent("HomeBanner", "Click", ((CachedCampaignOffers) imageView.getTag()).campaignId, null);
                mContext.startActivity(browserIntent);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every page,
        // which is how newly loaded banners appear.
        return POSITION_NONE;
    }
}
