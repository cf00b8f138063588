/*
 * ArrayAdapter that inflates a new row for each movie and fills in its poster, title, a "year |
 * language" line and three score texts. The section string given to the constructor decides, for
 * every row, whether the score section or the streaming-source section is shown. In source mode
 * the movie's comma-separated source ids become up to three icons, plus a "+N More" label when
 * there are more than three.
 */
package in.sydavel.android.ui.home.new_flixjini;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.sydavel.android.R;

import java.util.List;

public class NewFlixjiniFragmentCustomListAdapter extends ArrayAdapter<FlixjiniMovie> {
    int itemLayoutId;
    Context context;
    List<FlixjiniMovie> movies;

    /**
     * The section given to this adapter's constructor; each instance keeps its own.
     */
    private String scoreOrSource;
    private static final String dummyMoviePosterUrl = "https://posters.cdn.example/thumb/d6fc7f572246ae4d4fa630931f4e80261634f8ad";

    /**
     * whichSection is kept for the life of the adapter; for example "Top Scores" lowercases to
     * "top scores", which contains "score", so every row shows scores.
     */
    NewFlixjiniFragmentCustomListAdapter(Context context, int itemLayoutId, List<FlixjiniMovie> movies, String whichSection) {
        super(context, itemLayoutId, movies);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.movies = movies;
        scoreOrSource = whichSection;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so the icons added
        // in source mode always go into an empty, freshly inflated layout and never pile up.
        View viewMovieCustomListItem = LayoutInflater.from(context).inflate(R.layout.flixjini_fragment_custom_list_item, null);

        FlixjiniMovie myMovie = movies.get(position);

        TextView myCustomListItemMovieTitle = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_title);
        TextView myCustomListItemMovieYearAndLanguageList = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_year_and_languages_list);
        ImageView myCustomListItemMoviePoster = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_poster);
        TextView myCustomListItemMovieFScoreValue = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_f_score_value);
        TextView myCustomListItemMovieCriticScoreValue = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_critic_score_value);
        TextView myCustomListItemMovieImdbScoreValue = viewMovieCustomListItem.findViewById(R.id.my_custom_list_item_movie_imdb_score_value);

        // If the load call throws, the placeholder poster is loaded instead.
        try {
            Picasso.with(getContext()).load(myMovie.getMoviePosterUrl()).into(myCustomListItemMoviePoster);
        } catch (Exception e) {
            Log.e("jdoe", "Exception caught is: "+e);
            Picasso.with(getContext()).load(dummyMoviePosterUrl).into(myCustomListItemMoviePoster);
        }
        myCustomListItemMovieTitle.setText(myMovie.getMovieTitle());
        myCustomListItemMovieYearAndLanguageList.setText(concatenateMovieYearAndLanguage(myMovie));
        myCustomListItemMovieFScoreValue.setText(myMovie.getMovieFScore());
        myCustomListItemMovieCriticScoreValue.setText(myMovie.getMovieCriticScore());
        myCustomListItemMovieImdbScoreValue.setText(myMovie.getMovieImdbScore());

        // The match is case-insensitive and on a substring, so any section name containing "score"
        // selects the score layout; every other name selects sources.
        if(scoreOrSource.toLowerCase().contains("score")) {
            viewMovieCustomListItem.findViewById(R.id.flixjini_movie_widget_score_section).setVisibility(View.VISIBLE);
            viewMovieCustomListItem.findViewById(R.id.flixjini_movie_widget_source_section).setVisibility(View.GONE);
        } else {
            viewMovieCustomListItem.findViewById(R.id.flixjini_movie_widget_score_section).setVisibility(View.GONE);
            viewMovieCustomListItem.findViewById(R.id.flixjini_movie_widget_source_section).setVisibility(View.VISIBLE);
            // Icons are built only in source mode, where they are visible.
            loadStreamingSourceIconsIntoLinearLayoutView(myMovie.getMovieStreamingSources(), viewMovieCustomListItem);
        }
        return viewMovieCustomListItem;
    }

    /**
     * A null year gives only the language; year "2019" with language "Hindi" gives "2019 | Hindi".
     */
    public String concatenateMovieYearAndLanguage(FlixjiniMovie movie) {
        String movieYearAndLanguage;
        String movieYear = movie.getMovieYear();
        if (movieYear == null) {
            movieYearAndLanguage = movie.getMovieLanguage();
        } else {
            movieYearAndLanguage = movieYear + " | " + movie.getMovieLanguage();
        }
        return movieYearAndLanguage;
    }

    private void loadStreamingSourceIconsIntoLinearLayoutView(String streamingSourceIdsCSV, View myView) {
        String[] streamingSourceIds = streamingSourceIdsCSV.split(",");

        LinearLayout streamingSourceIconsLinearLayout = myView.findViewById(R.id.flixjini_movie_widget_h_list_of_streaming_sources);
        int movieStreamingSourcesLength = streamingSourceIds.length;
        // For example, five ids give icons for the first three, then the label "+2\nMore".
        if(movieStreamingSourcesLength > 3) {
            // show the first three icons and a "+N More" label for the rest
            createImageViewsAndLoadSourceIcons(3, streamingSourceIds, streamingSourceIconsLinearLayout, myView);
            TextView numberOfStreamingSourcesTextView = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10,0);
            numberOfStreamingSourcesTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            numberOfStreamingSourcesTextView.setLayoutParams(layoutParams);
            // The newline puts "More" on a second line below the count.
            numberOfStreamingSourcesTextView.setText("+" + (movieStreamingSourcesLength - 3) + "\nMore");
            streamingSourceIconsLinearLayout.addView(numberOfStreamingSourcesTextView);
        } else {
            // Three or fewer ids are all shown, with no label.
            createImageViewsAndLoadSourceIcons(movieStreamingSourcesLength, streamingSourceIds, streamingSourceIconsLinearLayout, myView);
        }
    }

    /**
     * Adds the first maxNumberOfSources ids as 120-by-120-pixel icons; the caller keeps that count
     * no larger than the array length.
     */
    public void createImageViewsAndLoadSourceIcons(int maxNumberOfSources, String[] streamingSourceIds, LinearLayout streamingSourceIconsLinearLayout, View myView) {

        for(int index = 0; index < maxNumberOfSources; index++) {
            ImageView streamingSourceIcon = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(120, 120);

            // The last icon gets a 10-pixel right margin and the others get 25; with three icons,
            // indexes 0 and 1 get 25 and index 2 gets 10.
            if (index == maxNumberOfSources-1) {
                layoutParams.setMargins(0, 0, 10, 0);
            } else {
                layoutParams.setMargins(0, 0, 25, 0);
            }

            streamingSourceIcon.setLayoutParams(layoutParams);

            String streamingSourceIconURL = "https://assets.cdn.example/assets/streaming-sources/"+streamingSourceIds[index]+".png";
            Picasso.with(this.getContext()).load(streamingSourceIconURL).into(streamingSourceIcon);
            // An exception while adding one icon is printed, and the loop goes on with the next
            // icon.
            try {
                streamingSourceIconsLinearLayout.addView(streamingSourceIcon);
            } catch (Exception e) {
                System.out.println("exception caught is: " + e);
            }
        }

    }
}
