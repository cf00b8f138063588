package in.sydavel.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.dth.util.DthItemSub;
import in.sydavel.android.util.Utils;

import java.util.List;

/**
 * Row adapter that shows each DthItemSub's formatted price and its validity.
 */
public class DthRechargePackDurationsAdapter extends ArrayAdapter<DthItemSub> {
    private final Activity mContext;
    private final List<DthItemSub> dthItemSubs;

    public DthRechargePackDurationsAdapter(Activity context, int resource, List<DthItemSub> dthItemSubs) {
        super(context, resource, dthItemSubs);
        this.mContext = context;
        this.dthItemSubs = dthItemSubs;
    }

    /**
     * A recycled row already carries its ViewHolder in its tag. A new row is inflated and tagged
     * once, so getTag() below is never null.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Suppose to hold the values and objects inside the listview row
        View singleRow = view;
        // item container that holds the row's views
        ViewHolder viewHolder;
        // Check if the existing view is being reused, otherwise inflate the view
        if (singleRow == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            // Inflate the view with the custom layout design of listview rows
            singleRow = inflater.inflate(R.layout.dth_recharge_durations_row, null);
            final ViewHolder holdedItems = new ViewHolder();
            holdedItems.price = (TextView) singleRow.findViewById(R.id.price);
            holdedItems.validity = (TextView) singleRow.findViewById(R.id.validity);
            singleRow.setTag(holdedItems);
        }
        viewHolder = (ViewHolder) singleRow.getTag();
        // This is the same list given to super, so positions match the adapter's count.
        DthItemSub dthItemSub = dthItemSubs.get(position);
        viewHolder.price.setText(Utils.CURRENCY_FORMAT.format(dthItemSub.price));
        viewHolder.validity.setText(dthItemSub.validity);
        return singleRow;
    }

    static class ViewHolder {
        public TextView price;
        public TextView validity;
    }
}
