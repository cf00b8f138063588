/*
 * Lists the tariff sort choices, each with a label and a drawable resource id for its icon.
 * RELEVANCE is declared first, so it has ordinal 0 and comes first in values().
 */
package in.sydavel.android.data.model;

import in.sydavel.android.R;

/**
 * Enum to support various sort orders in tariff filter.
 *
 */
public enum SortOption {
    RELEVANCE("Relevance (Default)", R.drawable.ic_sort_white_24dp),
    VALIDITY("Validity", R.drawable.ic_sort_validity),
    PRICE("Price", R.drawable.ic_sort_price);

    private String displayName;

    private int displayIcon;

    SortOption(String displayName, int displayIcon) {
        this.displayName = displayName;
        this.displayIcon = displayIcon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDisplayIcon() {
        return displayIcon;
    }
}
