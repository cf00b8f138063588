package in.sydavel.android.util;

import android.content.Context;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Drop-down adapter of recent numbers for MobileNumberEditText. Each item is a map with "name"
 * and "phoneNo". Empty text lists every item; typed text keeps the items whose number contains the
 * typed digits or whose name contains the typed text. Picking an item puts its number, not the
 * map's text, into the field.
 */
public class RechargeMobileNumberAdapter extends SimpleAdapter {

    private static final String LOG_TAG = RechargeMobileNumberAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE_NO = "phoneNo";

    /**
     * The caller's list, filtered from; the caller may refill it before building a new adapter.
     */
    private final List<? extends Map<String, ?>> allItems;
    /**
     * The list SimpleAdapter shows. It is the same object for the life of the adapter and is
     * refilled by the filter on the main thread.
     */
    private final List<Map<String, ?>> shownItems;
    private Filter filter;

    public RechargeMobileNumberAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        this(context, data, new ArrayList<Map<String, ?>>(data), resource, from, to);
    }

    private RechargeMobileNumberAdapter(Context context, List<? extends Map<String, ?>> data, List<Map<String, ?>> shown, int resource, String[] from, int[] to) {
        super(context, shown, resource, from, to);
        this.allItems = data;
        this.shownItems = shown;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new RecentNumberFilter();
        }
        return filter;
    }

    private class RecentNumberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Map<String, ?>> matches = new ArrayList<>();
            String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
            String digits = text.replaceAll("[^0-9]", "");
            for (Map<String, ?> item : new ArrayList<Map<String, ?>>(allItems)) {
                if (text.isEmpty()) {
                    matches.add(item);
                    continue;
                }
                Object phoneNo = item.get(KEY_PHONE_NO);
                Object name = item.get(KEY_NAME);
                boolean numberMatches = !digits.isEmpty() && phoneNo != null && phoneNo.toString().contains(digits);
                boolean nameMatches = name != null && name.toString().toLowerCase(Locale.US).contains(text);
                if (numberMatches || nameMatches) {
                    matches.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shownItems.clear();
            if (results.values != null) {
                shownItems.addAll((List<Map<String, ?>>) results.values);
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof Map) {
                Object phoneNo = ((Map<?, ?>) resultValue).get(KEY_PHONE_NO);
                if (phoneNo != null) {
                    return phoneNo.toString();
                }
            }
            return super.convertResultToString(resultValue);
        }
    }
}
