/*
 * Builds the streaming-titles list from Firebase Remote Config in the same way as the in-theatre
 * list, but from the "streams" array of "fresh_entertainment". onCreateView first reads the
 * score-or-source switch, then hands an empty streamsMovies list and that switch to the adapter,
 * and getStreams fills the list with formatted FlixjiniMovie objects. A row tap records a
 * "movie_stream_widgets" analytics event. It then starts MovieDetailsPage with the tapped title's
 * fields as string extras, found by the row position in streamsMovies.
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

public class FlixjiniStreamsFragment extends Fragment {

    private static final String TAG = "Tab2Fragment";
    private static final boolean DEBUG = false;

    /**
     * These are the JSON keys read from every element of "streams". Absent keys give empty
     * strings, which the formatters map to "-", "%" or an empty value.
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
     * Shared by all instances because it is static. It starts as an empty string and is replaced
     * from Remote Config each time onCreateView runs.
     */
    private static String scoreVsSource = "";

    ListView streamsListView;
    /**
     * Row order of the ListView matches index order here, which lets the click handler look up the
     * tapped title by position.
     */
    List<FlixjiniMovie> streamsMovies;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read first because the adapter built below and the click handler both depend on the
        // switch value.
        checkWhetherToDisplayScoreOrSource();
        View view = inflater.inflate(R.layout.flixjini_streams_fragment, container, false);

        streamsMovies = new ArrayList<>();
        streamsListView = (ListView) view.findViewById(R.id.my_custom_list_view_2);
        streamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Lowercased substring check. A switch containing "score" anywhere logs the
                // "score" label; everything else, including an empty value, logs "source".
                if(scoreVsSource.toLowerCase().contains("score")){
                    MyApplication application = ((MyApplication) getContext().getApplicationContext());
                    application.trackEvent("movie_stream_widgets", "score", "click", null);
                } else {
                    MyApplication application = ((MyApplication) getContext().getApplicationContext());
                    application.trackEvent("movie_stream_widgets", "source", "click", null);
                }
                // The extras carry already formatted strings, e.g. F score "82%" and runtime "1h
                // 50m", copied from the tapped entry.
                Intent intent = new Intent(getContext(), MovieDetailsPage.class);
                intent.putExtra("MOVIE_POSTER_URL", streamsMovies.get(position).getMoviePosterUrl());
                intent.putExtra("MOVIE_NAME", streamsMovies.get(position).getMovieTitle());
                intent.putExtra("IMDB_SCORE_VALUE", streamsMovies.get(position).getMovieImdbScore());
                intent.putExtra("CRITIC_SCORE_VALUE", streamsMovies.get(position).getMovieCriticScore());
                intent.putExtra("F_SCORE_VALUE", streamsMovies.get(position).getMovieFScore());
                intent.putExtra("MOVIE_YEAR", streamsMovies.get(position).getMovieYear());
                intent.putExtra("MOVIE_LANGUAGE", streamsMovies.get(position).getMovieLanguage());
                intent.putExtra("MOVIE_GENRE", streamsMovies.get(position).getMovieGenre());
                intent.putExtra("MOVIE_URL_NAME", streamsMovies.get(position).getMovieUrlName());
                intent.putExtra("MOVIE_LANGUAGE", streamsMovies.get(position).getMovieLanguage());
                intent.putExtra("MOVIE_STREAMING_SOURCES", streamsMovies.get(position).getMovieStreamingSources());
                intent.putExtra("MOVIE_RUNTIME", streamsMovies.get(position).getMovieRuntime());
                startActivity(intent);
            }
        });
        // The adapter holds the same list instance that getStreams populates right after, so rows
        // and click positions both come from streamsMovies.
        NewFlixjiniFragmentCustomListAdapter adapter = new NewFlixjiniFragmentCustomListAdapter(getContext(), R.layout.flixjini_fragment_custom_list_item, streamsMovies, scoreVsSource);
        streamsListView.setAdapter(adapter);

        // Called synchronously, so the list holds its entries before the view is returned.
        getStreams();

        return view;
    }

    private void checkWhetherToDisplayScoreOrSource() {
        scoreVsSource = FirebaseRemoteConfig.getInstance().getString("flixjini_movie_widget_score_source_switch");
    }

    private void getStreams() {
        // A failure anywhere inside is swallowed by the catch, such as unparsable JSON, a
        // non-integer limit or a runtime like "1.5". Entries added before the failure remain.
        try {
            JSONObject freshFlixjiniDataJSONObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("fresh_entertainment"));
            // Shares the "fresh_movies_max_limit" key with the in-theatre list, so one Remote
            // Config value caps both lists.
            int streamMaxLimit = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("fresh_movies_max_limit"));
            if (freshFlixjiniDataJSONObject != null) {
                // When "streams" is absent, nothing is added and the list is left empty.
                if (freshFlixjiniDataJSONObject.has("streams")) {
                    JSONArray streamJSONArray = freshFlixjiniDataJSONObject.optJSONArray("streams");
                    String currentMovieLanguage;
                    int jsonArrayLength = streamJSONArray.length();
                    // The loop ends at the array length or when i hits the cap. A cap of 3 with 10
                    // entries loads indices 0 to 2. A cap of 0 loads nothing, and a negative cap
                    // is never reached, so all entries load.
                    for (int i = 0; i < jsonArrayLength && i != streamMaxLimit; i++) {
                        JSONObject currentStreamJSONObject = streamJSONArray.optJSONObject(i);
                        String currentStreamTitle = currentStreamJSONObject.optString(MOVIE_TITLE, "");
                        String currentStreamKscore = currentStreamJSONObject.optString(MOVIE_KSCORE, "");
                        String currentStreamCritic = currentStreamJSONObject.optString(MOVIE_CRITIC, "");
                        String currentStreamImdb = currentStreamJSONObject.optString(MOVIE_IMDB, "");
                        String currentStreamYear = currentStreamJSONObject.optString(MOVIE_YEAR, "");
                        currentMovieLanguage = currentStreamJSONObject.optString(MOVIE_LANGUAGE, "");
                        String currentStreamUrlName = currentStreamJSONObject.optString(MOVIE_URL_NAME, "");
                        String currentStreamPoster = currentStreamJSONObject.optString(MOVIE_POSTER_URL, "");
                        String currentStreamBanner = currentStreamJSONObject.optString(MOVIE_BANNER_URL, "");
                        String currentStreamPrioritizedStreamSource = currentStreamJSONObject.optString(MOVIE_PRIORITIZED_STREAMING_SOURCES, "");
                        String currentStreamOtherStreamSource = currentStreamJSONObject.optString(MOVIE_OTHER_STREAMING_SOURCES, "");
                        String currentStreamRuntime = currentStreamJSONObject.optString(MOVIE_RUNTIME, "");
                        String currentStreamGenre = currentStreamJSONObject.optString(MOVIE_GENRE, "");

                        // Positional arguments: the kscore value goes in as the F score and
                        // "positive" as the critic score, each with a percent sign. The IMDb score
                        // and year are kept as read.
                        FlixjiniMovie currentStream = new FlixjiniMovie(capitalizeFirstLetter(currentStreamTitle, true), capitalizeFirstLetter(currentMovieLanguage, false), currentStreamUrlName, currentStreamPoster, currentStreamBanner, appendPercentageSymbolToScore(currentStreamKscore), appendPercentageSymbolToScore(currentStreamCritic), currentStreamImdb, currentStreamYear, getStreamingSourceIdsCSV(currentStreamPrioritizedStreamSource, currentStreamOtherStreamSource), getMovieRuntime(currentStreamRuntime), properlyFormatGenre(currentStreamGenre));
                        streamsMovies.add(currentStream);
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The flag has no effect because both branches uppercase only the first character. For
     * example, "tamil" becomes "Tamil". An empty string is returned as it is.
     */
    public String capitalizeFirstLetter(String currentStreamName, boolean capitalizeFirstLetterOfEveryWord) {
        if (currentStreamName.isEmpty()) return currentStreamName;
        if (capitalizeFirstLetterOfEveryWord) {
            String capital = currentStreamName.substring(0, 1).toUpperCase() + currentStreamName.substring(1);
            return capital;
        } else {
            String capital = currentStreamName.substring(0, 1).toUpperCase() + currentStreamName.substring(1);
            return capital;
        }
    }

    /**
     * Adds a trailing "%" unless a hyphen is present. So "72" becomes "72%", "-" stays "-", and an
     * empty score becomes "%".
     */
    public String appendPercentageSymbolToScore(String currentStreamScore) {
        if (!currentStreamScore.toLowerCase().contains("-")) {
            currentStreamScore = currentStreamScore + "%";
            return currentStreamScore;
        }
        return currentStreamScore;
    }

    /**
     * Comma-joins the prioritized sources, then the other sources, so "5" and "2,8" give "5,2,8".
     * An empty prioritized list returns the other list unchanged, and an empty other list returns
     * the prioritized list alone.
     */
    public String getStreamingSourceIdsCSV(String currentStreamPrioritizedStreamingSources, String currentStreamOtherStreamingSources) {
        String currentStreamAvailableStreamingSources = "";
        if (!currentStreamPrioritizedStreamingSources.isEmpty() && currentStreamPrioritizedStreamingSources != null) {
            if (!currentStreamOtherStreamingSources.isEmpty() && currentStreamOtherStreamingSources != null) {
                currentStreamAvailableStreamingSources = currentStreamPrioritizedStreamingSources + "," + currentStreamOtherStreamingSources;
            } else {
                currentStreamAvailableStreamingSources = currentStreamPrioritizedStreamingSources;
            }
        } else {
            currentStreamAvailableStreamingSources = currentStreamOtherStreamingSources;
        }
        return currentStreamAvailableStreamingSources;
    }

    /**
     * Text containing "h" or "m" in either case is taken as already formatted and returned
     * unchanged. Other text is read as whole minutes: 50 gives "50m", 180 gives "3h" and 95 gives
     * "1h 35m". Empty text, or text with "tba" or "-", gives "-". Any remaining non-integer text
     * makes Integer.parseInt throw to getStreams.
     */
    public String getMovieRuntime(String currentStreamRuntime) {
        String runtimeInHMFormat = null;
        if (!(currentStreamRuntime.toLowerCase().contains("h") || currentStreamRuntime.toLowerCase().contains("m"))) {
            if (!currentStreamRuntime.isEmpty() && !currentStreamRuntime.toLowerCase().contains("tba") && !currentStreamRuntime.toLowerCase().contains("-")) {
                if (Integer.parseInt(currentStreamRuntime) / 60 == 0) {
                    //Show in minutes
                    runtimeInHMFormat = Integer.parseInt(currentStreamRuntime) + "m";
                } else if (Integer.parseInt(currentStreamRuntime) % 60 == 0) {
                    // Exact hours drop the minutes part, so 180 gives "3h" instead of "3h 0m".
                    runtimeInHMFormat = Integer.parseInt(currentStreamRuntime) / 60 + "h";
                } else {
                    runtimeInHMFormat = Integer.parseInt(currentStreamRuntime) / 60 + "h " + Integer.parseInt(currentStreamRuntime) % 60 + "m";
                }
            } else {
                runtimeInHMFormat = "-";
            }
        } else {
            runtimeInHMFormat = currentStreamRuntime;
        }
        return runtimeInHMFormat;
    }

    /**
     * An empty genre becomes "-". Otherwise only the part before the first comma is kept, e.g.
     * "Comedy,Romance" gives "Comedy".
     */
    public String properlyFormatGenre(String currentStreamGenre) {
        String currentStreamFirstGenre = "";
        if (!currentStreamGenre.isEmpty() && currentStreamGenre != null) {
            currentStreamFirstGenre = getOnlyFirstGenre(currentStreamGenre);
        } else {
            currentStreamFirstGenre = "-";
        }
        return currentStreamFirstGenre;
    }

    public String getOnlyFirstGenre(String currentStreamGenre) {
        // indexOf returns -1 when there is no comma. Nothing is trimmed, so a space before the
        // first comma stays in the result.
        int firstCommaIndex = currentStreamGenre.indexOf(",");
        String genreToBeReturned = null;
        if (firstCommaIndex != -1) {
            genreToBeReturned = currentStreamGenre.substring(0, firstCommaIndex);
            return genreToBeReturned;
        }
        // A single genre has no comma and is returned whole
        genreToBeReturned = currentStreamGenre;
        return genreToBeReturned;
    }
}
