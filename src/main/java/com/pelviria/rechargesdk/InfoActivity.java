/*
 * Shows a web page in a WebView, taking the page address from the "uri" intent extra and the
 * screen title from "title". JavaScript and DOM storage are turned on, while the cache is cleared
 * and bypassed so each visit loads fresh content. Pages with certificate errors are not loaded.
 * Leaving by back or by the home button closes the screen with the slide animations.
 */
package com.pelviria.rechargesdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        SharedMethods.setStatusBarColor(this, false);

        setContentView(R.layout.infoactivity);

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("uri");

        setTitle(title);

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE, together with clearCache(true) below, means nothing stored from an
        // earlier visit is reused.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(false);

        webView.clearCache(true);
        webSettings.setLoadsImagesAutomatically(true);

        webView.loadUrl(url);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler aborts the load on any certificate error instead of
            // proceeding.
            super.onReceivedSslError(view, handler, error);
            handler.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed has begun finishing the activity, so the
        // exit uses these animations.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // android.R.id.home is the action bar's up button, and returning true marks the click
            // as consumed.
            case android.R.id.home:
                super.finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                this.finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }


        return handled;

    }


}
