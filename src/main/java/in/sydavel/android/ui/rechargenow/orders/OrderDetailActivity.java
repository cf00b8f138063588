/*
 * Shows one recharge order's details and opens the order's support, refund, receipt and voucher
 * pages in an embedded WebView. onCreate needs a token saved in private preferences, otherwise it
 * shows a toast and finishes. The order comes either as a parcelled Order extra, which is shown at
 * once, or as a link extra. getOrderStatus checks that link against the orders endpoint, fetches
 * it as JSON through Volley and turns it into an Order. setOrderStatus fills the views, and the
 * shared order field gives onClick the order id for page URLs. Back and Up first hide a visible
 * WebView before leaving.
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OrderDetailActivity extends AppCompatActivity implements View.OnClickListener {

	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "OrderDetailActivity";
	TextView orderIdText, operatorText, numberText, amountText, statusText,
			moreInfoText, dateText, supportEmailLink, confirmationIdText,
			receiptLink, supportMessage, supportLink, orLabel, contactLabel,
			voucherLink;
	Button refundButton;
	WebView webView;
	ProgressBar progressSpinner;
	ImageView statusImage;
	private ImageView order_help;
	LinearLayout confirmationContainer;
	private AlertDialog alertDialog;
	TextView textViewOne, textViewThree, textViewFive, textViewSeven,
			textViewEleven, textViewTwelve;
	/**
	 * Set in onCreate from the extra or later by the network response; null until then.
	 */
	Order order;
	Context context;
	String androidId;
	private ScrollView orders_scrollview;

	private JsonObjectRequest orderVolleyRequest;
	String authToken = "";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// getPref returns "" when no token is stored, so authToken is never null here.
		authToken = getPref("token");

		context = this;
		androidId = AppConstants.getAndroidId(context);

		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		webView = (WebView) findViewById(R.id.order_detail_webview);
		statusImage = (ImageView) findViewById(R.id.imageView1);
		orders_scrollview = (ScrollView) findViewById(R.id.orders_scrollview);
		supportEmailLink = (TextView) findViewById(R.id.support_email_link);
		supportLink = (Button) findViewById(R.id.support_link);
		order_help = (ImageView) findViewById(R.id.order_help);
		orLabel = (TextView) findViewById(R.id.or_label);
		contactLabel = (TextView) findViewById(R.id.contact_label);
		supportMessage = (TextView) findViewById(R.id.support_message);
		receiptLink = (TextView) findViewById(R.id.receipt_link);
		voucherLink = (TextView) findViewById(R.id.voucher_link);
		refundButton = (Button) findViewById(R.id.refund_button);
		orderIdText = (TextView) findViewById(R.id.order);
		operatorText = (TextView) findViewById(R.id.operator);
		numberText = (TextView) findViewById(R.id.number);
		amountText = (TextView) findViewById(R.id.amount);
		statusText = (TextView) findViewById(R.id.status);
		moreInfoText = (TextView) findViewById(R.id.moreinfo);
		dateText = (TextView) findViewById(R.id.odate);
		confirmationIdText = (TextView) findViewById(R.id.operator_confirmation_id);
		confirmationContainer = (LinearLayout) findViewById(R.id.operator_confirmation_container);
		textViewOne = (TextView) findViewById(R.id.textView1);
		textViewThree = (TextView) findViewById(R.id.textView3);
		textViewFive = (TextView) findViewById(R.id.textView5);
		textViewSeven = (TextView) findViewById(R.id.textView7);
		textViewEleven = (TextView) findViewById(R.id.textView11);
		textViewTwelve = (TextView) findViewById(R.id.textView12);

		supportEmailLink.setOnClickListener(this);
		refundButton.setOnClickListener(this);
		order_help.setOnClickListener(this);
		supportLink.setOnClickListener(this);
		receiptLink.setOnClickListener(this);
		voucherLink.setOnClickListener(this);

		// When Utils.isStringNotEmpty rejects the token, the user sees a login message and the
		// activity finishes without loading any order.
		if (!Utils.isStringNotEmpty(authToken)) {
			Toast.makeText(this,
					getString(R.string.orders_message_unauthenticated_login),
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// The link extra wins when both extras are present. With neither extra, the details
			// stay blank and order stays null.
			if (getIntent().hasExtra("in.sydavel.bundle.ctaLink")) {
				getOrderStatus(getIntent().getStringExtra("in.sydavel.bundle.ctaLink"));
			} else if (getIntent().hasExtra("order")) {
				order = (Order) getIntent().getParcelableExtra("order");
				setOrderStatus(order);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_help:
			// Help does nothing until an order is known.
			if (order == null) {
				break;
			}
			initiateWebView(AppConstants.ENDPOINT_ORDERS + "/" + order.orderid
					+ "/support?&mobile_only=1&wap=true&mobile=true&auth_token="
					+ authToken);
			break;
		case R.id.refund_button:
			// If order is still null, the NullPointerException from order.orderid is caught and
			// the general orders page opens instead.
			try {
				initiateWebView(AppConstants.ENDPOINT_ORDERS + "/"
						+ order.orderid
						+ "/refund?&mobile_only=1&wap=true&mobile=true&auth_token="
						+ authToken);
			} catch (Exception e) {
				initiateWebView(AppConstants.ENDPOINT_ORDERS
						+ "?&mobile_only=1&wap=true&mobile=true&auth_token="
						+ authToken);
			}
			break;
		case R.id.receipt_link:
			initiateWebView(AppConstants.ENDPOINT_ORDERS + "/" + order.orderid
					+ "/receipt?&mobile_only=1&wap=true&mobile=true&auth_token="
					+ authToken);
			break;
		case R.id.voucher_link:
			initiateWebView(AppConstants.ENDPOINT_ORDERS + "/" + order.orderid
					+ "/voucher?&mobile_only=1&wap=true&mobile=true&auth_token="
					+ authToken);
			break;

		case R.id.support_link:
			try {
				initiateWebView(AppConstants.ENDPOINT_ORDERS + "/"
						+ order.orderid
						+ "/support?&mobile_only=1&wap=true&mobile=true&auth_token="
						+ authToken);
			} catch (Exception e) {
				initiateWebView(AppConstants.ENDPOINT_ORDERS
						+ "?&mobile_only=1&wap=true&mobile=true&auth_token="
						+ authToken);
			}
			break;
		case R.id.support_email_link:
			// Lets the user pick a mail app through the chooser. The subject names the order id
			// only when an order is loaded.
			Intent emailSIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailSIntent.setType("text/plain");
			emailSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailSIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					"support@service.example", });
			if (order != null) {
				emailSIntent.putExtra(Intent.EXTRA_SUBJECT," Recharge Order ID : " + order.orderid);
			}
			startActivity(Intent.createChooser(emailSIntent,"Processing your Request"));
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).trackActivityStart(this,"orderDetail");
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication) getApplication()).trackActivityEnd(this,"orderDetail");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up with the WebView showing only hides it, then falls through to the superclass
			// handler below. Otherwise it runs the superclass back handling and consumes the
			// event.
			if (webView.getVisibility() == View.VISIBLE) {
				webView.setVisibility(View.GONE);
				break;
			} else {
				super.onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The first Back closes a visible WebView so the details show again; the next Back leaves
		// the activity.
		if (webView.getVisibility() == View.VISIBLE) {
			webView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Reads the private file "in.sydavel.android.prefs" and returns "" for a missing key. Both
	 * onCreate and getOrderStatus read "token" through it.
	 */
	private String getPref(String key) {
		SharedPreferences _prefs = getSharedPreferences("in.sydavel.android.prefs",Context.MODE_PRIVATE);
		return _prefs.getString(key, "");
	}

	/**
	 * Only ever makes the confirmation row, receipt link, voucher link and refund button visible;
	 * it never hides them.
	 */
	private void setOrderStatus(Order order) {
		orderIdText.setText(order.orderid);
		operatorText.setText(order.providername);
		numberText.setText(order.number);
		amountText.setText(order.amount);
		statusText.setText(order.status);
		moreInfoText.setText(order.status_more_info);
		dateText.setText(order.date);
		if (Utils.isStringNotEmpty(order.operator_confirmation_id)) {
			confirmationContainer.setVisibility(View.VISIBLE);
			confirmationIdText.setText(order.operator_confirmation_id);
		}
		// For example, "SUCCESS" gets the success image and receipt link, "Recharge failed" gets
		// the failure image, and anything else, including "", gets the incomplete image.
		if (order.status.equalsIgnoreCase("Success")) {
			statusImage.setImageResource(R.drawable.osuccess);
			receiptLink.setVisibility(View.VISIBLE);
			// The voucher link appears only for successful orders whose type is "voucher".
			if (order.type.equalsIgnoreCase("voucher")) {
				voucherLink.setVisibility(View.VISIBLE);
			}
		} else if (order.status.equalsIgnoreCase("Failure")|| order.status.toLowerCase().contains("failed")) {
			statusImage.setImageResource(R.drawable.ofailure);
		} else {
			statusImage.setImageResource(R.drawable.oincomplete);
		}
		if (order.refundable) {
			refundButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the new dialog in alertDialog so the network callbacks can dismiss it. Each call
	 * replaces the reference.
	 */
	private void showProgressDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		View pDialog = LayoutInflater.from(this).inflate(
				R.layout.progress_dialog, null, false);
		TextView pTitle = (TextView) pDialog.findViewById(R.id.pd_title);
		TextView pMessage = (TextView) pDialog.findViewById(R.id.pd_message);
		pTitle.setText(title);
		pMessage.setText(message);

		alertDialogBuilder.setView(pDialog);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Accepts only links with the recharge service's scheme and host (AppConstants.ENDPOINT_ORDERS,
	 * from the setting sydavel.recharge.url), ignoring case. A null link is rejected.
	 */
	private boolean isServiceLink(String link) {
		if (link == null) {
			return false;
		}
		// Because the authority includes the port, a link that differs only in letter case passes,
		// while one on a different port fails.
		Uri uri = Uri.parse(link);
		return Uri.parse(AppConstants.ENDPOINT_ORDERS).getScheme().equalsIgnoreCase(uri.getScheme())
				&& Uri.parse(AppConstants.ENDPOINT_ORDERS).getAuthority().equalsIgnoreCase(uri.getAuthority());
	}

	@SuppressWarnings("deprecation")
	private void getOrderStatus(String link) {
		// A rejected link returns before any dialog or request, so the screen stays blank.
		if (!isServiceLink(link)) {
			return;
		}
		showProgressDialog(getString(R.string.progress_dialog_loading),
				getString(R.string.progress_dialog_desc));
		try {
			// Appends its own query with "?", or with "&" to a link that carries one.
			// The token is re-read from preferences.
			String url = link + (link.contains("?") ? "&" : "?") + "auth_token=" + getPref("token")+ "&mobile_only=1&wap=true&mobile=true";

			// One Authenticator, built from the final URL, supplies both the request URI and the
			// headers; appVersion is added before either is read. A NameNotFoundException from
			// getPackageInfo lands in the outer catch, so no request is sent.
			final Authenticator authenticator = new Authenticator(url);
			authenticator.addParameter("appVersion",getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

			orderVolleyRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET,
					authenticator.getUri(), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								String type = response.optString("type");
								String number = response.optString("number");
								String provider = response.optString("provider");
								String providername = response.optString("providername");
								String amount = response.optString("amount");
								String rechargeType = response.optString("recharge_type");
								// The id comes from "order-id", the status from "message" and the
								// extra detail from "description". optString yields "" for absent
								// keys, so a bare response shows empty fields and the incomplete
								// image.
								String orderid = response.optString("order-id");
								String status_message = response.optString("message");
								String status_more_info = response.optString("description");
								String date = response.optString("date");
								String confirmationId = response.optString("operator_confirmation_id", "");
								boolean refundable = response.optBoolean("refundable", false);

								Order order = new Order(type, number,provider, providername, amount, rechargeType,orderid, status_message,
										status_more_info, date, confirmationId, refundable);
								// Kept so onClick can build page URLs from the fetched order's id.
								OrderDetailActivity.this.order = order;
								setOrderStatus(order);
							} catch (Exception je) {
								Toast.makeText(OrderDetailActivity.this,"Notification OrderDetail Error: Kindly login using email",Toast.LENGTH_LONG).show();
							}
							if (alertDialog != null && alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error the dialog is dismissed and nothing else is
							// shown.
							if (alertDialog != null && alertDialog.isShowing()) {alertDialog.dismiss();}
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Volley calls this for every attempt, so each retry carries the
					// Authenticator's headers.
					final Map<String, String> headers = authenticator.getVolleyHttpHeaders();
					return headers;
				};
			};

			// Caching is off so each opening fetches the current order status.
			orderVolleyRequest.setShouldCache(false);

			// Up to three attempts. Volley grows each timeout by timeout × 2.0, so the waits are
			// 10 s, then 30 s (10 + 20), then 90 s (30 + 60).
			orderVolleyRequest.setRetryPolicy(new DefaultRetryPolicy(
					10000,
					2,
					2.0F));

			VolleyManager.getInstance(this).addToSydavelRequestQueue(orderVolleyRequest);
		} catch (Exception e1) {

		}
	}

	/**
	 * Setting a client keeps navigation inside this WebView. The client's only job is to hide the
	 * spinner once a page finishes or fails.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressSpinner.getVisibility() == View.VISIBLE) {
				progressSpinner.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(webView, errorCode, description, failingUrl);
			if (progressSpinner.getVisibility() == View.VISIBLE) {progressSpinner.setVisibility(View.GONE);}
		}
	}

	@SuppressWarnings("deprecation")
	private void initiateWebView(String url) {
		progressSpinner.setVisibility(View.VISIBLE);
		Toast.makeText(context, "Initiating ...", Toast.LENGTH_LONG).show();
		webView.setVisibility(View.VISIBLE);
		String data = "auth_token=" + authToken + "&cacheVal="+ new Random().nextInt();
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		// LOAD_NO_CACHE together with clearCache(true) forces each page, such as refund or
		// receipt, to be fetched fresh rather than shown stale.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setLoadWithOverviewMode(false);
		ws.setLoadsImagesAutomatically(true);

		webView.clearCache(true);
		webView.loadUrl(url);

		orders_scrollview.scrollTo(0, orders_scrollview.getTop());
	}
}
