/*
 * Builds the in-theatre movie list from Firebase Remote Config. onCreateView reads a
 * score-or-source switch, wires a ListView to a custom adapter over an empty list, and then
 * getMovies parses the "movies" array of the "fresh_entertainment" JSON into FlixjiniMovie
 * objects. Each raw field passes through the public formatters below (capitalising, percent
 * suffix, source joining, runtime and first genre) before it is stored. Tapping a row logs an
 * analytics event labelled by the switch and opens MovieDetailsPage with that movie's formatted
 * fields as string extras. The list, the adapter and the click handler all share inTheatreMovies
 * and address it by row position.
 */
package in.sydavel.android.ui.home.new_flixjini;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlixjiniInTheatreMoviesFragment extends Fragment {

    private static final String TAG = "FlixjiniInTheatreFrgmnt";
    private static final boolean DEBUG = false;

    /**
     * These are the keys looked up in each element of the "movies" array. A missing key yields an
     * empty string, which the formatters turn into "-", "%" or an empty value depending on the
     * field.
     */
    private static final String MOVIE_TITLE = "title";
    private static final String MOVIE_KSCORE = "kscore";
    private static final String MOVIE_CRITIC = "positive";
    private static final String MOVIE_IMDB = "imdb";
    private static final String MOVIE_YEAR = "year";
    private static final String MOVIE_POSTER_URL = "poster";
    private static final String MOVIE_BANNER_URL = "big_poster";
    private static final String MOVIE_PRIORITIZED_STREAMING_SOURCES = "prioritized_sources";
    private static final String MOVIE_OTHER_STREAMING_SOURCES = "other_sources";
    private static final String MOVIE_RUNTIME = "duration";
    private static final String MOVIE_GENRE = "genre";
    private static final String MOVIE_LANGUAGE = "language";
    private static final String MOVIE_URL_NAME = "url_name";
    /**
     * Static, so one value is shared by every instance of this fragment and is overwritten on each
     * onCreateView. It picks the analytics label on click and is handed to the adapter.
     */
    private static String scoreVsSource;
    ListView inTheatreListView;
    /**
     * Filled only by getMovies. Index i in this list is row i of the ListView, and the click
     * handler relies on that.
     */
    List<FlixjiniMovie> inTheatreMovies;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the adapter is built and before any click, because both read
        // scoreVsSource.
        checkWhetherToDisplayScoreOrSource();
        View view = inflater.inflate(R.layout.flixjini_in_theatre_movies_fragment, container, false);

        inTheatreMovies = new ArrayList<>();
        inTheatreListView = (ListView) view.findViewById(R.id.my_custom_list_view);
        inTheatreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Case-insensitive substring test. A switch value such as "Score" or "show_score"
                // logs the "score" label; any other value, including an empty one, logs "source".
                if(scoreVsSource.toLowerCase().contains("score")){
                    MyApplication application = ((MyApplication) getContext().getApplicationContext());
                    application.trackEvent("movie_in_theatre_widgets", "score", "click", null);
                } else {
                    MyApplication application = ((MyApplication) getContext().getApplicationContext());
                    application.trackEvent("movie_in_theatre_widgets", "source", "click", null);
                }
                // Every extra is a preformatted string taken from the tapped movie, so the detail
                // page gets, for example, runtime "2h 15m" and critic score "78%" rather than raw
                // JSON values.
                Intent intent = new Intent(getContext(), MovieDetailsPage.class);
                intent.putExtra("MOVIE_POSTER_URL", inTheatreMovies.get(position).getMoviePosterUrl());
                intent.putExtra("MOVIE_NAME", inTheatreMovies.get(position).getMovieTitle());
                intent.putExtra("IMDB_SCORE_VALUE", inTheatreMovies.get(position).getMovieImdbScore());
                intent.putExtra("CRITIC_SCORE_VALUE", inTheatreMovies.get(position).getMovieCriticScore());
                intent.putExtra("F_SCORE_VALUE", inTheatreMovies.get(position).getMovieFScore());
                intent.putExtra("MOVIE_LANGUAGE", inTheatreMovies.get(position).getMovieLanguage());
                intent.putExtra("MOVIE_STREAMING_SOURCES", inTheatreMovies.get(position).getMovieStreamingSources());
                intent.putExtra("MOVIE_YEAR", inTheatreMovies.get(position).getMovieYear());
                intent.putExtra("MOVIE_RUNTIME", inTheatreMovies.get(position).getMovieRuntime());
                intent.putExtra("MOVIE_GENRE", inTheatreMovies.get(position).getMovieGenre());
                intent.putExtra("MOVIE_URL_NAME", inTheatreMovies.get(position).getMovieUrlName());
                startActivity(intent);
            }
        });
        // The adapter receives the same list object that getMovies fills next, so the rows and the
        // click positions come from one collection.
        NewFlixjiniFragmentCustomListAdapter adapter = new NewFlixjiniFragmentCustomListAdapter(getContext(), R.layout.flixjini_fragment_custom_list_item, inTheatreMovies, scoreVsSource);
        inTheatreListView.setAdapter(adapter);

        // Runs synchronously before the view is returned, so the list holds its entries by the
        // time onCreateView completes.
        getMovies();

        return view;
    }

    private void checkWhetherToDisplayScoreOrSource() {
        scoreVsSource = FirebaseRemoteConfig.getInstance().getString("flixjini_movie_widget_score_source_switch");
    }

    private void getMovies() {
        // Any exception stops loading silently and is caught: malformed JSON, a non-integer limit
        // or a non-numeric runtime. Movies added before the failure stay in the list.
        try {
            JSONObject freshFlixjiniDataJSONObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("fresh_entertainment"));
            // The cap comes from its own Remote Config key and must be an integer string.
            // Otherwise parseInt throws before the loop and nothing is loaded.
            int movieMaxLimit = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("fresh_movies_max_limit"));
            if (freshFlixjiniDataJSONObject != null) {
                // Without a "movies" key the list stays empty and the ListView shows no rows.
                if (freshFlixjiniDataJSONObject.has("movies")) {
                    JSONArray movieJSONArray = freshFlixjiniDataJSONObject.optJSONArray("movies");
                    String currentMovieLanguage;
                    int jsonArrayLength = movieJSONArray.length();
                    // Stops at the array end or when i reaches the cap. With 8 entries and a cap
                    // of 5, indices 0 to 4 are loaded. A cap of 0 loads none, and a negative cap
                    // never equals i, so every entry is loaded.
                    for (int i = 0; i < jsonArrayLength && i != movieMaxLimit; i++) {
                        JSONObject currentMovieJSONObject = movieJSONArray.optJSONObject(i);
                        String currentMovieTitle = currentMovieJSONObject.optString(MOVIE_TITLE, "");
                        String currentMovieKscore = currentMovieJSONObject.optString(MOVIE_KSCORE, "");
                        String currentMovieCritic = currentMovieJSONObject.optString(MOVIE_CRITIC, "");
                        String currentMovieImdb = currentMovieJSONObject.optString(MOVIE_IMDB, "");
                        String currentMovieYear = currentMovieJSONObject.optString(MOVIE_YEAR, "");
                        currentMovieLanguage = currentMovieJSONObject.optString(MOVIE_LANGUAGE, "");
                        String currentMovieUrlName = currentMovieJSONObject.optString(MOVIE_URL_NAME, "");
                        String currentMoviePosterUrl = currentMovieJSONObject.optString(MOVIE_POSTER_URL, "");
                        String currentMovieBannerUrl = currentMovieJSONObject.optString(MOVIE_BANNER_URL, "");
                        String currentMoviePrioritizedStreamingSources = currentMovieJSONObject.optString(MOVIE_PRIORITIZED_STREAMING_SOURCES, "");
                        String currentMovieOtherStreamingSources = currentMovieJSONObject.optString(MOVIE_OTHER_STREAMING_SOURCES, "");
                        String currentMovieRuntime = currentMovieJSONObject.optString(MOVIE_RUNTIME, "");
                        String currentMovieGenre = currentMovieJSONObject.optString(MOVIE_GENRE, "");

                        // Argument order follows the FlixjiniMovie constructor. The kscore value
                        // becomes the F score and "positive" becomes the critic score, both with a
                        // percent sign; the IMDb score and year are stored unchanged.
                        FlixjiniMovie currentMovie = new FlixjiniMovie(capitalizeFirstLetter(currentMovieTitle, true), capitalizeFirstLetter(currentMovieLanguage, false), currentMovieUrlName, currentMoviePosterUrl, currentMovieBannerUrl, appendPercentageSymbolToScore(currentMovieKscore), appendPercentageSymbolToScore(currentMovieCritic), currentMovieImdb, currentMovieYear, getStreamingSourceIdsCSV(currentMoviePrioritizedStreamingSources, currentMovieOtherStreamingSources), getMovieRuntime(currentMovieRuntime), properlyFormatGenre(currentMovieGenre));
                        inTheatreMovies.add(currentMovie);
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Both branches only uppercase the first character, so the flag does not change the result.
     * For example, "the dark knight" becomes "The dark knight". An empty string is returned as it
     * is.
     */
    public String capitalizeFirstLetter(String currentMovieName, boolean capitalizeFirstLetterOfEveryWord) {
        if (currentMovieName.isEmpty()) return currentMovieName;
        if (capitalizeFirstLetterOfEveryWord) {
            String capital = currentMovieName.substring(0, 1).toUpperCase() + currentMovieName.substring(1);
            return capital;
        } else {
            String capital = currentMovieName.substring(0, 1).toUpperCase() + currentMovieName.substring(1);
            return capital;
        }
    }

    /**
     * Appends "%" unless the score contains a hyphen. So "85" becomes "85%", a placeholder "-" is
     * kept as "-", and an empty score becomes "%".
     */
    public String appendPercentageSymbolToScore(String currentMovieScore) {
        if (!currentMovieScore.toLowerCase().contains("-")) {
            currentMovieScore = currentMovieScore + "%";
            return currentMovieScore;
        }
        return currentMovieScore;
    }

    /**
     * Joins the two source lists with a comma, prioritized first: "3,9" and "12" give "3,9,12".
     * When the prioritized list is empty, the other list is returned as it is. When only the other
     * list is empty, the prioritized list is returned alone.
     */
    public String getStreamingSourceIdsCSV(String currentMoviePrioritizedStreamingSources, String currentMovieOtherStreamingSources) {
        String currentMovieAvailableStreamingSources = "";
        if (!currentMoviePrioritizedStreamingSources.isEmpty() && currentMoviePrioritizedStreamingSources != null) {
            if (!currentMovieOtherStreamingSources.isEmpty() && currentMovieOtherStreamingSources != null) {
                currentMovieAvailableStreamingSources = currentMoviePrioritizedStreamingSources + "," + currentMovieOtherStreamingSources;
            } else {
                currentMovieAvailableStreamingSources = currentMoviePrioritizedStreamingSources;
            }
        } else {
            currentMovieAvailableStreamingSources = currentMovieOtherStreamingSources;
        }
        return currentMovieAvailableStreamingSources;
    }

    /**
     * Values that already hold an "h" or "m" in any case, such as "2h 10m", pass through
     * unchanged. Other text is treated as whole minutes: 45 gives "45m", 120 gives "2h" and 135
     * gives "2h 15m". Empty text, or text containing "tba" or "-", gives "-". Any other
     * non-integer text makes Integer.parseInt throw to the caller.
     */
    public String getMovieRuntime(String currentMovieRuntime) {
        String runtimeInHMFormat = null;
        if (!(currentMovieRuntime.toLowerCase().contains("h") || currentMovieRuntime.toLowerCase().contains("m"))) {
            if (!currentMovieRuntime.isEmpty() && !currentMovieRuntime.toLowerCase().contains("tba") && !currentMovieRuntime.toLowerCase().contains("-")) {
                // Integer division: any value under 60 minutes has zero whole hours and is shown
                // in minutes only.
                if (Integer.parseInt(currentMovieRuntime) / 60 == 0) {
                    //Show in minutes
                    runtimeInHMFormat = Integer.parseInt(currentMovieRuntime) + "m";
                } else if (Integer.parseInt(currentMovieRuntime) % 60 == 0) {
                    runtimeInHMFormat = Integer.parseInt(currentMovieRuntime) / 60 + "h";
                } else {
                    runtimeInHMFormat = Integer.parseInt(currentMovieRuntime) / 60 + "h " + Integer.parseInt(currentMovieRuntime) % 60 + "m";
                }
            } else {
                runtimeInHMFormat = "-";
            }
        } else {
            runtimeInHMFormat = currentMovieRuntime;
        }
        return runtimeInHMFormat;
    }

    /**
     * Returns "-" for an empty genre. Otherwise it keeps only the first comma-separated genre,
     * e.g. "Drama,Thriller" gives "Drama".
     */
    public String properlyFormatGenre(String currentMovieGenre) {
        String currentMovieFirstGenre = "";
        if (!currentMovieGenre.isEmpty() && currentMovieGenre != null) {
            currentMovieFirstGenre = getOnlyFirstGenre(currentMovieGenre);
        } else {
            currentMovieFirstGenre = "-";
        }
        return currentMovieFirstGenre;
    }

    public String getOnlyFirstGenre(String currentMovieGenre) {
        // No trimming is done, so text after the first comma is dropped but spaces before it are
        // kept: "Action ,Drama" gives "Action ".
        int firstCommaIndex = currentMovieGenre.indexOf(",");
        String genreToBeReturned = null;
        if (firstCommaIndex != -1) {
            genreToBeReturned = currentMovieGenre.substring(0, firstCommaIndex);
            return genreToBeReturned;
        }
        // A single genre has no comma and is returned whole
        genreToBeReturned = currentMovieGenre;
        return genreToBeReturned;
    }

}
