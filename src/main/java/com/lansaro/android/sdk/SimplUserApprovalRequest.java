package com.lansaro.android.sdk;

import com.lansaro.approvalsdk.SimplUserApprovalListenerV2;

/**
 * A check whether a user may pay with Simpl, being built: add its parameters, then execute it.
 */
public interface SimplUserApprovalRequest {

    /**
     * Adds a parameter sent with the check (for example the transaction amount). A repeated key
     * replaces the earlier value.
     */
    SimplUserApprovalRequest addParam(String key, String value);

    /**
     * Runs the check; the answer goes to listener on the main thread.
     */
    void execute(SimplUserApprovalListenerV2 listener);
}
