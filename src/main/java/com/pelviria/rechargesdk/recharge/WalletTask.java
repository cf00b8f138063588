/*
 * Runs a WalletPayer send on a worker thread. On the UI thread it dismisses the progress dialog
 * and builds a StatusObject from the payer's order and status fields. The success field carries
 * the outcome from sendPayment to showStatus.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.network.WalletPayer;

/**
 * Sends a wallet payment in the background and opens the status screen when the send reports
 * no error.
 */
public class WalletTask extends AsyncTask<String,String,WalletPayer> {

    Context context;
    boolean success;
    ProgressDialog progressDialog;
    String extra = "";
    private static final String TAG = "WalletTask";

    /**
     * extra stays an empty string unless the given value passes isStringOk.
     */
    public WalletTask(Context context, String extra){
        this.context = context;
        if(SharedMethods.isStringOk(extra))
            this.extra = extra;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Processing your Request");
        progressDialog.setMessage("Transmitting your information to TopupPoint");
        progressDialog.show();
        progressDialog.setCancelable(true);
    }

    /**
     * Requires at least three strings from execute, passed to getJSON in order. If the device-id
     * lookup throws, the ids that have not been set yet stay empty.
     */
    protected WalletPayer sendPayment(String... params){
        WalletPayer walletpayer = new WalletPayer();
        String androidid = ""; String deviceid = "";
        try{androidid = SharedMethods.getAndroidID(context); deviceid = SharedMethods.getDeviceID(context);}
        catch(Exception e){Log.i(TAG, "device Error: " + e.toString());}

        // getJSON returning true means failure, so its result is inverted.
        success = !walletpayer.getJSON(params[0],params[1],params[2],androidid,deviceid,extra);
        return walletpayer;
    }

    protected void showStatus(WalletPayer walletpayer){

        try {
            progressDialog.dismiss();
            // The status screen opens only when getJSON reported no error. Any exception here is
            // swallowed, so no screen appears then.
            if(success) {
                StatusObject statusobject = new StatusObject(walletpayer.orderid,walletpayer.opname,walletpayer.number,
                        walletpayer.amount,walletpayer.statusmessage,walletpayer.statuscode,walletpayer.statusdesc);
                Intent statusIntent = new Intent(context,StatusActivity.class);
                statusIntent.putExtra("status",statusobject);
                context.startActivity(statusIntent);
            }
        }
        catch(Exception e){}

    }

    @Override
    protected WalletPayer doInBackground(String... params) {
        return sendPayment(params);
    }

    @Override
    protected void onPostExecute(WalletPayer walletpayer) {
        showStatus(walletpayer);
    }
}
