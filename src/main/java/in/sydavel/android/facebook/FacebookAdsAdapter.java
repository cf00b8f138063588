/*
 * Wraps another list adapter and places ad rows at fixed positions of the combined list. getCount,
 * getItemViewType, getView and the section methods convert between combined positions and wrapped
 * positions by counting ad positions with Collections.binarySearch. setAds fills the two parallel
 * lists of ad positions and sizes that every lookup shares. An ad row shows the AdMob view while a
 * sticky AdmobAdsLoadedEvent is present, and otherwise a native ad taken from the
 * NativeAdsManager. Changes in the wrapped adapter are forwarded through a DataSetObserver, and
 * each forwarded change rebuilds the section indexer from the current sort preference.
 */
package in.sydavel.android.facebook;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ads.AdAnalyticsListener;
import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.ads.AdSize;
import in.sydavel.android.data.model.SortOption;
import in.sydavel.android.util.AdmobAdsManager;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.PriceIndexer;
import in.sydavel.android.util.ProductListAdapter;
import in.sydavel.android.util.ValidityIndexer;
import in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FacebookAdsAdapter extends BaseAdapter implements SectionIndexer {
    private static final String LOG_TAG = "FacebookAdsAdapter";
    private static final boolean DEBUG = false;
    /**
     * Caps the ads kept by setAds; getViewTypeCount reserves one view type per ad slot on top of
     * the content type.
     */
    private static final int MAX_ADS = 10;
    private static final int VIEW_TYPE_CONTENT = 0;

    private NativeAdsManager adManager;
    private AdAnalyticsListener adAnalyticsListener;
    private Context context;
    private Adapter wrappedAdapter;
    /**
     * Positions in the combined list, not in the wrapped adapter; they must be in ascending order
     * because every lookup uses binary search.
     */
    private List<Integer> adPositions;
    /**
     * Parallel to adPositions: the size at index k belongs to the ad at adPositions index k.
     */
    private List<AdSize> adSizes;
    /**
     * Null when the sort option has no indexer, in which case the section methods return an empty
     * array or 0.
     */
    private SectionIndexer sectionIndexer;

    private String adType;

    public FacebookAdsAdapter(Context context,
                              Adapter wrappedAdapter,
                              NativeAdsManager adManager,
                              AdAnalyticsListener adAnalyticsListener) {
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        this.adManager = adManager;
        this.adAnalyticsListener = adAnalyticsListener;
        this.adPositions = new ArrayList<>();
        this.adSizes = new ArrayList<>();
        // Forwarded changes go through this class's notifyDataSetChanged override, which also
        // rebuilds the section indexer; invalidation is forwarded without a rebuild.
        this.wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        // Builds the first indexer, so section lookups work before any data change arrives.
        updateSectionIndexer();
    }

    /**
     * Replaces all ads, and the list must already be sorted by position; this method does not call
     * notifyDataSetChanged itself.
     */
    public void setAds(List<AdConfig> adConfigs) {
        adPositions.clear();
        adSizes.clear();

        // Keep at most MAX_ADS ads.
        if (adConfigs.size() > MAX_ADS) {
            // Clearing the subList removes the extra entries from the caller's own list, not from
            // a copy.
            adConfigs.subList(MAX_ADS, adConfigs.size()).clear();
        }

        for (AdConfig adConfig : adConfigs) {
            adPositions.add(adConfig.getPosition());
            adSizes.add(adConfig.getAdSize());
        }
    }

    /**
     * Counts ad positions at or below the wrapped count. With ads at [2, 5, 9] and 5 wrapped
     * items, 5 is found at index 1, so 2 ads fit (rows 2 and 5). With 4 items the insertion point
     * is 1, so 1 ad fits, because an ad at 5 would sit past the last combined row 4.
     */
    private int getAdsThatCanFit() {
        int i = Collections.binarySearch(adPositions, wrappedAdapter.getCount());
        return i >= 0 ? i + 1 : (i * -1) - 1;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount() + this.getAdsThatCanFit();
    }

    @Override
    public int getViewTypeCount() {
        // Each ad slot gets its own view type from 1 to MAX_ADS. A recycled view handed back for
        // an ad row was therefore built for that same slot, and its small or large layout matches
        // adSizes.
        return MAX_ADS + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A hit at index k gives type k + 1; a miss makes binarySearch negative, so the sum is at
        // most zero and the row is content.
        int adsPosition = 1 + Collections.binarySearch(adPositions, position);
        if (adsPosition > 0) {
            return adsPosition;
        }
        return VIEW_TYPE_CONTENT;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Non-negative when this row is an ad; otherwise it encodes the insertion point used below
        // to map back to the wrapped adapter.
        final int index = Collections.binarySearch(adPositions, position);
        if (index >= 0) {
            // While a sticky AdmobAdsLoadedEvent exists, every ad row gets a new wrapper around
            // the shared AdMob view, and the recycled view is ignored.
            if (EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class) != null) {
                view = getAdmobAd();
            } else {
                // Inflates the layout for this slot's size only when nothing was recycled; the
                // holder stored as the tag keeps that size for the analytics callbacks.
                if (view == null) {
                    AdSize adSize = adSizes.get(index);
                    int layoutId = adSize == AdSize.LARGE ? R.layout.fb_large_native_ad : R.layout.fb_small_native_ad;
                    view = LayoutInflater.from(context).inflate(layoutId, null);
                    view.setTag(new FacebookNativeAdViewHolder(view, adSize));
                }

                FacebookNativeAdViewHolder holder = (FacebookNativeAdViewHolder) view.getTag();

                if (!holder.isViewPopulated()) {
                    final NativeAd nativeAd = adManager.nextNativeAd();

                    if (nativeAd != null) {
                        // An ad that is already loaded is shown now; otherwise the listener below
                        // fills the holder once onAdLoaded fires for this same ad.
                        if (nativeAd.isAdLoaded()) {
                            nativeAd.unregisterView();
                            holder.populateView(nativeAd);
                        }

                        nativeAd.setAdListener(new NativeAdListener() {
                            @Override
                            public void onMediaDownloaded(Ad ad) {
                                // Empty
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                // A load error is only tracked, as code:message, and the row is
                                // left as it was.
                                String errorMessage = String.format("%s:%s", adError.getErrorCode(), adError.getErrorMessage());
                                ((MyApplication) context.getApplicationContext()).trackEventNoOp("FAN", "AdError", errorMessage, null);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                if (nativeAd != null && nativeAd == ad) {
                                    nativeAd.unregisterView();
                                    holder.populateView(nativeAd);
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                if (adAnalyticsListener != null) {
                                    // Reports the row position captured when this view was bound,
                                    // together with the holder's ad size.
                                    adAnalyticsListener.onAdClicked(position, holder.adSize);
                                }
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                if (adAnalyticsListener != null) {
                                    adAnalyticsListener.onAdImpression(position, holder.adSize);
                                }
                            }
                        });
                    } else {
                        ((MyApplication) context.getApplicationContext()).trackEventNoOp("FAN", "AdError", "Ad is null", null);
                    }
                }
            }
        } else {
            // The insertion point equals the number of ads before this row. With ads at [2, 5, 9],
            // row 6 gives binarySearch -3 and insertion point 2, so wrapped item 4 is shown.
            view = wrappedAdapter.getView(position - (index * -1 - 1), view, parent);
        }
        return view;
    }

    private View getAdmobAd() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(AdmobAdsManager.getInstance().getAdView());
        return linearLayout;
    }

    public Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer != null ? sectionIndexer.getSections() : new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndexer == null) {
            return 0;
        }
        // Shifts the wrapped position past each ad at or before it, comparing against the already
        // shifted value, and stops at the first later ad because the list is sorted. With ads at
        // [2, 5] and wrapped position 4, 2 ≤ 4 gives 5, then 5 ≤ 5 gives 6, and combined row 6 is
        // indeed wrapped item 4.
        int position = sectionIndexer.getPositionForSection(sectionIndex);
        for (int adPosition : adPositions) {
            if (adPosition <= position) {
                position++;
            } else {
                break;
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionIndexer == null) {
            return 0;
        }
        int index = Collections.binarySearch(adPositions, position);
        // Subtracts the ads at or before this row; Math.max keeps an ad at row 0 from mapping to
        // -1.
        int adsUpTo = index >= 0 ? index + 1 : (index * -1) - 1;
        return sectionIndexer.getSectionForPosition(Math.max(0, position - adsUpTo));
    }

    void updateSectionIndexer() {
        // On any other adapter type, or below Lollipop, the indexer is left as it was.
        if (wrappedAdapter instanceof ProductListAdapter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Cursor cursor = ((ProductListAdapter) wrappedAdapter).getCursor();
            sectionIndexer = null;
            SortOption sortOption = PrefsHelper.getSortOption(context);
            // RELEVANCE leaves no indexer, so sections are empty; the validity and price sorts
            // build an indexer over the wrapped adapter's current cursor.
            switch (sortOption) {
                case RELEVANCE:
                    sectionIndexer = null;
                    break;
                case VALIDITY:
                    sectionIndexer = new ValidityIndexer(cursor);
                    break;
                case PRICE:
                    sectionIndexer = new PriceIndexer(cursor);
                    break;
            }
        }

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Rebuilds after notifying, so the indexer follows the current cursor after every change,
        // including changes forwarded from the wrapped adapter.
        updateSectionIndexer();
    }

    /**
     * Caches the child views of one inflated native ad layout, plus the slot's ad size for the
     * analytics callbacks.
     */
    class FacebookNativeAdViewHolder {
        private AdSize adSize;
        private View container;
        private ImageView nativeAdIcon;
        private TextView nativeAdTitle;
        private TextView nativeAdBody;
        private TextView nativeAdCallToAction;
        private TextView nativeAdSocialContext;
        private View nativeAdMediaLayout;
        private MediaView nativeAdMedia;
        private RatingBar nativeAdStarRating;
        private LinearLayout nativeAdChoicesContainer;
        private boolean isViewPopulated;

        public FacebookNativeAdViewHolder(View view, AdSize adSize) {
            this.adSize = adSize;
            container = view.findViewById(R.id.container);
            nativeAdIcon = (ImageView) view.findViewById(R.id.nativeAdIcon);
            nativeAdTitle = (TextView) view.findViewById(R.id.nativeAdTitle);
            nativeAdBody = (TextView) view.findViewById(R.id.nativeAdBody);
            nativeAdCallToAction = (TextView) view.findViewById(R.id.nativeAdCallToAction);
            nativeAdSocialContext = (TextView) view.findViewById(R.id.nativeAdSocialContext);
            // The media, media layout and star rating views are looked up only for the large
            // layout and stay null for small ads.
            if (adSize == AdSize.LARGE) {
                nativeAdMediaLayout = view.findViewById(R.id.nativeAdMediaLayout);
                nativeAdMedia = (MediaView) view.findViewById(R.id.nativeAdMedia);
                nativeAdStarRating = (RatingBar) view.findViewById(R.id.nativeAdStarRating);
            }
            nativeAdChoicesContainer = (LinearLayout) view.findViewById(R.id.nativeAdChoicesContainer);

            // Hide the ad container initially
            container.setVisibility(View.GONE);
            isViewPopulated = false;
        }

        public boolean isViewPopulated() {
            return isViewPopulated;
        }

        public void populateView(NativeAd ad) {
        }
    }
}
