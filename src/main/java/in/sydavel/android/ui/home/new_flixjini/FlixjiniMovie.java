/*
 * Holds one title's display-ready strings. The in-theatre and streams fragments build it after
 * formatting and read it back through getters when a row is shown or tapped. The package-private
 * constructor sets all twelve fields, and no method changes them afterwards.
 */
package in.sydavel.android.ui.home.new_flixjini;

public class FlixjiniMovie {

    private String movieTitle;
    private String movieLanguage;
    private String movieUrlName;
    private String moviePosterUrl;
    private String movieBannerUrl;
    /**
     * Filled from the JSON "kscore" key with "%" appended, e.g. "85%". movieCriticScore comes from
     * the "positive" key in the same way.
     */
    private String movieFScore;
    private String movieCriticScore;
    private String movieImdbScore;
    private String movieYear;
    /**
     * Holds comma-joined source IDs with the prioritized ones first, e.g. "3,9,12"; it may be
     * empty.
     */
    private String movieStreamingSources;
    /**
     * Holds an already formatted runtime such as "2h 15m", or "-" when the runtime is unknown.
     */
    private String movieRuntime;
    private String movieGenre;

    public String getMovieYear() {
        return movieYear;
    }

    public String getMovieRuntime() {
        return movieRuntime;
    }

    public String getMovieStreamingSources() {
        return movieStreamingSources;
    }

    public String getMovieTitle() {
        return movieTitle;
    }

    public String getMovieLanguage() {
        return movieLanguage;
    }

    public String getMovieGenre() {
        return movieGenre;
    }

    public String getMovieUrlName() {
        return movieUrlName;
    }

    public String getMoviePosterUrl() {
        return moviePosterUrl;
    }

    public String getMovieBannerUrl() {
        return movieBannerUrl;
    }

    public String getMovieFScore() {
        return movieFScore;
    }

    public String getMovieCriticScore() {
        return movieCriticScore;
    }

    public String getMovieImdbScore() {
        return movieImdbScore;
    }

    /**
     * Takes twelve positional String parameters, and swapping two still compiles, so callers must
     * keep this order; criticScore fills movieCriticScore.
     */
    FlixjiniMovie(String movieTitle, String movieLanguage, String movieUrlName, String moviePosterUrl, String movieBannerUrl, String movieFScore, String criticScore, String movieImdbScore, String movieYear, String movieStreamingSources, String movieRuntime, String movieGenre) {
        this.movieTitle = movieTitle;
        this.movieLanguage = movieLanguage;
        this.movieUrlName = movieUrlName;
        this.moviePosterUrl = moviePosterUrl;
        this.movieBannerUrl = movieBannerUrl;
        this.movieFScore = movieFScore;
        this.movieCriticScore = criticScore;
        this.movieImdbScore = movieImdbScore;
        this.movieYear = movieYear;
        this.movieStreamingSources = movieStreamingSources;
        this.movieRuntime = movieRuntime;
        this.movieGenre = movieGenre;
    }

}
