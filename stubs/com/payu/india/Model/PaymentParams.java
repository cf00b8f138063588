/* Stand-in for PayU's PaymentParams: the merchant, order, customer and card details of one payment. */
package com.payu.india.Model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PaymentParams implements Parcelable {

    private final Bundle values = new Bundle();

    public PaymentParams() {
    }

    protected PaymentParams(Parcel in) {
        Bundle read = in.readBundle(PaymentParams.class.getClassLoader());
        if (read != null) {
            values.putAll(read);
        }
    }

    public String getKey() {
        return values.getString("key");
    }

    public void setKey(String key) {
        values.putString("key", key);
    }

    public String getAmount() {
        return values.getString("amount");
    }

    public void setAmount(String amount) {
        values.putString("amount", amount);
    }

    public String getProductInfo() {
        return values.getString("productInfo");
    }

    public void setProductInfo(String productInfo) {
        values.putString("productInfo", productInfo);
    }

    public String getFirstName() {
        return values.getString("firstName");
    }

    public void setFirstName(String firstName) {
        values.putString("firstName", firstName);
    }

    public String getEmail() {
        return values.getString("email");
    }

    public void setEmail(String email) {
        values.putString("email", email);
    }

    public String getTxnId() {
        return values.getString("txnId");
    }

    public void setTxnId(String txnId) {
        values.putString("txnId", txnId);
    }

    public String getSurl() {
        return values.getString("surl");
    }

    public void setSurl(String surl) {
        values.putString("surl", surl);
    }

    public String getFurl() {
        return values.getString("furl");
    }

    public void setFurl(String furl) {
        values.putString("furl", furl);
    }

    public String getUdf1() {
        return values.getString("udf1");
    }

    public void setUdf1(String udf1) {
        values.putString("udf1", udf1);
    }

    public String getUdf2() {
        return values.getString("udf2");
    }

    public void setUdf2(String udf2) {
        values.putString("udf2", udf2);
    }

    public String getUdf3() {
        return values.getString("udf3");
    }

    public void setUdf3(String udf3) {
        values.putString("udf3", udf3);
    }

    public String getUdf4() {
        return values.getString("udf4");
    }

    public void setUdf4(String udf4) {
        values.putString("udf4", udf4);
    }

    public String getUdf5() {
        return values.getString("udf5");
    }

    public void setUdf5(String udf5) {
        values.putString("udf5", udf5);
    }

    public String getPhone() {
        return values.getString("phone");
    }

    public void setPhone(String phone) {
        values.putString("phone", phone);
    }

    public String getHash() {
        return values.getString("hash");
    }

    public void setHash(String hash) {
        values.putString("hash", hash);
    }

    public String getUserCredentials() {
        return values.getString("userCredentials");
    }

    public void setUserCredentials(String userCredentials) {
        values.putString("userCredentials", userCredentials);
    }

    public String getCardNumber() {
        return values.getString("cardNumber");
    }

    public void setCardNumber(String cardNumber) {
        values.putString("cardNumber", cardNumber);
    }

    public String getCardName() {
        return values.getString("cardName");
    }

    public void setCardName(String cardName) {
        values.putString("cardName", cardName);
    }

    public String getNameOnCard() {
        return values.getString("nameOnCard");
    }

    public void setNameOnCard(String nameOnCard) {
        values.putString("nameOnCard", nameOnCard);
    }

    public String getExpiryMonth() {
        return values.getString("expiryMonth");
    }

    public void setExpiryMonth(String expiryMonth) {
        values.putString("expiryMonth", expiryMonth);
    }

    public String getExpiryYear() {
        return values.getString("expiryYear");
    }

    public void setExpiryYear(String expiryYear) {
        values.putString("expiryYear", expiryYear);
    }

    public String getCvv() {
        return values.getString("cvv");
    }

    public void setCvv(String cvv) {
        values.putString("cvv", cvv);
    }

    public String getCardToken() {
        return values.getString("cardToken");
    }

    public void setCardToken(String cardToken) {
        values.putString("cardToken", cardToken);
    }

    public int getStoreCard() {
        return values.getInt("storeCard");
    }

    public void setStoreCard(int storeCard) {
        values.putInt("storeCard", storeCard);
    }

    public int getEnableOneClickPayment() {
        return values.getInt("enableOneClickPayment");
    }

    public void setEnableOneClickPayment(int enableOneClickPayment) {
        values.putInt("enableOneClickPayment", enableOneClickPayment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }

    public static final Creator<PaymentParams> CREATOR = new Creator<PaymentParams>() {
        @Override
        public PaymentParams createFromParcel(Parcel in) {
            return new PaymentParams(in);
        }

        @Override
        public PaymentParams[] newArray(int size) {
            return new PaymentParams[size];
        }
    };
}
