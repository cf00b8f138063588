/*
 * Runs a dialog-sized recharge form that collects an amount, an operator service, a circle, an
 * optional recharge type and a mobile number, then launches the chosen recharge provider's app.
 * The provider key comes from the launching intent, and SupportedProviders turns it into an
 * AppRechargeProvider that validates support, names the payment processor and builds the launch
 * intent. Up to five recent numbers live in the shared preferences file under recent1 to recent5;
 * saveRecentNumber keeps them in most-recent-first order, and refreshDropDown reloads them into
 * the auto-complete list after every save. A proceed click runs the checks in a fixed order, may
 * show a one-time disclaimer, then saves the number, launches the app and posts a signed log of
 * the attempt to the server.
 */
package in.sydavel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.util.Authenticator;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.MobileNumberEditText;
import in.sydavel.android.util.RechargeMobileNumberAdapter;
import in.sydavel.android.util.VolleyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickRechargeActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG_RECHARGE_INPUT = "rechargeInput";
    private static final String LOG_TAG = QuickRechargeActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int PICK_CONTACT_REQUEST = 100;
    /**
     * Rows for the number drop-down; each map has a "name" key and a "phoneNo" key, and the list
     * is cleared and refilled on every refreshDropDown.
     */
    private List<HashMap<String, String>> aList = new ArrayList<>();
    /**
     * Set by loadRecentNumbers to the phone value it holds after handling each of the five slots.
     */
    private String prefNumber1;
    private String prefNumber2;
    private String prefNumber3;
    private String prefNumber4;
    private String prefNumber5;

    private ImageView clearMobileNumber;
    private Button rechargeButton;
    private EditText amountEditText;
    private MobileNumberEditText mobileNumber;
    private RechargeMobileNumberAdapter adapter;
    private AppRechargeProvider appRechargeProvider;
    private String rechargeProvider;
    private String rechargeType;
    private ServiceEnum rechargeService;
    private CircleEnum rechargeCircle;
    private RadioGroup radioGroup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_recharge);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Intent activity = getIntent();
        rechargeProvider = activity.getStringExtra("in.sydavel.bundle.rechargeProvider");
        // Kept for the processor name in the "powered by" texts and for the support check; the
        // launch intent is built from a fresh instance.
        appRechargeProvider = SupportedProviders.newInstance(this, rechargeProvider);


        clearMobileNumber = (ImageView) findViewById(R.id.clearMobileNumber);
        radioGroup = (RadioGroup) findViewById(R.id.rechargeTypeLayout);
        // Starting with no button checked lets isRechargeTypeSelected demand a choice whenever the
        // type row is visible.
        radioGroup.clearCheck();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // clearCheck also fires this listener with an id of -1, so the guard keeps
                // rechargeType from being read off a missing button.
                if (radioButton != null && checkedId > -1) {
                    rechargeType = radioButton.getText().toString();
                }
            }
        });
        SharedPreferences prefs = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        String serviceName = prefs.getString("in.sydavel.android.extras.service", null);
        String circleName = prefs.getString("in.sydavel.android.extras.circle", null);
        // Defaults used when preferences hold no service or circle; valueOf(null) throws a
        // NullPointerException and an unknown name throws IllegalArgumentException, and both leave
        // these values in place.
        rechargeService = ServiceEnum.Airtel;
        rechargeCircle = CircleEnum.AndhraPradesh;

        try {
            rechargeService = ServiceEnum.valueOf(serviceName);
        } catch (Exception e) {
            // service not set, keep the default
        }
        try {
            rechargeCircle = CircleEnum.valueOf(circleName);
        } catch (Exception e) {
            // circle not set, keep the default
        }

        final Spinner changeServiceSpinner = (Spinner) findViewById(R.id.changeServiceSpinner);
        List<ServiceEnum> serviceEnumList = Arrays.asList(ServiceEnum.values());
        ArrayAdapter<ServiceEnum> serviceAdapter = new ArrayAdapter<ServiceEnum>(this, android.R.layout.simple_spinner_item, serviceEnumList);
        serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        changeServiceSpinner.setAdapter(serviceAdapter);
        // A spinner reports its initial selection once it is laid out, so the listener below also
        // runs setRechargeTypeView for the starting service.
        changeServiceSpinner.setSelection(serviceEnumList.indexOf(rechargeService));
        changeServiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServiceEnum selectedService = (ServiceEnum) parent.getItemAtPosition(position);
                // A chosen type belongs to one operator's labels, so it is cleared only when the
                // service actually changes, not on the initial selection callback.
                if (selectedService != rechargeService) {
                    radioGroup.clearCheck();
                    rechargeType = null;
                }
                rechargeService = selectedService;
                setRechargeTypeView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final Spinner changeCircleSpinner = (Spinner) findViewById(R.id.changeCircleSpinner);
        List<CircleEnum> circleEnumList = Arrays.asList(CircleEnum.values());
        ArrayAdapter<CircleEnum> circleAdapter = new ArrayAdapter<CircleEnum>(this, android.R.layout.simple_spinner_item, circleEnumList);
        circleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        changeCircleSpinner.setAdapter(circleAdapter);
        changeCircleSpinner.setSelection(circleEnumList.indexOf(rechargeCircle));
        changeCircleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                rechargeCircle = (CircleEnum) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        amountEditText = (EditText) findViewById(R.id.rechargeAmount);
        mobileNumber = (MobileNumberEditText) findViewById(R.id.mobileNumber);

        clearMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber.setText("");
                // Reloads the saved numbers so the drop-down shows the full history once the field
                // is empty.
                refreshDropDown();
                mobileNumber.showDropDown();
            }
        });
        ImageView selectPhoneImageView = (ImageView) findViewById(R.id.selectContactImageView);
        selectPhoneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                // The picked phone row comes back through onActivityResult under
                // PICK_CONTACT_REQUEST.
                startActivityForResult(contactPickIntent, PICK_CONTACT_REQUEST);
            }
        });

        setupAutoComplete();
        TextView poweredByTextView = (TextView) findViewById(R.id.rechargeInfo);
        poweredByTextView.setText("Recharge Powered by " + appRechargeProvider.getPoweredBy());
        rechargeButton = (Button) findViewById(R.id.rechargeButton);
        rechargeButton.setText("PROCEED TO PAYMENT");

        rechargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {// Recharge Button Click Action
                // Checks run in this order and stop at the first failure: amount, recharge type,
                // mobile number, then provider support for the chosen service, circle and type.
                if (!isValidAmount()) {
                    amountEditText.setError("Enter amount");
                    amountEditText.requestFocus();
                } else if (!isRechargeTypeSelected()) {
                    Toast.makeText(QuickRechargeActivity.this, "Please select recharge type", Toast.LENGTH_SHORT).show();
                } else if (!MobileNumberEditText.isValidMobileNumber(mobileNumber.getText().toString())) {
                    mobileNumber.setError("Please enter valid 10 digit mobile number");
                    mobileNumber.requestFocus();
                } else if (!isRechargeSupported()) {
                    Toast.makeText(QuickRechargeActivity.this, "Recharge not supported", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The disclaimer path defers saving and launching to the dialog's OK button;
                    // Cancel leaves the form as it is.
                    if (isShowDisclaimer()) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        showDisclaimer(inflater, appRechargeProvider);
                    } else {
                        setRecentPrefAndRecharge();
                    }
                }
            }
        });
    }

    /**
     * rechargeType may be null when the operator has no type row or none has been picked yet.
     */
    private boolean isRechargeSupported() {
        return appRechargeProvider.isRechargeSupported(rechargeService, rechargeCircle, rechargeType);
    }

    private boolean isValidAmount() {
        return !amountEditText.getText().toString().isEmpty();
    }

    private boolean isRechargeTypeSelected() {
        // True when the row is missing, hidden, or has a checked button, so operators without
        // types pass this check.
        return !(radioGroup != null && radioGroup.getVisibility() == View.VISIBLE && radioGroup.getCheckedRadioButtonId() == -1);
    }

    /**
     * BSNL and MTNL get Topup and Recharge, Docomo, Indicom and T24 get Normal and Special, and
     * every other service hides the row. The button label text becomes rechargeType.
     */
    private void setRechargeTypeView() {

        TextView radioButtonFirst = (TextView) findViewById(R.id.radioButtonFirst);
        TextView radioButtonSecond = (TextView) findViewById(R.id.radioButtonSecond);

        if ((rechargeService.equals(ServiceEnum.BSNL)) || (rechargeService.equals(ServiceEnum.MTNL))) {
            findViewById(R.id.rechargeTypeLayout).setVisibility(View.VISIBLE);
            radioButtonFirst.setText("Topup");
            radioButtonSecond.setText("Recharge");
        } else if ((rechargeService.equals(ServiceEnum.Docomo)) ||
                (rechargeService.equals(ServiceEnum.Indicom)) ||
                (rechargeService.equals(ServiceEnum.T24))) {
            findViewById(R.id.rechargeTypeLayout).setVisibility(View.VISIBLE);
            radioButtonFirst.setText("Normal");
            radioButtonSecond.setText("Special");
        } else {
            findViewById(R.id.rechargeTypeLayout).setVisibility(View.GONE);
        }
    }

    private boolean isShowDisclaimer() {
        // Defaults to true, so the disclaimer shows until the user ticks its checkbox once.
        return getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getBoolean("rd", true);
    }

    private void showDisclaimer(LayoutInflater inflater, AppRechargeProvider poweredBy) {
        View layout = inflater.inflate(R.layout.recharge_disclaimer, null);
        ((TextView) layout.findViewById(R.id.disclaimerText)).setText("Payment & Recharge will be processed by " + poweredBy.getPoweredBy());
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        AlertDialog.Builder builder = new AlertDialog.Builder(QuickRechargeActivity.this);
        builder.setView(layout)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Ticking the checkbox turns the disclaimer off for later recharges; the
                        // current recharge goes ahead either way.
                        if (checkBox.isChecked()) {
                            setShowDisclaimer(false);
                        }
                        setRecentPrefAndRecharge();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        // Only devices below Honeycomb force the inverse background on the dialog.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            builder.setInverseBackgroundForced(true);

        builder.show();
    }

    private void setShowDisclaimer(boolean showDisclaimer) {
        // commit writes the flag synchronously, unlike setPref, which uses apply.
        getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putBoolean("rd", showDisclaimer).commit();
    }

    /**
     * The number is saved and the drop-down rebuilt before the launch, because a successful launch
     * finishes this activity.
     */
    private void setRecentPrefAndRecharge() {
        saveRecentNumber(mobileNumber.getText().toString());
        refreshDropDown();
        launchRechargeApp();
    }

    /*
    * Launch the recharge provider's app and log the attempt
    * */
    private void launchRechargeApp() {

        // isValidAmount only checks for non-empty text, so the amount must parse as a double here.
        Double amount = Double.valueOf(amountEditText.getText().toString());

        Intent rechargeAppLaunchIntent = SupportedProviders.newInstance(this, rechargeProvider).getRechargeIntent(mobileNumber.getText().toString(), rechargeService, rechargeCircle, amount, rechargeType);
        // The activity is started and this screen closed only if some installed app can handle the
        // intent; otherwise the form stays open.
        if (rechargeAppLaunchIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(rechargeAppLaunchIntent);
            // The attempt is logged to the server below whether or not an app was found to launch.
            finish();
        }
        // Log Recharge Detail
        onProceedToRecharge(Long.valueOf(mobileNumber.getText().toString()), rechargeType);
    }

    /**
     * The touch listener returns false, so normal touch handling such as cursor placement and
     * focus still happens after the drop-down opens.
     */
    void setupAutoComplete() {

// touch listener to show history on touch
        mobileNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // setShowAlways is a method of MobileNumberEditText; it is called on every touch
                // before the drop-down opens.
                mobileNumber.setShowAlways(true);//show auto complete as user touch
                mobileNumber.showDropDown(); //Show drop down on touch

                return false;
            }
        });

