/* Stand-in for PayU's PayUWebChromeClient: a plain WebChromeClient tied to the payment page's Bank. */
package com.payu.custombrowser;

import android.webkit.WebChromeClient;

public class PayUWebChromeClient extends WebChromeClient {

    private final Bank bank;

    public PayUWebChromeClient(Bank bank) {
        this.bank = bank;
    }
}
