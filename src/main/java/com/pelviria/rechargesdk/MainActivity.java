/*
 * Provides a form that collects recharge parameters from text fields and starts a
 * RechargeConnectorTask with them when the recharge button is tapped. onCreate looks up every
 * field and registers this activity as the button's click listener. onClick forwards to
 * initiate_recharge, which reads the texts at click time and runs the task.
 */
package com.pelviria.rechargesdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelviria.rechargesdk.recharge.RechargeConnectorTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    Context context;

    private EditText token;
    private EditText type;
    private EditText number;
    private EditText operator_name;
    private EditText operator_id;
    private EditText region_id;
    private EditText amount;
    private EditText conn_type;
    private EditText atype;
    private EditText pack_id;
    private Button button_recharge;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_main);

        token = (EditText) findViewById(R.id.token);
        type = (EditText) findViewById(R.id.type);
        number = (EditText) findViewById(R.id.number);
        operator_name = (EditText) findViewById(R.id.operator_name);
        operator_id = (EditText) findViewById(R.id.operator_id);
        region_id = (EditText) findViewById(R.id.region_id);
        amount = (EditText) findViewById(R.id.amount);
        conn_type = (EditText) findViewById(R.id.conn_type);
        atype = (EditText) findViewById(R.id.atype);
        pack_id = (EditText) findViewById(R.id.pack_id);
        button_recharge = (Button) findViewById(R.id.button_recharge) ;

        button_recharge.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only the recharge button is registered with this listener, so other ids fall through
        // without action.
        switch (v.getId()) {

            case R.id.button_recharge:
                Log.i(TAG, "button_recharge");
                initiate_recharge();
                break;
        }
    }

    private void initiate_recharge() {
        // getText().toString() turns an empty field into an empty string, which is passed on as it
        // is.
        String token_ = token.getText().toString();
        String type_ = type.getText().toString();
        String number_ = number.getText().toString();
        String operator_name_ = operator_name.getText().toString();
        String operator_id_ = operator_id.getText().toString();
        String region_id_ = region_id.getText().toString();
        String amount_ = amount.getText().toString();
        String conn_type_ = conn_type.getText().toString();
        String atype_ = atype.getText().toString();
        String pack_id_ = pack_id.getText().toString();

        try {

            // The application context is stored in SharedVariables before the task is created and
            // run.
            SharedVariables.appcontext = this.getApplicationContext();

            String serverType = "Recharge";


            // Values are passed by position, with operator name and id ahead of number, unlike the
            // order in which the fields are declared, so the argument order must match
            // RechargeConnectorTask's constructor.
            RechargeConnectorTask recharge = new RechargeConnectorTask(serverType, context, token_, operator_name_,
                    operator_id_, number_,
                    region_id_, amount_, type_,
                    atype_,pack_id_,
                    conn_type_,  "",
                    SharedVariables.letitgothrough, null, null, null, null);




            // Any exception thrown while building or starting the task is swallowed, so a failure
            // leaves the form unchanged and shows no message.
            recharge.execute(new String[0]);

        } catch (Exception e) {

        }
        }
    }
