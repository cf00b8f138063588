/*
 * Binds a list of DthDevices to cards in a RecyclerView. Each card shows a network-loaded image, a
 * title built from the service's short name and the device name, the price with an optional
 * struck-through MRP and discount badge, and HD and recorder tags. The list is held by reference,
 * so its owner fills or clears it and then calls notify on this adapter. Each card's click
 * listener is made once in onCreateViewHolder and finds its current device through the tag that
 * onBindViewHolder puts on the title view. The click then opens the device's pack list link and
 * logs analytics.
 */
package in.sydavel.android.ui.dth.newconnection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.DiscountCircleDrawable;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

import java.util.ArrayList;

public class DthConnectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ImageLoader imageLoader;
    private Context context;
    /**
     * Replaced by the constructor's argument; the adapter reads the caller's list directly rather
     * than a copy.
     */
    private ArrayList<DthDevices> dthDevicesList = new ArrayList<>();

    public DthConnectionAdapter(Context context, ArrayList<DthDevices> dthDevices) {
        this.dthDevicesList = dthDevices;
        // Image loader from the shared Volley manager; NetworkImageView uses it to fetch device
        // images.
        imageLoader = VolleyManager.getInstance(context).getGenericImageLoader();
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView imageView;
        public TextView discountPercentage, title, discountedMrp, mrp;
        public View tagsLayout;
        public View hdTag;
        public View recorderTag;

        public ViewHolder(View v) {
            super(v);
            imageView = (NetworkImageView) v.findViewById(R.id.imageView);
            discountPercentage = (TextView) v.findViewById(R.id.discountPercentage);
            title = (TextView) v.findViewById(R.id.title);
            tagsLayout = v.findViewById(R.id.tagsLayout);
            hdTag = v.findViewById(R.id.hdTag);
            recorderTag = v.findViewById(R.id.recorderTag);
            discountedMrp = (TextView) v.findViewById(R.id.discountedMrp);
            mrp = (TextView) v.findViewById(R.id.mrp);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(context).inflate(R.layout.item_dth_connection, parent, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holders are recycled, so the device cannot be captured when the listener is
                // created. Reading the tag set by the latest bind gives the item the card shows
                // now.
                DthDevices dthDevice = (DthDevices) (v.findViewById(R.id.title)).getTag();

                // View packs on web page
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dthDevice.packListUrl));
                context.startActivity(intent);
                ((MyApplication) context.getApplicationContext()).trackEvent("Feature", "DTHConnection", "BuyAttempt", null);

                // Report add-to-cart event to analytics
                Bundle params = new Bundle();
                params.putString("merchant", "ExampleMerchant");
                params.putString("item_category", "DTHConnection");
                params.putString("item_name", dthDevice.dthService.getShortName() + " " + dthDevice.name);
                // The reported price is the lower of the two, e.g. mrp 2000 and discountedMrp 1500
                // report 1500.
                params.putFloat("price", (float) Math.min(dthDevice.mrp, dthDevice.discountedMrp));
                params.putString("currency", "INR");
                ((MyApplication) context.getApplicationContext()).trackEvent("add_to_cart", params);
            }
        });

        RecyclerView.ViewHolder viewHolder = new DthConnectionAdapter.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        ViewHolder viewHolder = (ViewHolder) holder;
        DthDevices device = dthDevicesList.get(listPosition);
        // The placeholder shows while loading and the error image shows if the fetch fails; both
        // are set before setImageUrl so they apply to this request.
        viewHolder.imageView.setDefaultImageResId(R.drawable.ic_image_black_24dp);
        viewHolder.imageView.setErrorImageResId(R.drawable.ic_broken_image_black_24dp_vector);
        viewHolder.imageView.setImageUrl(device.imageUrl, imageLoader);
        // The int cast truncates the ratio. For mrp 2000 and discountedMrp 1500, 1500/2000*100 =
        // 75, so disc is 25. For mrp 1000 and discountedMrp 667, 66.7 truncates to 66, so disc is
        // 34. Equal prices give 0 and a higher discounted price gives a negative value; both take
        // the else branch.
        int disc = 100 - (int) ((device.discountedMrp / device.mrp) * 100);
        if (disc > 0) {
            viewHolder.discountedMrp.setText(Utils.CURRENCY_FORMAT.format(device.discountedMrp));
            StringBuilder mrpText = new StringBuilder();
            mrpText.append(context.getResources().getString(R.string.rupee_symbol_unicode));
            mrpText.append(" ").append(Utils.CURRENCY_FORMAT.format(device.mrp));
            // The SPANNABLE buffer type makes getText return a Spannable, so the strike-through
            // can be attached over the whole text after it is set.
            viewHolder.mrp.setText(mrpText.toString(), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) viewHolder.mrp.getText();
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spannable.setSpan(strikethroughSpan, 0, viewHolder.mrp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.discountPercentage.setText(disc + "%\noff");
            // Both branches set the visibility of every view they touch, because a recycled holder
            // may still carry the state of a previous device.
            viewHolder.discountPercentage.setBackgroundDrawable(new DiscountCircleDrawable(context.getResources().getColor(R.color.yellow_promotion)));
            viewHolder.mrp.setVisibility(View.VISIBLE);
            viewHolder.discountPercentage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountedMrp.setText(Utils.CURRENCY_FORMAT.format(device.mrp));
            viewHolder.mrp.setVisibility(View.GONE);
            viewHolder.discountPercentage.setVisibility(View.GONE);
        }
        viewHolder.title.setText(device.dthService.getShortName() + " " + device.name);
        // The tags container is hidden entirely when neither flag is set; otherwise each tag is
        // shown or hidden on its own.
        if (device.hd || device.recorder) {
            if (device.hd) {
                viewHolder.hdTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hdTag.setVisibility(View.GONE);
            }
            if (device.recorder) {
                viewHolder.recorderTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.recorderTag.setVisibility(View.GONE);
            }
            viewHolder.tagsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tagsLayout.setVisibility(View.GONE);
        }
        // Read back by the click listener created in onCreateViewHolder.
        viewHolder.title.setTag(device);
    }

    @Override
    public int getItemCount() {
        return dthDevicesList.size();
    }
}
