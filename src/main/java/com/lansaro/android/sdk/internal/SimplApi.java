package com.lansaro.android.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lansaro.android.fingerprint.FlagMode;
import com.lansaro.android.sdk.SimplAuthorizeTransactionRequest;
import com.lansaro.android.sdk.SimplUser;
import com.lansaro.android.sdk.SimplUserApprovalRequest;

/**
 * Entry point for all interactions that merchants make with the SDK.
 * If the SDK is not available, a no-op instance of SimplApi can be returned.
 */
public interface SimplApi {

    /**
     * In SimplSdk, a null or empty id is ignored and the earlier one is kept.
     */
    void setMerchantId(String merchantId);

    /**
     * Checks whether the current user is Simpl approved.
     *
     * @return true if current user is approved to use Simpl payments, false otherwise
     */
    boolean isSimplApproved();

    /**
     * Creates an approval request for the given user.
     * Once you have a SimplUserApprovalRequest object, you can call methods to add more params
     * and execute().
     *
     * @param user SimplUser object with all available details about the user
     */
    SimplUserApprovalRequest isUserApproved(@NonNull SimplUser user);

    /**
     * Starts authorizing a transaction.
     *
     * @param context Context of the initial calling class
     * @param amount Amount of the transaction
     */
    SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull Context context, long amount);

    /**
     * Starts authorizing a transaction.
     *
     * @return SimplAuthorizeTransactionRequest ready to building
     */
    SimplAuthorizeTransactionRequest authorizeTransaction(@NonNull Context context, long amount,
            @NonNull SimplUser user);

    /**
     * Passes the given flag mode on to the approval SDK.
     */
    void addFlags(FlagMode flagMode);

    /**
     * Passes the given custom tags on to the approval SDK.
     */
    void addFlags(String... tags);

    /**
     * When both modes are set, SimplSdk's staging endpoints win over the sandbox ones. Neither
     * mode can be turned off again.
     */
    void runInStagingMode();

    /**
     * SimplSdk sets its flag before passing the mode to SimplApproval, so its URLs switch even if
     * that call fails.
     */
    void runInSandboxMode();
}
