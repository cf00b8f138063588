package com.lansaro.android.sdk;

/**
 * Answer of a transaction authorisation. Exactly one of the two methods is called, on the main
 * thread.
 */
public interface SimplAuthorizeTransactionListener {

    /**
     * The user authorised the transaction. The merchant's server charges it with this token.
     */
    void onSuccess(String transactionToken);

    /**
     * The transaction was not authorised: the user is not approved, declined or closed the screen,
     * or the SDK failed.
     */
    void onError(Throwable throwable);
}
