/*
 * Holds one category name with its channel names, built by DthDetailsActivity.setupRv and shown by
 * RvAdapterCategory.
 */
package in.sydavel.android.ui.dth.detailsactivity;

import java.util.ArrayList;

public class RvItem {
    public String category;
    public ArrayList<String> channels;

    public RvItem(String _category, ArrayList<String> _channels) {
        this.category = _category;
        this.channels = _channels;
    }
}
