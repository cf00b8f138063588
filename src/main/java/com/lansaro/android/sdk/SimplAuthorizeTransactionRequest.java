package com.lansaro.android.sdk;

/**
 * A transaction authorisation being built: add its parameters, then execute it once.
 */
public interface SimplAuthorizeTransactionRequest {

    /**
     * Adds a parameter sent with the transaction (for example the merchant's order id). A repeated
     * key replaces the earlier value.
     */
    SimplAuthorizeTransactionRequest addTransactionParam(String key, String value);

    /**
     * Opens the authorisation screen; the answer goes to listener.
     */
    void execute(SimplAuthorizeTransactionListener listener);
}
