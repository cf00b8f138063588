/*
 * Feeds a pager from two parallel lists of pre-built pages. getItem returns the OperatorFragment
 * at a position and getCount is the number of fragments. getPageTitle reads pageTitles at the same
 * index, so it needs at least as many titles as there are fragments, or IndexOutOfBoundsException
 * is thrown.
 */
package in.sydavel.android.ui.rechargenow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class OperatorFragmentAdapter extends FragmentPagerAdapter {

	private static final boolean debug = false;
	private static final String LOG_TAG = "OperatorFragmentsAdapter";
	ArrayList<OperatorFragment> fragments;
	ArrayList<String> pageTitles;

	public OperatorFragmentAdapter(FragmentManager fm,
			ArrayList<OperatorFragment> fragments,
			ArrayList<String> pageTitles) {
		super(fm);
		this.pageTitles = pageTitles;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return (this.fragments.size());
	}

	@Override
	public String getPageTitle(int position) {
		return (this.pageTitles.get(position));
	}
}
