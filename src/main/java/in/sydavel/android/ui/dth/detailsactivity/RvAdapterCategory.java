/*
 * Shows one expandable row per channel category: the category name, its channel count in
 * parentheses, and a nested vertical list of channel names backed by RvSubAdapterCategory. Tapping
 * the row header toggles the nested list with the visible and invisible animations and flips the
 * arrow icon. Because rows are recycled, each bind resets the row to collapsed and gives its
 * nested list a fresh layout manager and adapter for that row's channels.
 */
package in.sydavel.android.ui.dth.detailsactivity;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;

public class RvAdapterCategory extends RecyclerView.Adapter<RvAdapterCategory.MyViewHolder> {

    private Context context;
    private ArrayList<RvItem> rvItems;

    public RvAdapterCategory(Context _context, ArrayList<RvItem> _rvItems) {
        this.context = _context;
        this.rvItems = _rvItems;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv, numberTV;
        public RecyclerView rv;
        public LinearLayout layout;
        public ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            tv = (TextView) view.findViewById(R.id.tv);
            numberTV = (TextView) view.findViewById(R.id.numberTV);
            rv = (RecyclerView) view.findViewById(R.id.rv);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            imageView = (ImageView) view.findViewById(R.id.imageView);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dth_details_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        RvItem item = rvItems.get(position);
        holder.tv.setText(item.category);
        holder.numberTV.setText("(" + item.channels.size() + ")");
        // A recycled row starts collapsed, with the arrow pointing down.
        holder.rv.clearAnimation();
        holder.rv.setVisibility(View.GONE);
        holder.imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp_vector);

        // Loaded on every bind, so the listeners below refer to this row's own Animation objects
        // and holder.
        final Animation invisibleAnimation = AnimationUtils.loadAnimation(context, R.anim.invisible);
        final Animation visibleAnimation = AnimationUtils.loadAnimation(context, R.anim.visible);
        // Hiding waits for the collapse animation to end; setting GONE at once would cut the
        // animation off before it is seen.
        invisibleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.rv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is the only expanded or collapsed state. While collapsing, the list
                // stays VISIBLE until the animation ends, so a second tap in that window restarts
                // the collapse instead of expanding.
                boolean visible = holder.rv.getVisibility() == View.VISIBLE;
                if (visible) {
                    holder.imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp_vector);
                    holder.rv.startAnimation(invisibleAnimation);
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp_vector);
                    // The list is made VISIBLE before its animation starts, since a GONE view is
                    // not drawn and the expand animation would not be seen.
                    holder.rv.setVisibility(View.VISIBLE);
                    holder.rv.startAnimation(visibleAnimation);
                }
            }
        });

        // Replaced on every bind so a recycled row never shows the previous category's channels.
        holder.rv.setLayoutManager(new NpaLinearLayoutManager(context));
        holder.rv.setItemAnimator(new DefaultItemAnimator());
        RvSubAdapterCategory rvAdapter = new RvSubAdapterCategory(context, item.channels);
        holder.rv.setAdapter(rvAdapter);
        holder.rv.setNestedScrollingEnabled(false);
    }

    @Override
    public int getItemCount() {
        return rvItems.size();
    }
}
