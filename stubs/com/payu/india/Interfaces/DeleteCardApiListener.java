/* Stand-in for PayU's DeleteCardApiListener: receives the answer to a delete-card request. */
package com.payu.india.Interfaces;

import com.payu.india.Model.PayuResponse;

public interface DeleteCardApiListener {

    void onDeleteCardApiResponse(PayuResponse payuResponse);
}
