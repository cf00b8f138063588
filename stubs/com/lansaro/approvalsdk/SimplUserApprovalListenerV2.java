/* Stand-in for Simpl's SimplUserApprovalListenerV2: answer of a user-approval request. */
package com.lansaro.approvalsdk;

import org.json.JSONObject;

public interface SimplUserApprovalListenerV2 {

    void onSuccess(boolean isUserApproved, String buttonText, JSONObject data);

    void onError(Throwable throwable);
}
