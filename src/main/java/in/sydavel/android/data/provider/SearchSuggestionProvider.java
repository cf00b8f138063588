package in.sydavel.android.data.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * {@link android.content.SearchRecentSuggestionsProvider} of {@link in.sydavel.android.data.model.TariffInfo} search results for
 * showing search suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "in.sydavel.android.data.provider.SearchSuggestionProvider";

    public static final int MODE = DATABASE_MODE_QUERIES;

    /**
     * Authority and mode must match those used when saving recent queries. DATABASE_MODE_QUERIES
     * stores only the query line.
     */
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
