/*
 * Grid adapter that pairs each label in letters with the icon at the same index in icons. The item
 * count comes from letters alone; getItem returns the label, and the item id is the position.
 */
package in.sydavel.android.ui.home;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;

public class HomeTabFeaturesCustomGridAdapter extends BaseAdapter {

    private Context context;
    private int[] icons;
    private String[] letters;
    private LayoutInflater layoutInflater;

    private final String LOG_TAG = "HomeTabFeatureCGAdapter";

    public HomeTabFeaturesCustomGridAdapter(Context context, int[] icons, String[] letters) {
        this.context = context;
        this.icons = icons;
        this.letters = letters;
    }

    @Override
    public int getCount() {
        return letters.length;
    }

    @Override
    public Object getItem(int position) {
        return letters[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is no recycled one to reuse, and the inflater is
        // fetched the first time it is needed.
        if (convertView == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.home_tab_grid_view_item, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.home_tab_custom_grid_view_item_image);
        TextView textView = (TextView) convertView.findViewById(R.id.home_tab_custom_grid_view_item_text);

        // If icons is shorter than letters, the index throws before setText, so that cell keeps
        // whatever the recycled or fresh view showed and only a log line is written.
        try {
            imageView.setImageResource(icons[position]);

            textView.setText(letters[position]);
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception: " + e);
        }

        return convertView;
    }
}
