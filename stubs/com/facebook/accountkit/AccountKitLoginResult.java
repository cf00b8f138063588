/* Stand-in for Facebook Account Kit's AccountKitLoginResult: the result the stand-in login screen returns, always a cancelled login. */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {

    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final boolean cancelled;
    private final String authorizationCode;

    public AccountKitLoginResult(boolean cancelled, String authorizationCode) {
        this.cancelled = cancelled;
        this.authorizationCode = authorizationCode;
    }

    private AccountKitLoginResult(Parcel in) {
        this.cancelled = in.readInt() != 0;
        this.authorizationCode = in.readString();
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /** The stand-in never fails with an error; it only cancels. */
    public AccountKitError getError() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeString(authorizationCode);
    }

    public static final Parcelable.Creator<AccountKitLoginResult> CREATOR =
            new Parcelable.Creator<AccountKitLoginResult>() {
                @Override
                public AccountKitLoginResult createFromParcel(Parcel in) {
                    return new AccountKitLoginResult(in);
                }

                @Override
                public AccountKitLoginResult[] newArray(int size) {
                    return new AccountKitLoginResult[size];
                }
            };
}
