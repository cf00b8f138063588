package com.lansaro.android.sdk;

/**
 * The merchant's customer, as the merchant knows them: e-mail and phone number. It is what an
 * approval check and a transaction are asked for.
 */
public class SimplUser {

    private final String email;
    private final String phoneNumber;

    public SimplUser(String email, String phoneNumber) {
        this.email = email == null ? "" : email;
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "SimplUser{email='" + email + "', phoneNumber='" + phoneNumber + "'}";
    }
}
