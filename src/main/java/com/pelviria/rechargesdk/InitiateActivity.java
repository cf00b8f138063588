/*
 * Receives recharge details as intent extras, asks the server to set up the recharge on a
 * background thread, and on success hands everything on to RechargePaymentActivity. onCreate
 * copies each extra into a string field, keeping "" for absent ones, and stores the token in
 * default shared preferences. onStart then runs PaymentTask, whose requestRecharge builds a
 * RechargeConnector from those fields and calls getJSON off the main thread. showResult runs on
 * the main thread and either logs a warning, shows an error toast, or finishes this screen and
 * starts the payment screen.
 */
package com.pelviria.rechargesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class InitiateActivity extends AppCompatActivity {
    private static final String TAG = "InitiateActivity";

    /**
     * These fields default to empty strings, so a missing extra reaches the connector and the
     * payment intent as "" rather than null.
     */
    String token = "";
    String type = "";
    String number = "";
    String operator = "";
    String opcode = "";
    String regionId = "";
    String value = "";
    String connectionType = "";
    String atype = "";
    String packId = "";
    private Bundle bundle;
    private PaymentTask paymentTask;

    private Intent extras;
    private SharedPreferences _prefs;

    Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiate);

        context = this;

        _prefs = PreferenceManager.getDefaultSharedPreferences(context);

        bundle= this.getIntent().getExtras();

        extras = this.getIntent();

        // The activity may be started without extras, and an extra may be null.
        if (bundle != null) for (String key: bundle.keySet())
        {
            Object value = bundle.get(key);
            // values are not logged, the bundle carries the auth token
            Log.d(TAG, String.format("%s (%s)", key,
                    value == null ? "null" : value.getClass().getName()));
        }


        if (extras!=null) {
            Log.i(TAG, "Extras: " + extras.toString());

            if (extras.hasExtra("token")) {
                this.token = extras.getStringExtra("token");
                // The token is also written to preferences under "token", so it outlasts this
                // activity.
                SharedMethods.updatePreferences(_prefs, "token", this.token);
            }

            if (extras.hasExtra("type")) {
                this.type = extras.getStringExtra("type");
            }

            if (extras.hasExtra("number")) {
                this.number = extras.getStringExtra("number");
            }

            if (extras.hasExtra("operator")) {
                this.operator = extras.getStringExtra("operator");
            }

            if (extras.hasExtra("opcode")) {
                this.opcode = extras.getStringExtra("opcode");
            }

            if (extras.hasExtra("region_id")) {
                this.regionId = extras.getStringExtra("region_id");
            }

            if (extras.hasExtra("value")) {
                this.value = extras.getStringExtra("value");
            }

            if (extras.hasExtra("conn_type")) {
                this.connectionType = extras.getStringExtra("conn_type");
            }

            if (extras.hasExtra("atype")) {
                this.atype = extras.getStringExtra("atype");
            }

            if (extras.hasExtra("pack_id")) {
                this.packId = extras.getStringExtra("pack_id");
            }

        }
    }


    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onstart");
        // onStart runs every time the activity becomes visible, so a new request is only sent
        // when none is running: the first time, or again after one that ended here.
        if (paymentTask == null || paymentTask.getStatus() == AsyncTask.Status.FINISHED) {
            paymentTask = new PaymentTask();
            // The empty String[] becomes the varargs array itself, so the (String[]) cast in
            // doInBackground succeeds.
            paymentTask.execute(new String[0]);
        }
    }

    /**
     * As an inner class it reads the activity's fields and context directly, so it holds a
     * reference to the activity while it runs.
     */
    class PaymentTask extends AsyncTask implements Serializable {

        RechargeConnector connector;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestRecharge((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((RechargeConnector) result);
        }

        protected void showResult(RechargeConnector result) {

            Log.i("RechargeFragment", "onPostExecute");

            if (result != null) {
                // The bare name connector used further down refers to this field.
                this.connector = result;

                try {

                    if (this.connector != null) {

                        // A warning only logs and an error only shows the server's message; in
                        // both cases the screen stays open and no payment starts.
                        if (this.connector.warning) {
                            Log.i("RechargeFragment", "WARNING");
                        } else if (this.connector.error) {
                            Toast.makeText(context, this.connector.errormessage, Toast.LENGTH_LONG).show();

                        } else {
                            Intent i = new Intent(context, RechargePaymentActivity.class);

                        i.putExtra("token", token);
                        i.putExtra("operator", operator);
                        i.putExtra("number", number);
                        i.putExtra("value", value);
                        i.putExtra("type", type);
                        i.putExtra("atype", atype);
                        i.putExtra("opcode", opcode);
                        i.putExtra("letitgothrough", 1);

                        i.putExtra("connector", connector);
                        i.putExtra("pack_id", packId);
                        i.putExtra("region_id", regionId);
                        i.putExtra("connectionType", connectionType);
                        i.putExtra("param_1", "");
                        i.putExtra("param_2", "");
                        i.putExtra("param_3", "");
                        i.putExtra("param_4", "");


                        // The success and failure return addresses are built from the shared base
                        // url, and each carries the auth token as a query parameter.
                        String surl = SharedVariables.url + "/recharge/recieve?auth_token=" + token;
                        String furl = SharedVariables.url + "/recharge/failure?auth_token=" + token;

                        i.putExtra("amount", connector.amount);
                        i.putExtra("productinfo", "Recharge");
                        i.putExtra("surl", surl);
                        i.putExtra("furl", furl);
                        i.putExtra("txnid", connector.tnxid);
                        i.putExtra("key", "PAYU_MERCHANT_KEY");

                        // finish only marks the activity to close, so calling startActivity on it
                        // afterwards still works. The transition is set again after startActivity
                        // so that it applies to the new screen's entry.
                        InitiateActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        InitiateActivity.this.finish();
                        startActivity(i);
                        InitiateActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }

                    }
                } catch (Exception e) {

                }
            } else {
                // A null result means requestRecharge caught a protocol, IO or JSON failure.
                Toast.makeText(context, "Recharge request failed", Toast.LENGTH_LONG).show();
            }
        }


        protected RechargeConnector requestRecharge(String... params) {

            Log.i(TAG, "operatorName: " + operator);
            Log.i(TAG, "number: " + number);
            Log.i(TAG, "value: " + value);
            Log.i(TAG, "type: " + type);
            Log.i(TAG, "atype: " + atype);
            Log.i(TAG, "operatorCode: " + opcode);
            Log.i(TAG, "region_id: " + regionId);
            Log.i(TAG, "isPrepaid: " + connectionType);
            // The trailing arguments are fixed, so only the fields read from the extras vary
            // between requests.
            this.connector = new RechargeConnector(opcode, number, regionId, value, type, atype, packId,
                    connectionType, null, "1", "", "", "", "");

            // This local stays null, so any network or JSON failure returns null. showResult then
            // shows an error.
            RechargeConnector connector = null;

            try {
                // getJSON can throw ClientProtocolException and IOException, so it runs here on
                // the background thread rather than in showResult.
                this.connector.getJSON(context);

            } catch (ClientProtocolException e) {
                return connector;
            } catch (IOException e) {
                return connector;
            } catch (JSONException e) {
                return connector;
            }

            // On success the same field object is returned, so showResult sees whatever state
            // getJSON filled in, such as warning, error, amount and tnxid.
            return this.connector;
        }

    }

}
