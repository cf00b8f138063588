/* Stand-in for Facebook Account Kit's AccountKitConfiguration: the login type, response type and UI manager passed to the login screen. */
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitConfiguration implements Parcelable {

    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final BaseUIManager uiManager;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType,
                                    BaseUIManager uiManager) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.uiManager = uiManager;
    }

    private AccountKitConfiguration(Parcel in) {
        this.loginType = LoginType.valueOf(in.readString());
        this.responseType = AccountKitActivity.ResponseType.valueOf(in.readString());
        this.uiManager = in.readParcelable(AccountKitConfiguration.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType.name());
        dest.writeString(responseType.name());
        dest.writeParcelable(uiManager, flags);
    }

    public static final Parcelable.Creator<AccountKitConfiguration> CREATOR =
            new Parcelable.Creator<AccountKitConfiguration>() {
                @Override
                public AccountKitConfiguration createFromParcel(Parcel in) {
                    return new AccountKitConfiguration(in);
                }

                @Override
                public AccountKitConfiguration[] newArray(int size) {
                    return new AccountKitConfiguration[size];
                }
            };

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private BaseUIManager uiManager;

        public AccountKitConfigurationBuilder(LoginType loginType,
                                              AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setUIManager(BaseUIManager uiManager) {
            this.uiManager = uiManager;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, uiManager);
        }
    }
}
