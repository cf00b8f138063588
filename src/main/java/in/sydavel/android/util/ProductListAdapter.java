package in.sydavel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.Product;
import in.sydavel.android.data.provider.TariffContent;

import java.util.Locale;

/**
 * List adapter over a dbProduct cursor (TariffContent.DbProduct.PROJECTION). Each row shows the
 * price, talktime, validity, details and promotion label of one Product, and carries a ViewHolder
 * tag whose getId() is the product's _id. The cursor is swapped with changeCursor when a new query
 * (e.g. another sort order) completes; the adapter does not requery on its own.
 */
public class ProductListAdapter extends CursorAdapter {

    private static final String LOG_TAG = ProductListAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Tab index given by the search screen, whose results span several categories.
     */
    public static final int TAB_INDEX_SEARCH = -1;

    private final LayoutInflater inflater;
    private final int tabIndex;

    /**
     * @param tabIndex position of the plans tab showing this list, or -1 for search results
     */
    public ProductListAdapter(Context context, Cursor cursor, int tabIndex) {
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.product_list_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Product product = Product.fromCursor(cursor);
        holder.id = product.id != null ? product.id : -1;

        double price = product.price != null ? product.price : 0d;
        holder.price.setText("\u20B9" + FormatUtil.valueFormat.format(price));

        if (product.hasTalktime()) {
            StringBuilder talktime = new StringBuilder();
            talktime.append("\u20B9").append(FormatUtil.valueFormat.format(product.talktime));
            // "Full" when the talktime equals the price, as on the detail screen.
            if (product.talktime.compareTo(price) == 0) {
                talktime.append(" Full");
            }
            talktime.append(" Talktime");
            holder.talktime.setText(talktime.toString());
            holder.talktime.setVisibility(View.VISIBLE);
        } else {
            holder.talktime.setVisibility(View.GONE);
        }

        if (product.hasValidity()) {
            holder.validity.setText("Validity: " + product.validity);
            holder.validity.setVisibility(View.VISIBLE);
        } else {
            holder.validity.setVisibility(View.GONE);
        }

        // Details first; the notes stand in for plans that have none.
        String detail = product.hasDetail() ? product.getDetailStr() : product.hasNotes() ? product.notes : null;
        if (detail != null) {
            holder.detail.setText(detail);
            holder.detail.setVisibility(View.VISIBLE);
        } else {
            holder.detail.setVisibility(View.GONE);
        }

        if (product.hasPromotion()) {
            holder.promoLabel.setText(product.promotionLabel);
            holder.promoLabel.setVisibility(View.VISIBLE);
        } else {
            holder.promoLabel.setVisibility(View.GONE);
        }

        // Search results mix categories, so each row names its own.
        String category = tabIndex == TAB_INDEX_SEARCH ? getCategory(cursor) : null;
        if (category != null) {
            holder.category.setText(category.toUpperCase(Locale.US));
            holder.category.setVisibility(View.VISIBLE);
        } else {
            holder.category.setVisibility(View.GONE);
        }
    }

    /**
     * @return the row's category column, or null when it is missing or blank
     */
    private static String getCategory(Cursor cursor) {
        int column = cursor.getColumnIndex(TariffContent.DbProduct.Columns.CATEGORY.getName());
        if (column < 0) {
            return null;
        }
        String category = cursor.getString(column);
        return category != null && category.trim().length() > 0 ? category.trim() : null;
    }

    /**
     * Tag of every product row: its views and the product _id bound to it.
     */
    public static class ViewHolder {
        private final TextView price;
        private final TextView talktime;
        private final TextView validity;
        private final TextView detail;
        private final TextView promoLabel;
        private final TextView category;
        private int id = -1;

        ViewHolder(View view) {
            price = (TextView) view.findViewById(R.id.price);
            talktime = (TextView) view.findViewById(R.id.talktime);
            validity = (TextView) view.findViewById(R.id.validity);
            detail = (TextView) view.findViewById(R.id.detail);
            promoLabel = (TextView) view.findViewById(R.id.promoLabel);
            category = (TextView) view.findViewById(R.id.category);
        }

        /**
         * @return the _id of the product bound to this row, or -1 before binding
         */
        public int getId() {
            return id;
        }
    }
}
