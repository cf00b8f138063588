/*
 * Fetches one page of orders with an HTTP GET and turns the JSON body's "orders" array into Order
 * objects. Read errors are caught and leave the body empty, which yields an empty list. A JSON
 * error stops parsing and returns the orders built up to that point. OrdersTask creates a new
 * retriever for each request, so the list starts empty every time.
 */
package in.sydavel.android.ui.rechargenow.orders;

import com.pelviria.rechargesdk.network.HTTPConnectionMaker;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersRetriever{
	private static final String LOG_TAG = "OrdersRetriever";
	private static final boolean DEBUG = false;
	/**
	 * Results accumulate here across calls, so reusing one instance would also return the earlier
	 * orders.
	 */
	ArrayList<Order> orders = new ArrayList<Order>();
    
    public ArrayList<Order> getOrders(String url){
		String result = "";
		HTTPConnectionMaker conMaker=new HTTPConnectionMaker();
		HttpResponse response = conMaker.doGetRequest(url);
		try {
			result = conMaker.getResult(response.getEntity().getContent());
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {	
			
			// An empty body skips parsing and returns the list unchanged.
			if(result!=null&&!result.equalsIgnoreCase("")){
			JSONObject json;
			json = new JSONObject(result);
			JSONArray array = json.getJSONArray("orders");
			int length  = array.length();
			
			for (int i = 0; i < length; i++) {
				JSONObject obj = array.getJSONObject(i);
				String type = obj.getString("type");
				String number = obj.getString("number");
				String provider = obj.getString("provider");
				String providername= obj.getString("providername");
				String amount= obj.getString("amount");
				String recharge_type= obj.getString("recharge_type");
				String orderid= obj.getString("order-id");
				String status= obj.getString("status");
				String status_more_info= obj.getString("status_more_info");
				// refundable and operator_confirmation_id are optional, defaulting to false and
				// "". Every other field is required: a missing one throws JSONException, which
				// ends the loop with the orders parsed so far.
				boolean refundable = obj.optBoolean("refundable",false);
				String date = obj.getString("date");
				String operator_confirmation_id = obj.optString("operator_confirmation_id","");
				Order order = new Order(type, number, provider, providername, amount, recharge_type, orderid, status, status_more_info, date, operator_confirmation_id, refundable);
				orders.add(order);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return orders;
	}

}
