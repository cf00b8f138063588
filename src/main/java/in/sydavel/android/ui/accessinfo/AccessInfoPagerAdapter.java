/*
 * Supplies a view pager with one list page per tab that addTab has registered. Tabs are kept in
 * the order they were added, and each page's fragment is created from that tab's category, with
 * the tab's title used as the page title.
 */
package in.sydavel.android.ui.accessinfo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import in.sydavel.android.util.TabInfo;

import java.util.ArrayList;

public class AccessInfoPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    public AccessInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes mTabs directly, so addTab must be called before the pager asks for
        // pages, and positions run from 0 to getCount() - 1.
        return AccessInfoListFragment.newInstance(mTabs.get(position).category);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    public void addTab(String category, String title) {
        // The third TabInfo argument is always null here; only category and title are read back.
        TabInfo info = new TabInfo(category, title, null);
        mTabs.add(info);
    }

}
