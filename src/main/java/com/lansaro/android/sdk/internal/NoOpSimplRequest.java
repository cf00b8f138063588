package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lansaro.android.fingerprint.FlagMode;
import com.lansaro.android.sdk.SimplAuthorizeTransactionListener;
import com.lansaro.android.sdk.SimplAuthorizeTransactionRequest;
import com.lansaro.android.sdk.SimplUser;
import com.lansaro.android.sdk.SimplUserApprovalRequest;
import com.lansaro.approvalsdk.SimplUserApprovalListenerV2;

/**
 * Stands in for the SDK's entry and request types when SimplSdk is not initialized, the user is
 * not approved, or a guarded call fails. Builder methods return this same object so call chains
 * keep working, and setters and mode switches do nothing. isSimplApproved reports false, and both
 * execute methods report a generic error to the listener instead of running any request.
 */
final class NoOpSimplRequest implements SimplAuthorizeTransactionRequest, SimplUserApprovalRequest, SimplApi {

    @Override public SimplAuthorizeTransactionRequest addTransactionParam(@NonNull String key, @NonNull String value) {
        return this;
    }

    @Override public SimplUserApprovalRequest addParam(@NonNull String key, @NonNull String value) {
        return this;
    }

    @Override
    public void execute(@NonNull SimplUserApprovalListenerV2 listener) {
        // A null listener is skipped despite the @NonNull annotation, so execute never throws
        // here.
        if (listener != null)
            listener.onError(new Throwable("Something went wrong."));
    }

    @Override public void execute(@NonNull SimplAuthorizeTransactionListener listener) {
        if (listener != null)
            listener.onError(new Throwable("Something went wrong."));
    }

    @Override public void addFlags(FlagMode flagMode) {

    }

    @Override public void addFlags(String... tags) {
    }

    @Override public SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull Context context, long amount) {
        return this;
    }

    @Override
    public SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull Context context, long amount,
            @NonNull SimplUser user) {
        return this;
    }

    /**
     * Always false, so callers that check approval first never start a transaction through this
     * object.
     */
    @Override public boolean isSimplApproved() {
        return false;
    }

    @Override public SimplUserApprovalRequest isUserApproved(@NonNull SimplUser user) {
        return this;
    }

    @Override public void runInSandboxMode() {
    }

    @Override public void runInStagingMode() {
    }

    @Override public void setMerchantId(String merchantId) {
    }
}
