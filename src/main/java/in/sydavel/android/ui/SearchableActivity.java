/*
 * Runs a product search for the service and circle chosen in preferences and lists the matching
 * rows from the local product provider. A search is triggered by a search intent, by a query
 * restored from saved state, or by tapping the error panel. doSearch cancels any pending request,
 * checks connectivity and clears the list, then fetchSearchResults sends a Volley GET. On Volley's
 * network thread, parseNetworkResponse replaces the stored query rows and starts an async provider
 * query with token 3, and onQueryComplete fills the list on the main thread. The query,
 * volleyRequest and resultCursor fields carry state between these steps.
 */
package in.sydavel.android.ui;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.Product;
import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.JsonProductUtil;
import in.sydavel.android.util.NotifyingAsyncQueryHandler;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.ProductListAdapter;
import in.sydavel.android.util.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

/**
 * Screen that opens product details on item clicks and receives provider query results through the
 * async query listener.
 */
public class SearchableActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, NotifyingAsyncQueryHandler.AsyncQueryListener {

  private final static String LOG_TAG = "SearchableActivity";
  private final static boolean DEBUG = false;

  android.support.v7.widget.SearchView searchView;
  private ListView listView;
  private ProgressBar progressBar;
  private View errorLayout;
  private TextView networkError;
  private View headerView;
  /**
   * Pending search request; non-null only while a request is in flight, because both listeners and
   * doSearch reset it to null; onResume checks it to show the spinner again.
   */
  private Request<String> volleyRequest;
  /**
   * Current search text, sent as the request's query parameter, used to select the stored rows,
   * saved as a recent suggestion, and kept across recreation.
   */
  private String query;
  /**
   * Cursor backing the list adapter; it is closed when a new search starts, when a newer result
   * replaces it, and in onDestroy.
   */
  private Cursor resultCursor;

