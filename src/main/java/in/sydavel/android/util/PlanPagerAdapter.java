/*
 * Feeds a ViewPager one fragment per TabInfo in a list it owns, choosing the fragment type from
 * the tab title. setTabs and insertTab both call notifyDataSetChanged. Because getItemPosition
 * returns POSITION_NONE, the pager then rebuilds every page instead of keeping old fragments at
 * shifted positions.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import in.sydavel.android.R;
import in.sydavel.android.ui.ProductListFragment;
import in.sydavel.android.ui.ProductListOthersFragment;
import in.sydavel.android.ui.home.HomeTabFragment;

import java.util.ArrayList;
import java.util.List;

public class PlanPagerAdapter extends FragmentStatePagerAdapter {
    private final List<TabInfo> mTabs = new ArrayList<>();
    private Context context = null;

    public PlanPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // A title of "other" in any case gets ProductListOthersFragment, one equal to the offers
        // string gets HomeTabFragment, and any other title gets ProductListFragment built from the
        // tab's category and subcategory.
        return info.title.equalsIgnoreCase("other") ? ProductListOthersFragment.newInstance(position) : info.title.equalsIgnoreCase(context.getString(R.string.tab_title_Offers)) ? HomeTabFragment.newInstance() : ProductListFragment.newInstance(info.category, info.subCategory, position);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setTabs(List<TabInfo> list) {
        // List.equals compares elements in order, so passing an equal list skips the rebuild.
        if (!mTabs.equals(list)) {
            mTabs.clear();
            mTabs.addAll(list);
            notifyDataSetChanged();
        }
    }

    public TabInfo getTab(int position) {
        return mTabs.get(position);
    }

    public void insertTab(int position, TabInfo tabInfo) {
        mTabs.add(position, tabInfo);
        notifyDataSetChanged();
    }
}
