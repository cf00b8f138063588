/*
 * Fetches payment options for either a recharge or a wallet top-up and, on success, launches
 * RechargePaymentActivity with the result. The short constructor prepares a Wallet request and the
 * long one a Recharge request. onPreExecute stores the token and advertising id in default
 * preferences, doInBackground runs loadConnector to build and query a RechargeConnector, and
 * onPostExecute passes the result to handleConnector. Failures are recorded in errorCode and
 * turned into a message by showAlertDialog. The warning override flag letitgothrough is kept in
 * SharedVariables, not in this task.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.RechargeConnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RechargeConnectorTask extends AsyncTask implements Serializable {

    public String token;
    public String operatorCode;
    public String amount = "";
    public String number;
    public String value;
    public String type;
    public String atype;
    public String operatorName;
    public String isPrepaid;
    public String pack_id;
    public String region_id;

    public String coupon_code;
    public String param_1;
    public String param_2;
    public String param_3;
    public String param_4;


    public String productInfo = "Recharge";

    Context context;
    private static final String TAG = "RechargeConnectorTask";
    private static final boolean DEBUG = false;

    /**
     * Set by loadConnector and read by handleConnector and showAlertDialog. It stays non-null on
     * JSON failures, which lets codes 6 and 7 read its errors and warnings.
     */
    RechargeConnector connector;

    /**
     * Codes: 1 protocol error, 2 I/O error, 3 unparseable reply, 6 unparseable reply with the
     * server's error or warning flags set. It is left at 0 when nothing was recorded, which
     * showAlertDialog reports as an unknown error.
     */
    int errorCode;

    /**
     * Wallet constructor: only productInfo, token and amount are set, and only the application
     * context is stored.
     */
    public RechargeConnectorTask(String p, Context _context, String t, String a) {
        this.context = _context.getApplicationContext();
        this.productInfo = p;
        this.token = t;
        this.amount = a;
    }

    /**
     * Recharge constructor. Besides filling the fields, it overwrites
     * SharedVariables.letitgothrough with the given value, which the connector then sends and
     * handleConnector checks.
     */
    public RechargeConnectorTask(String p, Context _context, String t, String on, String oc, String n, String r, String v, String ty, String at, String pc, String isPrepaid, String coupon_code, int letitgothrough, String param_1, String param_2, String param_3, String param_4) {
        /* on = name of the selected operator
        * oc = operator code of the operator
        * n = number entered
        * r = region id of the operator
        * v = recharge value
        * ty = recharge type
        * at = additional type
        * pc = pack id */

        this.context = _context.getApplicationContext();
        this.productInfo = p;
        this.token = t;
        this.operatorName = on;
        this.operatorCode = oc;
        this.number = n;
        this.region_id = r;
        this.value = v;
        this.type = ty;
        this.atype = at;
        this.pack_id = pc;
        this.isPrepaid = isPrepaid;
        this.coupon_code = coupon_code;
        SharedVariables.letitgothrough = letitgothrough;
        this.param_1 = param_1;
        this.param_2 = param_2;
        this.param_3 = param_3;
        this.param_4 = param_4;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.loadConnector();
    }

    @Override
    protected void onPostExecute(Object o) {
        this.handleConnector((RechargeConnector) o);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request, so the token and advertising id are saved even
        // if the request later fails.
        SharedPreferences sharedPreferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        SharedMethods.updatePreferences(sharedPreferenceManager, "token", token);
        SharedMethods.updatePreferences(sharedPreferenceManager, "ad_id", SharedVariables.advertising_id);
    }

    protected RechargeConnector loadConnector(String... params) {

        // productInfo is compared ignoring case. A value that is neither Recharge nor Wallet skips
        // both branches and returns the connector field, which is null unless an earlier run set
        // it.
        if (productInfo.equalsIgnoreCase("Recharge")) {
            // Types listed in bsnlTypesArr are sent as postpaid by forcing isPrepaid to "false";
            // this also changes the connectionType extra passed on later.
            if (Arrays.asList(SharedVariables.bsnlTypesArr).contains(type)) {
                isPrepaid = "false";
            }

            // letitgothrough is sent as text, so 1 becomes "1".
            connector = new RechargeConnector(this.operatorCode, this.number,
                    this.region_id, this.value, this.type, this.atype, this.pack_id, this.isPrepaid, this.coupon_code, "" + SharedVariables.letitgothrough, param_1, param_2, param_3, param_4);
            try {
                connector.getJSON(context);
            } catch (ClientProtocolException e) {
                errorCode = 1;
                return null;
            } catch (IOException e) {
                errorCode = 2;
                return null;
            } catch (JSONException e) {
                // A JSON failure is classified by the connector's own flags: if it already marked
                // an error or warning, code 6 shows the server's text; otherwise code 3 applies.
                if (connector.error || connector.warning) {
                    errorCode = 6;
                } else errorCode = 3;
                return null;
            }
        } else if (productInfo.equalsIgnoreCase("Wallet")) {
            connector = new RechargeConnector(this.amount);
            try {
                connector.setUrl(SharedVariables.url + "/appwalletoptions.json");
                connector.getJSON(context);
                Log.i(TAG, "connector: " + connector);
            } catch (ClientProtocolException e) {
                Log.i(TAG, "Error: " + e.toString());
                errorCode = 1;
                return null;
            } catch (IOException e) {
                Log.i(TAG, "Error: " + e.toString());
                errorCode = 2;
                return null;
            } catch (JSONException e) {
                Log.i(TAG, "Error: " + e.toString());
                if (connector.error || connector.warning) {
                    errorCode = 6;
                } else errorCode = 3;
                return null;
            } catch (Exception e) {
                Log.i(TAG, "Error: " + e.toString());
                return null;
            }
        }
        return connector;
    }

    protected void handleConnector(RechargeConnector connector) {

        // The argument is null when loadConnector failed or matched no product.
        if (connector == null) {

            showAlertDialog(errorCode);
        } else {

            try {
                // Reads the field rather than the parameter; on success loadConnector returns that
                // same field.
                if (this.connector != null) {
                    // A warning is shown while the shared flag is 0, and the flag is raised to 1.
                    // A later pass here with the flag still at 1 goes on to launching, whereas an
                    // error blocks launching every time.
                    if (this.connector.warning && (SharedVariables.letitgothrough == 0)) {
                        showAlertDialog(7);

                        SharedVariables.letitgothrough = 1;
                    } else if (this.connector.error) {
                        showAlertDialog(6);
                    } else if (productInfo.equalsIgnoreCase("Recharge")) {
                        Intent rechargeIntent = new Intent(context, RechargePaymentActivity.class);
                        rechargeIntent.putExtra("token", token);
                        rechargeIntent.putExtra("operator", operatorName);
                        rechargeIntent.putExtra("number", number);
                        rechargeIntent.putExtra("value", value);
                        rechargeIntent.putExtra("type", type);
                        rechargeIntent.putExtra("atype", atype);
                        rechargeIntent.putExtra("opcode", operatorCode);

                        rechargeIntent.putExtra("letitgothrough", SharedVariables.letitgothrough);


                        rechargeIntent.putExtra("connector", this.connector);
                        rechargeIntent.putExtra("pack_id", pack_id);

                        rechargeIntent.putExtra("region_id", region_id);

                        rechargeIntent.putExtra("connectionType", isPrepaid);

                        rechargeIntent.putExtra("param_1", param_1);
                        rechargeIntent.putExtra("param_2", param_2);
                        rechargeIntent.putExtra("param_3", param_3);
                        rechargeIntent.putExtra("param_4", param_4);

                        // Both callback URLs carry the auth token as a query parameter.
                        String surl = SharedVariables.url + "/recharge/recieve?auth_token=" + token;
                        String furl = SharedVariables.url + "/recharge/failure?auth_token=" + token;
                        rechargeIntent.putExtra("amount", this.connector.amount);
                        rechargeIntent.putExtra("productinfo", "Recharge");
                        rechargeIntent.putExtra("surl", surl);
                        rechargeIntent.putExtra("furl", furl);
                        rechargeIntent.putExtra("txnid", this.connector.tnxid);
                        rechargeIntent.putExtra("key", "YOUR_PAYU_MERCHANT_KEY");
                        // FLAG_ACTIVITY_NEW_TASK is needed because context is the application
                        // context, not an activity.
                        rechargeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(rechargeIntent);

                        // Cleared after launching so the next recharge starts with warnings
                        // checked again.
                        SharedVariables.letitgothrough = 0;

                        // When BBPS_TRANSACTION holds "true", it is replaced by this transaction's
                        // id.
                        if ("true".equalsIgnoreCase(SharedVariables.BBPS_TRANSACTION))
                            SharedVariables.BBPS_TRANSACTION = this.connector.tnxid;

                        // Once the payment screen is launched, the shared dialog is closed if it
                        // is still showing.
                        if (SharedVariables.alertDialog != null && SharedVariables.alertDialog.isShowing()) {
                            SharedVariables.alertDialog.dismiss();
                        }
                    } else if (productInfo.equalsIgnoreCase("Wallet")) {
                        String surl = SharedVariables.url + "/wallet/recieve?auth_token=" + token;
                        String furl = SharedVariables.url + "/wallet/failure?auth_token=" + token;

                        Intent rechargeIntent = new Intent(context, RechargePaymentActivity.class);
                        rechargeIntent.putExtra("token", token);
                        rechargeIntent.putExtra("connector", this.connector);
                        rechargeIntent.putExtra("add_recharge_points", true);
                        rechargeIntent.putExtra("surl", surl);
                        rechargeIntent.putExtra("furl", furl);
                        rechargeIntent.putExtra("txnid", this.connector.tnxid);
                        rechargeIntent.putExtra("key", "YOUR_PAYU_MERCHANT_KEY");
                        rechargeIntent.putExtra("productinfo", "Wallet");
                        // Unlike the recharge branch, the amount comes from the constructor
                        // argument, not from the connector.
                        rechargeIntent.putExtra("amount", amount);
                        rechargeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(rechargeIntent);

                        if (SharedVariables.alertDialog != null && SharedVariables.alertDialog.isShowing()) {
                            SharedVariables.alertDialog.dismiss();
                        }

                    }

                }
            } catch (Exception e) {
                // Any exception while building or starting the intent falls through to
                // SharedMethods.getFallbackUrl.
                SharedMethods.getFallbackUrl();
            }


        }

    }

    /**
     * Maps a code to a message and shows it in SharedVariables.recharge_error when that view
     * exists, otherwise as a long Toast. Codes 6 and 7 read the connector field, so they assume it
     * is non-null.
     */
    public void showAlertDialog(Integer num) {

        String message;
        switch (num) {
            case 1:
                message = "Server returned an Error. Try again Later.";
                break;

            case 2:
                message = "Server returned an Error. Try again Later.";
                break;
            case 3:
                message = "Unable to contact Rechargio. Please contact support@rechargio.example";
                break;
            case 4:
                message = "Unable to contact Rechargio. Please check your internet connection.";
                break;
            case 5:
                message = "No internet connection detected. To get the best plans, we need to contact Rechargio";
                break;
            case 6:
                // The server's error text is shown when it is non-empty; an empty string falls
                // back to "Error".
                if (!connector.errors.equals("")) {
                    message = connector.errors;
                } else message = "Error";
                break;
            case 7:
                // Showing a warning also raises the shared flag to 1, matching what
                // handleConnector does.
                SharedVariables.letitgothrough = 1;
                if (!connector.warnings.equals("")) {
                    message = connector.warnings;
                } else message = "Warnings occurred .Try again later";
                break;

            default:
                message = "Unknown error happened";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (num == 5) {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {

                }
            });
        } else if ((num == 6) && (!connector.errors.equals(""))) {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {

                }
            });
        } else if ((num == 7) && (!connector.warnings.equals(""))) {
            SharedVariables.letitgothrough = 1;
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.create();


        // Each branch above yields non-empty text, either a literal or checked server text, so a
        // message normally reaches the user.
        if (SharedMethods.isStringOk(message)) {

            if (SharedVariables.recharge_error != null) {
                SharedVariables.recharge_error.setText(message);
                SharedVariables.recharge_error.setVisibility(View.VISIBLE);
            } else Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            // The shared dialog is closed after the message is shown.
            if (SharedVariables.alertDialog != null && SharedVariables.alertDialog.isShowing()) {
                SharedVariables.alertDialog.dismiss();
            }
        }
    }

}
