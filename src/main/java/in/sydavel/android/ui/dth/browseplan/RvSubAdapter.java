/*
 * Fills the horizontal list inside one RvAdapter row with the price and validity of each sub
 * option of a DthItem. It holds the row's parent layout, so a tap on any option box runs that
 * row's own click listener and not a separate one.
 */
package in.sydavel.android.ui.dth.browseplan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.dth.util.DthItem;
import in.sydavel.android.ui.dth.util.DthItemSub;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;

public class RvSubAdapter extends RecyclerView.Adapter<RvSubAdapter.MyViewHolder>  {

    private Context context;
    private DthItem dthItem;
    private ArrayList<DthItemSub> dthItemSubs;
    /**
     * The RvAdapter row layout whose listener opens the item's details.
     */
    private LinearLayout parentLayout;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView amountTv;
        public TextView validityTv;
        public LinearLayout boxParentLayout;
        public LinearLayout layout;

        public MyViewHolder(View view) {
            super(view);
            amountTv = (TextView) view.findViewById(R.id.amountTV);
            validityTv = (TextView) view.findViewById(R.id.validityTV);
            boxParentLayout = (LinearLayout) view.findViewById(R.id.boxParentLayout);
            layout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public RvSubAdapter(Context context, DthItem dthItem, ArrayList<DthItemSub> dthItemSubs, LinearLayout parentLayout) {
        this.context = context;
        this.dthItem = dthItem;
        this.dthItemSubs = dthItemSubs;
        this.parentLayout = parentLayout;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dth_sub_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final DthItemSub dthItemSub = dthItemSubs.get(position);

        // price is joined with an empty string to make it text before Utils trims it.
        holder.amountTv.setText(Utils.getStringWithoutDotIfApplicable(dthItemSub.price+""));
        holder.validityTv.setText(dthItemSub.validity);

        holder.amountTv.setSelected(true);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callOnClick runs the row's listener directly, so whichever box is tapped, the
                // details open for the whole DthItem and not for this option alone.
                parentLayout.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dthItemSubs.size();
    }
}
