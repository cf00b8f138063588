/*
 * Stand-in for PayU's GetStoredCardTask: contacts no server; it answers a failure status and no stored cards.
 * The answer is posted to the listener on the main looper.
 */
package com.payu.india.Tasks;

import android.os.Handler;
import android.os.Looper;

import com.payu.india.Interfaces.GetStoredCardApiListener;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuResponse;
import com.payu.india.Model.PostData;

public class GetStoredCardTask {

    private static final int SERVICE_UNAVAILABLE = 5;

    private final GetStoredCardApiListener listener;

    public GetStoredCardTask(GetStoredCardApiListener listener) {
        this.listener = listener;
    }

    public void execute(PayuConfig... configs) {
        PostData status = new PostData();
        status.setCode(SERVICE_UNAVAILABLE);
        status.setResult("Stored cards are not available");
        final PayuResponse response = new PayuResponse();
        response.setResponseStatus(status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetStoredCardApiResponse(response);
                }
            }
        });
    }
}
