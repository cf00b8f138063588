/*
 * Home-screen banner carousel driven by Firebase Remote Config. Once the activity is created, it
 * checks "home_banner_enabled", parses offers from the "banner_offers" JSON string and downloads
 * each image through Volley. Each successful download adds an entry to cachedCampaignOffersList,
 * which CampaignsAdapter reads, and may reveal the view and restart auto-scrolling. A Timer posts
 * page changes through a Handler and is cancelled on touch, on each restart and in onDestroyView.
 */
package in.sydavel.android.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.R;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignsFragment extends Fragment {

    /**
     * Auto-scroll starts 500 ms after it is scheduled and then advances one page every 5000 ms.
     */
    final long autoScrollDelay = 500;
    final long autoScrollInterval = 5000;
    private static final String BANNER_OFFERS = "bannerOffers";
    private static final String BANNER_IMAGE_URL = "imageUrl";
    private static final String BANNER_CTA_URL = "ctaLink";
    private static final String BANNER_CAMPAIGN_ID = "campaignId";
    private View view;
    private CustomViewPager viewPager;
    public ArrayList<CampaignOffers> campaignOffersList;
    public ArrayList<CachedCampaignOffers> cachedCampaignOffersList;
    private CampaignsAdapter campaignsAdapter;
    private JsonObjectRequest bannersVolleyRequest;

    private Timer timer;
    private int currentPage = 0;

    public CampaignsFragment() {
    }

    public static CampaignsFragment newInstance() {
        return new CampaignsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_campaigns, container, false);

        campaignOffersList = new ArrayList<>();
        cachedCampaignOffersList = new ArrayList<>();
        campaignsAdapter = new CampaignsAdapter(getActivity(), this);
        viewPager = (CustomViewPager) view.findViewById(R.id.pager);
        viewPager.setClipToPadding(false);
        // Turning clipping off and adding 240 px of right padding lets the next banner peek in
        // beside the current one, with 16 px between pages.
        viewPager.setPadding(0, 0, 240, 0);
        viewPager.setPageMargin(16);
        viewPager.setAdapter(campaignsAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager, true);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!FirebaseRemoteConfig.getInstance().getBoolean("home_banner_enabled")) {
            view.setVisibility(View.GONE);
        } else {
            // The view starts hidden in both branches and is shown only from
            // addToCachedCampaignOffersList once enough images have loaded.
            view.setVisibility(View.GONE);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch stops auto-scrolling, and returning false leaves the swipe to the
                    // pager; scrolling resumes only if another image finishes loading.
                    if (timer != null) {
                        timer.cancel();
                    }

                    return false;
                }
            });
            getBannerOffers();
        }
    }

    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroyView();
    }

    private void getBannerOffers() {

        try {

            // Expects an object holding a "bannerOffers" array whose items carry "imageUrl",
            // "ctaLink" and "campaignId"; bad JSON throws and the catch below hides the view.
            JSONObject response = new JSONObject(FirebaseRemoteConfig.getInstance().getString("banner_offers"));

            if (response != null) {
                if (response.has(BANNER_OFFERS)) {

                    JSONArray bannerOffersJsonArray = response.optJSONArray(BANNER_OFFERS);

                    for (int i = 0; i < bannerOffersJsonArray.length(); i++) {

                        JSONObject bannerOffersJsonObject = bannerOffersJsonArray.optJSONObject(i);
                        String imageUrl = bannerOffersJsonObject.optString(BANNER_IMAGE_URL);
                        String ctaUrl = bannerOffersJsonObject.optString(BANNER_CTA_URL);
                        String campaignId = bannerOffersJsonObject.optString(BANNER_CAMPAIGN_ID);

                        // Offers without an image URL or a link are dropped; a missing campaign id
                        // is kept as the empty string that optString returns.
                        if (Utils.isStringNotEmpty(imageUrl) && Utils.isStringNotEmpty(ctaUrl)) {
                            campaignOffersList.add(new CampaignOffers(imageUrl, ctaUrl, campaignId));
                        }
                    }

                    if (campaignOffersList.size() == 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        loadImages();
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any parse failure hides the banner area, including a non-object array element that
            // makes optString throw on null.
            view.setVisibility(View.GONE);
        }
    }

    private void loadImages() {
        ImageLoader genericImageLoader = VolleyManager.getInstance(getActivity()).getGenericImageLoader();

        for (int i = 0; i < campaignOffersList.size(); i++) {

            // One request is made per offer, and results arrive in download order, so the carousel
            // order can differ from the config order.
            genericImageLoader.get(campaignOffersList.get(i).imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Responses that arrive after the view is destroyed are ignored, as are
                    // null-bitmap responses such as Volley's immediate uncached callback; errors
                    // are dropped, so that offer never appears.
                    if (response != null && getView() != null) {
                        if (response.getBitmap() != null) {
                            addToCachedCampaignOffersList(response);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    private void addToCachedCampaignOffersList(ImageLoader.ImageContainer response) {

        for (int i = 0; i < campaignOffersList.size(); i++) {
            // Maps the loaded image back to the first offer with the same URL.
            if (campaignOffersList.get(i).imageUrl.equals(response.getRequestUrl())) {
                cachedCampaignOffersList.add(new CachedCampaignOffers(campaignOffersList.get(i), response.getBitmap()));
                break;
            }
        }

        // Example: with 5 offers, 5/2 is 2, so the banner shows on the second image; with 1 offer,
        // 1/2 is 0 and the first image is enough. Each later image repeats this, refreshing the
        // pages and restarting the timer with the new count.
        if (cachedCampaignOffersList.size() >= 2 || cachedCampaignOffersList.size() >= campaignOffersList.size() / 2) {
            view.setVisibility(View.VISIBLE);
            campaignsAdapter.notifyDataSetChanged();
            if (timer != null) {
                timer.cancel();
            }
            startAutoScroll(cachedCampaignOffersList.size());
        }
    }

    /**
     * Each tick shows currentPage and then advances it, wrapping to 0 at size; with size 3 the
     * pages run 0, 1, 2, 0.
     */
    private void startAutoScroll(final int size) {
        // The Handler is bound to the thread that calls this method, so setCurrentItem runs there
        // rather than on the Timer's background thread.
        final Handler handler = new Handler();
        final Runnable pageRunnable = new Runnable() {
            public void run() {
                if (currentPage == size) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            }
        };

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(pageRunnable);
            }
        }, autoScrollDelay, autoScrollInterval);
    }
}
