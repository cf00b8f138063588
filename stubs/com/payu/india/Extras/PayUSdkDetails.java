/* Stand-in for PayU's PayUSdkDetails: names this stand-in as the SDK version. */
package com.payu.india.Extras;

public class PayUSdkDetails {

    public String getSdkVersionName() {
        return "stand-in";
    }
}
