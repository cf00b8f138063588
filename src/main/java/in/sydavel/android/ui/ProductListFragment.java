/*
 * Shows tariff products for one category and optional subcategory. They come from a content
 * provider through an asynchronous query, filtered by the user's circle and service and ordered by
 * the saved sort option. The query starts in onResume and again on each sort-change event. The
 * first result wraps a product adapter inside an ads adapter, and later results only swap the
 * cursor. Ads go into that adapter at once when a sticky event or the application reports them
 * loaded, otherwise later through the status-listener callback. Reflection into the list's fast
 * scroller drives a one-time analytics event, and two banner networks are compared, with a
 * weighted random pick from remote config when both load.
 */
package in.sydavel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.facebook.ads.NativeAdsManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.BannerAdEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ads.AdAnalyticsListener;
import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.data.model.SortOption;
import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.facebook.FacebookAdsAdapter;
import in.sydavel.android.facebook.FacebookAdsStatusListener;
import in.sydavel.android.util.NotifyingAsyncQueryHandler;
import in.sydavel.android.util.PlansListener;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.ProductListAdapter;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SortOptionChangedEvent;
import in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The fragment is its own item-click, scroll, query, ads-status and plans listener. The
 * query-listener and EventBus registrations are made in onResume and undone in onPause, so they
 * follow the resumed state.
 */
public class ProductListFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, FacebookAdsStatusListener, NotifyingAsyncQueryHandler.AsyncQueryListener, PlansListener {

    private static final int AD_POSITION = 4;
    private static final boolean DEBUG = false;

    private static final double ANNOUNCEMENT_LIKEVIEW_TO_DISMISS_BUTTON_HEIGHT_RATIO = 1.42;
    public Context myContext;

    private BannerView bannerView;

    private InMobiBanner mBannerAd;
    /**
     * Static, so every instance of this fragment shares the two load flags. Each banner callback
     * writes one flag and then reruns the network choice, which reads both.
     */
    private static boolean appnextIsAvailable=false, inmobiIsAvailable=false;

    private LinearLayout inmobiRelativeLayout;

    private View liveBalanceView;

    private final List<InMobiNative> mNativeAds = new ArrayList<>();

    private static final String LOG_TAG = "ProductListFragment";
    private View rootView;
    /**
     * Stores the category, optional subcategory and tab index as fragment arguments under the same
     * keys onCreate reads back, so the values survive the framework recreating the fragment.
     */
    public static ProductListFragment newInstance(String category, String subCategory, int currentTabIndex) {

        ProductListFragment fragment = new ProductListFragment();

        // Supply the construction values as arguments.
        Bundle args = new Bundle();
        args.putString("in.sydavel.android.extras.category", category);
        args.putString("in.sydavel.android.extras.subCategory", subCategory);
        args.putInt("current_tab_index", currentTabIndex);
        fragment.setArguments(args);

        return fragment;
    }

    private String category;

    private String subCategory;

    private int currentTabIndex;

    private FacebookAdsAdapter facebookAdsAdapter;

    private FacebookAdsStatusListener facebookAdsStatusListener;

    private PlansListener plansListener;

    private NotifyingAsyncQueryHandler queryHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize data from the arguments.
        Bundle args = getArguments();
        // A null subCategory means the query gets no subcategory filter and getTabCategory falls
        // back to the category.
        category = args.getString("in.sydavel.android.extras.category");
        subCategory = args.getString("in.sydavel.android.extras.subCategory");
        currentTabIndex = args.getInt("current_tab_index");

        // Created once per fragment; only its listener is attached in onResume and cleared in
        // onPause, so the handler itself lives across pauses.
        queryHandler = new NotifyingAsyncQueryHandler(getActivity()
                .getContentResolver(), null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.list_view, container, false);

        if(FirebaseRemoteConfig.getInstance().getBoolean("appnext_enabled")) {


        }
        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initially we pass no cursor to the adapter
        setListAdapter(null);
        // Leaving the adapter null is what lets onQueryComplete recognise its first result, since
        // it builds the ads adapter only when getListAdapter returns null.
        getListView().setOnItemClickListener(this);

        // Needs the list view to exist, hence here and not in onCreate. The scroll callbacks
        // installed next read the fields it caches and skip the state read if it failed.
        setUpFastScrollReflection();

