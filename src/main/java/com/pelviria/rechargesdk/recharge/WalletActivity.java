/*
 * Shows the user's recharge-point balance, lets them confirm their account with an emailed code or
 * ask for the code again, and starts a top-up of the entered amount. onCreate builds the views,
 * then either shows a balance passed in through intent extras or fetches it with
 * loadRechargePoints. Every server call is a GET on one Volley queue, built from
 * SharedVariables.url plus the "token" preference, with views updated in its callbacks. For a
 * top-up, onClick checks the amount and starts RechargeConnectorTask. PaymentTask fills the shared
 * rechargeConnector and errorCode fields, then either opens RechargePaymentActivity or shows a
 * message through showAlertDialog.
 */
package com.pelviria.rechargesdk.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.RechargeConnector;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the add-amount button, the confirm button and the resend link, and tells
 * them apart by view id.
 */
public class WalletActivity extends AppCompatActivity implements View.OnClickListener{

    TextSwitcher rechargePointsSwitcher; // text switcher to view and change "my Recharge Points"
    EditText amountInput; // text to get amount for recharge points.
    EditText confirmationCodeInput;
    Button addAmountButton;
    Button confirmButton;
    TextView addAmountTextView;
    /**
     * The first bar stays until the balance is loaded and is then replaced by the switcher. The
     * second takes the confirm button's place while a confirmation request is running.
     */
    ProgressBar rechargePointsProgressBar,confirmProgressBar;;
    TextView expiryMessageView,expiryDateView;
    SharedPreferences preferences;
    /**
     * Read by the progress dialog's cancel listener, so it must point to the task that is running
     * for a cancel to reach it.
     */
    public PaymentTask paymentTask;
    Context context;
    TextView resendConfirmView;
    private Object adChoicesView;
    private LinearLayout adView;

    RequestQueue requestQueue;
    //Rechargeconnector Object
    RechargeConnector rechargeConnector;
    /**
     * Written by PaymentTask.loadRechargeOptions: 1 for a protocol error, 2 for an I/O error, 3
     * for unreadable JSON, and 6 when the connector flagged an error or a warning. handleResult
     * passes it to showAlertDialog when no connector came back.
     */
    int errorCode;
    RelativeLayout verifyAccountLayout;
    //info message
    TextView infoMessageView;
    String message = "";
    /**
     * Refreshed from the input on every click, and read later by PaymentTask, both for the
     * connector and for the "amount" extra.
     */
    String amount = "";
    private static final String TAG = "WalletActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedMethods.setStatusBarColor(this,false);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_actionbar_bg));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.wallet_screen);

       SharedMethods.setPlanhoundActionBar(getSupportActionBar(),this,true,"Recharge Points");

        verifyAccountLayout = (RelativeLayout) findViewById(R.id.verify_account_layout);
        addAmountButton = (Button) findViewById(R.id.add_amount_to_wallet_button);
        SharedMethods.applyFontFaceForId(addAmountButton,this,false);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        SharedMethods.applyFontFaceForId(confirmButton,this,false);
        amountInput = (EditText) findViewById(R.id.amount_to_add_to_wallet);
        SharedMethods.applyFontFaceForId(amountInput,this,false);
        confirmationCodeInput = (EditText) findViewById(R.id.confirmation_code);
        SharedMethods.applyFontFaceForId(confirmationCodeInput,this,false);

        rechargePointsSwitcher = (TextSwitcher) findViewById(R.id.available_recharge_points);
        expiryDateView = (TextView) findViewById(R.id.expiry_date);
        expiryMessageView = (TextView) findViewById(R.id.expiry_message);
        infoMessageView = (TextView) findViewById(R.id.info_message);
        SharedMethods.applyFontFaceForId(infoMessageView,this,false);
        resendConfirmView = (TextView) findViewById(R.id.resend_confirm_email_btn);
        SharedMethods.applyFontFaceForId(resendConfirmView,this,false);
        resendConfirmView.setOnClickListener(this);
        addAmountTextView = (TextView) findViewById(R.id.add_amount_text);
        SharedMethods.applyFontFaceForId(addAmountTextView,this,false);
        rechargePointsProgressBar = (ProgressBar) findViewById(R.id.recharge_points_progress_bar);
        confirmProgressBar = (ProgressBar) findViewById(R.id.confirm_account_progress_bar);

        addAmountButton.setOnClickListener(this);

