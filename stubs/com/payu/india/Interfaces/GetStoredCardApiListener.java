/* Stand-in for PayU's GetStoredCardApiListener: receives the answer to a stored-cards request. */
package com.payu.india.Interfaces;

import com.payu.india.Model.PayuResponse;

public interface GetStoredCardApiListener {

    void onGetStoredCardApiResponse(PayuResponse payuResponse);
}
