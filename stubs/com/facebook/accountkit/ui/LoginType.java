/* Stand-in for Facebook Account Kit's LoginType: how the user would sign in. */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
