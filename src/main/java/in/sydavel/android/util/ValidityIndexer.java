package in.sydavel.android.util;

import android.database.Cursor;
import android.widget.SectionIndexer;

import in.sydavel.android.data.provider.TariffContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// validity based section indexer for use in tariff listing.
public class ValidityIndexer implements SectionIndexer {

    /**
     * One section per distinct VALIDITY_DAYS value, ascending, with 0 last. Each section points at
     * the first row holding its value, so sections are contiguous only when the cursor is ordered
     * by validity.
     */
    protected Cursor cursor;
    protected int validityColumn;
    private HashMap<Integer, Integer> mValidityMap;
    private ArrayList<Integer> mValidities;

    /**
     * -1 makes the first moveToNext() land on row 0.
     */
    private int startPosition = -1;

    public ValidityIndexer(Cursor cursor) {
        this.cursor = cursor;
        mValidityMap = new HashMap<>();
        validityColumn = this.cursor
                .getColumnIndex(TariffContent.DbProduct.Columns.VALIDITY_DAYS.getName());
        rebuildValidities();
    }

    // rebuild the Validity index
    void rebuildValidities() {
        clear(); // reset already mapped groups
        // Scanning moves the shared cursor, so its position is restored afterwards for the adapter
        // using it.
        int currentPosition = cursor.getPosition(); // remember the current
        // position
        // move to the available position from where we start
        cursor.moveToPosition(startPosition);
        while (cursor.moveToNext()) {

            int validityDays = cursor.getInt(validityColumn); // grab the Validity
            // type

            // have we encountered this Validity before?
            if (!mValidityMap.containsKey(validityDays)) {
                // was not mapped before, map this Validity to its location (current
                // cursor position)
                mValidityMap.put(validityDays, cursor.getPosition());
            }
        }
        // Rows with 28, 0, 7, 28 give sections [7, 28, 0], labelled "7 d", "28 d" and "0 d".
        mValidities = new ArrayList<Integer>(mValidityMap.keySet());
        Collections.sort(mValidities);
        // move 0-day list to the end(convert 0 days validity to infinite)
        if (!mValidities.isEmpty() && mValidities.get(0).equals(0)) {
            mValidities.remove(0);
            mValidities.add(0); // append 0 at the end, as infinite
        }
        // reset orginal cursor pointer
        cursor.moveToPosition(currentPosition);
    }

    @Override
    public Object[] getSections() {
        String[] sects = new String[mValidities.size()];
        for (int i = 0; i < sects.length; i++) {
            sects[i] = Integer.toString(mValidities.get(i)) + " d";
        }
        return sects;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index of 0 or below maps to row 0. An index past the end is clamped to the last
        // section.
        if (sectionIndex <= 0)
            return 0;
        if (sectionIndex >= mValidities.size()) {
            sectionIndex = mValidities.size() - 1;
        }

        int cp = mValidities.get(sectionIndex);
        return mValidityMap.get(cp);
    }

    @Override
    public int getSectionForPosition(int position) {
        // The shared cursor is moved and then put back, so callers see no change in position.
        int cp = cursor.getPosition(); // remember the current position
        cursor.moveToPosition(position);
        int compareval = cursor.getInt(validityColumn);
        cursor.moveToPosition(cp); // set it back

        for (int i = 0; i < mValidities.size(); i++) {
            int currval = mValidities.get(i);
            if (compare(compareval, currval) == 0) {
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
        mValidityMap.clear();
    }

    private int compare(int v1, int v2) {
        return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
    }


}
