package com.lansaro.android.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.lansaro.approvalsdk.SimplUser;

/**
 * One transaction to authorise: the approved user and the amount. It travels to BaseSimplScreen
 * as the "transaction" extra. SimplSdk passes the amount in the slot SimplTransactionRequest
 * names transactionId, so the amount is what is kept here.
 */
final class SimplTransaction implements Parcelable {

    private final String email;
    private final String phoneNumber;
    private final long amount;

    SimplTransaction(SimplUser user, long amount) {
        this.email = user == null || user.getEmail() == null ? "" : user.getEmail();
        this.phoneNumber = user == null || user.getPhoneNumber() == null ? "" : user.getPhoneNumber();
        this.amount = amount;
    }

    private SimplTransaction(Parcel in) {
        email = in.readString();
        phoneNumber = in.readString();
        amount = in.readLong();
    }

    SimplUser getUser() {
        return new SimplUser(email, phoneNumber);
    }

    long getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeLong(amount);
    }

    public static final Creator<SimplTransaction> CREATOR = new Creator<SimplTransaction>() {
        @Override
        public SimplTransaction createFromParcel(Parcel in) {
            return new SimplTransaction(in);
        }

        @Override
        public SimplTransaction[] newArray(int size) {
            return new SimplTransaction[size];
        }
    };

    @Override
    public String toString() {
        return "SimplTransaction{email='" + email + "', phoneNumber='" + phoneNumber + "', amount=" + amount + "}";
    }
}
