/*
 * Lists the channel names of one category, one dth_details_sub_item row each, inside an expanded
 * row of RvAdapterCategory.
 */
package in.sydavel.android.ui.dth.detailsactivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.sydavel.android.R;

import java.util.ArrayList;

public class RvSubAdapterCategory extends RecyclerView.Adapter<RvSubAdapterCategory.MyViewHolder> {

    private Context context;
    private ArrayList<String> channels;

    /**
     * The list is the channels list of one RvItem, held by reference.
     */
    public RvSubAdapterCategory(Context _context, ArrayList<String> _channels) {
        this.context = _context;
        this.channels = _channels;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public MyViewHolder(View view) {
            super(view);
            tv = (TextView) view.findViewById(R.id.tv);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dth_details_sub_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The text is shown as given, in the order in which DthDetailsActivity.setupRv collected
        // the channels of this category.
        String channel = channels.get(position);
        holder.tv.setText(channel);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
