package in.sydavel.android.util;

import android.database.Cursor;
import android.widget.SectionIndexer;

import in.sydavel.android.data.provider.TariffContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// price based section indexer for use in tariff listing.
public class PriceIndexer implements SectionIndexer {

    /**
     * One section per distinct PRICE value, ascending. Each section points at the first row holding
     * its value, so sections are contiguous only when the cursor is ordered by price.
     */
    protected Cursor cursor;
    protected int priceColumn;
    private HashMap<Double, Integer> mPriceMap;
    private ArrayList<Double> mPrices;

    /**
     * -1 makes the first moveToNext() land on row 0.
     */
    private int startPosition = -1;

    public PriceIndexer(Cursor cursor) {
        this.cursor = cursor;
        mPriceMap = new HashMap<>();
        mPrices = new ArrayList<Double>();
        // Without a cursor there are no sections.
        if (this.cursor != null) {
            priceColumn = this.cursor
                    .getColumnIndex(TariffContent.DbProduct.Columns.PRICE.getName());
            rebuildPrices();
        }
    }

    // rebuild the price index
    void rebuildPrices() {
        clear(); // reset already mapped groups
        // Scanning moves the shared cursor, so its position is restored afterwards for the adapter
        // using it.
        int currentPosition = cursor.getPosition(); // remember the current position
        // move to the available position from where we start
        cursor.moveToPosition(startPosition);
        while (cursor.moveToNext()) {

            double price = cursor.getDouble(priceColumn); // grab the price

            // have we encountered this price before?
            if (!mPriceMap.containsKey(price)) {
                // was not mapped before, map this price to its location (current cursor position)
                mPriceMap.put(price, cursor.getPosition());
            }
        }
        // Rows with 49, 10, 49, 199 give sections [10, 49, 199], labelled "₹10", "₹49" and "₹199".
        mPrices = new ArrayList<Double>(mPriceMap.keySet());
        Collections.sort(mPrices);
        // reset orginal cursor pointer
        cursor.moveToPosition(currentPosition);
    }

    @Override
    public Object[] getSections() {
        String[] sects = new String[mPrices.size()];
        for (int i = 0; i < sects.length; i++) {
            sects[i] = "\u20B9" + FormatUtil.valueFormat.format(mPrices.get(i));
        }
        return sects;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index of 0 or below maps to row 0. An index past the end is clamped to the last
        // section.
        if (sectionIndex <= 0 || mPrices.isEmpty())
            return 0;
        if (sectionIndex >= mPrices.size()) {
            sectionIndex = mPrices.size() - 1;
        }

        double cp = mPrices.get(sectionIndex);
        return mPriceMap.get(cp);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (cursor == null) {
            return 0;
        }
        // The shared cursor is moved and then put back, so callers see no change in position.
        int cp = cursor.getPosition(); // remember the current position
        if (!cursor.moveToPosition(position)) {
            // A position outside the rows (e.g. an ad row past the end) falls back to section 0.
            cursor.moveToPosition(cp);
            return 0;
        }
        double compareval = cursor.getDouble(priceColumn);
        cursor.moveToPosition(cp); // set it back

        for (int i = 0; i < mPrices.size(); i++) {
            double currval = mPrices.get(i);
            if (Double.compare(compareval, currval) == 0) {
                return i;
            }
        }
        // A value with no section falls back to section 0.
        return 0;
    }

    /**
     * Clears the group mapping
     */
    private void clear() {
        mPriceMap.clear();
    }
}
