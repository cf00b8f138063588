package in.sydavel.android.ui.dth.browseplan;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.dth.browseservicecircle.DthBrowseServiceActivity;
import in.sydavel.android.ui.dth.util.DthChannelsJsonArrayItem;
import in.sydavel.android.ui.dth.util.DthItem;
import in.sydavel.android.ui.dth.util.DthItemSub;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.ui.dth.util.PlanTypeEnum;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTH plans of the saved operator (pref "pdths"), in one Frag page per PlanTypeEnum. With no saved
 * operator, DthBrowseServiceActivity asks for one first, and backing out of it closes this screen.
 *
 * The plans come from the asset "dth_plans_" + DthServiceEnum.name() + ".json":
 * {"items": [{"name", "category": PlanTypeEnum name, "prices": [{"price", "validity",
 * "validityDays"}, ...], "channels": [{"name", "category"}, ...]}, ...]}. The first price becomes
 * dthItemSubZero and the rest dthItemSubs. An item that does not parse is skipped.
 */
public class DthBrowsePlanActivity extends BaseActivity {

    private static final String LOG_TAG = DthBrowsePlanActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int REQUEST_CODE_DTH_SERVICE = 1;
    private static final String EXTRA_FRAG_PLAN_TYPE = "in.sydavel.android.extras.dth.frag";

    private static final String ATTR_ITEMS = "items";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_PRICES = "prices";
    private static final String ATTR_PRICE = "price";
    private static final String ATTR_VALIDITY = "validity";
    private static final String ATTR_VALIDITY_DAYS = "validityDays";
    private static final String ATTR_CHANNELS = "channels";

    /**
     * Read by each Frag, which copies the list of its own plan type. They are refilled in place
     * and never replaced.
     */
    public ArrayList<DthItem> dthItemsPlans = new ArrayList<>();
    public ArrayList<DthItem> dthItemsAddOns = new ArrayList<>();
    public ArrayList<DthItem> dthItemsAlacartes = new ArrayList<>();

    private boolean resumed = false;
    /**
     * Set when the lists change while the pages are paused. Frag only listens between onResume
     * and onPause, so the event waits for onPostResume.
     */
    private boolean dataReadyPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dth_browse_plan_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.dth_plans_title);

        // The lists are filled before the pages exist, so each Frag finds them in onCreateView.
        if (PrefsHelper.getDthService(this) != null) {
            loadPlans();
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, DthBrowseServiceActivity.class), REQUEST_CODE_DTH_SERVICE);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(PlanTypeEnum.values().length - 1);
        viewPager.setAdapter(new PlanTypePagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DTH_SERVICE) {
            if (resultCode == RESULT_OK) {
                loadPlans();
            } else if (PrefsHelper.getDthService(this) == null) {
                // Nothing to show without an operator.
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "dthBrowsePlan");
    }

    @Override
    protected void onPostResume() {
        // The fragments are resumed, and so registered with EventBus, inside super.onPostResume.
        super.onPostResume();
        resumed = true;
        if (dataReadyPending) {
            dataReadyPending = false;
            EventBus.getDefault().post(new DataReadyEvent());
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "dthBrowsePlan");
    }

    /**
     * Refills the three lists from the saved operator's asset, titles the screen with the
     * operator's long name and tells the pages. A missing or malformed asset leaves the lists
     * empty, so each page shows its no-content view.
     */
    private void loadPlans() {
        dthItemsPlans.clear();
        dthItemsAddOns.clear();
        dthItemsAlacartes.clear();

        DthServiceEnum dthService = PrefsHelper.getDthService(this);
        if (dthService == null) {
            return;
        }
        getSupportActionBar().setTitle(dthService.getLongName());

        String fileName = "dth_plans_" + dthService.name() + ".json";
        try {
            JSONArray items = new JSONObject(Utils.getAssetFile(this, fileName)).getJSONArray(ATTR_ITEMS);
            for (int i = 0; i < items.length(); i++) {
                try {
                    DthItem dthItem = parseDthItem(items.getJSONObject(i));
                    switch (dthItem.category) {
                        case Plan:
                            dthItemsPlans.add(dthItem);
                            break;
                        case Addon:
                            dthItemsAddOns.add(dthItem);
                            break;
                        case Alacarte:
                            dthItemsAlacartes.add(dthItem);
                            break;
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    if (DEBUG) {Log.d(LOG_TAG, "Skipping item " + i + " of " + fileName + ": " + e);}
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot read " + fileName + ": " + e);
        }
        if (DEBUG) {Log.d(LOG_TAG, dthService.name() + ": " + dthItemsPlans.size() + " plans, " + dthItemsAddOns.size() + " add-ons, " + dthItemsAlacartes.size() + " a-la-carte");}

        if (resumed) {
            EventBus.getDefault().post(new DataReadyEvent());
        } else {
            dataReadyPending = true;
        }
    }

    /**
     * Throws JSONException when a required field is missing or there is no price, and
     * IllegalArgumentException for an unknown category.
     */
    private static DthItem parseDthItem(JSONObject obj) throws JSONException {
        String name = obj.getString(ATTR_NAME);
        PlanTypeEnum category = PlanTypeEnum.valueOf(obj.getString(ATTR_CATEGORY));

        JSONArray prices = obj.getJSONArray(ATTR_PRICES);
        if (prices.length() == 0) {
            throw new JSONException("no prices");
        }
        DthItemSub dthItemSubZero = parseDthItemSub(prices.getJSONObject(0));
        ArrayList<DthItemSub> dthItemSubs = new ArrayList<>();
        for (int i = 1; i < prices.length(); i++) {
            dthItemSubs.add(parseDthItemSub(prices.getJSONObject(i)));
        }

        ArrayList<DthChannelsJsonArrayItem> channels = new ArrayList<>();
        JSONArray channelsArray = obj.optJSONArray(ATTR_CHANNELS);
        if (channelsArray != null) {
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channel = channelsArray.getJSONObject(i);
                channels.add(new DthChannelsJsonArrayItem(channel.getString(ATTR_NAME), channel.getString(ATTR_CATEGORY)));
            }
        }

        return new DthItem(name, category, dthItemSubZero, dthItemSubs, channels);
    }

    private static DthItemSub parseDthItemSub(JSONObject obj) throws JSONException {
        return new DthItemSub(obj.getDouble(ATTR_PRICE), obj.getString(ATTR_VALIDITY), obj.getInt(ATTR_VALIDITY_DAYS));
    }

    /**
     * One Frag per PlanTypeEnum constant, in declaration order, titled with its readable name.
     */
    private static class PlanTypePagerAdapter extends FragmentPagerAdapter {

        PlanTypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Frag frag = new Frag();
            Bundle args = new Bundle();
            args.putString(EXTRA_FRAG_PLAN_TYPE, PlanTypeEnum.values()[position].name());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public int getCount() {
            return PlanTypeEnum.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PlanTypeEnum.values()[position].getReadableName();
        }
    }
}
