/*
 * Hosts the PayU custom browser for one payment and returns its outcome to the calling activity.
 * onCreate reads a PayuConfig from the launching intent and picks the post URL from its
 * environment. It pulls txnid, key and pg out of the URL-encoded post data and passes them, with a
 * callback, to CustomBrowser. The callback sets the activity result and finishes on success or
 * failure, while onBackPressed asks for confirmation before returning RESULT_CANCELED. The
 * cancelRequested flag links that confirmation dialog to the second onBackPressed call.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedVariables;
import com.payu.custombrowser.Bank;
import com.payu.custombrowser.CustomBrowser;
import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.PayUWebChromeClient;
import com.payu.custombrowser.PayUWebViewClient;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.india.Extras.PayUSdkDetails;
import com.payu.india.Model.PayuConfig;
import com.payu.magicretry.MagicRetryFragment;

import java.util.HashMap;
import java.util.Map;

public class PaymentsActivity extends AppCompatActivity implements MagicRetryFragment.ActivityCallback {
    private String[] list;
    private String merchantKey, postUrl;
    private String txnId;
    private WebView mWebView;
    Bundle extras;
    PayuConfig payuConfig;
    /**
     * Set only by the confirmation dialog's Ok button; it makes the next onBackPressed skip the
     * dialog and cancel.
     */
    boolean cancelRequested = false;
    private static final String TAG = "PaymentsActivity";
    private static final boolean DEBUG = false;
    private BroadcastReceiver mReceiver = null;
    private String UTF = "UTF-8";
    private boolean viewPortWide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance with saved state finishes straight away instead of rebuilding the
        // browser; super.onCreate must still be called before finish.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            return;
        } else
            super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        mWebView = (WebView) findViewById(R.id.webview);
        extras = getIntent().getExtras();

        // Assumes the intent carries extras holding a "payuConfig" parcelable; without them the
        // calls below throw NullPointerException.
        payuConfig = extras.getParcelable("payuConfig");

        // Environment 0 selects the live payment endpoint; any other value selects the test
        // endpoint.
        postUrl = payuConfig.getEnvironment() == 0 ? "https://secure.payu.in/_payment" : "https://mobiletest.payu.in/_payment";

        // The post data is treated as key=value pairs joined by '&'. Pairs without '=' are
        // skipped, and txnId and merchantKey stay null when their keys are absent. For example,
        // "txnid=T1&key=K&pg=NB" yields T1, K and a wide viewport.
        list = payuConfig.getData().split("&");

        txnId = null;
        merchantKey = null;

        for (String s : list) {
            String[] list2 = s.split("=");
            if (list2.length >= 2) {
                switch (list2[0]) {
                    case "txnid":
                        txnId = list2[1];
                        break;
                    case "key":
                        merchantKey = list2[1];
                        break;
                    case "pg":
                        if (list2[1].contentEquals("NB")) {
                            viewPortWide = true;
                        }
                        break;
                }
            }
        }
        PayUCustomBrowserCallback payUCustomBrowserCallback = new PayUCustomBrowserCallback() {
            @Override
            public void setCBProperties(WebView webview, Bank payUWebContentClient) {
                webview.setWebChromeClient(new PayUWebChromeClient(payUWebContentClient));
                webview.setWebViewClient(new PayUWebViewClient(payUWebContentClient, SharedVariables.payu_merchant_id));
            }

            @Override
            public void onBackApprove() {
                finish();
            }

            @Override
            public void onBackDismiss() {
                super.onBackDismiss();
            }

            @Override
            public void onBackButton(AlertDialog.Builder builder) {
                super.onBackButton(builder);
            }

            @Override
            public void onPaymentSuccess(String payuResponse, String merchantResponse) {
                Intent data = new Intent();
                // The merchant and PayU responses go under resource-string keys. The result code,
                // RESULT_OK here and RESULT_CANCELED on failure, is what tells the caller which
                // outcome happened.
                data.putExtra(getString(R.string.cb_result), merchantResponse);
                data.putExtra(getString(R.string.cb_payu_response), payuResponse);

                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onPaymentFailure(String payuResponse, String merchantResponse) {
                Intent data = new Intent();
                data.putExtra(getString(R.string.cb_result), merchantResponse);
                data.putExtra(getString(R.string.cb_payu_response), payuResponse);

                setResult(RESULT_CANCELED, data);
                finish();
            }

            @Override
            public void onPaymentTerminate() {
            }


            @Override
            public void onCBErrorReceived(int errorCode, String errorMessage) {

            }

            @Override
            public void initializeMagicRetry(Bank payUWebContentClient, WebView webView, MagicRetryFragment magicRetryFragment) {
                // Magic retry needs the original post: the map keys the post URL to the same data
                // so the page can be resubmitted.
                webView.setWebViewClient(new PayUWebViewClient(payUWebContentClient, magicRetryFragment, SharedVariables.payu_merchant_id));
                Map<String, String> postDataMagicRetryMap = new HashMap<>();
                postDataMagicRetryMap.put(postUrl, payuConfig.getData());
                payUWebContentClient.setMagicRetry(postDataMagicRetryMap);
            }
        };


        // merchantKey and txnId come from the parsing loop above, so null is passed when the post
        // data lacked them.
        CustomBrowserConfig customBrowserConfig = new CustomBrowserConfig(merchantKey, txnId);

        customBrowserConfig.setViewPortWideEnable(viewPortWide);
        customBrowserConfig.setAutoApprove(true);           // Set it to true for enabling AutoApprove and AutoSelect OTP
        customBrowserConfig.setAutoSelectOTP(true);
        customBrowserConfig.setDisableBackButtonDialog(false);  // Set it to false to show internal alert dialog
        customBrowserConfig.setStoreOneClickHash(1);
        customBrowserConfig.setMerchantSMSPermission(true);
        customBrowserConfig.setmagicRetry(true);
        PayUSdkDetails payUSdkDetails = new PayUSdkDetails();
        customBrowserConfig.setSdkVersionName(payUSdkDetails.getSdkVersionName());
        customBrowserConfig.setPostURL(postUrl);
        customBrowserConfig.setPayuPostData(payuConfig.getData());
        CustomBrowser customBrowser = new CustomBrowser();
        customBrowser.addCustomBrowser(this, customBrowserConfig, payUCustomBrowserCallback);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works in two passes. The first press shows a non-cancelable confirmation, and its Ok sets
     * cancelRequested and calls onBackPressed again. That second call clears the flag, sets
     * RESULT_CANCELED with a "result" message and lets the superclass finish.
     */
    @Override
    public void onBackPressed() {
        if (this.cancelRequested) {
            // Cleared before finishing so the flag cannot carry over to a later press.
            this.cancelRequested = false;
            Intent intent = new Intent();
            intent.putExtra("result", "Transaction canceled due to back pressed!");
            setResult(RESULT_CANCELED, intent);
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Do you really want to cancel the transaction ?");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelRequested = true;
                    dialog.dismiss();
                    onBackPressed();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void hideMagicRetry() {

    }

    @Override
    public void showMagicRetry() {

    }
}
