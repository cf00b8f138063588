/* Stand-in for Simpl's fingerprint FlagMode: the kind of flags passed to the approval SDK. */
package com.lansaro.android.fingerprint;

public enum FlagMode {
    DEFAULT
}
