/* Stand-in for PayU's Payu: remembers the application context given by setInstance. */
package com.payu.india.Payu;

import android.content.Context;

public class Payu {

    private static Payu instance;
    private final Context context;

    private Payu(Context context) {
        this.context = context;
    }

    public static synchronized Payu setInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new Payu(app);
        return instance;
    }
}
