/* Stand-in for PayU's custom-browser Bank (the payment page's web helper): keeps the magic-retry post data. */
package com.payu.custombrowser;

import java.util.HashMap;
import java.util.Map;

public class Bank {

    private final Map<String, String> magicRetry = new HashMap<>();

    public void setMagicRetry(Map<String, String> urlToPostData) {
        magicRetry.clear();
        if (urlToPostData != null) {
            magicRetry.putAll(urlToPostData);
        }
    }
}
