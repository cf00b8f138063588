/*
 * Grid adapter that shows each FilterItem as either an image tile or a text tile, styled by its
 * selected state. The item supplies the background drawable, text color and click listener. The
 * drawable id is also stored as the view's tag, so the listener can read the current state and
 * flip it.
 */
package in.sydavel.android.roulette;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<FilterItem> filters;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.mContext = context;
        this.filters = items;
    }

    @Override
    public int getCount() {
        return filters.size(); //returns total of items in the list
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        FilterItem items = filters.get(position);

        // A recycled view is reused as is, so each branch below must reset visibility, text and
        // listeners, or the previous item's state would show.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.roulette_linearlayout_filter, null);
        }

        final ImageView imageView = (ImageView) convertView.findViewById(R.id.filter_image_view);
        final TextView textView = (TextView) convertView.findViewById(R.id.filter_text);



        if (items.hasImage()) {
            // The filter id goes into the content description because FilterItem's click listener
            // reads it back to report which filter was tapped.
            imageView.setImageURI(Uri.parse((items.getImageUrl())));
            imageView.setContentDescription(items.getFilterId());

            int draw = items.selectedDraw();
            imageView.setBackgroundResource(draw);
            // The tag carries the current drawable id. The click listeners compare it with the
            // selected drawable to decide which way to toggle.
            imageView.setTag(draw);
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(items.onClickFilter());
        } else {
            textView.setText(items.getText());
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setContentDescription(items.getFilterId());


            textView.setTextColor(items.selectedColor());
            int draw = items.selectedDraw();
            textView.setBackgroundResource(draw);
            textView.setTag(draw);
            textView.setOnClickListener(items.onClickFiltertext());
        }

        return convertView;

    }


}