        // Kept because the anonymous factory and Volley callbacks need a Context and cannot use
        // this to reach the activity.
        context = this;
        // The "token" key read from these preferences gates every server call; an empty token
        // means no request is sent.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A single queue serves all requests of this screen and is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        // The switcher plays these slides on every setText, so each balance change animates.
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);


        // The switcher calls this factory for each of the two TextViews it alternates between, so
        // both get the same font, colour and size.
        rechargePointsSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView txt =  new TextView(context);
                SharedMethods.applyFontFaceForId(txt,context,true);
                txt.setTextColor(getResources().getColor(R.color.planhound_radio_btn_color));
                txt.setTextSize(30);

                return txt;
            }
        });

        rechargePointsSwitcher.setInAnimation(in);
        rechargePointsSwitcher.setOutAnimation(out);

        confirmButton.setOnClickListener(this);

        // recieve incoming intent if any... this intent will tell the status of adding money to account and updated account balance.
        Intent i = getIntent(); // get intent
         // The server balance is skipped only when both the status and current-balance extras are
         // present. Without them, or after a failed top-up, the balance is fetched instead.
         if(i != null && i.hasExtra("add_balance_status") && i.hasExtra("current_balance")) {
             String message ="";
             if(i.getBooleanExtra("add_balance_status", false)){ // see if balance is successfully added to account.
                 message =i.getStringExtra("amount")+" recharge points has been added to your account.";
                 rechargePointsProgressBar.setVisibility(View.GONE);
                 rechargePointsSwitcher.setVisibility(View.VISIBLE);
                 // Setting the old balance first and then the current one makes the switcher slide
                 // the old figure out and the new one in.
                 rechargePointsSwitcher.setText("₹" + i.getStringExtra("old_balance"));
                 rechargePointsSwitcher.setText("₹" + i.getStringExtra("current_balance"));
             }

             else {

                 message ="Failed to add recharge points.";
                 loadRechargePoints(); // Fetch current recharge points to display
             }
             set_info_message(message);

         }
        else{
             loadRechargePoints(); // Fetch current recharge points to display
         }
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still queued are not sent after
        // the screen is destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Shared by every flow, so the latest message replaces any earlier one in the same view.
     */
    public void set_info_message(String msg){
        infoMessageView.setVisibility(View.VISIBLE);
        infoMessageView.setText(msg);
    }

    // Click listener for the add amount, confirm and resend buttons.
    @Override
    public void onClick(View v) {
        // Read for every clicked view, not only the add button, so amount always holds the current
        // input.
        amount = amountInput.getText().toString();
        int id = v.getId();
        if(id == R.id.add_amount_to_wallet_button){
            // Empty input and input that fails to parse both get the same toast. For example,
            // "abc" becomes 0 and "0.5" is below 1, so neither starts a task, while "1" or "250"
            // does.
            if(amount.equals(""))
                Toast.makeText(this,"Please enter a value greater than or equal to ₹1 ",Toast.LENGTH_LONG).show();
            else {
                double amountValue;
                try {
                    amountValue = Double.parseDouble(amount);
                } catch (NumberFormatException e) {
                    amountValue = 0;
                }
                // validate amount value.
                if (amountValue < 1)
                    Toast.makeText(this,"Please enter a value greater than or equal to ₹1 ",Toast.LENGTH_LONG).show();
                else {
                    // These static values are set before the task starts.
                    SharedVariables.payu_product_info = "WALLET";
                    SharedVariables.appcontext = getApplicationContext();
                    // The raw text is passed on, not the parsed double, so "01.50" is sent as
                    // typed.
                    RechargeConnectorTask rechargeConnectorTask = new RechargeConnectorTask( "Wallet", context, preferences.getString("token", ""), amount);
                    rechargeConnectorTask.execute();
                }
            }
        }
        else if(id == R.id.confirm_btn){
            verifyUserAccount(); // verify user account function calls confirmation code api.
        }
        else if(id == R.id.resend_confirm_email_btn){
            resendConfirmCode(); // resend the confirmation code.
        }
    }

    // verify user account using confirmation code.
    public void verifyUserAccount(){
        // A request goes out only when both the token and the code are non-empty; otherwise the
        // click does nothing. Only the code is URL-encoded; the token is added as it is.
        String token= preferences.getString("token","");
        String confirmationCode = confirmationCodeInput.getText().toString(); // get confirmation code from edit text.
        if(!token.equalsIgnoreCase("") && !confirmationCode.equalsIgnoreCase("")) {
            String url = SharedVariables.url + "/wallet/confirm_account.json?auth_token=" + token +
                    "&confirmation_code=" + Uri.encode(confirmationCode);



            // The button is hidden until one of the callbacks restores it, so it cannot be pressed
            // again while the request is pending.
            confirmProgressBar.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The body must hold a boolean "errorflag" and a string "message". A
                        // missing key throws JSONException, and the catch only restores the
                        // button. When errorflag is true the message is not shown and the verify
                        // layout stays visible.
                        boolean errorFlag = jsonObject.getBoolean("errorflag");
                        String message = jsonObject.getString("message");
                        if (!errorFlag) {

                            verifyAccountLayout.setVisibility(View.GONE);
                            set_info_message(message);
                        }
                        else {
                            verifyAccountLayout.setVisibility(View.VISIBLE);
                        }
                        confirmProgressBar.setVisibility(View.INVISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        confirmProgressBar.setVisibility(View.INVISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    confirmProgressBar.setVisibility(View.INVISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Unable to confirm your account. Please try again.", Toast.LENGTH_LONG).show();
                }
            });
            requestQueue.add(stringRequest); //process request.
        }
    }

    // resend the confirmation code
    public void resendConfirmCode(){
        // The link is hidden before the token check, so with an empty token no request is sent and
        // the link stays hidden.
        String token= preferences.getString("token","");
        String url= SharedVariables.url+"/wallet/resend_confirmation.json?auth_token="+token;
        resendConfirmView.setVisibility(View.GONE);
        if(!token.equalsIgnoreCase("")){

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        // Any successful response, whatever its body, counts as a sent code and
                        // brings the link back.
                        resendConfirmView.setVisibility(View.VISIBLE);
                        set_info_message("Please check your inbox for confimation code");

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    resendConfirmView.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Unable to resend the confirmation code. Please try again.", Toast.LENGTH_LONG).show();
                }
            });
            requestQueue.add(stringRequest); //process request.
        }
    }

    public void loadRechargePoints(){
        // With an empty token nothing is requested, and the progress bar stays in place of the
        // balance.
        String token = preferences.getString("token","");
        if(!token.equalsIgnoreCase("")) {
            String url =  SharedVariables.url + "/wallet.json?auth_token=" + token;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String balance = jsonObject.getString("balance");
                        // An unverified account gets the verify layout and a prompt, but its
                        // balance is still shown below.
                        boolean verified = jsonObject.getBoolean("verified");
                        if(!verified){ // verification is false show verify account layout.
                            verifyAccountLayout.setVisibility(View.VISIBLE);
                            set_info_message("please Confirm your account\nConfirmation Code is sent to your Email. ");
                        }
                        else {
                            verifyAccountLayout.setVisibility(View.GONE);
                        }

                        rechargePointsSwitcher.setText("₹" + balance);
                        rechargePointsProgressBar.setVisibility(View.GONE);
                        rechargePointsSwitcher.setVisibility(View.VISIBLE);

                        // check if there is expiry date.
                        if(Double.parseDouble(balance) > 0.0){
                            String expiryDate = jsonObject.getString("expiry_date");
                            String expiryMessage = jsonObject.getString("expiry_message");
                            expiryDateView.setVisibility(View.VISIBLE);
                            expiryDateView.setText("Expiry Date : "+expiryDate);
                            expiryMessageView.setVisibility(View.VISIBLE);
                            expiryMessageView.setText(expiryMessage);

                        }
                    } catch (JSONException e) {
                        // On a JSON failure the bar is hidden but the switcher stays hidden, so
                        // only the info message shows.
                        e.printStackTrace();
                        rechargePointsProgressBar.setVisibility(View.GONE);
                        set_info_message("Unable to load recharge points. Please try again later.");
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    rechargePointsProgressBar.setVisibility(View.GONE);
                    set_info_message("Unable to load recharge points. Please try again later.");
                }
            });

            requestQueue.add(stringRequest);
        }

    }

    // Fetches the wallet payment options and opens the payment screen.
    class PaymentTask extends AsyncTask<String,String,RechargeConnector> implements Serializable {
        ProgressDialog progressDialog;
        WalletActivity activity;

        @Override
        protected RechargeConnector doInBackground(String... params) {

            return loadRechargeOptions(params);
        }

        @Override
        protected void onPostExecute(RechargeConnector rechargeConnector) {

            handleResult(rechargeConnector);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancellable and cancels activity.paymentTask. A cancelled AsyncTask
            // skips onPostExecute, so handleResult then neither shows an alert nor opens payment.
            progressDialog = ProgressDialog.show(activity.context,"Processing your Request","Transmitting your information to our server ",true,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.paymentTask.cancel(true);
                        }
                    });
            progressDialog.setCanceledOnTouchOutside(true);
        }

        protected void handleResult(RechargeConnector connector){
            progressDialog.dismiss();
            // A null connector means loadRechargeOptions caught an exception and set errorCode. A
            // connector that loaded but carries its error flag gets code 6, whose text comes from
            // the connector.
            if(connector == null){
                activity.showAlertDialog(activity.errorCode);
            }
            else if(activity.rechargeConnector.error){
                activity.showAlertDialog(6);
            }
            else
            {
                // static values for all payments to this app
                String surl = SharedVariables.url+"/wallet/recieve?auth_token="+
                        activity.preferences.getString("token","");
                String furl = SharedVariables.url+"/wallet/failure?auth_token="+
                        activity.preferences.getString("token","");

                Intent intent = new Intent(activity.context, RechargePaymentActivity.class);
                intent.putExtra("connector", activity.rechargeConnector);
                intent.putExtra("add_recharge_points", true);
                intent.putExtra("surl", surl);
                intent.putExtra("furl", furl);
                intent.putExtra("txnid",activity.rechargeConnector.tnxid);
                intent.putExtra("key", "YOUR_PAYMENT_MERCHANT_KEY");
                intent.putExtra("productinfo", "Wallet");
                intent.putExtra("amount", activity.amount);
                // The wallet screen finishes after starting the payment screen. The custom
                // transition is applied after startActivity so that it covers this switch.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_bottom,R.anim.slide_out_top);
            }
        }

        /**
         * The activity's connector is replaced before the request, so showAlertDialog can read its
         * error fields even after an exception. The local reference is assigned only after getJSON
         * returns, so any caught exception returns null.
         */
        protected RechargeConnector loadRechargeOptions(String... params){
            RechargeConnector rechargeConnector = null;
            activity.rechargeConnector = new RechargeConnector(activity.amount);
            try {
                activity.rechargeConnector.setUrl(SharedVariables.url + "/appwalletoptions.json");
                activity.rechargeConnector.getJSON(activity.context);
                rechargeConnector =  activity.rechargeConnector;
            } catch (ClientProtocolException e) {
                activity.errorCode = 1;
                return rechargeConnector;
            } catch (IOException e) {
                activity.errorCode = 2;
                return rechargeConnector;
            } catch (JSONException e) {

                // A JSON failure on a connector that already flagged an error or a warning is
                // reported as code 6, so that its own text is shown; otherwise it is code 3.
                if(activity.rechargeConnector.error || activity.rechargeConnector.warning)
                {activity.errorCode = 6; return rechargeConnector;}
                activity.errorCode = 3;
                return rechargeConnector;
            }
            return rechargeConnector;
        }
    }

    // Shows alert on failure with message.
    public void showAlertDialog(Integer code){

        // Codes 1 and 2 share a text. Code 6 tries the connector's errormessage, then errors, then
        // warnings, then "Error". For example, a blank errormessage and errors "Invalid amount"
        // show "Invalid amount". Any other code uses only errormessage or "Error".
        String errormessage = "";
        switch(code){
            case 1: errormessage =  "Server returned an Error. Try again Later.";break;
            case 2: errormessage =  "Server returned an Error. Try again Later.";break;
            case 3: errormessage =  "Unable to contact TopupPoint, check your internet connection.";break;
            case 4: errormessage =  "Unable to contact TopupPoint. Please check your internet connection.";break;
            case 5: errormessage =  "No internet connection detected. To get the best plans, we need to contact TopupPoint";break;
            case 6: if(SharedMethods.isStringOk(rechargeConnector.errormessage))
                errormessage = rechargeConnector.errormessage;
                else if(!(rechargeConnector.errors.equals("")))
                    errormessage = rechargeConnector.errors;
                else if(!(rechargeConnector.warnings.equals("")))
                    errormessage = rechargeConnector.warnings;
                else
                    errormessage = "Error";
                break;
            default: if(SharedMethods.isStringOk(rechargeConnector.errormessage))
                errormessage = rechargeConnector.errormessage;
                else
                    errormessage = "Error";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errormessage);
        // Because the dialog is not cancellable, the Ok button is the only way to close it.
        builder.setCancelable(false);

        if(code == 5)
        {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
        else
        {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    // menu functions.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem chat = menu.findItem(R.id.main_chat);
        // The chat item from the shared menu is hidden on this screen.
        chat.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate simply closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // Sharing works only for a logged-in user. After the share chooser is launched, the
        // "share_card_declined" flag is saved as true.
        if (itemId == R.id.main_share && !SharedMethods.notloggedIn(this)) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.rechargeapp&hl=en");
            share.setType("text/plain");
            startActivity(share);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("share_card_declined",true);
            editor.commit();
        }
        return super.onOptionsItemSelected(item);
    }
}
