/*
 * Drives card checkout: the payer either types a new card or picks a stored one, and after an
 * optional phone OTP check the filled PaymentParams are handed to PaymentsActivity. onCreate reads
 * the payment params, PayU config and RechargeConnector from the intent, then starts an async PayU
 * request whose callback fills the stored-card list. The savedCardPayment flag, mPaymentParams and
 * payuConfig are shared state. Typing a card number clears the flag, and typing a stored card's
 * CVV sets it and copies that card into the params, so the pay button knows which path to take.
 * Deleting a card chains a delete call with a stored-card reload, and the two OTP tasks unlock the
 * payment views.
 */
package com.pelviria.rechargesdk.payuui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviria.rechargesdk.InfoActivity;
import com.pelviria.rechargesdk.R;
import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.network.RechargeConnector;
import com.pelviria.rechargesdk.recharge.PaymentsActivity;
import com.pelviria.rechargesdk.recharge.RechargePaymentActivity;
import com.payu.india.Interfaces.DeleteCardApiListener;
import com.payu.india.Interfaces.GetStoredCardApiListener;
import com.payu.india.Interfaces.PaymentRelatedDetailsListener;
import com.payu.india.Model.MerchantWebService;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuResponse;
import com.payu.india.Model.PostData;
import com.payu.india.Model.StoredCard;
import com.payu.india.Payu.Payu;
import com.payu.india.Payu.PayuUtils;
import com.payu.india.PostParams.MerchantWebServicePostParams;
import com.payu.india.PostParams.PaymentPostParams;
import com.payu.india.Tasks.DeleteCardTask;
import com.payu.india.Tasks.GetPaymentRelatedDetailsTask;
import com.payu.india.Tasks.GetStoredCardTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks and for three PayU callbacks (delete card, get stored cards, payment
 * details). Each callback reuses the one payuConfig and rewrites its data before a task runs.
 */
public class PayUCreditDebitCardActivity extends AppCompatActivity implements View.OnClickListener, DeleteCardApiListener, GetStoredCardApiListener, PaymentRelatedDetailsListener {
	private EditText cardNameEditText, cardNumberEditText, cardCvvEditText, cardExpiryMonthEditText;
	private CheckBox saveCardCheckBox;
	private Bundle bundle;
	private Button payNowButton;
	private PaymentParams mPaymentParams;
	private PayuConfig payuConfig;
	private PayuUtils payuUtils;
	private PostData postData;
	private static final String TAG = "PayUCCDCCardActivity";
	private ListView storedCardListView;
	private PayUStoredCardsAdapter payUStoredCardsAdapter;
	private ArrayList<StoredCard> storedCardList;
	private PayuResponse mPayuResponse;
	/**
	 * True once a stored card's CVV has been typed, and false again as soon as the new-card number
	 * changes. onClick reads it to choose between the new-card fields and the stored card already
	 * copied into mPaymentParams.
	 */
	private boolean savedCardPayment = false;
	/**
	 * Last new-card values copied from the form on a pay click, kept so the values sent match what
	 * was read.
	 */
	private String cardNumber, cardName, expiryMonth, expiryYear, cvv;
	
	/**
	 * Holds the card views; it is hidden together with the T&C row and pay button while OTP
	 * verification is pending.
	 */
	private LinearLayout cardsContainer;
	private LinearLayout otp_container;
	private LinearLayout otp_initiate_container;
	private LinearLayout otp_confirm_container;
	private LinearLayout add_card_layout;
	private EditText otp_phone_number;
	private EditText otp_code;
	private Button otp_initiate_button;
	private Button otp_confirm_button;
	
	private InputMethodManager imm;
	private SharedPreferences _prefs;
	/**
	 * Supplies the hashes for the PayU web-service calls and the OTP flags read by
	 * setOTPContainer.
	 */
	private RechargeConnector connector;
	
	private Toolbar toolbar;
	
	private CheckBox tnc_checkbox;
	private LinearLayout tnc_container;
	private TextView tnc_label;
	private TextView tnc_link;
	
	private TextView card_title1, card_title2, card_title3, card_toggle, add_card;
	
	/**
	 * Builds the screen and starts the stored-card fetch. The intent must carry payment_params and
	 * connector, because both are dereferenced with no null check. A missing payuConfig is
	 * replaced by a default one. The summary texts are read from static views on
	 * RechargePaymentActivity, so that activity must have set them first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		
		SharedMethods.setStatusBarColor(this, false);
		
		ActionBar ab = getSupportActionBar();
		ab.setElevation(0);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_actionbar_bg));
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		SharedMethods.setPlanhoundActionBar(getSupportActionBar(), this, true, "Credit/Debit Card");
		
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//Views
		payNowButton = (Button) findViewById(R.id.button_card_make_payment);
		payNowButton.setOnClickListener(this);
		cardNameEditText = (EditText) findViewById(R.id.edit_text_name_on_card);
		cardNumberEditText = (EditText) findViewById(R.id.edit_text_card_number);
		cardCvvEditText = (EditText) findViewById(R.id.edit_text_card_cvv);
		cardExpiryMonthEditText = (EditText) findViewById(R.id.edit_text_expiry_month);
		saveCardCheckBox = (CheckBox) findViewById(R.id.check_box_save_card);// new card
		storedCardListView = (ListView) findViewById(R.id.list_view_user_card);// old cards
		add_card_layout = (LinearLayout) findViewById(R.id.add_card_layout);
		
		
		cardsContainer = (LinearLayout) findViewById(R.id.cards_container);
		otp_container = (LinearLayout) findViewById(R.id.otp_container);
		otp_initiate_container = (LinearLayout) findViewById(R.id.otp_initiate_container);
		otp_confirm_container = (LinearLayout) findViewById(R.id.otp_confirm_container);
		
		otp_phone_number = (EditText) findViewById(R.id.otp_phone_number);
		otp_code = (EditText) findViewById(R.id.otp_code);
		
		otp_initiate_button = (Button) findViewById(R.id.otp_initiate_button);
		otp_initiate_button.setOnClickListener(this);
		
		otp_confirm_button = (Button) findViewById(R.id.otp_confirm_button);
		otp_confirm_button.setOnClickListener(this);
		
		// Once more than nine characters remain after trimming and removing spaces, the keyboard
		// closes and focus moves to the initiate button, so one tap sends the request.
		otp_phone_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String s1 = s.toString().trim().replaceAll(" ", "");
				if (SharedMethods.isStringOk(s1)) {
					if (s1.length() > 9) {
						imm.hideSoftInputFromWindow(otp_phone_number.getWindowToken(), 0);
						otp_initiate_button.requestFocus();
					}
				}
			}
		});
		
		bundle = getIntent().getExtras();
		mPaymentParams = (PaymentParams) bundle.getParcelable("payment_params");
		payuConfig = (PayuConfig) bundle.getParcelable("payuConfig");
		connector = (RechargeConnector) getIntent().getSerializableExtra("connector");
		
		// Later calls write request data into this object, so it must not stay null.
		payuConfig = payuConfig != null ? payuConfig : new PayuConfig();
		
		/*
		Fetch the stored cards and other payment related details
		 */
		
