/* Stand-in for Facebook Account Kit's AccountKitError: a login error. The stand-in login never produces one. */
package com.facebook.accountkit;

public class AccountKitError {
}
