/* Stand-in for Facebook Account Kit's BaseUIManager: holds the login theme; subclasses may supply a header fragment per login state. */
package com.facebook.accountkit.ui;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseUIManager implements Parcelable {

    private final int themeId;

    public BaseUIManager(int themeId) {
        this.themeId = themeId;
    }

    protected BaseUIManager(Parcel in) {
        this.themeId = in.readInt();
    }

    /** No header by default. */
    public Fragment getHeaderFragment(LoginFlowState state) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(themeId);
    }
}
