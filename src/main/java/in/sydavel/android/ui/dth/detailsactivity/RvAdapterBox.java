/*
 * Binds each price entry of a DTH pack to one box of the horizontal list, showing its amount and
 * validity from dth_details_box_item. The list is the one built in DthDetailsActivity.onCreate,
 * held by reference, so its order, with the base entry at position 0, is the display order.
 */
package in.sydavel.android.ui.dth.detailsactivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.dth.util.DthItemSub;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;

public class RvAdapterBox extends RecyclerView.Adapter<RvAdapterBox.MyViewHolder> {

    private Context context;
    private ArrayList<DthItemSub> dthItemSubs;

    public RvAdapterBox(Context _context, ArrayList<DthItemSub> _dthItemSubs) {
        this.context = _context;
        this.dthItemSubs = _dthItemSubs;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView amountTV, validityTV;

        public MyViewHolder(View view) {
            super(view);
            amountTV = (TextView) view.findViewById(R.id.amountTV);
            validityTV = (TextView) view.findViewById(R.id.validityTV);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dth_details_box_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DthItemSub item = dthItemSubs.get(position);
        // The Double is first turned into its string form, e.g. 300.0 becomes "300.0", and that
        // string is what Utils.getStringWithoutDotIfApplicable formats.
        holder.amountTV.setText(Utils.getStringWithoutDotIfApplicable(item.price + ""));
        holder.validityTV.setText(item.validity);
    }

    @Override
    public int getItemCount() {
        return dthItemSubs.size();
    }
}
