/* Stand-in for Facebook Account Kit's login screen: it cannot sign anyone in, so it finishes at once with RESULT_CANCELED and a cancelled AccountKitLoginResult. */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(true, null));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
