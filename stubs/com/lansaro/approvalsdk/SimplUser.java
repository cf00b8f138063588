/* Stand-in for Simpl's approval-SDK SimplUser: the user's e-mail and phone number. */
package com.lansaro.approvalsdk;

public class SimplUser {

    private final String email;
    private final String phoneNumber;

    public SimplUser(String email, String phoneNumber) {
        this.email = email;
        this.phoneNumber = phoneNumber;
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
