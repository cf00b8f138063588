/*
 * Shows a user's recharge orders in four swipeable tabs: success, in progress and pending,
 * failure, and not processed. The lists come from extras that OrdersTask puts in the starting
 * intent. onCreate sets up the toolbar and calls initTabs. initTabs reads the four lists and gives
 * each to its own OrdersFragment, along with the type string used for later page requests, then
 * wires the fragments into a ViewPager and SlidingTabLayout. Whenever the screen starts without a
 * stored token it opens the login screen, and resume and pause report the screen to the
 * application's tracking under "orders".
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.example.android.common.view.SlidingTabLayout;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.rechargenow.LoginActivity;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;

public class OrdersActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String LOG_TAG = "OrdersActivity";
	private static final boolean DEBUG = false;
	
	ArrayList<Order> successOrders= null;
	ArrayList<Order> inProgressOrders= null;
	ArrayList<Order> failureOrders= null;
	ArrayList<Order> notProcessedOrders= null;
	OrdersFragment successFragment = null;
	OrdersFragment failureFragment = null;
	OrdersFragment inProgressFragment = null;
	OrdersFragment notProcessedFragment = null;
	/**
	 * Tab titles, matched by index to the fragment order built in initTabs.
	 * CustomFragmentAdapter.getPageTitle reads this array by pager position, so the array and the
	 * fragment list must keep the same length and order.
	 */
	private String[] tname =  {"Success", "In Progress & Pending", "Failure", "Not Processed"};
	
	private ViewPager mViewPager;
	private CustomFragmentAdapter customPagerAdapter;
	private SlidingTabLayout mSlidingTabLayout;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initTabs();
}

	public void onClick(View v){
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// getPref returns "" when no token is stored, so a missing key is treated the same as not
		// logged in.
		String token=getPref("token");
		if(!Utils.isStringNotEmpty(token)) {
			// Opens LoginActivity for a result under request code 8; this activity is not
			// finished, so it stays below the login screen.
			this.authenicateUser();
		} 
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Start here and end in onPause bracket the time the screen is in the foreground under the
        // same "orders" name.
        MyApplication myApplication = (MyApplication )this.getApplication();
        myApplication.trackActivityStart(this,"orders");
    }
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication myApplication = (MyApplication )this.getApplication();
        myApplication.trackActivityEnd(this,"orders");

    }
    
    private String getPref(String key){
		// Reads from the app's private "in.sydavel.android.prefs" file, the same file
		// OrdersFragment reads the token from.
		return getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString(key, "");
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                super.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    
    public void onBackPressed() {
     super.onBackPressed();
     finish();
    }
    
	
	private void authenicateUser() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivityForResult(intent, 8);
	}
	
	private void initTabs(){
		Intent intent = getIntent();
		// These keys must match the ones OrdersTask.startIntent writes; a missing extra yields
		// null, which the fragment shows as its empty-list message.
		successOrders = intent.getParcelableArrayListExtra("success");
		inProgressOrders = intent.getParcelableArrayListExtra("inprog");
		failureOrders = intent.getParcelableArrayListExtra("failure");
		notProcessedOrders = intent.getParcelableArrayListExtra("notprocessed");
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		successFragment		= new OrdersFragment();
		inProgressFragment 	= new OrdersFragment();
		failureFragment 	= new OrdersFragment();
		notProcessedFragment 	= new OrdersFragment();
		// The first argument is sent as the "type" query value when the fragment loads further
		// pages, so it must match the server's names: successful, inprogress, failure and
		// paymentnotprocessed.
		successFragment.setArguments("successful", successOrders);
		inProgressFragment.setArguments("inprogress", inProgressOrders);
		failureFragment.setArguments("failure", failureOrders);
		notProcessedFragment.setArguments("paymentnotprocessed", notProcessedOrders);
		fragments.add(successFragment);
		fragments.add(inProgressFragment);
		fragments.add(failureFragment);
		fragments.add(notProcessedFragment);

		// Fragments are passed in the same order as tname, so tab index 0 is success through index
		// 3, not processed.
		customPagerAdapter = new CustomFragmentAdapter(getSupportFragmentManager(), this , tname, fragments);	
		
		// Set up the ViewPager with the sections adapter.
	    mViewPager = findViewById(R.id.viewpager);
	    mViewPager.setAdapter(customPagerAdapter);
	    
	    //Slide like effect
	    mSlidingTabLayout = findViewById(R.id.sliding_tabs);
	    mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_tab_selected_strip));
	    mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));
	    mSlidingTabLayout.setCustomTabView(R.layout.main_tab_indicator, android.R.id.text1);	    
	    // The tab strip is attached after the pager has its adapter because it builds one tab per
	    // page title taken from that adapter.
	    mSlidingTabLayout.setViewPager(mViewPager);
	    mSlidingTabLayout.setVisibility(View.VISIBLE);
	    customPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Serves the fixed list of fragments built in initTabs: the page count is the list size, and
	 * each title comes from the passed array at the same position.
	 */
	public class CustomFragmentAdapter extends FragmentPagerAdapter{

		Context context;
		public CustomFragmentAdapter(FragmentManager fm,Context context,String[] tname, ArrayList<Fragment> frags) {
			super(fm);
			this.context = context;
			this.fragments = frags;
			this.titles = tname;
		}

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		String[] titles;

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
