/*
 * Collects merchant parameters for one approval check and runs the check on the main thread.
 * addParam fills a map; execute posts a task that checks the merchant id, asks SimplApproval for
 * the verdict and builds the JSON details that are handed to the listener with it.
 */
package com.lansaro.android.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lansaro.android.fingerprint.commons.exception.ExceptionNotifier;
import com.lansaro.android.fingerprint.commons.models.Attribute;
import com.lansaro.android.sdk.SimplUser;
import com.lansaro.android.sdk.SimplUserApprovalRequest;
import com.lansaro.approvalsdk.SimplApproval;
import com.lansaro.approvalsdk.SimplUserApprovalListenerV2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the approval SDK whether the user may pay with Simpl. The answer is posted to the listener
 * on the main thread: onSuccess with the verdict, the pay button's text and the details the check
 * was made with, or onError when no merchant id is set or the check fails.
 */
final class UserApprovalRequest implements SimplUserApprovalRequest {
    private static final String TAG = UserApprovalRequest.class.getSimpleName();

    private final SimplUser user;
    private final String merchantId;
    /**
     * Filled by addParam and read in execute; HashMap.put keeps only the last value of a repeated
     * key.
     */
    private final HashMap<String, String> params = new HashMap<>();

    UserApprovalRequest(SimplUser user, String merchantId) {
        this.user = user;
        this.merchantId = merchantId;
    }

    /**
     * SafeExecutor is given this request as the default, so the builder chain continues with the
     * same request.
     */
    @Override public SimplUserApprovalRequest addParam(final String key, final String value) {
        return SafeExecutor.runOrDefault(new SafeExecutor.Task<SimplUserApprovalRequest>() {
            @Override public SimplUserApprovalRequest call() {
                params.put(key, value);
                return UserApprovalRequest.this;
            }
        }, this);
    }

    @Override public void execute(@NonNull final SimplUserApprovalListenerV2 listener) {
        // The task is posted even when execute is called on the main thread, so any answer arrives
        // after execute has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(merchantId)) {
                    listener.onError(new Throwable("Simpl merchant id is not set"));
                    return;
                }
                boolean approved;
                JSONObject data = new JSONObject();
                try {
                    approved = SimplApproval.getInstance().isSimplApproved();
                    data.put("merchant_id", merchantId);
                    data.put("email", user == null ? "" : user.getEmail());
                    data.put("phone_number", user == null ? "" : user.getPhoneNumber());
                    // SimplApproval is asked about a first transaction only for an approved user;
                    // a user who is not approved is sent false without that call.
                    data.put("first_transaction", approved && SimplApproval.getInstance().isUserFirstTransaction());
                    // Merchant parameters are put last, so one named, say, "email" replaces the
                    // user's email in data, because JSONObject.put overwrites.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        data.put(param.getKey(), param.getValue());
                    }
                } catch (JSONException | RuntimeException e) {
                    ExceptionNotifier.getSharedInstance().send(e,
                            new Attribute("user", String.valueOf(user)));
                    listener.onError(e);
                    return;
                }
                listener.onSuccess(approved, approved ? "Pay later with Simpl" : "", data);
            }
        });
    }
}
