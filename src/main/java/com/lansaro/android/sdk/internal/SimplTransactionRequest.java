/*
 * Collects extra parameters for one transaction and, on execute, launches BaseSimplScreen with the
 * transaction details as Intent extras. Parameters added with addTransactionParam travel as the
 * "params" map. The listener is stored on the SimplSdk singleton before the screen starts.
 */
package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lansaro.android.fingerprint.commons.exception.ExceptionNotifier;
import com.lansaro.android.fingerprint.commons.models.Attribute;
import com.lansaro.android.sdk.SimplAuthorizeTransactionListener;
import com.lansaro.android.sdk.SimplAuthorizeTransactionRequest;
import com.lansaro.approvalsdk.SimplUser;

import java.util.HashMap;

final class SimplTransactionRequest implements SimplAuthorizeTransactionRequest {
    private Context context;
    private SimplUser user;
    /**
     * Holds the amount, since SimplSdk.authorizeTransaction passes its amount argument into this
     * position.
     */
    private long transactionId;
    private String merchantId;
    HashMap<String, String> params;

    SimplTransactionRequest(Context context, SimplUser user, long transactionId, String merchantId) {
        this.context = context;
        this.user = user;
        this.merchantId = merchantId;
        this.transactionId = transactionId;
        params = new HashMap<>();
    }

    @Override
    public SimplAuthorizeTransactionRequest addTransactionParam(final String key, final String value) {
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplAuthorizeTransactionRequest>() {
            @Override public SimplAuthorizeTransactionRequest call() {
                // A repeated key overwrites the earlier value. Success and failure both return
                // this request, so chaining continues.
                params.put(key, value);
                return SimplTransactionRequest.this;
            }
        }, this);
    }

    @Override
    public void execute(@NonNull final SimplAuthorizeTransactionListener listener) {
        SafeExecutor.runSafely(new SafeExecutor.Task<Void>() {
            @Override public Void call() {
                ((SimplSdk) SimplSdk.getInstance()).listener = listener;
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
                    // Activity, and starting an activity from a non-Activity context without it
                    // throws.
                    Intent intent =
                            new Intent(context, BaseSimplScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("merchant_id", merchantId);
                    SimplSdk.getInstance();
                    // These extra keys must stay in step with the ones BaseSimplScreen reads in
                    // onCreate.
                    context.startActivity(intent.putExtra("first_transaction", SimplSdk.isFirstTransaction())
                            .putExtra("transaction", new SimplTransaction(user, transactionId))
                            .putExtra("params", params));
                } catch (Throwable t) {
                    // A failure while building or starting the screen goes to the listener, and to
                    // ExceptionNotifier with the user attached, instead of reaching runSafely.
                    listener.onError(t);
                    ExceptionNotifier.getSharedInstance().send(t, new Attribute("user", user.toString()));
                }
                return null;
            }
        });
    }
}