        getListView().setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes both the sticky ads-loaded handler, which EventBus delivers at once if such
        // an event was already posted, and the sort-change handler.
        EventBus.getDefault().register(this);

        // Attached before loadProducts so the query started just below reports its result back to
        // this fragment.
        queryHandler.setQueryListener(this);

        // Start an asynchronous query in the background to get cursor for the listView
        loadProducts();

        // plansListener is set only once the first query result has built the adapter, so on the
        // first resume this is skipped and onQueryComplete registers it instead.
        if (plansListener != null) {
            ((HomeActivity) getActivity()).addPlansListener(plansListener);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the register in onResume; EventBus refuses a second registration of the same
        // subscriber, so these two calls must stay balanced.
        EventBus.getDefault().unregister(this);

        if (queryHandler != null) {
            queryHandler.clearQueryListener();
        }

        // Non-null only when onQueryComplete had to wait for ads, so this removes that pending
        // registration from the application.
        if (facebookAdsStatusListener != null) {
            ((MyApplication) getActivity().getApplication())
                    .removeFacebookAdsStatusListener(facebookAdsStatusListener);
        }

        if (plansListener != null) {
            ((HomeActivity) getActivity()).removePlansListener(plansListener);
        }


    }


    @Override
    public void onQueryComplete(int query, Object cookie, Cursor cursor) {

        // Token 1 is the only one loadProducts starts.
        switch (query) {

            case 1 :

                facebookAdsAdapter = (FacebookAdsAdapter) getListAdapter();

                // Fast scrolling is off for relevance order and before Lollipop, and shown
                // permanently for the price and validity orders.
                if (PrefsHelper.getSortOption(getActivity()).equals(SortOption.RELEVANCE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getListView().setFastScrollEnabled(false);

                    getListView().setFastScrollAlwaysVisible(false);

                } else {

                    getListView().setFastScrollEnabled(true);
                    getListView().setFastScrollAlwaysVisible(true);
                }

                // A null adapter means this is the first result since the view was created: the
                // product adapter is built on this cursor, wrapped in the ads adapter and
                // installed. Any later result only swaps the cursor of the wrapped adapter.
                if (facebookAdsAdapter == null) {

                    ProductListAdapter productListAdapter = new ProductListAdapter(
                            getActivity(), cursor, currentTabIndex);

                    NativeAdsManager nativeAdsManager = ((MyApplication) getActivity().getApplication())
                            .getFacebookNativeAdsManager();

                    AdAnalyticsListener analyticsListener = new AdAnalyticsListener(getActivity(),
                            PrefsHelper.getService(getActivity()), PrefsHelper.getCircle(getActivity()), getTabCategory(), "FAN");

                    facebookAdsAdapter = new FacebookAdsAdapter(getActivity(), productListAdapter, nativeAdsManager, analyticsListener);


                    // Ads are placed at once when a sticky loaded event exists or the application
                    // reports them loaded. Only when neither holds does the fragment register
                    // itself to hear later through onAdsLoaded. A null facebookAdsStatusListener
                    // tells onPause there is nothing to remove.
                    if(EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class)!=null) {

                        facebookAdsStatusListener = null;

                        setAds();

                    } else if (((MyApplication) getContext().getApplicationContext()).isAdLoaded()) {

                        facebookAdsStatusListener = null;

                        // set facebook and admob ads
                        setAds();

                    } else {

                        facebookAdsStatusListener = this;

                        ((MyApplication) getActivity().getApplication())
                                .addFacebookAdsStatusListener(facebookAdsStatusListener);
                    }

                    // Plan updates from the activity now refresh the wrapped adapter through
                    // onPlansLoaded, and onResume re-registers this same listener after each
                    // pause.
                    plansListener = this;

                    ((HomeActivity) getActivity()).addPlansListener(plansListener);


                    setListAdapter(facebookAdsAdapter);

                    ((HomeActivity) getActivity()).setIndexerVisibilityRequestedByProductListFragment(true);

                    ((HomeActivity) getActivity()).showOverlayIndexerIfApplicable();

                } else {

                    // On later results the ads are reapplied under the same two conditions before
                    // the cursor swap. No status listener is registered on this path.
                    if(EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class)!=null) {

                        setAds();

                    } else if (((MyApplication) getContext().getApplicationContext()).isAdLoaded())
                        setAds();

                    ((ProductListAdapter) facebookAdsAdapter
                            .getWrappedAdapter()).changeCursor(cursor);
                }

                ((HomeActivity) getActivity()).showOverlayFastScrollThumbIfApplicable();

                break;

        }
    }

    /**
     * Reads private fields of the framework's fast scroller by reflection, choosing field names by
     * API level, to get the window coordinates of the thumb's centre. Returns null if any lookup
     * or cast throws.
     */
    private Point getFastScrollThumbPoint(android.widget.ListView listView) {
        Point point = null;
        try {
            Class<?> fastScrollerClass = Class
                    .forName("android.widget.FastScroller");

            int[] loc = new int[2];
            listView.getLocationInWindow(loc);
            int winX = loc[0], winY = loc[1];

            Field field;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                field = AbsListView.class.getDeclaredField("mFastScroll");
            } else {
                field = AbsListView.class.getDeclaredField("mFastScroller");
            }

            field.setAccessible(true);
            Object fastScroller = field.get(listView);


            int x, y;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                field = fastScrollerClass.getDeclaredField("mThumbImage");
                field.setAccessible(true);
                android.widget.ImageView thumb = (android.widget.ImageView) field.get(fastScroller);

                int[] wh = new int[2];
                thumb.getLocationInWindow(wh);

                // The thumb's window position plus half its size, with the list's window offset
                // added on top. For example, a 20 by 48 thumb at (700, 300) in a list at (0, 150)
                // gives (710, 474).
                x = wh[0] + thumb.getWidth() / 2 + winX;
                y = wh[1] + thumb.getHeight() / 2 + winY;

            } else {
                field = fastScrollerClass.getDeclaredField("mThumbDrawable");
                field.setAccessible(true);
                android.graphics.Rect r = ((android.graphics.drawable.Drawable) field
                        .get(fastScroller)).getBounds();

                field = fastScrollerClass.getDeclaredField("mThumbY");
                field.setAccessible(true);

                // Before KitKat the thumb is a drawable. Its vertical centre is the stored thumb
                // offset plus half the bounds height, its horizontal centre comes from the bounds,
                // and both are then shifted by the list's window offset.
                y = (Integer) field.get(fastScroller) + r.height() / 2;
                x = r.left + r.width() / 2 + winX;
                y = y + winY;
            }

            point = new Point(x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    @Override
    public void onAdsLoaded() {

        // Reached through the status-listener registration or from onEvent. The notify redraws the
        // rows so the newly set ads show.
        setAds();

        facebookAdsAdapter.notifyDataSetChanged();

    }

    /**
     * Asks the host activity for the ad slots of this tab's category and hands them to the ads
     * adapter. A null list leaves earlier ads as they were. Every caller in this file reaches it
     * only with facebookAdsAdapter already built.
     */
    private void setAds() {

        List<AdConfig> adConfigs = ((HomeActivity) getActivity())
                .getAdConfig(getTabCategory());

        if (adConfigs != null) facebookAdsAdapter.setAds(adConfigs);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(AdmobAdsLoadedEvent adsLoadedEvent) {

        // The sticky event can arrive straight from register in onResume, before the first result
        // has built the adapter. Nothing happens then, and onQueryComplete applies the ads itself
        // when it finds the sticky event.
        if (adsLoadedEvent != null) {
            if (facebookAdsAdapter != null)     // this is required to avoid java.lang.NullPointerException
                onAdsLoaded();
        }
    }


    /**
     * The subcategory when present, "2g" for the plain data category, otherwise the category
     * itself; with no subcategory the category must not be null. Example: category "data" alone
     * yields "2g", and with subcategory "3g" it yields "3g".
     */
    private String getTabCategory() {
        return subCategory != null ? subCategory : category.equals("data") ? "2g" : category;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.e("ProductListFragment", "position: " + position + " is clicked");


        // Only rows tagged with a ProductListAdapter.ViewHolder open the detail screen, which
        // receives the holder's id as the product id extra. A click on a row with any other tag
        // does nothing.
        if (v.getTag() instanceof ProductListAdapter.ViewHolder) {
            ProductListAdapter.ViewHolder holder = (ProductListAdapter.ViewHolder) v.getTag();
            int myint = holder.getId();

            Log.e("ProductListFragment", "myint: " + myint);

            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            // put the product id in intent extra
            intent.putExtra("in.sydavel.android.extras.productId", ((ProductListAdapter.ViewHolder) v.getTag()).getId());
            startActivity(intent);
        }
    }

    @Override
    public void onPlansLoaded() {

        // Before the first query result there is no adapter, so plan updates are ignored until
        // then.
        if (facebookAdsAdapter != null) {
            ((ProductListAdapter) facebookAdsAdapter.getWrappedAdapter()).notifyDataSetChanged();
        }
    }


    /* sorting starts here */

    void loadProducts() {
        // Start an asynchronous query in the background
        String sortOrder = null;

        // The saved option becomes the ORDER BY clause. Relevance leaves it null, so the
        // provider's default order applies.
        SortOption sortOption = PrefsHelper.getSortOption(getActivity());

        switch (sortOption) {
            case RELEVANCE:
                // do nothing.
                break;
            case PRICE:
                sortOrder = TariffContent.DbProduct.Columns.PRICE.getName()
                        + " ASC";
                break;
            case VALIDITY:
                // Sorting first on the IS NULL test, false before true, puts products with a known
                // validity first, then orders those by ascending days.
                sortOrder = TariffContent.DbProduct.Columns.VALIDITY_DAYS.getName() + " IS NULL, " + TariffContent.DbProduct.Columns.VALIDITY_DAYS.getName() + " ASC";
                break;
        }


        // Bindings must be added in the same order as the placeholders. Category and subCategory
        // are lowercased, while circle and service use the enum name.
        // Search results are stored with their query and stay out of the plan tabs.
        String selection = "circle = ? AND service = ? AND category = ? AND LENGTH(query) = 0";

        // For category "Data" with subcategory "3G" the arguments end as [circle name, service
        // name, "data", "3g"], matching four placeholders.
        List<String> whereBindings = new ArrayList<String>();
        whereBindings.add(PrefsHelper.getCircle(getActivity()).name());
        whereBindings.add(PrefsHelper.getService(getActivity()).name());
        whereBindings.add(category.toLowerCase());

        if (subCategory != null) {
            selection = selection + " AND subCategory = ?";
            whereBindings.add(subCategory.toLowerCase());
        }

        // onQueryComplete switches on this token and receives the result through the listener set
        // in onResume.
        queryHandler.startQuery(1,
                TariffContent.DbProduct.CONTENT_URI,
                TariffContent.DbProduct.PROJECTION,
                selection,
                whereBindings.toArray(new String[0]), // selectionArgs
                sortOrder);
    }

    /**
     * A sort change reruns the whole query. onQueryComplete then swaps the cursor and sets
     * fast-scroll visibility for the new order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortOptionChanged(SortOptionChangedEvent sortOptionChangedEvent) {
        // do sorting here
        loadProducts();
    }


    /**
     * Filled by setUpFastScrollReflection: the list's scroller object, its state field and its
     * dragging constant. mState starts at -1 so it does not equal the default 0 of
     * stateFastScrolling when the lookups fail.
     */
    private Field stateField = null;
    private Object mFastScroller;
    private int mState = -1,
            stateFastScrolling;


    /**
     * Any failure is swallowed, so a device whose scroller lacks these fields gets no fast-scroll
     * analytics. stateField then stays null and the callbacks stop refreshing mState.
     */
    private void setUpFastScrollReflection() {
        try {
            android.widget.ListView listView = getListView();

            String fieldString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? "mFastScroll" : "mFastScroller";

            Field field = AbsListView.class.getDeclaredField(fieldString);

            field.setAccessible(true);
            mFastScroller = field.get(listView);

            field = mFastScroller.getClass().getDeclaredField("STATE_DRAGGING");
            field.setAccessible(true);
            stateFastScrolling = field.getInt(mFastScroller);

            stateField = mFastScroller.getClass().getDeclaredField("mState");
            stateField.setAccessible(true);
            mState = stateField.getInt(mFastScroller);
        } catch (Throwable e) {

        }

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            if (stateField != null) {
                mState = stateField.getInt(mFastScroller);
            }

            // While the scroller reports dragging, the feature event is tracked, and the flag
            // written through SharedPref stops any later drag from sending it again.
            if (mState == stateFastScrolling) {

                if (!SharedPref.read(getContext(), "fastScrollAnalyticsReported", false)) {
                    ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "FastScroll", null, null);

                    SharedPref.write(getContext(), "fastScrollAnalyticsReported", true);

                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only refreshes the cached scroller state, so onScrollStateChanged compares a recent
        // value.
        try {
            if (stateField != null) {
                mState = stateField.getInt(mFastScroller);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /* end of fast scroller part */


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set only once initializeAppNext has run.
        if(bannerView!=null)
            bannerView.destroy();

        // Closes the cursor held by the wrapped adapter.
        if (facebookAdsAdapter != null) {
            ((ProductListAdapter) facebookAdsAdapter
                    .getWrappedAdapter()).changeCursor(null);
        }
    }



    /**
     * Loads the banner whose placement id comes from remote config. Both the error and the loaded
     * callbacks record availability in the shared flag and rerun the network choice, so the choice
     * is remade each time either network reports.
     */
    private void initializeAppNext(){
        bannerView = (BannerView) rootView.findViewById(R.id.appnext_banner_plans);
        String placementID = FirebaseRemoteConfig.getInstance().getString("appnext_banner_plans");
        bannerView.setPlacementId(placementID);
        bannerView.setBannerSize(BannerSize.BANNER);
        BannerAdRequest bannerAdRequest =new BannerAdRequest();

        bannerView.loadAd(bannerAdRequest);

        bannerView.setBannerListener(new BannerListener() {

            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                appnextIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
                appnextIsAvailable = true;
                methodToDoAsyncTask();
            }

            @Override
            public void adImpression() {
                super.adImpression();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
    }



    private int sum = 0;
    private double leftLimit, randomNumber, rightLimit = 0.0d;

    /**
     * Creates the second network's banner, registers callbacks that set inmobiIsAvailable and
     * rerun the choice, sizes it and adds it to its container, and only then starts the load.
     */
    private void getInMobiBanner(){

        inmobiRelativeLayout = (LinearLayout) rootView.findViewById(R.id.inmobi_ad_container_product_list_fragment);

        mBannerAd = new InMobiBanner(getActivity(), 1570584492964L);
        mBannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        mBannerAd.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                super.onAdLoadSucceeded(inMobiBanner);
                Log.d("ProductListFragment","onAdLoadSucceeded");
                inmobiIsAvailable = true;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                Log.d("ProductListFragment","Banner ad failed to load with error: " + inMobiAdRequestStatus.getMessage());
                inmobiIsAvailable = false;
                methodToDoAsyncTask();
            }

            @Override
            public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onAdClicked(inMobiBanner, map);
                Log.d("ProductListFragment","onAdClicked");
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                super.onAdDisplayed(inMobiBanner);
                Log.d("ProductListFragment","onAdDisplayed");
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                super.onAdDismissed(inMobiBanner);
                Log.d("ProductListFragment","onAdDismissed");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                super.onUserLeftApplication(inMobiBanner);
                Log.d("ProductListFragment","onUserLeftApplication");
            }

            @Override
            public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                super.onRewardsUnlocked(inMobiBanner, map);
                Log.d("ProductListFragment","onRewardsUnlocked");
            }
        });

        setBannerLayoutParams();

        inmobiRelativeLayout.addView(mBannerAd);

        mBannerAd.load();

    }

    /**
     * A fixed 320 by 50 dp banner converted to pixels, bottom-aligned and centred; at density 1.5
     * this is 480 by 75 pixels.
     */
    private void setBannerLayoutParams(){
        int width = toPixelUnits(320);
        int height = toPixelUnits(50);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerAd.setLayoutParams(layoutParams);
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.625 is 131.25, giving 131.
     */
    private int toPixelUnits(int dipUnit) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dipUnit * density);
    }

    /**
     * Hides both banners on the main thread, chooses a winner on a background thread from the two
     * availability flags, then on the main thread shows the winner and destroys the other. An
     * empty result leaves both hidden.
     */
    public void methodToDoAsyncTask() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return chooseAdNetwork(params);
            }





            @Override
            protected void onPostExecute(String winningAdSource) {

                    updateBannerVisibility(winningAdSource);

            }





            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                bannerView.setVisibility(View.GONE);
                inmobiRelativeLayout.setVisibility(View.GONE);
            }



            protected String chooseAdNetwork(Void... params) {

                String winningAdSource = "";

                try{
                    // The remote-config weighted pick is used only when both networks have loaded.
                    // Otherwise the single loaded network wins, or the result is the empty string
                    // when neither has.
                    if(!appnextIsAvailable && !inmobiIsAvailable){
                        Log.d("ProductListFragment","neither of them is available");
                        winningAdSource = "";
                    }
                    else if(!appnextIsAvailable && inmobiIsAvailable){
                        Log.d("ProductListFragment","only inmobi is available");
                        winningAdSource = "inmobi";
                    }
                    else if(appnextIsAvailable && !inmobiIsAvailable){
                        Log.d("ProductListFragment","only appnext is available");
                        winningAdSource = "appnext";
                    }
                    else{
                        Log.d("ProductListFragment","both are available");
                        winningAdSource = doHeaderBiddingAndPlaceAds();
                    }
                }catch (Exception exception){

                }


                return winningAdSource;
            }


            protected void updateBannerVisibility(String winningAdSource) {
                // For the empty string nothing here runs, so both banners stay hidden from
                // onPreExecute. Names are matched by lowercase substring: the non-matching banner
                // is destroyed and hidden, the matching one shown.
                if(!"".equals(winningAdSource)) {


                    if (!winningAdSource.toLowerCase().contains("appnext")){
                        if(bannerView != null)
                            bannerView.destroy();
                        bannerView.setVisibility(View.GONE);
                    }

                    if (!winningAdSource.toLowerCase().contains("inmobi")){
                        if(mBannerAd != null)
                            mBannerAd.destroy();
                        inmobiRelativeLayout.setVisibility(View.GONE);
                    }

                    if(winningAdSource.toLowerCase().contains("appnext")){
                        bannerView.setVisibility(View.VISIBLE);
                    }

                    if(winningAdSource.toLowerCase().contains("inmobi")) {
                        inmobiRelativeLayout.setVisibility(View.VISIBLE);
                    }

                }
            }
        }.execute();
    }

    /**
     * A uniform draw in [0, 1) that picks which weight band wins.
     */
    public double getRandomNumber(){
        return Math.random();
    }

    // Weighted random pick: each key is a weight, its value the ad source.
    private String doHeaderBiddingAndPlaceAds(){
        String winningAdSource = "";

        try{

            // Remote config must hold a JSON object whose keys are integer weights and whose
            // values are ad source names. A non-integer key or a non-string value throws and is
            // caught below, giving the empty string.
            JSONObject obj  =  new JSONObject(FirebaseRemoteConfig.getInstance().getString("ads_header_bidding_json"));


            randomNumber = getRandomNumber();

            Gson gson = new Gson();

            LinkedHashMap<String, Object> myMap = gson.fromJson(obj.toString(), LinkedHashMap.class);
            Set<String> keys = myMap.keySet();
            // The sum and the bands are fields: start each bidding from zero.
            sum = 0;
            rightLimit = 0.0d;
            // Total of all weights; for {"30": "inmobi", "70": "appnext"} this is 100. An empty
            // object or all-zero weights match no band, so the result stays empty.
            for (String key : keys) {
                sum = sum + Integer.parseInt(key);
            }
            // Each key claims a band of width weight/sum after the previous one: in the example,
            // [0, 0.3] then [0.3, 1.0], so a draw of 0.5 picks appnext. The loop does not stop
            // early, so a draw exactly on a shared edge is taken by the later band.
            for (String key : keys) {
                leftLimit = rightLimit;
                rightLimit = rightLimit + (1.0 * Integer.parseInt(key) / sum);
                if (leftLimit <= randomNumber && randomNumber <= rightLimit) {
                    winningAdSource = placeAds(((String) myMap.get(key)).toString());
                }
            }


        }catch (Exception exception) {
            Log.d("ProductListFragment", exception.toString());
            winningAdSource = "";
        }

        return winningAdSource;
    }

    /**
     * Maps the chosen name to one of the two banners: "appnext" stays appnext, and every other
     * name, listed or unknown, becomes inmobi.
     */
    private String placeAds(String winningAdSource){
        switch (winningAdSource){
            case "inmobi":
                Log.d("ProductListFragment","inmobi wins the bidding");
                return  ("inmobi");

            case "appsflyer":
                Log.d("ProductListFragment","inmobi (via appsflyer) wins the bidding");
                return "inmobi";

            case "appnext":
                Log.d("ProductListFragment","appnext wins the bidding");
                return "appnext";

            default:
                Log.d("ProductListFragment","inmobi (via default) wins the bidding");
                return "inmobi";
        }
    }



}