  private NotifyingAsyncQueryHandler queryHandler;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_searchable);

    ProgressBar spinner = (ProgressBar) findViewById(R.id.progress_spinner);
    // Tints the indeterminate spinner white; the same view is later kept as progressBar.
    spinner.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("Search "
                       + PrefsHelper.getService(this).getShortName() + ", "
                       + PrefsHelper.getCircle(this).getShortName());

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    searchView = (android.support.v7.widget.SearchView) findViewById(R.id.searchView);
    // Ties the box to this activity's searchable configuration, so a submitted query is turned
    // into an ACTION_SEARCH intent.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setQueryRefinementEnabled(true);
    searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query)
      {
        searchView.clearFocus();
        // Returning false leaves the submit to SearchView's default handling, which sends the
        // search intent that onNewIntent handles.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText)
      {
        return false;
      }
    });

    progressBar = (ProgressBar) findViewById(R.id.progress_spinner);

    errorLayout = findViewById(R.id.networkErrorLayout);
    networkError = (TextView) findViewById(R.id.networkError);
    errorLayout.setVisibility(View.GONE);
    // Tapping the error panel retries with the current query.
    errorLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        doSearch();
      }
    });


    // handler for background database queries
    queryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

    listView = (ListView) findViewById(R.id.list);
    listView.setOnItemClickListener(this);

    if (savedInstanceState != null) {

      query = savedInstanceState.getString("in.sydavel.bundle.query");

      // A blank or whitespace-only query such as "  " trims to length 0, so no search is run.
      if (query != null && query.trim().length() > 0) {

        searchView.post(new Runnable() {
          @Override
          public void run()
          {
            // Submit is false, so this only refills the box; the search itself is started by
            // doSearch below.
            searchView.setQuery(query, false);
          }
        });

        doSearch();
      }
    } else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
      // A search intent that starts this screen is handled as onNewIntent handles later ones.
      onNewIntent(getIntent());
    } else {
      // No query to run, so the search box gets focus for typing.
      searchView.requestFocus();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // set icon color to white
    Drawable icon = menu.findItem(R.id.action_help_menu_search).getIcon();
    // The menu icon may have no drawable, in which case tinting is skipped.
    if (icon != null) {
      icon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Starts a fresh search for query, or shows the error panel when the device is offline.
   */
  private void doSearch()
  {
    // Cancelling makes parseNetworkResponse see isCanceled and skip all database work, so an older
    // response cannot overwrite the rows for the new query.
    if (volleyRequest != null) {
      volleyRequest.cancel();
      volleyRequest = null;
    }

    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // A null active network means no connection at all.
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

    if (isConnected) {

      errorLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);

      // remove previous header
      if (headerView != null)
        listView.removeHeaderView(headerView);

      // The adapter is detached before its cursor is closed, so the list never reads a closed
      // cursor.
      listView.setAdapter(null);
      if (resultCursor != null) {
        resultCursor.close();
        resultCursor = null;
      }

      // API call
      fetchSearchResults();

    } else {

      // The panel stays visible until a tap calls doSearch again.
      networkError.setText("No network connection");
      errorLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the request URI with the service, circle, query, version and installation id
   * parameters, then queues a GET whose body is turned into provider rows.
   */
  private void fetchSearchResults()
  {
    /* setup volley request */
    final Authenticator connector = new Authenticator(AppConstants.ENDPOINT_PLANS);
    connector.addParameter("service", PrefsHelper.getService(this).name());
    connector.addParameter("circle", PrefsHelper.getCircle(this).name());
    connector.addParameter("query", query);
    connector.addParameter("c", "agp");
    connector.addParameter("av", AppConstants.getAppVersionName(this));
    connector.addParameter("uid", Installation.id(this));

    // Kept as a named reference because, inside the anonymous request class, this means the
    // request rather than the activity.
    final SearchableActivity activity = this;
    volleyRequest = new StringRequest(
        Request.Method.GET,
        connector.getUri(),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response)
          {
            // The list is not built from this string; it is filled by onQueryComplete from the
            // provider query started during parsing.
            volleyRequest = null;
            progressBar.setVisibility(View.GONE);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError)
          {
            // Reached for timeouts, connection failures, non-200 replies (NetworkError) and JSON
            // failures (ParseError).
            volleyRequest = null;
            progressBar.setVisibility(View.GONE);

            networkError.setText("Connection error.");
            errorLayout.setVisibility(View.VISIBLE);

            ((MyApplication) getApplication()).trackEventNoOp(
                "Error",
                "SearchFailed",
                volleyError.getClass().getSimpleName(),
                null);
          }
        }) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response)
      {
        // A request cancelled by doSearch returns early so it neither deletes nor inserts rows.
        if (isCanceled()) {
          addMarker("cancelled-network-parse");
          return Response.success(null, null);
        }

        // 200 only
        if (response.statusCode != 200) {
          // Any other status, such as 204 or 500, goes to the error listener before the stored
          // rows are touched.
          return Response.error(new NetworkError());
        }

        String parsed;
        try {
          // Decodes with the charset named in the response headers, falling back to the platform
          // default if that charset is unsupported.
          parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
          parsed = new String(response.data);
        }

        // delete past query items
        getContentResolver().delete(
            TariffContent.DbProduct.CONTENT_URI,
            "circle = ? AND service = ? AND LENGTH(query) > 0",
            new String[] {PrefsHelper.getCircle(activity).name(),
                          PrefsHelper.getService(activity).name()});

        // parse json to content values
        ContentValues contentValues[];
        try {
          // The earlier query rows for this circle and service have already been deleted, so a
          // JSON failure leaves none of them behind.
          contentValues = JsonProductUtil.getContentValues(parsed);
        } catch (JSONException e) {
          return Response.error(new ParseError());
        }

        // batch insert values to database
        if (contentValues != null) {
          // With no values nothing is inserted, so the query below returns zero rows and the
          // header reads "NO MATCHING RESULTS".
          getContentResolver().bulkInsert(TariffContent.DbProduct.CONTENT_URI, contentValues);
        }

        // query from database to make sure everything is same
        queryHandler.startQuery(
            3,
            TariffContent.DbProduct.CONTENT_URI,
            TariffContent.DbProduct.PROJECTION,
            "circle = ? AND service = ? AND query = ?",
            new String[] {PrefsHelper.getCircle(activity).name(),
                          PrefsHelper.getService(activity).name(), query},
            null);

        // The returned body only reaches the response listener; the display is driven by the
        // startQuery call above.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError
      {
        // Adds the headers built by the same Authenticator that built the URI.
        return connector.getVolleyHttpHeaders();
      }
    };

    // A 10000 ms timeout with 0 retries, so one timeout goes straight to the error listener.
    volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    VolleyManager.getInstance(this).addToSydavelRequestQueue(volleyRequest);
  }

  /**
   * Override method of {@link in.sydavel.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener} to listen for
   * the background queries started on the query handler to complete.
   * <p/>
   * This listener will update display views as soon as the results arrive
   * back on the main thread.
   */
  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor)
  {
    // Token 3 matches the startQuery issued in parseNetworkResponse.
    switch (token) {
      case 3: {

        String modQuery = null;
        // With no rows the header shows a fixed message and the query is not saved as a
        // suggestion.
        if (cursor.getCount() == 0) {
          modQuery = "NO MATCHING RESULTS";
        } else {
          // Null when the first row has a missing or blank modQuery, in which case no header is
          // added.
          modQuery = getModQuery(cursor);

          if (modQuery == null) {
            modQuery = null;
          }

          SearchRecentSuggestions suggestions
              = new SearchRecentSuggestions(this,
                                            "in.sydavel.android.data.provider.SearchSuggestionProvider",
                                            1);
          // Only queries that returned rows are stored as recent suggestions.
          suggestions.saveRecentQuery(query, null);
        }

        if (modQuery != null) {
          headerView = LayoutInflater.from(this).inflate(R.layout.search_results_header, null);
          ((TextView) headerView.findViewById(R.id.query)).setText(modQuery);
          // The header is added as not selectable, so taps on it do not reach onItemClick.
          listView.addHeaderView(headerView, null, false);
        } else {
          headerView = null;
        }

        listView.setAdapter(new ProductListAdapter(this, cursor, -1));
        // The previous cursor is closed unless the same object came back, so each search leaves
        // one open cursor.
        if (resultCursor != null && resultCursor != cursor) {
          resultCursor.close();
        }
        resultCursor = cursor;

        break;
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Intent intent = new Intent(this, ProductDetailActivity.class);
    intent.putExtra("in.sydavel.android.extras.productId",
                    ((ProductListAdapter.ViewHolder) view.getTag()).getId());
    startActivity(intent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_search, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      case android.R.id.home: {
        // This is called when the Home (Up) button is pressed
        // in the Action Bar.
        NavUtils.navigateUpTo(this, new Intent(this, HomeActivity.class));
        return true;
      }

      case R.id.action_help_menu_search: {
        // Opens the help page in whatever app handles ACTION_VIEW for the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/support/solutions")));
        return true;
      }

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Intents other than ACTION_SEARCH are ignored.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      query = intent.getStringExtra(SearchManager.QUERY);
      // The box is refilled without submitting; doSearch runs the search directly, so it runs
      // once.
      searchView.setQuery(this.query, false);
      searchView.clearFocus();
      doSearch();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ((MyApplication) getApplication()).trackActivityStart(this, "searchable");

    // A request still in flight after a pause shows the spinner again.
    if (volleyRequest != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    // Paired with clearQueryListener in onDestroy.
    queryHandler.setQueryListener(this);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    ((MyApplication) getApplication()).trackActivityEnd(this, "searchable");
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (queryHandler != null)
      queryHandler.clearQueryListener();

    // The activity owns this cursor, so it is closed here along with the adapter's data.
    if (resultCursor != null) {
      resultCursor.close();
      resultCursor = null;
    }
  }

  /**
   * Returns the first row's modQuery when it has non-blank text, or null otherwise; for example, a
   * first row with modQuery "  " yields null. The cursor's position is saved and restored, so the
   * adapter's position is unchanged.
   */
  private String getModQuery(Cursor cursor)
  {
    String modQuery = null;

    if (cursor.getCount() > 0) {
      int cursorPosition = cursor.getPosition();

      if (cursor.moveToFirst()) {
        Product result = Product.fromCursor(cursor);

        if (result.modQuery != null && (result.modQuery.trim().length() > 0)) {
          modQuery = result.modQuery;
        }
      }

      cursor.moveToPosition(cursorPosition);
    }

    return modQuery;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 1 forwards the product id and the rechargeOption extra, under the
    // rechargeProvider key, to the detail screen.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1: {

          Intent intent = new Intent(this, ProductDetailActivity.class);
          intent.putExtra("in.sydavel.android.extras.productId",
                          data.getExtras().getInt("in.sydavel.android.extras.productId"));
          intent.putExtra("in.sydavel.bundle.rechargeProvider",
                          data.getExtras().getString("in.sydavel.android.extras.rechargeOption"));
          startActivity(intent);
        }
        break;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Restored in onCreate; a null or blank value there skips the search.
    savedInstanceState.putString("in.sydavel.bundle.query", query);
  }
}
