/*
 * Loads the address from the url intent extra into a web view, with JavaScript and DOM storage on
 * and caching off.
 */
package in.sydavel.android.roulette;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import in.sydavel.android.R;

public class CustomWebView extends Activity {

    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roulette_webview_layout);


        mWebView = findViewById(R.id.webview);
        Intent mIntent = getIntent();
        String loadUrl = mIntent.getStringExtra("url");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE together with clearCache(true) makes each opening fetch the page from the
        // network rather than from stored copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setLoadsImagesAutomatically(true);
        mWebView.clearCache(true);
         mWebView.loadUrl(loadUrl);
    }
}