		MerchantWebService merchantWebService = new MerchantWebService();
		// Builds the payment_related_details_for_mobile_sdk request. A payer with no user
		// credentials is sent as "default", and the hash comes precomputed on the connector.
		merchantWebService.setKey(mPaymentParams.getKey());
		merchantWebService.setCommand("payment_related_details_for_mobile_sdk");
		merchantWebService.setVar1(mPaymentParams.getUserCredentials() == null ? "default" : mPaymentParams.getUserCredentials());
		merchantWebService.setHash(connector.stored_card_hash);
		
		PostData merCredPostData = new MerchantWebServicePostParams(merchantWebService).getMerchantWebServicePostParams();
		if (merCredPostData.getCode() == 0) {
			// The greedy pattern drops everything up to and including the last "key=" on the first
			// line, then puts "key=" back, so "a=1&key=K&b=2" becomes "key=K&b=2" and the post
			// body starts at the key.
			String postParams = merCredPostData.getResult().replaceFirst(".*key=", "key=");
			
			// set the post params and request the payment related details
			payuConfig.setData(postParams);
			
			// Runs asynchronously; onPaymentRelatedDetailsResponse later replaces whatever list
			// the extras set up below.
			new GetPaymentRelatedDetailsTask(this).execute(payuConfig);
		}
		
		
		// Shows stored cards passed in the extras at once, before the network reply arrives.
		if (bundle != null && bundle.<StoredCard>getParcelableArrayList("store_card") != null) {
			storedCardList = new ArrayList<StoredCard>();
			// fetch the stored cards lists
			storedCardList = bundle.<StoredCard>getParcelableArrayList("store_card");
			
			payUStoredCardsAdapter = new PayUStoredCardsAdapter(this, storedCardList);
			storedCardListView.setAdapter(payUStoredCardsAdapter);
		}
		
		card_title1 = (TextView) findViewById(R.id.card_title1);
		card_title1.setText(RechargePaymentActivity.summaryview_top.getText());
		
		card_title2 = (TextView) findViewById(R.id.card_title2);
		card_title2.setText(RechargePaymentActivity.summaryview.getText());
		
		card_title3 = (TextView) findViewById(R.id.card_title3);
		card_title3.setText(RechargePaymentActivity.summaryview_bottom.getText());
		
		card_toggle = (TextView) findViewById(R.id.card_toggle);
		card_toggle.setOnClickListener(this);
		
		add_card = (TextView) findViewById(R.id.add_card);
		add_card.setOnClickListener(this);
		
		payNowButton.setText(RechargePaymentActivity.makepaymentStr);
		
		// Saving a card needs a user identity, so the checkbox is hidden when the params have no
		// user credentials.
		if (mPaymentParams.getUserCredentials() == null) {
			saveCardCheckBox.setVisibility(View.GONE);
		} else {
			saveCardCheckBox.setVisibility(View.VISIBLE);
		}
		
