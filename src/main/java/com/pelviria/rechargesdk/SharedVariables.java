package com.pelviria.rechargesdk;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Process-wide state of the recharge SDK. The host app fills the screen and campaign values
 * before it starts a RechargeConnectorTask; the SDK's screens and tasks read and update the rest.
 */
public class SharedVariables {

    /**
     * Base URL of the recharge service, without a trailing "/". The setting
     * "sydavel.recharge.url" replaces the production host (the same setting the app's
     * AppConstants reads, so both talk to one host). WalletBalRetriver replaces it with a stored
     * fallback URL.
     */
    public static String url =
            baseUrl(System.getProperty("sydavel.recharge.url", "https://recharge.service.example"));

    /** Application context, set by the host before a recharge or wallet task starts. */
    public static Context appcontext;

    /**
     * 0 until the server's warnings for a recharge have been shown once; 1 lets the next request
     * for the same recharge go through them. Sent to the server as text.
     */
    public static int letitgothrough = 0;

    /** The host's progress dialog, dismissed once a task has an answer. */
    public static Dialog alertDialog;

    /** The host's inline error line; when null, task errors show as a Toast. */
    public static TextView recharge_error;

    public static String advertising_id = "";

    /** Install source; "appsflyer" makes the status screen report completed recharges. */
    public static String utm_source = "";

    /**
     * The order id of the last started recharge; the status screen shows the BBPS section when
     * its order id equals it. The host also sets "true"/"false" for the operator before a task.
     */
    public static String BBPS_TRANSACTION = "false";

    /** Prefix of the operator logo URLs: OPERATOR_ASSETS_PATH + operator code + ".png". */
    public static String OPERATOR_ASSETS_PATH = "";

    /** Text shown with the OTP step of a payment. */
    public static String OTP_VALIDATION_MESSAGE = "";

    /** The host's switch for the Simpl option; the server must enable it too. */
    public static boolean SIMPL_SWITCH = false;

    /** Set by a payment screen that is done, so the payment option screen closes on return. */
    public static boolean finish_activity = false;

    /** Recharge types that are always sent as not prepaid (bill payments). */
    public static String[] bsnlTypesArr = {"landline", "broadband"};

    /** PayU merchant key, taken from the recharge service's answer. */
    public static String payu_merchant_id = "";

    /** PayU product info: "Recharge" for a recharge, "WALLET" for a recharge points top-up. */
    public static String payu_product_info = "Recharge";

    /** Package of the Ola app, for the Ola Money option. */
    public static String ola_prod_package = "com.olacabs.customer";

    /** Drops a trailing "/" so a path can be appended. */
    private static String baseUrl(String url) {
        String base = url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
