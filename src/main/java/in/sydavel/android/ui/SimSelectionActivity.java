package in.sydavel.android.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;

/**
 * Lets the user pick SIM slot 0 or 1. For "action_call" it dials the access code on that slot; for
 * "activity_result" or "change_sim_and_call" it returns the chosen slot to the caller.
 */
public class SimSelectionActivity extends BaseActivity{

	private static final String LOG_TAG = "SimSelectionActivity";
	private static final boolean DEBUG = false;
	
    String action;
    String accessCodeNumber;
    String accessInfoId;
    
    CompatTelephonyManager telephonyManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_sim_selection);
    	
    	action = getIntent().getStringExtra("action");
    	
    	// The "action" extra is required, because a missing one throws here. Any action other than
    	// the two named ones reads both extras. For example, "change_sim_and_call" needs both.
    	if(action.equals("action_call")) {
    		
    		((TextView) findViewById(R.id.title)).setText(R.string.call_with);
    		
    		// activity is called to make calls
    		// so there is no need to get access info id
    		accessCodeNumber = getIntent().getStringExtra("in.sydavel.android.extras.accessCodeNumber1");
    		
    	}
    	else if(action.equals("activity_result")) {
    		
    		((TextView) findViewById(R.id.title)).setText(R.string.change_sim);
    		
    		// activity is called to change sim
    		// so there is no need to get access code number
    		accessInfoId = getIntent().getStringExtra("in.sydavel.android.extras.accessInfoId");
    		
    	}
    	else {
    		((TextView) findViewById(R.id.title)).setText(R.string.call_with);
    		accessCodeNumber = getIntent().getStringExtra("in.sydavel.android.extras.accessCodeNumber1");
    		accessInfoId = getIntent().getStringExtra("in.sydavel.android.extras.accessInfoId");
    	}
    	
    	telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(MyApplication.getAppContext());
    	
    	findViewById(R.id.simIconOne).getBackground()
				.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
    	findViewById(R.id.simIconTwo).getBackground()
	    		.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
    	
    	findViewById(R.id.simOne).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(action.equals("action_call")) {
					// user wants to make a call
					try {
						Intent intent = telephonyManager.getDialIntent(0);
						// '#' is percent-encoded so the URI parser does not treat it as a fragment
						// start. For example, "*123#" becomes "tel:*123%23". A null number or a
						// failed dial is logged and shown to the user, and the activity still finishes.
						intent.setData(Uri.parse("tel:" + accessCodeNumber.replaceAll("#", Uri.encode("#"))));
						startActivity(intent);
					}
					catch (Exception e) {
						Log.e(LOG_TAG, "Unable to place the call on SIM 1", e);
						Toast.makeText(SimSelectionActivity.this, "Unable to place the call", Toast.LENGTH_LONG).show();
					}
				}
				else if(action.equals("activity_result") || action.equals("change_sim_and_call")) {
					// user wants to change sim before making a call
					Intent intent = new Intent();
					intent.putExtra("in.sydavel.android.extras.accessInfoId", accessInfoId);
					// Only "change_sim_and_call" sends the number back, so the caller can dial
					// right after switching.
					if(action.equals("change_sim_and_call")) {
						intent.putExtra("in.sydavel.android.extras.accessCodeNumber1", accessCodeNumber);
					}
					// The slot index travels as the string "0", matching getDialIntent(0) above.
					// Result code 1 is not RESULT_OK (-1), so callers must test for 1.
					intent.putExtra("in.sydavel.extras.simSelected", "0");
					setResult(1, intent);
				}
				
				// This runs for every action, including unknown ones, which finish with no result
				// set.
				finish();
			}
    		
    	});
    	findViewById(R.id.simTwo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(action.equals("action_call")) {
					// user wants to make a call
					try {
						Intent intent = telephonyManager.getDialIntent(1);
						intent.setData(Uri.parse("tel:" + accessCodeNumber.replaceAll("#", Uri.encode("#"))));
						startActivity(intent);
					}
					catch (Exception e) {
						Log.e(LOG_TAG, "Unable to place the call on SIM 2", e);
						Toast.makeText(SimSelectionActivity.this, "Unable to place the call", Toast.LENGTH_LONG).show();
					}
				}
				else if(action.equals("activity_result") || action.equals("change_sim_and_call")) {
					// user wants to change sim before making a call
					Intent intent = new Intent();
					intent.putExtra("in.sydavel.android.extras.accessInfoId", accessInfoId);
					if(action.equals("change_sim_and_call")) {
						intent.putExtra("in.sydavel.android.extras.accessCodeNumber1", accessCodeNumber);
					}
					// The slot index is "1" here, matching getDialIntent(1).
					intent.putExtra("in.sydavel.extras.simSelected", "1");
					setResult(1, intent);
				}
				
				finish();
			}
    		
    	});
    }
}
