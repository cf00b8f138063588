/* Stand-in for PayU's PayUWebViewClient: a plain WebViewClient tied to the payment page's Bank and merchant key. */
package com.payu.custombrowser;

import android.webkit.WebViewClient;

import com.payu.magicretry.MagicRetryFragment;

public class PayUWebViewClient extends WebViewClient {

    private final Bank bank;
    private final MagicRetryFragment magicRetryFragment;
    private final String merchantKey;

    public PayUWebViewClient(Bank bank, String merchantKey) {
        this(bank, null, merchantKey);
    }

    public PayUWebViewClient(Bank bank, MagicRetryFragment magicRetryFragment, String merchantKey) {
        this.bank = bank;
        this.magicRetryFragment = magicRetryFragment;
        this.merchantKey = merchantKey;
    }
}
