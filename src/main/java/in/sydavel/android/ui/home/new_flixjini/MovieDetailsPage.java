/*
 * Shows one movie's details, all received as string extras on the launching intent. onCreate sets
 * up the toolbar, copies each extra into a field, then binds those fields to views and builds a
 * row of streaming-source icons from a comma-separated id list. Tapping the page layout or the
 * more-info button runs one shared action: a VIEW intent for the movie's web page when
 * AppConstants reports the companion app installed, otherwise a query string built from a
 * remote-config template and passed to AppConstants.installFlixjini. The fields are written only
 * in loadValuesFromIntent, which must run before any view binding reads them.
 */
package in.sydavel.android.ui.home.new_flixjini;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.common.logger.Log;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

public class MovieDetailsPage extends AppCompatActivity {

    /**
     * Intent-backed values, each null when its extra key is absent or "" when the intent has no
     * extras at all; streamingSourceIdsCSV holds ids separated by commas.
     */
    private String moviePosterUrl, movieName, imdbScoreValue, criticScoreValue, fScoreValue, movieLanguage, movieUrlName;
    private String streamingSourceIdsCSV, movieGenre, movieYear, movieRuntime;
    private static final String TAG = "MovieDetailsPage";
    /**
     * Placeholder poster, used when moviePosterUrl is null or empty.
     */
    private static final String dummyPosterUrl = "https://posters.cdn.example/thumb/d6fc7f572246ae4d4fa630931f4e80261634f8ad";

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.flixjini_movie_details_page);
        // The order matters: the fields must be loaded before views are bound, and because one try
        // covers all three steps, an exception in any step skips the steps after it and is only
        // logged.
        try {
            getAppbar();
            loadValuesFromIntent(saveInstanceState);
            loadValuesIntoViews();
        } catch (Exception e) {
            Log.e(TAG, "exception caught is: " + e);
        }
    }

    private void getAppbar() {
        Toolbar myAppbar = findViewById(R.id.movie_details_page_toolbar);
        setSupportActionBar(myAppbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Movie Details");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private void loadValuesIntoViews() {
        ImageView moviePosterImageView = findViewById(R.id.movie_details_page_movie_poster);
        // Null is tested before isEmpty so a missing extra doesn't throw; both null and "" fall
        // back to the placeholder.
        if (moviePosterUrl != null && !moviePosterUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(moviePosterUrl).into(moviePosterImageView);
        } else {
            Picasso.with(getApplicationContext()).load(dummyPosterUrl).into(moviePosterImageView);
        }

        TextView movieNameTextView = findViewById(R.id.movie_details_page_movie_title);
        // "".equals(...) tolerates null, so both an absent and an empty value leave the field
        // blank.
        if(!"".equals(movieName) && movieName != null) {
            movieNameTextView.setText(movieName);
        } else {
            movieNameTextView.setText("");
        }

        TextView imdbScoreValueTextView = findViewById(R.id.movie_details_page_imdb_score_value);
        if(!"".equals(imdbScoreValue) && imdbScoreValue != null) {
            imdbScoreValueTextView.setText(imdbScoreValue);
        } else {
            imdbScoreValueTextView.setText("");
        }

        TextView criticScoreValueTextView = findViewById(R.id.movie_details_page_critic_score_value);
        if(!"".equals(criticScoreValue) && criticScoreValue != null) {
            criticScoreValueTextView.setText(criticScoreValue);
        } else {
            criticScoreValueTextView.setText("");
        }

        TextView fScoreValueTextView = findViewById(R.id.movie_details_page_f_score_value);
        if(!"".equals(fScoreValue) && fScoreValue != null) {
            fScoreValueTextView.setText(fScoreValue);
        } else {
            fScoreValueTextView.setText("");
        }

        TextView movieLanguageTextView = findViewById(R.id.movie_details_page_movie_language_value);
        if(!"".equals(movieLanguage) && movieLanguage != null) {
            movieLanguageTextView.setText(movieLanguage);
        } else {
            movieLanguageTextView.setText("");
        }

        // Icons are built here, before runtime, genre and year are bound, so a failure while
        // building them leaves those three views unset.
        loadStreamingSourceIconsIntoView();

        TextView movieRuntimeTextView = findViewById(R.id.movie_details_page_movie_run_time_value);
        // Unlike the fields above, runtime, genre and year are passed through without an empty
        // check.
        movieRuntimeTextView.setText(movieRuntime);

        TextView movieGenreTextView = findViewById(R.id.movie_details_page_movie_genre_value);
        movieGenreTextView.setText(movieGenre);

        TextView movieYearTextView = findViewById(R.id.movie_details_page_movie_year_value);
        movieYearTextView.setText(movieYear);

        Button moreInfoButton = findViewById(R.id.movie_details_page_more_info_button);

        LinearLayout linearLayout = findViewById(R.id.flixjini_movie_details_page_linear_layout);

        // The whole details layout and the more-info button both lead to the same action.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionForOnClick();
            }
        });

        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionForOnClick();
            }
        });


    }

    /**
     * Chooses between opening the movie page and starting the install flow, based on
     * AppConstants.isFlixjiniInstalled; both branches put movieUrlName into the target as it
     * stands, with no encoding.
     */
    private void actionForOnClick() {
        if(AppConstants.isFlixjiniInstalled(getApplicationContext())) {
            // Adds the app name, version name, Android id and advertising id as query parameters
            // after the movie's path segment.
            String urlToFlixjiniMovieDetailsPage = "https://www.moviecompare.example/entertainment/movie/"+movieUrlName+"?&mobile_only=1&wap=true&mobile=true&app_name=acmeapp&app_version=" + AppConstants.getAppVersionName(getApplicationContext()) + "&android_id=" + AppConstants.getAndroidId(getApplicationContext()) + "&ad_id=" + ((MyApplication) this.getApplicationContext().getApplicationContext()).getAdvertisingId();

            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToFlixjiniMovieDetailsPage));
            (((MyApplication) this.getApplicationContext().getApplicationContext())).trackEvent("HomeStreamsBanner", "Click", movieUrlName, null);
            startActivity(actionIntent);
        } else {
            try {
                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                // The remote-config template has "{movie}" replaced by movieUrlName, then gets "&"
                // in front and the app parameters after it; for example the template "m={movie}"
                // with movieUrlName "abc" becomes "&m=abc&app_name=acmeapp&app_version=…".
                String flixjiniInterpreter =  mFirebaseRemoteConfig.getString("flixjini_interpreter");
                flixjiniInterpreter = "&"+flixjiniInterpreter.replace("{movie}", movieUrlName)
                         + "&app_name=acmeapp&app_version="+AppConstants.getAppVersionName(getApplicationContext())
                         + "&ad_id="+((MyApplication) this.getApplicationContext()).getAdvertisingId()
                         + "&android_id="+AppConstants.getAndroidId(getApplicationContext());
                AppConstants.installFlixjini(getApplicationContext(), flixjiniInterpreter);

            } catch (Exception e) {
                System.out.println("movie details page, open flixjini try: exception caught is: " + e);
            }
        }

    }

    private void loadStreamingSourceIconsIntoView() {
        // Splitting "a,b,c" gives three ids and three icons; an empty string gives one empty id,
        // so one icon is still added.
        String[] streamingSources = streamingSourceIdsCSV.split(",");
        System.out.println("no of the streaming sources: " + streamingSources.length);

        LinearLayout hlistOfStreamingSources = findViewById(R.id.movie_streaming_source_images_h_list);
        for(int index = 0; index < streamingSources.length; index++) {
            ImageView imageView = new ImageView(getApplicationContext());
            // Each icon is 150 by 300 pixels with 20-pixel margins on the left and right.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(150, 300);
            layoutParams.setMargins(20, 0, 20, 0);

            imageView.setLayoutParams(layoutParams);

            // The icon URL is the id followed by ".png" under a fixed asset path.
            String streamingSourceIconURL = "https://assets.cdn.example/assets/streaming-sources/"+streamingSources[index]+".png";
            Picasso.with(this)
                    .load(streamingSourceIconURL)
                    .into(imageView);
            // Icons are appended in the same order as the ids in the list.
            hlistOfStreamingSources.addView(imageView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Home/up closes the activity; the item is still passed to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e(TAG, "on options item selected");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getValueFromIntent(String key, Bundle savedInstanceState) {
        // On a fresh start the value comes from the intent extras. No extras bundle gives "" for
        // every key, while a missing key gives null. On recreation the value is read from the
        // intent again, which the activity keeps.
        String value;
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                value = "";
            } else {
                value = extras.getString(key);
            }
        } else {
            value = getIntent().getStringExtra(key);
        }
        return value;
    }

    /**
     * Each field is read under its own fixed extra key; the sender must use these same keys.
     */
    private void loadValuesFromIntent(Bundle savedInstanceState) {
        moviePosterUrl = getValueFromIntent("MOVIE_POSTER_URL", savedInstanceState);
        movieName = getValueFromIntent("MOVIE_NAME", savedInstanceState);
        imdbScoreValue = getValueFromIntent("IMDB_SCORE_VALUE", savedInstanceState);
        criticScoreValue = getValueFromIntent("CRITIC_SCORE_VALUE", savedInstanceState);
        fScoreValue = getValueFromIntent("F_SCORE_VALUE", savedInstanceState);
        movieLanguage = getValueFromIntent("MOVIE_LANGUAGE", savedInstanceState);
        streamingSourceIdsCSV = getValueFromIntent("MOVIE_STREAMING_SOURCES", savedInstanceState);
        movieGenre = getValueFromIntent("MOVIE_GENRE", savedInstanceState);
        movieYear = getValueFromIntent("MOVIE_YEAR", savedInstanceState);
        movieRuntime = getValueFromIntent("MOVIE_RUNTIME", savedInstanceState);
        movieUrlName = getValueFromIntent("MOVIE_URL_NAME", savedInstanceState);
    }
}
