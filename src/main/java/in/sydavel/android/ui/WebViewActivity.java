/*
 * Shows a web page or an HTML string from the starting intent in a WebView, with a spinner that
 * follows page loads and an optional call-to-action button below. The WebView's page and history
 * are saved with the instance state and restored in onCreate instead of loading again. The WebView
 * is paused, resumed and destroyed along with the activity, and Back steps through its history
 * before leaving the screen.
 */
package in.sydavel.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Utils;

/**
 * Shows a page (extra in.sydavel.bundle.url) or HTML text (in.sydavel.bundle.content) under a
 * toolbar titled in.sydavel.bundle.title. With in.sydavel.bundle.cta and
 * in.sydavel.bundle.ctaLink, a button under the page opens the link, tracked with
 * in.sydavel.bundle.campaign.
 */
public class WebViewActivity extends BaseActivity {

    private static final String LOG_TAG = "WebViewActivity";
    private static final boolean DEBUG = false;

    protected WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra("in.sydavel.bundle.title");
        // A missing title extra falls back to the app name.
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.app_name));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        // Scripts and DOM storage are on for every page shown here, including HTML passed in the
        // content extra.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen; the spinner shows while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        String url = intent.getStringExtra("in.sydavel.bundle.url");
        String content = intent.getStringExtra("in.sydavel.bundle.content");
        // After recreation the page and its history come back as they were.
        boolean restored = savedInstanceState != null && webView.restoreState(savedInstanceState) != null;
        // Only onPageFinished hides the spinner after a load, so each branch that starts no load
        // hides it itself.
        if (restored) {
            progressBar.setVisibility(View.GONE);
        } else if (Utils.isStringNotEmpty(url)) {
            // When both extras are set, the URL wins and the content extra is ignored.
            webView.loadUrl(url);
        } else if (Utils.isStringNotEmpty(content)) {
            // A null base URL makes the WebView use about:blank as the page's origin.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Set up whatever was shown above, including after a restore, because the button comes
        // from the intent and not from saved state.
        setupCta(intent);
    }

    private void setupCta(Intent intent) {
        final String cta = intent.getStringExtra("in.sydavel.bundle.cta");
        final String ctaLink = intent.getStringExtra("in.sydavel.bundle.ctaLink");
        final String campaign = intent.getStringExtra("in.sydavel.bundle.campaign");
        Button ctaButton = (Button) findViewById(R.id.ctaButton);
        // The button needs both a label and a link; if either is null or empty it stays hidden.
        if (!Utils.isStringNotEmpty(cta) || !Utils.isStringNotEmpty(ctaLink)) {
            ctaButton.setVisibility(View.GONE);
            return;
        }
        ctaButton.setVisibility(View.VISIBLE);
        ctaButton.setText(cta);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplication()).trackEvent("Notification", "CtaClick", campaign, null);
                // UTM values are filled into the link at click time, and ACTION_VIEW lets the
                // system choose the app that opens it.
                String link = AppConstants.substituteUtmValues(ctaLink, WebViewActivity.this);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause tie the page's extra work to whether the screen is in the
        // foreground.
        webView.onResume();
        // Subclasses track under their own screen name.
        if (getClass() == WebViewActivity.class) {
            ((MyApplication) getApplication()).trackActivityStart(this, "webView");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // Same class check as onResume, so the start and end tracking calls always pair up.
        if (getClass() == WebViewActivity.class) {
            ((MyApplication) getApplication()).trackActivityEnd(this, "webView");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page and history saved here are what restoreState reads back in onCreate.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and it must not be used after this.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous page in the WebView first, and closes the screen only when
        // there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up (or the close icon of announcements) leaves the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
