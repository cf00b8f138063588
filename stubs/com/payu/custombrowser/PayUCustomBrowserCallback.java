/* Stand-in for PayU's PayUCustomBrowserCallback: the custom browser's callbacks, each doing nothing unless overridden. */
package com.payu.custombrowser;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.payu.magicretry.MagicRetryFragment;

public abstract class PayUCustomBrowserCallback {

    public void setCBProperties(WebView webView, Bank bank) {
    }

    public void onBackApprove() {
    }

    public void onBackDismiss() {
    }

    public void onBackButton(AlertDialog.Builder builder) {
    }

    public void onPaymentSuccess(String payuResponse, String merchantResponse) {
    }

    public void onPaymentFailure(String payuResponse, String merchantResponse) {
    }

    public void onPaymentTerminate() {
    }

    public void onCBErrorReceived(int errorCode, String errorMessage) {
    }

    public void initializeMagicRetry(Bank bank, WebView webView, MagicRetryFragment magicRetryFragment) {
    }
}
