/*
 * Builds the home tab: a scrolling page with two three-item category grids, sub-category panels
 * that open beneath them, a two-page movie pager, a child offers fragment and a recharge-now
 * container. onCreateView inflates the layout, adds the offers fragment on first creation and,
 * when offline, shows a panel whose refresh button re-adds it. It then sizes the pager from remote
 * config widget counts and wires the grids and every sub-category button. The grid listeners share
 * static selection fields that decide whether a tap opens or closes a panel. onStart then uses
 * remote config to show or hide the recharge-now container, and reads the host activity's intent
 * to scroll to that container on a view deep link.
 */
package in.sydavel.android.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.example.android.common.logger.Log;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.accessinfo.AccessInfoActivity;
import in.sydavel.android.ui.dth.browseplan.DthBrowsePlanActivity;
import in.sydavel.android.ui.dth.newconnection.DthConnectionActivity;
import in.sydavel.android.ui.home.new_flixjini.FlixjiniInTheatreMoviesFragment;
import in.sydavel.android.ui.home.new_flixjini.FlixjiniStreamsFragment;
import in.sydavel.android.ui.home.new_flixjini.NewFlixjiniFragmentTabSectionsPageAdapter;
import in.sydavel.android.ui.home.rechargeoffers.RechargeOffersFragment;
import in.sydavel.android.ui.rechargenow.RechargeNowActivity;
import in.sydavel.android.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTabFragment extends Fragment {

    /**
     * Tag under which addFragments adds the offers fragment, so that readdFragments can find that
     * same instance again and remove it.
     */
    private static final String FRAGMENT_TAG_RECHARGE = "recharge";
    /**
     * Kept after onCreateView returns so that click listeners and onStart can look up views;
     * onStart relies on onCreateView having already set it.
     */
    private View rootView;

    /**
     * Set in onAttach, which runs before onCreateView; used for the application context, toasts
     * and the intent handled in onStart.
     */
    private Activity activity;

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "HomeTabFragment";

    /**
     * Static, so the open or closed state of the category grids is shared by every instance of
     * this fragment. It is reset when the view is recreated. selectedGrid is 0 for the top row and 1 for the
     * bottom row, and selectedCategory is the tapped position in that row.
     */
    private static int selectedGrid;
    private static int selectedCategory;
    /**
     * True means no panel is open, so the next tap opens one. False means the panel for
     * selectedGrid and selectedCategory is open, so tapping that same item again closes it.
     */
    private static boolean expandSubCategories = true;

    GridView gridRowOne;
    /**
     * Labels and icons are matched by index, so position 0 of row one is MOBILE with mobile_new.
     * The click switches in onCreateView rely on this order: 0 mobile, 1 internet, 2 DTH.
     */
    String rowOneLabels[] = {"MOBILE", "INTERNET", "DTH"};
    int rowOneIcons[] = {R.mipmap.mobile_new, R.mipmap.internet_new, R.mipmap.dth_new};

    GridView gridRowTwo;
    /**
     * Same pairing for row two: 0 utilities, 1 gift cards, 2 movies. Movies has no panel of its
     * own and scrolls to the movie widgets instead.
     */
    String rowTwoLabels[] = {"UTILITIES", "GIFT CARDS", "MOVIES"};
    int rowTwoIcons[] = {R.mipmap.utilities_new, R.mipmap.gift_cards_new, R.mipmap.movies_new};

    /**
     * Takes no arguments; everything the fragment shows comes from remote config, the layout and
     * the host activity.
     */
    public static HomeTabFragment newInstance() {
        return new HomeTabFragment();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public HomeTabFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.home_tab, container, false);
        // Final so that the anonymous page-change listener below can capture it.
        final ViewPager mViewPager;
        ((ScrollView) rootView.findViewById(R.id.scrollView)).setSmoothScrollingEnabled(true);
        ((ScrollView) rootView.findViewById(R.id.scrollView)).setFocusableInTouchMode(true);
        ((ScrollView) rootView.findViewById(R.id.scrollView)).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // savedInstanceState is null only on first creation. On a restore, the child fragment
        // manager brings the offers fragment back itself, so adding it here again would create a
        // second copy.
        if (savedInstanceState == null) {
            this.addFragments();
        }

        // check network, if disconnected show offline page
        MyApplication application = (MyApplication) activity.getApplicationContext();
        // When offline, the panel is made visible but the rest of the setup below still runs, so
        // the grids and pager are wired either way.
        if (!application.isNetworkAvailable()) {
            // show no internet screen
            rootView.findViewById(R.id.noNetworkLayout).setVisibility(View.VISIBLE);
            (rootView.findViewById(R.id.noNetworkLayout)).findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if there's network connectivity now, remove offline page and continue
                    MyApplication myApplication = (MyApplication) activity.getApplicationContext();
                    // Connectivity is checked again at tap time, so the panel stays until the
                    // network is really back.
                    if (myApplication.isNetworkAvailable()) {
                        rootView.findViewById(R.id.noNetworkLayout).setVisibility(View.GONE);
                        // Replaces the offers fragment with a new instance now that the network is
                        // available.
                        HomeTabFragment.this.readdFragments();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_network_at_the_moment), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Set to gone explicitly, so the panel's visibility does not depend on the layout's
            // default.
            rootView.findViewById(R.id.noNetworkLayout).setVisibility(View.GONE);
        }

        // set up view pager
        mViewPager = (ViewPager) rootView.findViewById(R.id.new_flixjini_fragment_view_pager);
        // The adapter must be attached before setupWithViewPager, because the tab layout builds
        // its tabs from the pager's adapter.
        setupViewPager(mViewPager);

        TabLayout mTabLayout = (TabLayout) rootView.findViewById(R.id.new_flixjini_fragment_tabs);
        // From here the tabs follow the pager's page selection, and a tab tap changes the pager's
        // page.
        mTabLayout.setupWithViewPager(mViewPager);
        Log.e(LOG_TAG, "selected tab position is: " + mTabLayout.getSelectedTabPosition());

        // check number of movie widgets to be displayed
        // if either tab has no widgets, do not display the flixjini movies container to user
        int noOfStreamingMovies = getNumberOfMovieWidgets(0);
        // Page 0 is streaming and page 1 is in theatres, the order set in setupViewPager. A count
        // of 0 also comes back when the remote values fail to parse.
        int noOfTheatreMovies = getNumberOfMovieWidgets(1);
        // For example, 4 streams and 0 theatre movies hides the whole container, although the
        // pager below is still set up and sized.
        if (noOfStreamingMovies == 0 || noOfTheatreMovies == 0) {
            // a tab has no movies to display to user, hide movies container
            rootView.findViewById(R.id.flixjini_movies_widget_container).setVisibility(View.GONE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("page selected is: " + position);
                // record in analytics
                if (position == 0) {
                    // streams tab selected
                    ((MyApplication) getContext().getApplicationContext()).trackEvent("FlixjiniMovieWidgets", "streams_tab", "click", null);
                    // A ViewPager inside a ScrollView does not size to its content, so its height
                    // is set from the widget count of the selected tab. For example, 3 widgets
                    // give 3 × 121 = 363 dp.
                    setViewPagerHeight(mViewPager, getNumberOfMovieWidgets(0) * HEIGHT_OF_ONE_MOVIE_WIDGET);
                } else {
                    // in theatres tab selected
                    ((MyApplication) getContext().getApplicationContext()).trackEvent("FlixjiniMovieWidgets", "in_theatres_tab", "click", null);
                    // In-theatres page, sized the same way; a count of 5 gives 5 × 121 = 605 dp.
                    setViewPagerHeight(mViewPager, getNumberOfMovieWidgets(1) * HEIGHT_OF_ONE_MOVIE_WIDGET);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // onPageSelected does not run for the page shown first, so the initial height is set here
        // from the streaming tab's count.
        setViewPagerHeight(mViewPager, getNumberOfMovieWidgets(0) * HEIGHT_OF_ONE_MOVIE_WIDGET);

        // A new view starts with every sub-category panel hidden, so no panel is remembered as open.
        expandSubCategories = true;
        gridRowOne = (GridView) rootView.findViewById(R.id.home_tab_custom_grid_view_row_1);
        // The adapter receives the icons and labels for this row; a click position indexes the
        // same arrays.
        HomeTabFeaturesCustomGridAdapter customGridAdapter = new HomeTabFeaturesCustomGridAdapter(getActivity(), rowOneIcons, rowOneLabels);
        gridRowOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the panel only when the same item in the same row is tapped while its
                // panel is open. Trace: tapping DTH (2) opens its panel and sets row 0, category
                // 2, flag false; tapping DTH again closes it and sets the flag true; a third tap
                // opens it again.
                if(selectedGrid == 0 && selectedCategory == position && !expandSubCategories) {
                    expandSubCategories = true;
                    switch(position) {
                        case 0:
                            // mobile category de-selected, automatically remove sub categories
                            rootView.findViewById(R.id.mobile_sub_categories).setVisibility(View.GONE);
                            break;
                        case 1:
                            // internet category de-selected, automatically remove sub categories
                            rootView.findViewById(R.id.internet_sub_categories).setVisibility(View.GONE);
                            break;
                        case 2:
                            // dth category de-selected, automatically remove sub categories
                            rootView.findViewById(R.id.dth_sub_categories).setVisibility(View.GONE);
                            break;
                    }
                } else {
                    // Opening branch: row two's panels are hidden first, so at most one panel
                    // across both rows is open at a time.
                    expandSubCategories = false;
                    selectedGrid = 0;
                    selectedCategory = position;
                    rootView.findViewById(R.id.utilities_sub_categories).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gift_cards_sub_categories).setVisibility(View.GONE);
                    switch(position) {
                        case 0:
                            // mobile category selected, show mobile sub categories
                            rootView.findViewById(R.id.mobile_sub_categories).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.internet_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.dth_sub_categories).setVisibility(View.GONE);
                            break;
                        case 1:
                            // internet category selected, show internet sub categories
                            rootView.findViewById(R.id.mobile_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.internet_sub_categories).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.dth_sub_categories).setVisibility(View.GONE);
                            break;
                        case 2:
                            // dth category selected, show dth sub categories
                            rootView.findViewById(R.id.mobile_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.internet_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.dth_sub_categories).setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        });
        gridRowOne.setAdapter(customGridAdapter);

        gridRowTwo = (GridView) rootView.findViewById(R.id.home_tab_custom_grid_view_row_2);
        customGridAdapter = new HomeTabFeaturesCustomGridAdapter(getActivity(), rowTwoIcons, rowTwoLabels);
        gridRowTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same open-or-close rule for row two. Movies has no panel, so a repeat tap
                // scrolls again and only flips the flag; the next tap takes the opening branch,
                // which scrolls too. Every Movies tap therefore scrolls.
                if(selectedGrid == 1 && selectedCategory == position && !expandSubCategories) {
                    expandSubCategories = true;
                    switch(position) {
                        case 0:
                            // utilities category de-selected, automatically remove sub categories
                            rootView.findViewById(R.id.utilities_sub_categories).setVisibility(View.GONE);
                            break;
                        case 1:
                            // gift cards category de-selected, automatically remove sub categories
                            rootView.findViewById(R.id.gift_cards_sub_categories).setVisibility(View.GONE);
                            break;
                        case 2:
                            autoScrollToMoviesFragment(rootView);
                            break;
                    }
                } else {
                    // Opening branch for row two: row one's three panels are hidden first, keeping
                    // a single open panel overall.
                    selectedGrid = 1;
                    expandSubCategories = false;
                    selectedCategory = position;
                    rootView.findViewById(R.id.mobile_sub_categories).setVisibility(View.GONE);
                    rootView.findViewById(R.id.internet_sub_categories).setVisibility(View.GONE);
                    rootView.findViewById(R.id.dth_sub_categories).setVisibility(View.GONE);
                    switch(position) {
                        case 0:
                            // utilities category selected, show utilities sub categories
                            rootView.findViewById(R.id.utilities_sub_categories).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.gift_cards_sub_categories).setVisibility(View.GONE);
                            break;
                        case 1:
                            // gift cards category selected, show gift cards sub categories
                            rootView.findViewById(R.id.utilities_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.gift_cards_sub_categories).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            // movies category selected, scroll to the movies widget
                            rootView.findViewById(R.id.utilities_sub_categories).setVisibility(View.GONE);
                            rootView.findViewById(R.id.gift_cards_sub_categories).setVisibility(View.GONE);
                            autoScrollToMoviesFragment(rootView);
                            break;
                    }
                }
            }
        });
        gridRowTwo.setAdapter(customGridAdapter);

        // The sub-category buttons exist in the inflated layout whether or not their panel is
        // visible, so they can all be wired at once.
        registerListenerForClickOnView(rootView);

        return rootView;
    }

    private void autoScrollToMoviesFragment(final View v) {
        // The container is located from the view passed in, which is rootView at every call.
        View subCategoryView = v.findViewById(R.id.flixjini_movies_widget_container);
        // The focus request travels up the parent chain to the ScrollView, which scrolls so that
        // the container comes into view.
        subCategoryView.getParent().requestChildFocus(subCategoryView, subCategoryView);
    }

    private void registerListenerForClickOnView(final View v) {

        v.findViewById(R.id.mobile_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Mobile", "HomePageSelect", null);
                // open recharge now with mobile pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                // selectedTab is a static field rather than an intent extra, so it must be
                // assigned before startActivity. It keeps its value until the next assignment.
                RechargeNowActivity.selectedTab = "mobile";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.mobile_prepaid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "MobilePlans", "HomePageSelect", null);
                // open plans-browse tab
                ((HomeActivity) getActivity()).openPlansTab();
            }
        });

        v.findViewById(R.id.mobile_ussd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "USSDCodes", "HomePageSelect", null);
                // open access info activity
                Intent intent = new Intent(getActivity(), AccessInfoActivity.class);
                // Opens AccessInfoActivity with only the home-tab flag; nothing selects a section
                // there.
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.mobile_postpaid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "PostpaidPlans", "HomePageSelect", null);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The title and URL travel as extras under the in.sydavel.bundle keys, which must
                // match the keys WebViewActivity reads.
                intent.putExtra("in.sydavel.bundle.title", "Postpaid Plans");
                intent.putExtra("in.sydavel.bundle.url", AppConstants.ENDPOINT_POSTPAID_PLANS + "?&mobile_only=1&wap=true&mobile=true");
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.internet_data_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Datacard", "HomePageSelect", null);
                // open recharge now with datacard pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                // Same RechargeNowActivity entry as the mobile button, with only the static tab
                // value changed.
                RechargeNowActivity.selectedTab = "datacard";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.internet_broadband).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "BroadbandBillPayment", "HomePageSelect", null);
                // open recharge now with broadband pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "broadband";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.internet_broadband_plans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "BroadbandPlans", "HomePageSelect", null);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Broadband Plans");
                intent.putExtra("FROM_HOME_TAB", true);
                // Same extras as the postpaid button, with the broadband plans endpoint and the
                // same fixed query suffix.
                intent.putExtra("in.sydavel.bundle.url", AppConstants.ENDPOINT_BROADBAND_PLANS + "?&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        v.findViewById(R.id.dth_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "DthBillPayment", "HomePageSelect", null);
                // open recharge now with dth pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "dth";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.dth_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "DTHConnection", "HomePageSelect", null);
                // Opens the new-connection screen directly; no tab value is set for it.
                Intent intent = new Intent(getActivity(), DthConnectionActivity.class);
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.dth_plans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "DTH", "HomePageSelect", null);
                // open dth browse plans activity
                Intent intent = new Intent(getActivity(), DthBrowsePlanActivity.class);
                // Plan browsing for DTH has its own activity rather than a RechargeNowActivity
                // tab.
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.dth_channel_wizard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Channel", "HomePageSelect", null);
                // open web view activity
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Channel Wizard");
                // The channel wizard is a web page, shown in WebViewActivity like the plan pages.
                intent.putExtra("in.sydavel.bundle.url", AppConstants.ENDPOINT_CHANNEL_WIZARD + "?&mobile_only=1&wap=true&mobile=true");
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.utilities_gas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "GasBillPayment", "HomePageSelect", null);
                // open recharge now with gas pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                // Utilities buttons all reuse RechargeNowActivity with their own static tab value.
                RechargeNowActivity.selectedTab = "gas";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.utilities_electricity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "ElectricityBillPayment", "HomePageSelect", null);
                // open recharge now with electricity pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "electricity";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.utilities_landline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "LandlineBillPayment", "HomePageSelect", null);
                // open recharge now with landline pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "landline";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.utilities_insurance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Insurance", "HomePageSelect", null);
                // open recharge now with insurance pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "insurance";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_movies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Movies", "HomePageSelect", null);
                // open recharge now with movies pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                // This gift-card tab value is separate from the Movies grid item, which only
                // scrolls within this page.
                RechargeNowActivity.selectedTab = "movies";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_travel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Travel", "HomePageSelect", null);
                // open recharge now with travel pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "travel";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_fashion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Fashion", "HomePageSelect", null);
                // open recharge now with fashion pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "fashion";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_food).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Food", "HomePageSelect", null);
                // open recharge now with food pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                // Gift-card buttons follow the same pattern, differing only in the analytics label
                // and the tab value.
                RechargeNowActivity.selectedTab = "food";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_lifestyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Lifestyle", "HomePageSelect", null);
                // open recharge now with lifestyle pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "lifestyle";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.gift_cards_shopping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record in analytics
                ((MyApplication) getActivity().getApplication()).trackEvent("Feature", "Shopping", "HomePageSelect", null);
                // open recharge now with shopping pre-selected
                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                RechargeNowActivity.selectedTab = "shopping";
                intent.putExtra("FROM_HOME_TAB", true);
                startActivity(intent);
            }
        });

    }

    /**
     * The height of one movie widget with its divider, in dp. It is multiplied by the widget count
     * to size the pager.
     */
    private static final int HEIGHT_OF_ONE_MOVIE_WIDGET = 121;

    /**
     * Get number of movie widgets from remote parameters and determine how many to display to user.
     *
     * @param tab 0 for the streaming tab, any other value for the in-theatres tab
     * @return number of movie widgets to show, capped by the remote max limit; 0 on error
     */
    private int getNumberOfMovieWidgets(final int tab) {
        // Stays 0 whenever any step below throws, so a missing or bad remote value hides the movie
        // widgets rather than failing the view.
        int noOfMovies = 0;
        try {
            // An empty or malformed remote string makes the JSONObject constructor throw
            // JSONException, which is caught below.
            JSONObject freshEntertainmentParameter = new JSONObject(FirebaseRemoteConfig.getInstance().getString("fresh_entertainment"));
            // A non-numeric limit throws NumberFormatException. It is read before the tab check,
            // so a bad limit makes both tabs return 0.
            int maxMoviesToShowToUser = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("fresh_movies_max_limit"));
            if (tab == 0) {
                if (freshEntertainmentParameter != null && freshEntertainmentParameter.has("streams")) {
                    // optJSONArray returns null when the value is not an array; length() then
                    // throws NullPointerException, which the catch turns into 0.
                    JSONArray streams = freshEntertainmentParameter.optJSONArray("streams");
                    System.out.println("no of movies found is: " + streams.length());
                    // Takes the smaller of the array length and the limit: 8 streams with a limit
                    // of 5 gives 5, and 3 streams gives 3.
                    noOfMovies = streams.length() <= maxMoviesToShowToUser ? streams.length() : maxMoviesToShowToUser;
                }
            } else {
                if (freshEntertainmentParameter != null && freshEntertainmentParameter.has("movies")) {
                    JSONArray movies = freshEntertainmentParameter.optJSONArray("movies");
                    System.out.println("no of streams found is: " + movies.length());
                    noOfMovies = movies.length() <= maxMoviesToShowToUser ? movies.length() : maxMoviesToShowToUser;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception caught in getting number of movie widgets is: " + e.toString());
        }
        return noOfMovies;
    }

    private void setViewPagerHeight(ViewPager viewPager, int height) {
        // The pager is inflated inside a layout, so it already has layout params to modify.
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // The height is in dp and is converted to pixels here. Setting the layout params again
        // makes the pager lay out with the new height.
        layoutParams.height = (int) (height * viewPager.getResources().getDisplayMetrics().density);
        viewPager.setLayoutParams(layoutParams);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        // Page order here fixes the tab indexes 0 and 1 used by getNumberOfMovieWidgets and
        // onPageSelected.
        NewFlixjiniFragmentTabSectionsPageAdapter adapter = new NewFlixjiniFragmentTabSectionsPageAdapter(getChildFragmentManager());
        adapter.addFragment(new FlixjiniStreamsFragment(), "FRESH ON STREAMING");
        adapter.addFragment(new FlixjiniInTheatreMoviesFragment(), "MOVIES IN THEATRES");
        viewPager.setAdapter(adapter);
    }

    private void addFragments() {
        // The offers fragment goes into parentRoot under the shared tag, through the child
        // fragment manager.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.parentRoot, new RechargeOffersFragment(), FRAGMENT_TAG_RECHARGE);
        // commit is asynchronous, so the fragment is attached later on the main thread, not before
        // this method returns.
        ft.commit();
    }

    private void readdFragments() {
        // The removal and the new add are committed as two transactions. They run in the order
        // committed, so the old instance is gone before the new one is added under the same tag.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        Fragment rechargeOffersFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RECHARGE);
        ft.remove(rechargeOffersFragment);

        ft.commit();

        addFragments();
    }

    @Override
    public void onStart() {
        super.onStart();

        showRechargeNowIfNeeded();
        // The intent is the host activity's, not one addressed to this fragment, so the same view
        // intent is handled again on each start.
        handleIntent(activity.getIntent());
    }

    private void showRechargeNowIfNeeded() {
        // Uses rootView, so this needs onCreateView to have run, which the lifecycle ensures
        // before onStart.
        LinearLayout rechargeNowFragmentContainer = (LinearLayout) rootView.findViewById(R.id.rechargeNowFragmentContainer);
        // Read up front but used only when the remote switch is inactive.
        String rechargeBannerDtStatus = FirebaseRemoteConfig.getInstance().getString("rechargesdk_banner");
        // When the switch is active, its show flag alone decides, and the SDK and banner values
        // are ignored. For example, switch on and show off hides the container even if
        // rechargesdk_enabled is true.
        if(FirebaseRemoteConfig.getInstance().getBoolean("home_tab_recharge_now_switch_is_active")) {
            // recharge now visibility is controlled by the remote switch
            if(FirebaseRemoteConfig.getInstance().getBoolean("home_tab_show_recharge_now_widget")) {
                rechargeNowFragmentContainer.setVisibility(View.VISIBLE);
            } else {
                rechargeNowFragmentContainer.setVisibility(View.GONE);
            }
        } else {
            if(FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled")) {
                // recharge sdk is enabled, so show the recharge now widget on home-tab
                rechargeNowFragmentContainer.setVisibility(View.VISIBLE);
            } else if(Utils.isStringNotEmpty(rechargeBannerDtStatus) && rechargeBannerDtStatus.toLowerCase().contains("disabled")) {
                // recharge sdk banner is marked disabled, show the recharge now widget
                rechargeNowFragmentContainer.setVisibility(View.VISIBLE);
            } else {
                // otherwise hide the recharge now widget
                rechargeNowFragmentContainer.setVisibility(View.GONE);
            }
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // Only view intents that carry a URI are handled; a launcher intent returns without any
        // change.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String destination = data.getQueryParameter("fragment");
            // A switch on a null String throws NullPointerException, so a URI without a fragment
            // parameter returns here.
            if (destination == null) {
                return;
            }
            switch (destination) {
                case "recharge_now":
                    // go to recharge now
                    final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
                    final View view = rootView;
                    // Delayed by 100 ms so that layout has positioned the container before getY is
                    // read; read straight away in onStart, the position may still be 0.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final LinearLayout rechargeNow = (LinearLayout) view.findViewById(R.id.rechargeNowFragmentContainer);
                            // scrollTo sets an absolute offset: x stays 0 and y becomes the
                            // container's top position, truncated to int.
                            scrollView.scrollTo(0, (int) rechargeNow.getY());
                        }
                    }, 100);
                    break;
                case "blue_icons":
                    break;
                case "fresh_streams":
                    break;
                case "fresh_movies":
                    break;
                case "campaigns":
                    break;
                case "promotions":
                    break;
            }
        }
    }

}
