/*
 * Stand-in for Simpl's approval SDK entry point: remembers its settings but never approves a user
 * (isSimplApproved() is false) and reports no first transaction.
 */
package com.lansaro.approvalsdk;

import android.content.Context;

import com.lansaro.android.fingerprint.FlagMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimplApproval {

    private static SimplApproval instance;

    private String merchantId;
    private boolean sandbox;
    private boolean staging;
    private final List<String> flags = new ArrayList<>();

    private SimplApproval(String merchantId) {
        this.merchantId = merchantId;
    }

    public static synchronized void init(Context context, String merchantId) {
        instance = new SimplApproval(merchantId);
    }

    public static synchronized SimplApproval getInstance() {
        if (instance == null) {
            instance = new SimplApproval(null);
        }
        return instance;
    }

    public boolean isUserFirstTransaction() {
        return false;
    }

    public boolean isSimplApproved() {
        return false;
    }

    /** No user was ever approved, so the user has no details. */
    public SimplUser getSimplUser() {
        return new SimplUser("", "");
    }

    public void addFlags(FlagMode flagMode) {
        if (flagMode != null) {
            flags.add(flagMode.name());
        }
    }

    public void addFlags(String... tags) {
        if (tags != null) {
            Collections.addAll(flags, tags);
        }
    }

    public void runInSandboxMode() {
        sandbox = true;
    }

    public void runInStagingMode() {
        staging = true;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
