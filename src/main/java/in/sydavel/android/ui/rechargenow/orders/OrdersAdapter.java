/*
 * Binds Order objects to list rows, showing provider name and type in upper case, plus the number,
 * amount and order id. It reads from the list it was given rather than ArrayAdapter's own storage,
 * so getCount, getItem, add and clear are overridden to use that list. OrdersTask appends later
 * pages through add and then calls notifyDataSetChanged. Because this is the same list object the
 * fragment holds, item clicks in the fragment see the appended orders too.
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;

import java.util.ArrayList;

public class OrdersAdapter extends ArrayAdapter<Order>{
	Context context;
	Activity activity;
	LayoutInflater inflater;
	ArrayList<Order> orders;
	String type;
	/**
	 * Set to false by OrdersTask when a page comes back empty; OrdersFragment then stops starting
	 * page loads.
	 */
	public  boolean loadmore = true;
	private ViewHolder holder;
	
	/**
	 * Kept on each row through its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private ImageView logo = null;
        private TextView carrier = null;
        private TextView number = null;
        private TextView amount = null;
        private TextView type = null;
        private TextView desc = null;
	}
	

	
	public OrdersAdapter(Activity activity, Context context, ArrayList<Order> orders, String type){
		// No data list goes to the superclass; every row comes from the orders field.
		super(context, R.layout.recharge_now_order_item);
		this.context = context;
		this.activity = activity;
		this.type  = type;
		this.orders = orders;
		this.inflater = LayoutInflater.from(this.context);
	}
	public void setLoadMore(boolean loadmore){
		this.loadmore = loadmore;
	}
	
	/**
	 * Reuses convertView when the list recycles a row, otherwise inflates a new row and attaches a
	 * new holder. providername and type must be non-null because both are upper-cased.
	 */
	public View getView(final int position, View convertView, ViewGroup parent){
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recharge_now_order_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.carrier = (TextView) convertView.findViewById(R.id.tag_highlight);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.amount = (TextView) convertView.findViewById(R.id.amount);
			holder.type = (TextView) convertView.findViewById(R.id.tag_normal);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);

		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.carrier.setText(orders.get(position).providername.toUpperCase());
		holder.number.setText(orders.get(position).number);
		holder.amount.setText(orders.get(position).amount);
		holder.type.setText(orders.get(position).type.toUpperCase());
		holder.desc.setText(orders.get(position).orderid);
		
		return convertView;
	}
	
	@Override
    public int getCount() {
        // A null list, as when the activity received no extra, counts as empty.
        return orders != null ? orders.size() : 0;
    }
	
	@Override
    public Order getItem(int position) {
        return orders.get(position);
    }
	
	@Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

	 /**
     * Add an Order object to the adapter
     */
    public void add(Order object) {
		orders.add(object);
	}
	
	/**
     * Remove all Order objects from the adapter
     */
    public void clear() {
		orders.clear();
	}

}
