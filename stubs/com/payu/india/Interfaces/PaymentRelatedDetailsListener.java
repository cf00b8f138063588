/* Stand-in for PayU's PaymentRelatedDetailsListener: receives the answer to a payment-related-details request. */
package com.payu.india.Interfaces;

import com.payu.india.Model.PayuResponse;

public interface PaymentRelatedDetailsListener {

    void onPaymentRelatedDetailsResponse(PayuResponse payuResponse);
}