//Add text change listener on the mobile number to keep the drop down shown
        mobileNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                try {
                    // Exceptions from showDropDown during text changes are swallowed so typing is
                    // never interrupted.
                    mobileNumber.showDropDown(); //Show drop  on each character change
                } catch (Exception ex) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        refreshDropDown();
    }

    /**
     * Builds a new adapter over the freshly loaded aList on each call, mapping the "name" and
     * "phoneNo" keys to the two text views of the drop-down row.
     */
    void refreshDropDown()//Show drop down on selection of auto complete
    {   //Add all users of recent, to fill drop down
        aList.clear();
        loadRecentNumbers();

//Create adapter
        String[] from = {"name", "phoneNo"};
        int[] to = {R.id.name, R.id.mobileNumber};

        adapter = new RechargeMobileNumberAdapter(this, aList, R.layout.recharge_textview_dropdown_item, from, to);
        mobileNumber.setAdapter(adapter);

//on Drop down item click listener
        mobileNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int index,
                                    long arg3) {
                // A pick is saved as "name phone"; an empty name gives " 9876543210", which
                // loadRecentNumbers reads back as an empty name and that phone, and the save moves
                // the number to recent1.
                HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(index);
                String name = map.get("name");
                if (name == null)
                    name = "<No name>";
                String phone = map.get("phoneNo");
                mobileNumber.setText("");
                mobileNumber.append(phone);//Set selected phone
                saveRecentNumber(name + " " + phone);
                refreshDropDown();
            }
        });
    }

    /**
     * Reads the five recent slots in order recent1 to recent5 and adds a drop-down row for each
     * non-empty slot. Parsing expects each stored value to end with ten number characters,
     * preceded by one space when a name is present.
     */
    void loadRecentNumbers() {
//---------------Recent Numbers store----------------------------------------
        String phone = "";
        String s = "";

        String s1 = getPref("recent1");
        String s2 = getPref("recent2");
        String s3 = getPref("recent3");
        String s4 = getPref("recent4");
        String s5 = getPref("recent5");


        for (int i = 1; i <= 5; i++) {
            switch (i) {
                case 1:
                    s = s1;
                    break;
                case 2:
                    s = s2;
                    break;
                case 3:
                    s = s3;
                    break;
                case 4:
                    s = s4;
                    break;
                case 5:
                    s = s5;
                    break;
                default:
                    break;
            }
            if (!s.equals("")) {
                String name = "";
                // Anything longer than ten characters carries a name. For "Mom 9876543210" (14
                // characters) the name is the first 14 - 11 = 3 characters, "Mom", which drops the
                // separating space.
                if (s.length() > 10) {//if phone number with name
                    name = s.substring(0, s.length() - 11);
                }
                // The last ten characters are always taken as the phone, so "9876543210" alone
                // gives an empty name and that phone.
                phone = s.substring(s.length() - 10, s.length());

                HashMap<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("phoneNo", phone);
                aList.add(map);
            }
            // This second switch runs for empty slots too, so each prefNumber field receives
            // whatever phone holds at that point.
            switch (i) {
                case 1:
                    prefNumber1 = phone;
                    break;
                case 2:
                    prefNumber2 = phone;
                    break;
                case 3:
                    prefNumber3 = phone;
                    break;
                case 4:
                    prefNumber4 = phone;
                    break;
                case 5:
                    prefNumber5 = phone;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursorMobile = null;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    try {
                        // The returned URI points to one phone row, so the first row of the cursor
                        // is the picked contact.
                        cursorMobile = getContentResolver().query(data.getData(), null, null, null, null);

                        cursorMobile.moveToFirst();
                        String mobileNo = cursorMobile.getString(cursorMobile.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (mobileNo != null) {
                            mobileNo = MobileNumberEditText.getCleanedMobileNumber(mobileNo);
                            if (mobileNo != null) {
                                if (MobileNumberEditText.isValidMobileNumber(mobileNo)) {
                                    String name = cursorMobile.getString(cursorMobile.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    String mobileType = cursorMobile.getString(cursorMobile.getColumnIndex
                                            (ContactsContract.CommonDataKinds.Phone.LABEL));

                                    // The saved label is built from whichever of the display name
                                    // and phone label are present, always ending with the number,
                                    // for example "Mom Mobile 9876543210".
                                    if (name == null) {
                                        if (mobileType == null) {
                                            saveRecentNumber(mobileNo);
                                        } else {
                                            saveRecentNumber(mobileType + " " + mobileNo);
                                        }
                                    } else {
                                        if (mobileType == null) {
                                            saveRecentNumber(name + " " + mobileNo);
                                        } else {
                                            saveRecentNumber(name + " " + mobileType + " " + mobileNo);
                                        }
                                    }

                                    mobileNumber.setText(mobileNo);
                                    mobileNumber.setError(null);
                                    refreshDropDown();

                                } else {
                                    Toast.makeText(this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                Toast.makeText(this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            Toast.makeText(this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Throwable e) {
                        // the picked contact could not be read; ignore it
                    } finally {
                        // Runs on the early returns and the swallowed exceptions too, so the
                        // cursor is always closed.
                        if (cursorMobile != null) {
                            cursorMobile.close();
                        }
                    }
                    // Reached only after a valid pick or a swallowed exception; the early returns
                    // for an invalid number skip it.
                    rechargeButton.requestFocus();
                    break;
                default:
                    break;
            }
        }
    }
//-----------------------------------------------------------------------------

    String getPref(String key) {
        return getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString(key, "");
    }

    void setPref(String key, String value) {
        getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /*Return Last 10 character of mobile number*/
    String lastTenDigits(String mobileNumber) {
        // Inputs shorter than ten characters map to "", so an empty slot and a short number count
        // as the same number when saveRecentNumber compares them.
        if (mobileNumber.length() >= 10)
            return mobileNumber.substring(mobileNumber.length() - 10, mobileNumber.length());
        else
            return "";
    }

    /**
     * Writes the new entry to recent1 and shifts older entries down, keeping one entry per number,
     * compared by its last ten characters.
     */
    void saveRecentNumber(String number) {
//Save recent numbers
        String s = getPref("recent1");
        String s2 = getPref("recent2");
        String s3 = getPref("recent3");
        String s4 = getPref("recent4");
        setPref("recent1", number);

        // rank is the first slot among recent1 to recent4 whose last ten characters match the new
        // entry, or 5 when none match.
        int rank;
//Find current match order
        if (lastTenDigits(number).equals(lastTenDigits(s))) {
            rank = 1;
        } else
        if (lastTenDigits(number).equals(lastTenDigits(s2))) {
            rank = 2;
        } else
        if (lastTenDigits(number).equals(lastTenDigits(s3))) {
            rank = 3;
        } else
        if (lastTenDigits(number).equals(lastTenDigits(s4))) {
            rank = 4;
        } else {
            rank = 5;
        }


//Rearrange recent numbers
        if (rank >= 2) {//if match not at position 1
            // Only slots above the match shift down one place, and the matching slot takes the
            // entry above it. For a match in recent3, the old recent1 moves to recent2, the old
            // recent2 overwrites recent3, and recent4 and recent5 stay put. With no match,
            // everything shifts and the old recent5 is lost.
            setPref("recent2", s);//Move 1 to 2
            if (rank >= 3) {//if match not at position 1 or 2
                setPref("recent3", s2);//Move 2 to 3
                if (rank >= 4) {//if match not at positions 1 to 3
                    setPref("recent4", s3);//Move 3 to 4
                    if (rank == 5) {//if no match found
                        setPref("recent5", s4);//Move 4 to 5, (5 will be erased)
                    }
                }
            }
        }
    }

    //--------------------Log Recharge Detail in server------------------------------------------
    private void onProceedToRecharge(Long mobileNumber, String rechargeType) {
        ((MyApplication) getApplication()).trackEvent("Recharge", "QuickRechargeAttempt", rechargeProvider, null);

        // Only JSON building errors are caught here; the server response and any network error are
        // ignored by the empty listeners.
        try {
            final JSONObject rechargeDetails = new JSONObject();
            rechargeDetails.put("uid", Installation.id(this));
            rechargeDetails.put("platform", "android");
            // put with a null value removes the key in org.json, so "pmid" is left out of the
            // body.
            rechargeDetails.put("pmid", null);
            rechargeDetails.put("rechargeProvider", rechargeProvider);
            rechargeDetails.put("mobileNumber", mobileNumber);
            if (rechargeType != null) {
                rechargeDetails.put("rechargeType", rechargeType);
            }
            // The service and circle are stored as enum objects, and JSONObject.toString writes
            // them with their toString values.
            rechargeDetails.put("service", rechargeService);
            rechargeDetails.put("circle", rechargeCircle);
            rechargeDetails.put("price", Double.valueOf(amountEditText.getText().toString()));


            // The authenticator gets exactly the JSON text that the request sends, and the request
            // then reads its URI and headers from it.
            final Authenticator authenticator = new Authenticator(AppConstants.ENDPOINT_LOG_RECHARGE);
            authenticator.setBody(rechargeDetails.toString());
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, authenticator.getUri(), rechargeDetails, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                /**
                 * Passing the authentication headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The headers come from the authenticator set up with this request's body, so
                    // each request needs its own Authenticator.
                    return authenticator.getVolleyHttpHeaders();
                }
            };
            // Queued on the shared Volley queue, so the post still runs after finish() has closed
            // this activity.
            VolleyManager.getInstance(QuickRechargeActivity.this).addToSydavelRequestQueue(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
