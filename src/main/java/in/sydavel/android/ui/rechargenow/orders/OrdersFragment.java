/*
 * Shows one category of orders in a list and loads further pages as the user scrolls to its end.
 * OrdersActivity calls setArguments with a type and the first batch before the view is built.
 * onCreateView reads the stored token, builds an OrdersAdapter over that same list and opens
 * OrderDetailActivity on tap. onScroll flags when the end is near, and onScrollStateChanged starts
 * an OrdersTask for the next page once scrolling stops.
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

import java.util.ArrayList;

public class OrdersFragment extends Fragment implements AbsListView.OnScrollListener{
	ListView listView;
	OrdersAdapter adapter;
	String type = "";
	OrdersTask task;
	Context context;
	boolean canLoadMore = false;
	java.util.ArrayList<Order> orders = new java.util.ArrayList<Order>();
	String token = "";
	/**
	 * The next page number to request. The first batch came from a request with no page parameter,
	 * and each load uses this value and then increments it.
	 */
	int page = 2;
	
	public void setArguments(String type, ArrayList<Order> orders){
		this.type = type;
		this.orders = orders;
		context = getActivity();
	}
	
	
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LinearLayout theView = null;
		token = getPref("token");
		try {
				theView = (LinearLayout) inflater.inflate(R.layout.recharge_now_orders_fragment, null);
				TextView nodata = (TextView) theView.findViewById(R.id.textView1);
				// An empty or null list shows the "no orders" text instead of leaving the screen
				// blank.
				if (orders != null && orders.size() > 0) {
					nodata.setVisibility(View.GONE);
				} else {
					nodata.setText(getString(R.string.recharge_now_orders_nil));
					nodata.setVisibility(View.VISIBLE);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		listView = (ListView) theView.findViewById(R.id.listView1);
		listView.setDividerHeight(0);
		// The adapter holds this same list, so pages appended by OrdersTask land in orders too,
		// and the click handler below can index it by position.
		adapter = new OrdersAdapter(getActivity(), getActivity(), orders, type);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int pos, long id){
				Order order = orders.get(pos);
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
				// Slides the detail screen in from the right.
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		return theView;
	}
	

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling comes to rest, after onScroll has flagged that the end is
		// visible and the network is available.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (canLoadMore) {
				if(((MyApplication) (getActivity()).getApplicationContext())
						.isNetworkAvailable()) {
					task = new OrdersTask(getActivity(),type, adapter, page++);
					// No request when the list is empty or an earlier page came back empty.
					// canLoadMore is cleared after a request so the next load waits for another
					// scroll to the end.
					if(adapter.getCount() > 0 && adapter.loadmore) {
						task.execute(token);
						canLoadMore = false;
					}
				}
		  }
		}		
	}
	   
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	  // True when the last visible row is the last or second-to-last one; for example, first 10, 8
	  // visible and 19 total gives 18 >= 18.
	  if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
	      canLoadMore = true;
	  }
	}
	
	String getPref(String key){
		return getActivity().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString(key, "");
	}

}
