/*
 * Fetches orders on a background thread and acts on them on the main thread, in one of two modes
 * chosen by constructor. The activity-level constructor requests all four categories, then starts
 * OrdersActivity with them as intent extras. The page constructor requests one page of one type
 * and appends it to the fragment's adapter, or marks the adapter as exhausted when the page is
 * empty. Both modes first dismiss the shared alert dialog if it is showing.
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelviria.rechargesdk.SharedVariables;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;

import java.util.ArrayList;

// An AsyncTask can execute only once
public class OrdersTask extends AsyncTask<String, Void, Boolean> {
	Context context;
	String type;
	ArrayList<Order> pageOrders;
	ArrayList<Order> successOrders;
	ArrayList<Order> inProgressOrders;
	ArrayList<Order> failureOrders;
	ArrayList<Order> notProcessedOrders;
	int page;
	Activity activity;
	OrdersAdapter adapter;
	/**
	 * Set only by the page constructor; it selects page mode in doInBackground and handleResult.
	 */
	boolean isPageLoad = false;
	/*
	 * Constructor to be called when a further page is loading
	 */
	
	OrdersTask(Context context, String type, OrdersAdapter adapter, int page){
		// Page mode leaves activity null; only startIntent, used in the other mode, needs it.
		this.context = context;
		this.isPageLoad = true;
		this.type = type;
		this.adapter = adapter;
		this.page = page;
	}
	
	/*
	 * Constructor to be called when all order lists are loaded and OrdersActivity is started
	 */
	public OrdersTask(Activity activity, Context context){
		super();
		this.activity = activity;
		this.context = context;

	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	@Override
	// Value returned from this method is passed into onPostExecute
	protected Boolean doInBackground(String... value) {
		// The auth token must be the first argument to execute.
		String token = value[0];
		// Device id, app name and version code go on every request; each piece begins with &
		// because the URL already carries auth_token.
		String androidParams = "&androidid="+ AppConstants.getAndroidId(this.context) + 
								"&app_name="+ context.getString(R.string.app_name) +
								"&app_version="+ AppConstants.getAppVersionCode(this.context);
		if(!this.isPageLoad) {
			// Each category is a separate request. An empty list can mean either no orders or a
			// failed request, since the retriever catches read and parse errors.
			this.inProgressOrders = (ArrayList<Order>) (new OrdersRetriever()).getOrders(AppConstants.ENDPOINT_ORDERS +"?auth_token=" + token + "&type=inprogress" + androidParams).clone();
			this.failureOrders = (ArrayList<Order>) (new OrdersRetriever()).getOrders(AppConstants.ENDPOINT_ORDERS +"?auth_token=" + token + "&type=failure" + androidParams).clone();
			this.successOrders = (ArrayList<Order>) (new OrdersRetriever()).getOrders(AppConstants.ENDPOINT_ORDERS +"?auth_token=" + token + "&type=successful" + androidParams).clone();
			this.notProcessedOrders = (ArrayList<Order>) (new OrdersRetriever()).getOrders(AppConstants.ENDPOINT_ORDERS +"?auth_token=" + token + "&type=paymentnotprocessed" + androidParams).clone();
		} else {
			this.pageOrders = (ArrayList<Order>) (new OrdersRetriever()).getOrders(AppConstants.ENDPOINT_ORDERS +"?auth_token=" + token + "&type=" + type +"&page=" + Integer.toString(page) + androidParams).clone();
		}
		// Failures surface as empty lists, not as a false result.
		return true;
	}
	protected void handleResult(Boolean result){
		if(SharedVariables.alertDialog != null && SharedVariables.alertDialog.isShowing()){
			SharedVariables.alertDialog.dismiss();
		}
		if(result){
			if(!this.isPageLoad) {
				startIntent();
			} else {
				// An empty page sets loadmore to false so OrdersFragment stops asking. Otherwise
				// each order is appended to the shared list and the list is redrawn.
				if(pageOrders.size() > 0) {
					for(Order order : pageOrders)
						adapter.add(order);
					adapter.notifyDataSetChanged();
				} else {
					adapter.loadmore = false;
				}
			}
		}
	}
   
	public void startIntent(){
		Intent intent = new Intent(context, OrdersActivity.class);
		intent.putParcelableArrayListExtra("inprog", inProgressOrders);
		intent.putParcelableArrayListExtra("failure", failureOrders);
		intent.putParcelableArrayListExtra("success", successOrders);
		intent.putParcelableArrayListExtra("notprocessed", notProcessedOrders);
		// Started for a result under request code 100 from the activity given to the full-load
		// constructor.
		this.activity.startActivityForResult(intent, 100);
	}
}
