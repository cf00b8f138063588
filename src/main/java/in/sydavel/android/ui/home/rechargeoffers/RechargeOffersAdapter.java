/*
 * Binds one row per recharge provider: the provider icon loaded through Volley, an optional "view
 * all" link, and a nested vertical list of that provider's offers driven by
 * RechargeOffersSubAdapter. Tapping "view all" opens RechargeOffersActivity with a startedBy
 * extra. RechargeOffersFragment reads that extra to keep every offer instead of a capped list.
 * When there is no network, the tap shows an alert instead.
 */
package in.sydavel.android.ui.home.rechargeoffers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.RechargeOffersProvider;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class RechargeOffersAdapter extends RecyclerView.Adapter<RechargeOffersAdapter.ViewHolder>  {
    /**
     * Shared Volley loader. Binding checks it for null, and without it the placeholder icon stays.
     */
    private ImageLoader imageLoader;

    private Activity activity;
    /**
     * Provider rows in display order. The constructor replaces this empty list with the caller's
     * list, which binding reads by position.
     */
    private List<RechargeOffersProvider> rechargeOffersProviderArrayList = new ArrayList<>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView imageView;
        public RecyclerView recyclerView;
        public TextView viewAll;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (NetworkImageView) itemView.findViewById(R.id.imageView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            viewAll = (TextView) itemView.findViewById(R.id.viewAllButton);
        }
    }

    // Constructor
    public RechargeOffersAdapter(Activity activity, List<RechargeOffersProvider> rechargeOffersProviderArrayList) {
        this.activity = activity;
        this.rechargeOffersProviderArrayList = rechargeOffersProviderArrayList;
        imageLoader = VolleyManager.getInstance(activity).getGenericImageLoader();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.offers_recharge_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final RechargeOffersProvider rechargeOffersProvider = rechargeOffersProviderArrayList.get(position);

        // The placeholder is set before any URL load because holders are recycled. Without it, a
        // row with no icon URL would keep the previous provider's icon. Exceptions from
        // setImageUrl are ignored, so one bad URL does not stop the row from binding.
        holder.imageView.setImageResource(R.drawable.ic_broken_image_black_24dp_vector);
        if (Utils.isStringNotEmpty(rechargeOffersProvider.providerIconUrl) && (imageLoader != null)) {
            try {
                holder.imageView.setImageUrl(rechargeOffersProvider.providerIconUrl, imageLoader);
            } catch (Exception ignore) {}
        }

        // Visibility is set in both branches for the same recycling reason. RechargeOffersFragment
        // sets this flag only in its default mode, once a provider has more than two offers.
        if(rechargeOffersProvider.shouldViewAllBeVisible) {
            holder.viewAll.setVisibility(View.VISIBLE);
            holder.viewAll.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Network is checked at click time, not bind time. The button stays
                            // visible when offline and explains the problem in a dialog whose OK
                            // button only dismisses it.
                            if (((MyApplication) activity.getApplicationContext()).isNetworkAvailable()) {
                                Intent intent = new Intent(activity, RechargeOffersActivity.class);
                                // RechargeOffersFragment reads this value from its activity's
                                // intent, then keeps all of each provider's offers and hides the
                                // activity's loading view when done.
                                intent.putExtra("startedBy", "startedByActivity");
                                activity.startActivity(intent);
                            } else {
                                new AlertDialog.Builder(activity)
                                        .setTitle("No network connection.")
                                        .setMessage("Please check your network connection and try again later.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }
                    });
        } else {
            holder.viewAll.setVisibility(View.GONE);
        }

        // Each bind gives the nested list a new layout manager and a new sub-adapter over this
        // provider's offers, replacing whatever a recycled holder showed. Nested scrolling is off,
        // leaving scrolling to the outer list.
        holder.recyclerView.setHasFixedSize(false);
        holder.recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new NpaLinearLayoutManager(activity);
        holder.recyclerView.setLayoutManager(layoutManager);
        RechargeOffersSubAdapter rechargeOffersSubAdapter = new RechargeOffersSubAdapter(activity, rechargeOffersProvider.rechargeOffersProviderDataArrayList);
        holder.recyclerView.setAdapter(rechargeOffersSubAdapter);
    }

    @Override
    public int getItemCount() {
        return rechargeOffersProviderArrayList.size();
    }

}