		payuUtils = new PayuUtils();
		
		
		// Adds the issuer icon and groups digits in fours. issuer and issuerDrawable live in the
		// watcher and act as a cache, so the lookup runs once per entry and not on every
		// keystroke.
		cardNumberEditText.addTextChangedListener(new TextWatcher() {
			Drawable issuerDrawable = null;
			String issuer = null;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			/**
			 * Check the card bin once it's length is greater than 5
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only from the sixth character on is the issuer looked up. Spaces are stripped
				// first because the grouping below inserts them. If the lookup returns null it is
				// retried on the next change.
				if (s.length() > 5) {
					if (issuer == null) {
						issuer = payuUtils.getIssuer(s.toString().replaceAll("\\s+", ""));
					}
					if (issuer != null) {
						// An issuer of one character or less is not given an icon. The fields are
						// switched only once, when the drawable is first resolved.
						if (issuer.length() > 1 && issuerDrawable == null) {
							issuerDrawable = getIssuerDrawable(issuer);
							
							
							// hide the expiry and CVV fields if card is SMAE type
							if (issuer.contentEquals("SMAE")) {
								cardExpiryMonthEditText.setVisibility(View.GONE);
								cardCvvEditText.setVisibility(View.GONE);
								
							} else {
								cardExpiryMonthEditText.setVisibility(View.VISIBLE);
								cardCvvEditText.setVisibility(View.VISIBLE);
								
							}
							
						}
					}
				} else {
					// Shortening the number to five characters or fewer clears the cache, so a
					// different number can be detected again.
					issuer = null;
					issuerDrawable = null;
				}
				// Runs on every change, so the icon vanishes as soon as the cache is cleared.
				cardNumberEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, issuerDrawable, null);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Any edit to the new-card number moves the pay button back to the new-card path.
				savedCardPayment = false;
				// At lengths 5, 10 and 15 a space goes in before the last digit. Typing 12345
				// gives "1234 5", and after 6789 it gives "1234 5678 9". At length 20 the split
				// already has four parts, so no fourth space is added. The insert triggers this
				// watcher again at length 6, 11 or 16, which is not a multiple of five, so it does
				// not loop.
				if (s.length() > 0 && s.length() % 5 == 0) {
					
					if (Character.isDigit(s.charAt(s.length() - 1))
							&& TextUtils.split(s.toString(), String.valueOf(' ')).length <= 3) {
						s.insert(s.length() - 1, String.valueOf(' '));
					}
				}
			}
		});
		//for the expiry month field
		cardExpiryMonthEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// At lengths 3 and 6 a slash goes in before the last digit, so typing 123 becomes
				// "12/3". The re-entry at length 4 is not a multiple of three and stops.
				if (s.length() > 0 && (s.length() % 3) == 0) {
					final char c = s.charAt(s.length() - 1);
					if (Character.isDigit(c)
							&& TextUtils.split(s.toString(), String.valueOf('/')).length <= 3) {
						s.insert(s.length() - 1, String.valueOf('/'));
					}
					
				}
				// Five characters is a full MM/YY value, so focus moves to the CVV field.
				if (s.length() == 5) {
					cardCvvEditText.requestFocus();
				}
				
			}
		});
		
		// Clearing the selection marker and the CVV panel on other rows keeps only the tapped card
		// expanded.
		storedCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (storedCardList != null) {
					for (int i = 0; i != position && i < parent.getChildCount(); i++) {
						View row = parent.getChildAt(i);
						ImageView imageView = (ImageView) row.findViewById(R.id.selected_card);
						LinearLayout layout = (LinearLayout) row.findViewById(R.id.linear_layout_cvv_paynow);
						imageView.setVisibility(View.GONE);
						layout.setVisibility(View.GONE);
					}
				}
			}
		});
		
		
		tnc_container = (LinearLayout) findViewById(R.id.tnc_container);
		tnc_label = (TextView) findViewById(R.id.tnc_label);
		tnc_link = (TextView) findViewById(R.id.tnc_link);
		tnc_checkbox = (CheckBox) findViewById(R.id.tnc_checkbox);
		
		// Every interactive view gets the same typeface below, so the card, OTP and T&C widgets
		// look alike.
		tnc_link.setOnClickListener(this);
		
		cardNameEditText.setTypeface(SharedMethods.getproximaNova(this));
		cardNumberEditText.setTypeface(SharedMethods.getproximaNova(this));
		cardCvvEditText.setTypeface(SharedMethods.getproximaNova(this));
		cardExpiryMonthEditText.setTypeface(SharedMethods.getproximaNova(this));
		
		card_title1.setTypeface(SharedMethods.getproximaNova(this));
		card_title2.setTypeface(SharedMethods.getproximaNova(this));
		card_title3.setTypeface(SharedMethods.getproximaNova(this));
		card_toggle.setTypeface(SharedMethods.getproximaNova(this));
		add_card.setTypeface(SharedMethods.getproximaNova(this));
		
		saveCardCheckBox.setTypeface(SharedMethods.getproximaNova(this));
		payNowButton.setTypeface(SharedMethods.getproximaNova(this));
		
		tnc_label.setTypeface(SharedMethods.getproximaNova(this));
		tnc_link.setTypeface(SharedMethods.getproximaNova(this));
		
		otp_phone_number.setTypeface(SharedMethods.getproximaNova(this));
		otp_initiate_button.setTypeface(SharedMethods.getproximaNova(this));
		otp_code.setTypeface(SharedMethods.getproximaNova(this));
		otp_confirm_button.setTypeface(SharedMethods.getproximaNova(this));
		
		// Must run last because it hides views that were configured above.
		setOTPContainer();
	}
	
	/**
	 * Sends each clickable view to its action. The pay button checks the T&C box first, then
	 * either reads the new-card form or relies on the stored card copied in by
	 * makePaymentSavedCard. It then builds the PayU "CC" post data and opens PaymentsActivity with
	 * request code 100.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.otp_initiate_button) {
			// After the first request the button turns into a resend button, and each press starts
			// a new InitiateOtpTask.
			otp_initiate_button.setText("RESEND OTP");
			
			String default_email = _prefs.getString("email", "");
			String phone_number = otp_phone_number.getText().toString();
			
			InitiateOtpTask initiateOtpTask = new InitiateOtpTask();
			initiateOtpTask.execute(new String[]{phone_number});
		} else if (v.getId() == R.id.otp_confirm_button) {
			imm.hideSoftInputFromWindow(otp_code.getWindowToken(), 0);
			String phone_number = otp_phone_number.getText().toString();
			String otp_code1 = otp_code.getText().toString();
			
			ConfirmOtpTask confirmOtpTask = new ConfirmOtpTask();
			// The phone number is sent again with the code, because the confirm endpoint takes
			// both.
			confirmOtpTask.execute(new String[]{phone_number, otp_code1});
		} else if (v.getId() == R.id.tnc_link) {
			initiateTncActivity();
		} else if (
				v.getId() == R.id.card_toggle) {
			// This only switches the list on. Switching back to the form is done by add_card,
			// which toggles both ways.
			if (storedCardListView.getVisibility() == View.GONE) {
				add_card_layout.setVisibility(View.GONE);
				storedCardListView.setVisibility(View.VISIBLE);
			}
		} else if (
				v.getId() == R.id.add_card) {
			
			if (add_card_layout.getVisibility() == View.GONE) {
				add_card_layout.setVisibility(View.VISIBLE);
				storedCardListView.setVisibility(View.GONE);
			} else {
				add_card_layout.setVisibility(View.GONE);
				storedCardListView.setVisibility(View.VISIBLE);
			}
			
		} else
		
		if (
				v.getId() == R.id.button_card_make_payment) {
			
			if (!tnc_checkbox.isChecked()) {
				Toast.makeText(getApplicationContext(), "Please check the terms and conditions before payment", Toast.LENGTH_LONG).show();
			} else {
				// Store and one-click flags are changed only for a new card, so a stored-card
				// payment keeps whatever values the params already held.
				if (!savedCardPayment) {
					// if savedCardPayment is false , then payment is for new card payment
					if (saveCardCheckBox.isChecked()) {
						mPaymentParams.setStoreCard(1);
						mPaymentParams.setEnableOneClickPayment(1);
					} else {
						mPaymentParams.setStoreCard(0);
						mPaymentParams.setEnableOneClickPayment(0);
					}
				}
				postData = null;
				if (!savedCardPayment) {
					// if it's not a saved card payment
					if (cardExpiryMonthEditText.getText().toString().length() < 5) {
						// Anything shorter than five characters cannot split into month and year,
						// so the payment stops here.
						Toast.makeText(this, "Please enter the Expiry month and year in MM/YY format", Toast.LENGTH_LONG).show();
						return;
					}
					// Clearing the token makes PayU take the typed card number, not a stored card
					// left over from an earlier selection.
					mPaymentParams.setCardToken(null);
					cardNumber = String.valueOf(cardNumberEditText.getText()).replaceAll("\\s+", "");
					cardName = cardNameEditText.getText().toString();
					// Splitting MM/YY on the slash gives month MM and year "20" + YY. Both parts
					// are sent as strings.
					expiryMonth = cardExpiryMonthEditText.getText().toString().split("/")[0];
					expiryYear = "20" + cardExpiryMonthEditText.getText().toString().split("/")[1];
					cvv = cardCvvEditText.getText().toString();
					mPaymentParams.setCardNumber(cardNumber);
					mPaymentParams.setCardName(cardName);
					mPaymentParams.setNameOnCard(cardName);
					mPaymentParams.setExpiryMonth(expiryMonth);
					mPaymentParams.setExpiryYear(expiryYear);
					mPaymentParams.setCvv(cvv);
				}
				try {
					Payu.setInstance(this);
					// Payu.setInstance must run before the post params are built. A non-zero code
					// means the params were rejected, and its result text is shown.
					postData = new PaymentPostParams(mPaymentParams, "CC").getPaymentPostParams();
					if (postData.getCode() == 0) {
						payuConfig.setData(postData.getResult());
						Intent intent = new Intent(this, PaymentsActivity.class);
						intent.putExtra("payuConfig", payuConfig);
						intent.putExtra("store_one_click_hash", 1);
						// Request code 100 is what onActivityResult matches. The static exit flag
						// tells RechargePaymentActivity that a payment screen has been opened.
						startActivityForResult(intent, 100);
						RechargePaymentActivity.mExitFlag = true;
						
					} else {
						Toast.makeText(this, postData.getResult(), Toast.LENGTH_LONG).show();
					}
					
				} catch (Exception ex) {
				}
				
			}
			
		} else {
			Toast.makeText(this, postData.getResult(), Toast.LENGTH_LONG).show();
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the payment outcome back unchanged to whatever started this screen and closes it,
		// so the result travels up the chain of activities.
		if (requestCode == 100) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		this.finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * The action bar home/up should behave as the back button
         */
		boolean handled = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up-navigation reports RESULT_CANCELED, so the caller can tell a back-out from a
				// payment result.
				setResult(RESULT_CANCELED);
				super.finish();
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				this.finish();
				handled = true;
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Get the icon to display for the given card issuer
	 *
	 * @param issuer the card issuer code
	 */
	private Drawable getIssuerDrawable(String issuer) {
		// Converts the issuer code to an index, then the index to a drawable. Before Lollipop the
		// single-argument getDrawable is used, and later the overload with a null theme. Both MAES
		// and SMAE use the maestro icon. Any code not listed leaves the index at -1 and returns
		// null, so no icon is shown.
		Drawable cardIcon = null;
		int issuerInt = -1;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			
			switch (issuer) {
				case "VISA":
					issuerInt = 0;
					break;
				case "LASER":
					issuerInt = 1;
					break;
				
				case "DISCOVER":
					issuerInt = 2;
					break;
				
				case "MAES":
					issuerInt = 3;
					break;
				
				case "MAST":
					issuerInt = 4;
					break;
				
				case "AMEX":
					issuerInt = 5;
					break;
				
				case "DINR":
					issuerInt = 6;
					break;
				
				case "JCB":
					issuerInt = 7;
					break;
				
				case "SMAE":
					issuerInt = 8;
					break;
				
				case "RUPAY":
					issuerInt = 9;
					break;
			}
			
			switch (issuerInt) {
				case 0:
					cardIcon = getResources().getDrawable(R.drawable.visa);
					break;
				case 1:
					cardIcon = getResources().getDrawable(R.drawable.laser);
					break;
				
				case 2:
					cardIcon = getResources().getDrawable(R.drawable.discover);
					break;
				
				case 3:
					cardIcon = getResources().getDrawable(R.drawable.maestro);
					break;
				
				case 4:
					cardIcon = getResources().getDrawable(R.drawable.master);
					break;
				
				case 5:
					cardIcon = getResources().getDrawable(R.drawable.amex);
					break;
				
				case 6:
					cardIcon = getResources().getDrawable(R.drawable.diner);
					break;
				
				case 7:
					cardIcon = getResources().getDrawable(R.drawable.jcb);
					break;
				
				case 8:
					cardIcon = getResources().getDrawable(R.drawable.maestro);
					break;
				
				case 9:
					cardIcon = getResources().getDrawable(R.drawable.rupay);
					break;
			}
			
			
			
		} else {
			
			switch (issuer) {
				case "VISA":
					issuerInt = 0;
					break;
				case "LASER":
					issuerInt = 1;
					break;
				
				case "DISCOVER":
					issuerInt = 2;
					break;
				
				case "MAES":
					issuerInt = 3;
					break;
				
				case "MAST":
					issuerInt = 4;
					break;
				
				case "AMEX":
					issuerInt = 5;
					break;
				
				case "DINR":
					issuerInt = 6;
					break;
				
				case "JCB":
					issuerInt = 7;
					break;
				
				case "SMAE":
					issuerInt = 8;
					break;
				
				case "RUPAY":
					issuerInt = 9;
					break;
			}
			
			switch (issuerInt) {
				case 0:
					cardIcon = getResources().getDrawable(R.drawable.visa, null);
					break;
				case 1:
					cardIcon = getResources().getDrawable(R.drawable.laser, null);
					break;
				
				case 2:
					cardIcon = getResources().getDrawable(R.drawable.discover, null);
					break;
				
				case 3:
					cardIcon = getResources().getDrawable(R.drawable.maestro, null);
					break;
				
				case 4:
					cardIcon = getResources().getDrawable(R.drawable.master, null);
					break;
				
				case 5:
					cardIcon = getResources().getDrawable(R.drawable.amex, null);
					break;
				
				case 6:
					cardIcon = getResources().getDrawable(R.drawable.diner, null);
					break;
				
				case 7:
					cardIcon = getResources().getDrawable(R.drawable.jcb, null);
					break;
				
				case 8:
					cardIcon = getResources().getDrawable(R.drawable.maestro, null);
					break;
				
				case 9:
					cardIcon = getResources().getDrawable(R.drawable.rupay, null);
					break;
			}
		}
		
		return cardIcon;
	}
	
	/**
	 * Hide or show the card list layout
	 *
	 * @param cardListLayout not used
	 * @param isShow         true to show, false to hide
	 */
	private void setCardLayout(View cardListLayout, boolean isShow) {
		// Shows or hides the stored-card list together with its toggle, so the toggle is never
		// visible without a list.
		if (isShow) {
			card_toggle.setVisibility(View.VISIBLE);
			storedCardListView.setVisibility(View.VISIBLE);
		} else {
			card_toggle.setVisibility(View.GONE);
			storedCardListView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDeleteCardApiResponse(PayuResponse payuResponse) {
		// Shows the server's message whenever there is one, even if the delete failed.
		if (payuResponse.isResponseAvailable()) {
			Toast.makeText(this, payuResponse.getResponseStatus().getResult(), Toast.LENGTH_LONG).show();
		}
		
		// After a successful delete, a get_user_cards request is sent with the connector's hash,
		// so the list shows what the server now holds. Its reply goes to
		// onGetStoredCardApiResponse.
		if (payuResponse.getResponseStatus().getCode() == 0) {
			MerchantWebService merchantWebService = new MerchantWebService();
			merchantWebService.setKey(mPaymentParams.getKey());
			merchantWebService.setCommand("get_user_cards");
			merchantWebService.setVar1(mPaymentParams.getUserCredentials() == null ? "default" : mPaymentParams.getUserCredentials());
			merchantWebService.setHash(connector.get_stored_card_hash);
			
			PostData merCredPostData = new MerchantWebServicePostParams(merchantWebService).getMerchantWebServicePostParams();
			if (merCredPostData.getCode() == 0) {
				payuConfig.setData(merCredPostData.getResult());
				// Sets the environment to its own value, so the request goes to the environment
				// the config already uses.
				payuConfig.setEnvironment(payuConfig.getEnvironment());
				GetStoredCardTask getStoredCardTask = new GetStoredCardTask(this);
				getStoredCardTask.execute(payuConfig);
			} else {
				Toast.makeText(this, merCredPostData.getResult(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	@Override
	public void onGetStoredCardApiResponse(PayuResponse payuResponse) {
		Toast.makeText(this, payuResponse.getResponseStatus().getResult(), Toast.LENGTH_LONG).show();
		// Rebuilds the adapter on the new list so the deleted card disappears. With no cards left,
		// the list, toggle and add-card link are hidden and the new-card form is shown, since
		// nothing remains to choose.
		if (payuResponse.isStoredCardsAvailable()) {
			payUStoredCardsAdapter = null;
			storedCardList = payuResponse.getStoredCards();
			payUStoredCardsAdapter = new PayUStoredCardsAdapter(this, storedCardList);
			storedCardListView.setAdapter(payUStoredCardsAdapter);
		} else {
			card_toggle.setVisibility(View.GONE);
			storedCardListView.setVisibility(View.GONE);
			add_card.setVisibility(View.GONE);
			add_card_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Listens for the payment related details response and shows the
	 * stored cards, if any
	 *
	 * @param mPayuResponse payuResponse with the stored cards
	 */
	@Override
	public void onPaymentRelatedDetailsResponse(PayuResponse mPayuResponse) {
		
		// PayuUtils.getStoredCard splits the returned cards into a map, and the cards under
		// "store_card" are the ones listed. The list is replaced before the status is checked, so
		// the row click handler sees the new list even when the status is an error.
		this.mPayuResponse = mPayuResponse;
		
		PayuUtils payuUtils = new PayuUtils();
		HashMap<String, ArrayList<StoredCard>> storedCards = payuUtils.getStoredCard(this, mPayuResponse.getStoredCards());
		
		ArrayList<StoredCard> usableCards = storedCards.get("store_card");
		storedCardList = usableCards;
		if (mPayuResponse.isResponseAvailable()) {
			if (mPayuResponse.getResponseStatus().getCode() == 0) {
				// Fetch the stored cards
				//We need to switch between saved cards list and new card page
				if (mPayuResponse.isStoredCardsAvailable()) {
					
					// With stored cards present, the list, toggle and add-card link are shown.
					// Without them, the form opens directly and the link that would switch to it
					// is hidden.
					payUStoredCardsAdapter = new PayUStoredCardsAdapter(this, storedCardList);
					storedCardListView.setAdapter(payUStoredCardsAdapter);
					
					setCardLayout(card_toggle, true);
					add_card.setVisibility(View.VISIBLE);
					
				} else {
					add_card.setVisibility(View.GONE);
					add_card_layout.setVisibility(View.VISIBLE);
					
				}
			}
		}
	}
	
	/**
	 * call the least parameters required to make payment
	 */
	private void makePayment(StoredCard storedCard, String cvv) {
		// Copies the stored card's token, CVV, names and expiry into the shared params and sends
		// them as a "CC" payment. The token stands in for the card number. Unlike the main pay
		// button, the intent has no one-click extra and the exit flag is not set.
		new PostData();
		storedCard.setCvv(cvv);
		mPaymentParams.setCardToken(storedCard.getCardToken());
		mPaymentParams.setCvv(cvv);
		mPaymentParams.setNameOnCard(storedCard.getNameOnCard());
		mPaymentParams.setCardName(storedCard.getCardName());
		mPaymentParams.setExpiryMonth(storedCard.getExpiryMonth());
		mPaymentParams.setExpiryYear(storedCard.getExpiryYear());
		try {
			PostData postData1 = new PaymentPostParams(mPaymentParams, "CC").getPaymentPostParams();
			if (postData1.getCode() == 0) {
				payuConfig.setData(postData1.getResult());
				Intent intent = new Intent(this, PaymentsActivity.class);
				intent.putExtra("payuConfig", payuConfig);
				startActivityForResult(intent, 100);
			} else {
				Toast.makeText(this, postData1.getResult(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			//do nothing.
		}
		
	}
	
	/**
	 * Asks PayU to delete the card by its token for the current user. The reply arrives in
	 * onDeleteCardApiResponse, which reloads the list.
	 */
	private void deleteCard(StoredCard storedCard) {
		MerchantWebService deleteCardWebService = new MerchantWebService();
		deleteCardWebService.setKey(mPaymentParams.getKey());
		deleteCardWebService.setCommand("delete_user_card");
		deleteCardWebService.setVar1(mPaymentParams.getUserCredentials());
		deleteCardWebService.setVar2(storedCard.getCardToken());
		deleteCardWebService.setHash(connector.deleted_stored_card_hash);
		
		PostData merCredPostData = new MerchantWebServicePostParams(deleteCardWebService).getMerchantWebServicePostParams();
		if (merCredPostData.getCode() == 0) {
			payuConfig.setData(merCredPostData.getResult());
			payuConfig.setEnvironment(payuConfig.getEnvironment());
			DeleteCardTask deleteCardTask = new DeleteCardTask(this);
			deleteCardTask.execute(payuConfig);
		} else {
			Toast.makeText(this, merCredPostData.getResult(), Toast.LENGTH_LONG).show();
		}
		
		
	}
	
	
	/**
	 * Lists stored cards. Each row's holder copies its card into the activity's params, deletes
	 * it, or pays with it, and it uses the activity's savedCardPayment flag and tnc_checkbox.
	 */
	public class PayUStoredCardsAdapter extends BaseAdapter {
		
		private static final String TAG = "PayUStoredCardsAdapter";
		private Context mContext;
		private ArrayList<StoredCard> mStoredCards;
		private PayuUtils payuUtils;
		
		public PayUStoredCardsAdapter(Context context, ArrayList<StoredCard> storedCards) {
			this.mContext = context;
			this.mStoredCards = storedCards;
			payuUtils = new PayuUtils();
		}
		
		@Override
		public int getCount() {
			// A null list shows as empty instead of throwing.
			return mStoredCards != null ? mStoredCards.size() : 0;
		}
		
		@Override
		public Object getItem(int i) {
			return mStoredCards != null ? mStoredCards.get(i) : 0;
		}
		
		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		/**
		 * Reuses a row and its holder when Android passes one back. Because the same holder can
		 * serve a different card, the position is updated on every call before the row is filled.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.user_card_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			
			holder.setPosition(i);
			
			
			viewHolder(holder, i);
			return view;
		}
		
		/**
		 * Implement the holder pattern
		 */
		class ViewHolder implements View.OnClickListener {
			/**
			 * Index of the card this row currently shows. getView updates it, and every click and
			 * CVV handler reads it.
			 */
			int position;
			ImageView cardIcon, selectedCardIcon, deleteCardIcon;
			TextView cardNumberText, cardNameText;
			LinearLayout cardRowLayout, cvvPayNowLayout;
			EditText cvvEditText;
			Button payNowButton;
			
			public void setPosition(int position) {
				this.position = position;
			}
			
			public ViewHolder(View view) {
				cardIcon = (ImageView) view.findViewById(R.id.image_view_card_icon);
				selectedCardIcon = (ImageView) view.findViewById(R.id.selected_card);
				cardNumberText = (TextView) view.findViewById(R.id.text_view_card_number);
				deleteCardIcon = (ImageView) view.findViewById(R.id.image_view_card_trash);
				cardNameText = (TextView) view.findViewById(R.id.text_view_card_name);
				cardRowLayout = (LinearLayout) view.findViewById(R.id.linear_layout_row);
				cvvPayNowLayout = (LinearLayout) view.findViewById(R.id.linear_layout_cvv_paynow);
				payNowButton = (Button) view.findViewById(R.id.button_pay_now);
				cvvEditText = (EditText) view.findViewById(R.id.edit_text_cvv);
				
				// set the onclick listeners
				deleteCardIcon.setOnClickListener(this);
				// The CVV panel and the row share this holder's onClick, so tapping either one
				// toggles the panel.
				cvvPayNowLayout.setOnClickListener(this);
				cardRowLayout.setOnClickListener(this);
				payNowButton.setOnClickListener(this);
				cvvEditText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
					}
				});
				
				cvvEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						// The length limit is set on each change: four digits for an AMEX bin,
						// three for any other. Once PayU accepts the CVV for the card's bin, the
						// pay button is enabled and the card is copied into the shared params, so
						// the main pay button can also charge it.
						cvvEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(payuUtils.getIssuer(mStoredCards.get(position).getCardBin()).contentEquals("AMEX") ? 4 : 3)});
						if (payuUtils.validateCvv(mStoredCards.get(position).getCardBin(), s.toString())) {
							payNowButton.setEnabled(true);
							makePaymentSavedCard(storedCardList.get(position), cvvEditText.getText().toString());
						} else {
							payNowButton.setEnabled(false);
						}
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Marks the next main pay click as a stored-card payment. Three digits
						// closes the keyboard, so a four-digit CVV leaves it open.
						savedCardPayment = true;
						if (s.length() == 3)
							imm.hideSoftInputFromWindow(cvvEditText.getWindowToken(), 0);
					}
				});
				
				// Set the typeface for the textviews
				cardNumberText.setTypeface(SharedMethods.getproximaNova(PayUCreditDebitCardActivity.this));
				cardNameText.setTypeface(SharedMethods.getproximaNova(PayUCreditDebitCardActivity.this));
				cvvEditText.setTypeface(SharedMethods.getproximaNova(PayUCreditDebitCardActivity.this));
				
			}
			
			@Override
			public void onClick(View v) {
				// Trash deletes this row's card. Pay needs the T&C box like the main button. Any
				// other click opens or closes the CVV panel.
				if (v.getId() == R.id.image_view_card_trash) {
					deleteCard(storedCardList.get(position));
				} else if (v.getId() == R.id.button_pay_now) {
					if (!tnc_checkbox.isChecked()) {
						Toast.makeText(getApplicationContext(), "Please check the terms and conditions before payment", Toast.LENGTH_LONG).show();
						return;
					}
					makePayment(storedCardList.get(position), cvvEditText.getText().toString());
				} else {
					// toggle the visibility of the card_row_layout to show payNowButton and cvv
					if (cvvPayNowLayout.getVisibility() == View.VISIBLE) {
						
						imm.hideSoftInputFromWindow(cvvEditText.getWindowToken(), 0);
						selectedCardIcon.setVisibility(View.GONE);
						cvvPayNowLayout.setVisibility(View.GONE);
					} else {
						// Opening the panel toggles the soft keyboard and focuses the CVV field so
						// the user can type straight away.
						imm.toggleSoftInput(0, 0);
						
						cvvEditText.requestFocus();
						selectedCardIcon.setVisibility(View.VISIBLE);
						cardRowLayout.setBackgroundColor(getResources().getColor(R.color.white));
						cvvPayNowLayout.setVisibility(View.VISIBLE);
					}
					
				}
				
			}
		}
		
		/**
		 * Helps set the view of viewholder's widgets
		 *
		 * @param holder   view to be set
		 * @param position the position to get set the details
		 */
		private void viewHolder(ViewHolder holder, int position) {
			// Chooses the row icon from the issuer PayU detects for the card bin. Any issuer not
			// in the cases gets the generic card icon.
			String issuer = payuUtils.getIssuer(mStoredCards.get(position).getCardBin());
			switch (issuer) {
				case "VISA":
					holder.cardIcon.setImageResource(R.drawable.visa);
					break;
				case "LASER":
					holder.cardIcon.setImageResource(R.drawable.laser);
					break;
				
				case "DISCOVER":
					holder.cardIcon.setImageResource(R.drawable.discover);
					break;
				
				case "MAES":
					holder.cardIcon.setImageResource(R.drawable.maestro);
					break;
				
				case "MAST":
					holder.cardIcon.setImageResource(R.drawable.master);
					break;
				
				case "AMEX":
					holder.cardIcon.setImageResource(R.drawable.amex);
					break;
				
				case "DINR":
					holder.cardIcon.setImageResource(R.drawable.diner);
					break;
				
				case "JCB":
					holder.cardIcon.setImageResource(R.drawable.jcb);
					break;
				
				case "SMAE":
					holder.cardIcon.setImageResource(R.drawable.maestro);
					break;
				
				default:
					holder.cardIcon.setImageResource(R.drawable.card);
			}
			
			// Only the masked number is shown; the full card number is not part of this row.
			holder.cardNumberText.setText(mStoredCards.get(position).getMaskedCardNumber());
			holder.cardNameText.setText(mStoredCards.get(position).getCardName());
		}
		
		
	}
	
	
	/**
	 * Fills the shared params from a stored card without sending anything, so a later main pay
	 * click sends them. It also sets the CVV on the StoredCard object.
	 */
	private void makePaymentSavedCard(StoredCard storedCard, String cvv) {
		postData = null;
		storedCard.setCvv(cvv);
		mPaymentParams.setCardToken(storedCard.getCardToken());
		mPaymentParams.setCvv(cvv);
		mPaymentParams.setNameOnCard(storedCard.getNameOnCard());
		mPaymentParams.setCardName(storedCard.getCardName());
		mPaymentParams.setExpiryMonth(storedCard.getExpiryMonth());
		mPaymentParams.setExpiryYear(storedCard.getExpiryYear());
	}
	
	private void initiateTncActivity() {
		Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
		intent.putExtra("title", "Terms and Conditions");
		// The terms page is built from the app's base URL, and the slide animation matches the one
		// used when closing.
		intent.putExtra("uri", SharedVariables.url + "/blog/index.php/terms_of_use.html");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}
	
	private void setOTPContainer() {
		// Verification is required only when the connector asks for it and the user has not yet
		// verified. In that case every payment view is hidden until an OTP task reveals them
		// again.
		if (connector.do_otp_verification && !connector.user_otp_verified) {
			tnc_container.setVisibility(View.GONE);
			payNowButton.setVisibility(View.GONE);
			cardsContainer.setVisibility(View.GONE);
			otp_container.setVisibility(View.VISIBLE);
			otp_phone_number.setText(_prefs.getString("mobile_number", ""));
			otp_phone_number.setSelection(otp_phone_number.getText().length());
		}
	}
	
	/**
	 * Sends the phone number to the wallet's initiate endpoint off the UI thread and, on the UI
	 * thread, shows the confirm step or skips OTP when the number is already confirmed.
	 */
	class InitiateOtpTask extends AsyncTask {
		
		InputStream is = null;
		JSONObject jsonObject1 = null;
		String result = "";
		
		@Override
		protected Object doInBackground(Object[] objects) {
			return requestInitiateOtp((String[]) objects);
		}
		
		@Override
		protected void onPostExecute(Object objects) {
			handleInitiateOtpResponse((JSONObject) objects);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			String phone_number = otp_phone_number.getText().toString().trim().replaceAll(" ", "");
			
			// An empty number cancels the task, so AsyncTask calls onCancelled instead of
			// onPostExecute and no response is handled.
			if (!SharedMethods.isStringOk(phone_number)) {
				Toast.makeText(getApplicationContext(), "Please enter a valid Phone Number", Toast.LENGTH_SHORT).show();
				cancel(true);
				otp_phone_number.requestFocus();
				imm.showSoftInput(otp_phone_number, 0);
			}
			
			if (SharedMethods.isStringOk(phone_number)) {
				Toast.makeText(getApplicationContext(), "Requesting OTP ...", Toast.LENGTH_SHORT).show();
			}
			
		}
		
		protected JSONObject requestInitiateOtp(String... datas) {
			
			String phone_number = datas[0].trim().replaceAll(" ", "");
			
			// Needs the auth token saved in preferences. The number is URL-encoded, and a random
			// int is added so each request URL differs.
			String mUrl = SharedVariables.url + "/wallet/initiate_otp_verification?auth_token=" + _prefs.getString("token", "") +
					"&phone_number=" + Uri.encode(phone_number) +
					"&rand=" + new Random().nextInt();
			
			DefaultHttpClient defaultHttpClient1 = new DefaultHttpClient();
			try {
				HttpPost httpPost1 = new HttpPost(mUrl);
				HttpResponse httpResponse1 = defaultHttpClient1.execute(httpPost1);
				HttpEntity httpEntity1 = httpResponse1.getEntity();
				is = httpEntity1.getContent();
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			} catch (ClientProtocolException cpe) {
				cpe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (Exception e) {
				SharedMethods.getFallbackUrl();
			}
			
			// Reads the body line by line into one string. If no stream was obtained, the reader
			// throws, the error is logged and result stays "", which JSON parsing then rejects.
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.i(TAG, "Error converting result " + e.toString());
			} finally {
				// Runs even after a read failure, so the stream is closed and the client's
				// connections are shut.
				release(is, defaultHttpClient1);
			}
			
			// parse json data
			try {
				// A body that is not a JSON object leaves jsonObject1 null, and the handler then
				// does nothing.
				jsonObject1 = new JSONObject(result);
			} catch (JSONException e) {
				Log.i(TAG, "Error parsing data " + e.toString());
			}
			
			return jsonObject1;
			
		}
		
		protected void handleInitiateOtpResponse(JSONObject jsonObject1) {
			if (jsonObject1 != null) {
				try {
					// parse the online json object
					boolean error1 = jsonObject1.optBoolean("error", true);
					// error defaults to true and success defaults to true, so a reply that has
					// neither key counts as an error.
					boolean success1 = jsonObject1.optBoolean("success", true);
					String message1 = jsonObject1.optString("message", "");

					// Whatever message the server returns is shown before the branches below check
					// it.
					Toast.makeText(getApplicationContext(), message1, Toast.LENGTH_SHORT).show();

					// The code-entry step appears only on a clean success that also has a message.
					if (!error1 && success1) {
						if (SharedMethods.isStringOk(message1)) {
							
							otp_confirm_container.setVisibility(View.VISIBLE);
						}
					}
					if(error1){
						// An error saying the number is already confirmed counts as verified, and
						// the payment views are shown without asking for a code.
						if (SharedMethods.isStringOk(message1) && message1.toLowerCase().contains("number already confirmed")) {

							otp_container.setVisibility(View.GONE);
							cardsContainer.setVisibility(View.VISIBLE);
							tnc_container.setVisibility(View.VISIBLE);
							payNowButton.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {

				}
			}
			
		}
	}
	
	
	/**
	 * Sends the phone number and the typed code to the wallet's confirm endpoint. A success
	 * reveals the payment views, and any other reply shows the server's error message.
	 */
	class ConfirmOtpTask extends AsyncTask {
		
		InputStream is = null;
		JSONObject jsonObject1 = null;
		String result = "";
		
		@Override
		protected Object doInBackground(Object[] objects) {
			return requestConfirmOtp((String[]) objects);
		}
		
		@Override
		protected void onPostExecute(Object objects) {
			handleConfirmOtpResponse((JSONObject) objects);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			String phone_number = otp_phone_number.getText().toString().trim().replaceAll(" ", "");
			
			if (!SharedMethods.isStringOk(phone_number)) {
				Toast.makeText(getApplicationContext(), "Please enter a valid Phone Number", Toast.LENGTH_SHORT).show();
				cancel(true);
				otp_phone_number.requestFocus();
				imm.showSoftInput(otp_phone_number, 0);
			}
			
			// Each empty field shows its own prompt and focus. Either one cancels the task, so the
			// request is never sent.
			String otp_code = PayUCreditDebitCardActivity.this.otp_code.getText().toString().trim().replaceAll(" ", "");
			if (!SharedMethods.isStringOk(otp_code)) {
				Toast.makeText(getApplicationContext(), "Please enter the correct OTP", Toast.LENGTH_SHORT).show();
				cancel(true);
				PayUCreditDebitCardActivity.this.otp_code.requestFocus();
				imm.showSoftInput(PayUCreditDebitCardActivity.this.otp_code, 0);
			}
			
			if (SharedMethods.isStringOk(phone_number) && SharedMethods.isStringOk(otp_code)) {
				Toast.makeText(getApplicationContext(), "Processing ...", Toast.LENGTH_SHORT).show();
			}
			
		}
		
		protected JSONObject requestConfirmOtp(String... datas) {
			
			String phone_number = datas[0].trim().replaceAll(" ", "");
			String otp_code = datas[1].trim().replaceAll(" ", "");
			
			// The code goes into the URL as typed, minus spaces, and only the phone number is
			// URL-encoded.
			String mUrl = SharedVariables.url + "/wallet/confirm_otp_verification?auth_token=" + _prefs.getString("token", "") +
					"&phone_number=" + Uri.encode(phone_number) +
					"&otp=" + otp_code +
					"&rand=" + new Random().nextInt();
			
			DefaultHttpClient defaultHttpClient1 = new DefaultHttpClient();
			try {
				HttpPost httpPost1 = new HttpPost(mUrl);
				HttpResponse httpResponse1 = defaultHttpClient1.execute(httpPost1);
				HttpEntity httpEntity1 = httpResponse1.getEntity();
				is = httpEntity1.getContent();
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			} catch (ClientProtocolException cpe) {
				cpe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (Exception e) {
				SharedMethods.getFallbackUrl();
			}
			
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.i(TAG, "Error converting result " + e.toString());
			} finally {
				release(is, defaultHttpClient1);
			}
			
			// parse json data
			try {
				jsonObject1 = new JSONObject(result);
			} catch (JSONException e) {
				Log.i(TAG, "Error parsing data " + e.toString());
			}
			
			return jsonObject1;
			
		}
		
		protected void handleConfirmOtpResponse(JSONObject jsonObject1) {
			try {
				if (jsonObject1 != null) {
					// parse the online json object
					boolean error1 = jsonObject1.optBoolean("error", true);
					// success defaults to false here, so the payment views open only when the
					// server explicitly reports success and no error.
					boolean success1 = jsonObject1.optBoolean("success", false);
					boolean invalid_otp = jsonObject1.optBoolean("invalid_otp", true);

					String message1 = jsonObject1.optString("message", "");
					String error_message = jsonObject1.optString("error_message", "");
					
					if (!error1 && success1) {
						
						otp_container.setVisibility(View.GONE);
						cardsContainer.setVisibility(View.VISIBLE);
						tnc_container.setVisibility(View.VISIBLE);
						payNowButton.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(), message1, Toast.LENGTH_SHORT).show();
						
						
					} else {
						
						// Failures show error_message, not message, so the server has to fill that
						// field for the user to see a reason.
						Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {

			}
			
		}
	}

	/**
	 * Closes the reply stream, if there is one, and shuts the request's client down. The OTP
	 * requests here and in PayUNetBankingActivity end with it.
	 */
	static void release(InputStream is, HttpClient client) {
		// The stream may be null when the request failed. Shutting the connection manager makes
		// the client unusable afterwards, so a new client is needed for each request.
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException ioe) {
			Log.i(TAG, "Error closing stream " + ioe.toString());
		}
		client.getConnectionManager().shutdown();
	}
}
