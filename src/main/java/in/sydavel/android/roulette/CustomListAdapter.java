/*
 * Builds one filter-group row for each position of a JSON array of option groups. Each row shows
 * the group heading and a grid of FilterItem tiles, one per option. A group with no options, or
 * whose key is devicetypeslist, gets the empty option layout instead, and so does any row whose
 * parsing throws. The grid height is set from the option count and the measured height of the
 * first tile.
 */
package in.sydavel.android.roulette;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import in.sydavel.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomListAdapter extends ArrayAdapter {

    private final Activity context;
    private final JSONArray optionArr;
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = CustomListAdapter.class.getSimpleName();
    /**
     * filter is handed to ArrayAdapter and sets the row count. option is indexed by the same
     * position in getView, so it needs at least as many entries as filter.
     */
    public CustomListAdapter(Activity context, ArrayList filter, JSONArray option) {

        super(context, R.layout.roulette_listview_row, filter);
        this.context = context;
        this.optionArr = option;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Both layouts are inflated fresh on every call, and the recycled view argument is not
        // used.
        View rowView = inflater.inflate(R.layout.roulette_listview_row, null, false);

        View optionView = inflater.inflate(R.layout.roulette_viewfilteroptions, null, false);

        List<FilterItem> filters = new ArrayList<>();

        GridView gridView = (GridView) rowView.findViewById(R.id.gridView);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.filterTitle);
        JSONArray jsonArray = null;
        // j holds the grid's column count for the height formula below. An empty options array
        // adds no tiles, so the first-tile lookup throws and the catch returns the empty option
        // view.
        int i = 0, j = 0;

        try {
            // matches needs the whole key to equal the pattern, so only a key of exactly
            // devicetypeslist is excluded.
            if ((optionArr.getJSONObject(position)).has("options") && !(optionArr.getJSONObject(position).getString("key").matches("devicetypeslist"))) {
                JSONObject jsonScore = optionArr.getJSONObject(position);
                txtTitle.setText(jsonScore.getString("heading"));
                txtTitle.setContentDescription(jsonScore.getString("key"));

                if (jsonScore.has("options")) {
                    jsonArray = jsonScore.getJSONArray("options");
                }


                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Options with an image under the sourceslist key are laid out four per row,
                    // and all others two per row; the last option decides the column count used
                    // for the height. The image field is not passed on, so every tile gets an
                    // empty image string and FilterAdapter draws it as text.
                    if((jsonObject.has("image")) && (jsonScore.getString("key").matches("sourceslist"))) { //Sources List
                        j=4;
                        gridView.setNumColumns(4);
                        filters.add(new FilterItem(jsonObject.getString("name"), "", jsonObject.getString("filter_id"), jsonObject.getBoolean("status"), position, i));
                    }
                    else {
                        j=2;
                        filters.add(new FilterItem(jsonObject.getString("name"), "", jsonObject.getString("filter_id"), jsonObject.getBoolean("status"), position, i));
                        gridView.setNumColumns(2);
                    }
                }

                gridView.setAdapter(new FilterAdapter(this.getContext(), filters));
                // The first tile is built and measured unconstrained to get the height of a single
                // row.
                View  listItem = gridView.getAdapter().getView(0, null, gridView);
                listItem.measure(0,0);
                int totalHeight = listItem.getMeasuredHeight();

                ViewGroup.LayoutParams params = gridView.getLayoutParams();
                // The height is rows times the cell height, plus 5. For example, 7 options in
                // two columns give 4 rows, because a partial row is rounded up.
                params.height = (((jsonArray.length() + j - 1) / j) * (totalHeight))+5;
                // params is the grid's own layout params object changed in place, so the new
                // height applies to the grid; the same object is also set on optionView.
                optionView.setLayoutParams(params);
                return rowView;
            } else {
                return optionView;
            }
        } catch (Exception e) {


            return optionView;
        }


    }


}
