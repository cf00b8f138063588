/*
 * Binds each DthItem to a row card: its name and channel count in a title view, and the price and
 * validity of its first sub option. When the item has sub options, the row also gets a horizontal
 * list of them built by RvSubAdapter. The row's parent layout opens DthDetailsActivity for the
 * item, and RvSubAdapter forwards taps on its boxes to that same layout, so every tap in a row
 * leads to the same details screen.
 */
package in.sydavel.android.ui.dth.browseplan;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.dth.detailsactivity.DthDetailsActivity;
import in.sydavel.android.ui.dth.util.DthItem;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;

public class RvAdapter extends RecyclerView.Adapter<RvAdapter.MyViewHolder>  {

    private Context context;
    private ArrayList<DthItem> dthItems;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView amountTv;
        public TextView validityTv;
        public RecyclerView recyclerView;
        public LinearLayout parentLayout;
        public LinearLayout titleTopLayout, titleRightLayout;

        public MyViewHolder(View view) {
            super(view);
            amountTv = (TextView) view.findViewById(R.id.amountTV);
            validityTv = (TextView) view.findViewById(R.id.validityTV);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            titleTopLayout = (LinearLayout) view.findViewById(R.id.titleTopLayout);
            titleRightLayout = (LinearLayout) view.findViewById(R.id.titleRightLayout);
        }
    }

    public RvAdapter(Context context, ArrayList<DthItem> dthItems) {
        this.context = context;
        this.dthItems = dthItems;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dth_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final DthItem dthItem = dthItems.get(position);

        // A fresh title view is inflated on every bind, with no parent, and placed into one of the
        // two title slots below. The channel count is joined with an empty string to make it text,
        // since setText with an int would look up a resource id.
        LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dth_browse_item_title, null);

        ((TextView)v.findViewById(R.id.titleTV)).setText(dthItem.name);
        ((TextView)v.findViewById(R.id.descTV)).setText(dthItem.dthChannelsJsons.size()+"");

        // Holders are recycled, so both slots are emptied first; otherwise a reused row would keep
        // the previous item's title beside the new one.
        holder.titleTopLayout.removeAllViews();
        holder.titleRightLayout.removeAllViews();
        // With sub options, the title sits on top and the sub list is shown. With a null or empty
        // list, the title moves to the right and the sub list is hidden.
        if(dthItem.dthItemSubs!=null && dthItem.dthItemSubs.size()>0){
            holder.titleTopLayout.addView(v);
            holder.titleTopLayout.setVisibility(View.VISIBLE);
            holder.titleRightLayout.setVisibility(View.GONE);
            // A new layout manager and adapter are made on each bind, so the nested list shows
            // this item's options and not those of the row's previous item.
            holder.recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
            holder.recyclerView.setAdapter(new RvSubAdapter(context,dthItem,dthItem.dthItemSubs,holder.parentLayout));
            holder.recyclerView.setVisibility(View.VISIBLE);
        }else {
            holder.titleRightLayout.addView(v);
            holder.titleRightLayout.setVisibility(View.VISIBLE);
            holder.titleTopLayout.setVisibility(View.GONE);
            holder.recyclerView.setVisibility(View.GONE);
        }

        // Set again on every bind, so the captured dthItem matches the current position.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DthDetailsActivity.class);
                intent.putExtra("in.sydavel.android.extras.dthItem", dthItem);
                context.startActivity(intent);
            }
        });
        // price is joined with an empty string to make it text before Utils trims it. The row's
        // amount and validity come from dthItemSubZero, not from the other options.
        holder.amountTv.setText(Utils.getStringWithoutDotIfApplicable(dthItem.dthItemSubZero.price+""));
        holder.validityTv.setText(dthItem.dthItemSubZero.validity);
    }

    @Override
    public int getItemCount() {
        return dthItems.size();
    }
}
