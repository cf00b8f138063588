/*
 * Builds the sub tabs of the "other" tariff screen from the categories and sub-categories that the
 * local TariffProvider holds for the service and circle saved in preferences. onCreateView wires a
 * PlanPagerAdapter to the ViewPager and the SlidingTabLayout and creates the content observer.
 * onResume builds the tabs and starts watching TariffContent, and onPause stops watching, so
 * rebuilds only happen while the fragment is resumed. Each change reported for the tariff URI, or
 * for any URI below it, runs setupTabs again, and that replaces the adapter's tab list and redraws
 * the tab strip.
 */
package in.sydavel.android.ui;

import android.content.ContentProviderClient;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.android.common.view.SlidingTabLayout;

import in.sydavel.android.R;
import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.data.provider.TariffProvider;
import in.sydavel.android.util.PlanPagerAdapter;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.TabInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the "other" tariff categories as sub tabs, rebuilt whenever the
 * tariff content changes.
 */
public class ProductListOthersFragment extends Fragment {

    /**
     * Static, so newInstance stores the index on the class and every instance of this fragment
     * sees the last value passed in.
     */
    private static int currentTabIndex;
    private ViewPager mViewPager;
    private PlanPagerAdapter planPagerAdapter;
    private SlidingTabLayout mSlidingTabLayout;
    private ContentObserver productObserver;

    public static ProductListOthersFragment newInstance(int index) {
        currentTabIndex = index;
        return new ProductListOthersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sub_tabs_view, container, false);
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        planPagerAdapter = new PlanPagerAdapter(getChildFragmentManager(), getContext());

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(planPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.sub_tab_selected_strip));
        mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));
        mSlidingTabLayout.setCustomTabView(R.layout.sub_tab_indicator, android.R.id.text1);
        // The strip reads its tabs from the pager's adapter here, and the adapter holds no tabs
        // until setupTabs runs in onResume, so the strip is attached again there.
        mSlidingTabLayout.setViewPager(mViewPager);

        // A Handler created here is bound to the main thread's looper, so onChange runs on the UI
        // thread and may touch the views directly.
        productObserver = new ProductObserver(new Handler());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupTabs();
        // The true argument also reports changes to URIs below CONTENT_URI, such as single tariff
        // rows.
        getActivity().getContentResolver().registerContentObserver(TariffContent.CONTENT_URI, true, productObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no rebuild is attempted
        // while the fragment is paused.
        getActivity().getContentResolver().unregisterContentObserver(productObserver);
    }

    /**
     * Inner class, so it can call setupTabs on the fragment that created it.
     */
    class ProductObserver extends ContentObserver {
        public ProductObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfchange) {
            setupTabs();
        }
    }

    private void setupTabs() {
        try {
            // The client is acquired by provider authority and released as soon as both lists have
            // been read.
            ContentProviderClient client = getActivity().getContentResolver().acquireContentProviderClient("in.sydavel.android.provider.TariffProvider");
            // getLocalContentProvider returns the provider object only when it runs in this app's
            // process, which the cast and the direct method calls below depend on.
            TariffProvider localContentProvider = (TariffProvider) client.getLocalContentProvider();
            // Both queries are scoped by the service and circle names currently saved in
            // preferences.
            List<String> availableCategories = localContentProvider.getCategories(PrefsHelper.getService(getActivity()).name(), PrefsHelper.getCircle(getActivity()).name());
            List<String> availableSubCategories = localContentProvider.getSubCategories(PrefsHelper.getService(getActivity()).name(), PrefsHelper.getCircle(getActivity()).name());
            client.release();

            // Tabs are appended in a fixed order, and a tab appears only when the provider reports
            // its key for the current service and circle.
            List<TabInfo> tabs_List = new ArrayList<>();
            //add the roaming tab
            if (availableSubCategories.contains("roaming")) {
                tabs_List.add(new TabInfo("Roaming", "other", "roaming"));
            }
            //add the night tab
            if (availableSubCategories.contains("night")) {
                tabs_List.add(new TabInfo("Night", "other", "night"));
            }
            //add the isd tab
            if (availableCategories.contains("isd")) {
                // ISD is the only tab chosen from the top-level categories and has no
                // sub-category; the rest all use the "other" category with their own sub-category.
                tabs_List.add(new TabInfo("ISD", "isd", null));
            }
            //add the blackberry tab
            if (availableSubCategories.contains("blackberry")) {
                tabs_List.add(new TabInfo("BlackBerry", "other", "blackberry"));
            }
            //add the plan tab
            if (availableSubCategories.contains("plan")) {
                tabs_List.add(new TabInfo("Plan", "other", "plan"));
            }
            //add the validity tab
            if (availableSubCategories.contains("validity")) {
                tabs_List.add(new TabInfo("Validity", "other", "validity"));
            }
            //add the FRC tab
            if (availableSubCategories.contains("frc")) {
                tabs_List.add(new TabInfo("FRC", "other", "frc"));
            }
            //add the other tab
            if (availableSubCategories.contains("other")) {
                tabs_List.add(new TabInfo("Others", "other", "other"));
            }
            // Replaces the whole tab list, so a tab whose data has gone is dropped on the next
            // change notification.
            planPagerAdapter.setTabs(tabs_List);
            // Re-attaching the pager makes the sliding strip rebuild its tab views from the new
            // adapter contents.
            mSlidingTabLayout.setViewPager(mViewPager);

        } catch (Exception e) {
            // Any failure, including a provider that is missing or not local, is only logged, and
            // the tabs shown before stay in place.
            Log.e("ProductListOthers", "exception caught is: " + e.toString());
        }
    }

}
