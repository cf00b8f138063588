/*
 * Loads a payment page in a WebView and waits for that page's JavaScript to report the result
 * through a bridge named "order". onCreate builds a GET query from intent extras and the stored
 * auth token. It picks the recharge endpoint, or the wallet endpoint when add_recharge_points is
 * true. When the page calls setOrderStatus with "true", or calls setWalletStatus, the bridge opens
 * the status or wallet screen and sets finishOnResume, so onResume closes this activity when the
 * user comes back. MyWebViewClient shows the progress bar from page start to page finish and
 * cancels loads that hit SSL errors.
 */
package com.pelviria.rechargesdk.recharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class RechargeGateway extends Activity {
	String logTag = "RechargeGateway";
	/**
	 * Filled from the intent in onCreate, except carrier and the three status fields, which
	 * setOrderStatus sets from the page's callback.
	 */
	String txnId, amount, carrier, statusCode, statusInfo, statusDetail, mode, bank, type, sid;
	ProgressBar progressBar;
	WebView webView;
	
	/**
	 * addRechargePoints selects the wallet flow instead of the recharge flow; finishOnResume is
	 * raised by the bridge after it starts the result screen.
	 */
	boolean addRechargePoints=false,finishOnResume=false;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rechargegateway);
		
		Intent i = getIntent();
		txnId = i.getStringExtra("txnid");
		amount = i.getStringExtra("amount");
		mode = i.getStringExtra("mode");
		bank = i.getStringExtra("bank");
		type = i.getStringExtra("type");
		addRechargePoints = i.getBooleanExtra("add_recharge_points", false);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new MyWebViewClient());
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

		String URL;
		String authtoken = "";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Falls back to an empty string when no token is stored, so the query then sends an empty
		// auth_token value.
		authtoken = pref.getString("token", "");
		String data="";
		// Recharge flow; mode must be non-null here and in the wallet branch, since calling
		// equalsIgnoreCase on null throws.
		if(!addRechargePoints){
		URL = SharedVariables.url + "/apprecharge";
		sid = i.getStringExtra("sid");
		// A sid that fails the check is sent as an empty value rather than as the text "null".
		if(!SharedMethods.isStringOk(sid))
			sid = "";
		// Net banking adds type and bank to the query; the case-insensitive match means "NB" and
		// "nb" both take this branch.
		if(mode.equalsIgnoreCase("nb")){
			data = "auth_token=" + authtoken + "&mode=" + mode + "&type="
					+ type + "&bank=" + bank + "&txamount=" + amount;
			data+="&txnid="+txnId+"&sid="+sid;
		}
		else{
		data = "auth_token=" + authtoken + "&mode=" + mode + "&txamount="
				+ amount;
		data+="&txnid="+txnId+"&sid="+sid;
			}
		}
		else{
			// The wallet flow sends no txnid or sid, unlike the recharge flow.
			URL = SharedVariables.url + "/appwallet";
			if(mode.equalsIgnoreCase("nb"))
				data = "auth_token=" + authtoken + "&mode=" + mode + "&type="
						+ type + "&bank=" + bank + "&txamount=" + amount;
			else
				data = "auth_token=" + authtoken + "&mode=" + mode + "&txamount="
						+ amount;
		}
		// Cookies are wiped before the load so the page starts without any earlier session; an
		// exception here is ignored and loading goes ahead.
		try {
			CookieSyncManager.createInstance(RechargeGateway.this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
		} catch (Exception e) {
		}

		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes JSInterface to page scripts as window.order, which needs the JavaScript setting
		// on the previous line.
		webView.addJavascriptInterface(new JSInterface(), "order");
		// Example: mode "cc", amount "50" and token T in the wallet flow give a request to the
		// /appwallet URL with the query "auth_token=T&mode=cc&txamount=50".
		webView.loadUrl(URL + "?" + data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the status or wallet screen lands here and closes the payment page
		// instead of showing it again.
		if(finishOnResume)
			finish();
	}

	/**
	 * Shows the progress bar while pages load and rejects pages with SSL errors
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				android.net.http.SslError error) {
			super.onReceivedSslError(view, handler, error);
			// Cancelling aborts the load rather than proceeding past a certificate error.
			handler.cancel();
			return;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
	
	/**
	 * Setting order Status from Webview
	 */
	class JSInterface {
		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public void setOrderStatus(String status, String brand,
				String statusCode, String statusInfo, String statusDetail) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Only the exact string "true" goes on; any other value leaves the user on the page
			// with nothing started.
			if (status.equals("true")) {
				try {
					// If amount is not numeric, parseDouble throws and the catch skips the rest of
					// this block, so the status screen still opens.
					Product product = new Product()
				    .setId(txnId)
				    .setName("Recharge")
				    .setBrand(brand)	// Used for network operator
				    .setCategory(settings.getString("region","1"))
				    .setPrice(Double.parseDouble(amount))
				    .setQuantity(1);
					ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
			        .setTransactionId(txnId)
			        .setTransactionRevenue(Double.parseDouble(amount))
			        .setTransactionTax(0)
			        .setTransactionShipping(0);
					HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
					
				} catch (NumberFormatException e) {
					
				}
				// go to status page
				carrier = brand;
				// Qualified with the outer class because the parameters shadow the activity's
				// fields of the same names.
				RechargeGateway.this.statusCode = statusCode;
				RechargeGateway.this.statusInfo = statusInfo;
				RechargeGateway.this.statusDetail = statusDetail;
				// The same values travel both inside a StatusObject and as separate extras; sid is
				// sent under the key "number".
				StatusObject statusObject = new StatusObject(txnId, brand, sid, amount, statusInfo, statusCode, statusDetail);
				Intent intent = new Intent(RechargeGateway.this, StatusActivity.class);
				intent.putExtra("status", statusObject);
				intent.putExtra("statusCode", statusCode);
				intent.putExtra("statusInfo", statusInfo);
				intent.putExtra("amount", amount);
				intent.putExtra("carrier", brand);
				intent.putExtra("txnid", txnId);
				intent.putExtra("number", sid);
				// Set before startActivity so that onResume finishes this activity once the user
				// returns.
				finishOnResume = true;
				startActivity(intent);
			}
		}
		@JavascriptInterface
		public void setWalletStatus(String status, String mamount, String uid, String balance) {
			Intent intent = new Intent(RechargeGateway.this, WalletActivity.class);
			intent.putExtra("add_balance_status", Boolean.valueOf(status));
			intent.putExtra("old_balance", uid);
			intent.putExtra("amount", mamount);
			intent.putExtra("current_balance", balance);
			finishOnResume = true;
			startActivity(intent);
		}
	}
	
}
