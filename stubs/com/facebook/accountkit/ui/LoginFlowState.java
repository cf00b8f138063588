/* Stand-in for Facebook Account Kit's LoginFlowState: the screens of the login flow a UI manager is asked about. */
package com.facebook.accountkit.ui;

public enum LoginFlowState {
    PHONE_NUMBER_INPUT
}
