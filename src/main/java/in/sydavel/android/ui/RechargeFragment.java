/*
 * A screen fragment that takes a mobile number, checks it, and sends a recharge for the product
 * shown by its host activity. It reads the product's service, circle and price through a cast to
 * ProductDetailActivity. The provider key from the arguments picks one of three paths. For "icici"
 * the user also enters a six-digit PIN and an SMS request goes out, with a one-shot broadcast
 * receiver waiting for its sent status. For "sydavel" a stored login token is needed before
 * RechargeConnectorTask runs. Any other provider gets an intent from SupportedProviders. The last
 * five numbers used are kept in shared preferences and feed the dropdown suggestions, which are
 * rebuilt after each save.
 */
package in.sydavel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.recharge.RechargeConnectorTask;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeTypeHelper;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.IciciMaps;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.ui.rechargenow.LoginActivity;
import in.sydavel.android.util.FormatUtil;
import in.sydavel.android.util.MobileNumberEditText;
import in.sydavel.android.util.RechargeMobileNumberAdapter;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the provider key and recharge type across recreation, the views shared by the listeners,
 * and the pending SMS receiver. The host activity must be a ProductDetailActivity for the recharge
 * paths that cast it.
 */
public class RechargeFragment extends Fragment {
    private static final String LOG_TAG = "RechargeFragment";
    private static final boolean DEBUG = false;

    /**
     * Destination number for the SMS request built in processIciciRequest.
     */
    private static final String SMS_DEST_ICICI = "9222208888";
    /**
     * The four %s slots are filled in order with the mobile number, the service code, the
     * formatted amount and the PIN.
     */
    private static final String SMS_REQUEST_FORMAT_ICICI = "MTOPUP %s %s %s %s";
    /**
     * The same action string names the PendingIntent broadcast and the receiver's IntentFilter, so
     * the sent status only arrives if both use it.
     */
    private static final String RECHARGE_SMS_SENT_INTENT = "in.sydavel.android.RECHARGE_SMS_SENT_INTENT";

    /**
     * Set in onAttach and used instead of getActivity() throughout; it is null until the fragment
     * is attached.
     */
    private Activity activity;

    /**
     * Must be non-null once the view is created, because isIcici and isSydavel call equals on it.
     */
    private String rechargeProvider = null;
    /**
     * May be null; then the type row is hidden and the network recharge sends service type "R".
     */
    private String rechargeType = null;
    private String rechargeTitle = null;

    /**
     * Non-null only while an SMS send is waiting for its status; processIciciRequest uses this to
     * avoid registering twice, and onDestroy unregisters it.
     */
    private BroadcastReceiver smsStatusReceiver;
    private ProgressDialog smsProgress;

    private RechargeMobileNumberAdapter adapter;
    private MobileNumberEditText mobileNumber;
    /**
     * The same list object is handed to every adapter built by rebuildSuggestions, which clears
     * and refills it in place.
     */
    private List<HashMap<String, String>> suggestions;
    private String prefNumber1, prefNumber2, prefNumber3, prefNumber4, prefNumber5;

    private TextView smsWarning;
    private EditText pin;
    private ImageView clearMobileNumber;
    private ImageView selectContactsImageView;
    private View pinLayout;
    /**
     * The bundle keys written here must match the ones read in onCreateView and written in
     * onSaveInstanceState.
     */
    public static final RechargeFragment newInstance(String rechargeProvider, String rechargeType) {
        RechargeFragment fragment = new RechargeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("in.sydavel.bundle.rechargeProvider", rechargeProvider);
        bundle.putString("in.sydavel.bundle.rechargeType", rechargeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The suggestions list is created once here so that rebuilds reuse it rather than replace it.
     */
    public RechargeFragment() {
        suggestions = new ArrayList<HashMap<String, String>>();
    }

    /**
     * Builds the view and wires every listener. The saved state, or failing that the arguments,
     * decides the provider and type, and the provider decides whether the PIN field and SMS
     * wording appear.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state wins over the arguments, so a type picked in the dialog and saved by
        // onSaveInstanceState survives recreation.
        if(savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        rechargeProvider = savedInstanceState.getString("in.sydavel.bundle.rechargeProvider");
        rechargeType = savedInstanceState.getString("in.sydavel.bundle.rechargeType");

        // The provider object gives the title and the powered-by text, and it is captured for the
        // disclaimer dialog shown later.
        final AppRechargeProvider appRechargeProvider =
                SupportedProviders.newInstance(activity, rechargeProvider);
        rechargeTitle = appRechargeProvider.getTitle();

        // A final copy so the anonymous listeners below can inflate the type-selection and
        // disclaimer layouts.
        final LayoutInflater inflater1 = inflater;

        View view = inflater.inflate(R.layout.recharge_fragment, container, false);
        view.clearFocus();
        smsWarning = (TextView)view.findViewById(R.id.smsWarning);
        mobileNumber = (MobileNumberEditText)view.findViewById(R.id.mobileNumber);
        clearMobileNumber = (ImageView)view.findViewById(R.id.clearMobileNumber);
        pin = (EditText)view.findViewById(R.id.pin);
        pinLayout = view.findViewById(R.id.pinLayout);
        selectContactsImageView = (ImageView)view.findViewById(R.id.selectContactImageView);
        final Button rechargeButton = (Button)view.findViewById(R.id.rechargeButton);

        // Editing the type is offered only when a type was passed in; otherwise the whole type row
        // is hidden.
        if (rechargeType != null) {
            final TextView rechargeTypeTv = (TextView)view.findViewById(R.id.rechargeType);
            rechargeTypeTv.setText(rechargeType);
            view.findViewById(R.id.rechargeTypeEditLink).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alert =
                                    new AlertDialog.Builder(activity);
                            // Below Honeycomb the dialog background is forced inverse; newer
                            // versions use the default.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                alert.setInverseBackgroundForced(true);
                            }
                            alert.setTitle("Select Recharge Type");
                            alert.setNeutralButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //do nothing
                                        }
                                    });
                            View v1 =
                                    inflater1.inflate(R.layout.recharge_type_selection, null);
                            // The helper is built from the current type and supplies the two
                            // labels. The one matching the current type is checked before the
                            // dialog opens.
                            final RechargeTypeHelper rechargeTypeHelper =
                                    new RechargeTypeHelper(rechargeType);
                            ((RadioButton) v1.findViewById(R.id.typeTopup)).
                                    setText(rechargeTypeHelper.getTopupType());
                            ((RadioButton) v1.findViewById(R.id.typeSTV)).
                                    setText(rechargeTypeHelper.getStvType());
                            if (rechargeTypeHelper.isTopup()) {
                                ((RadioButton) v1.findViewById(R.id.typeTopup)).setChecked(true);
                            } else {
                                ((RadioButton) v1.findViewById(R.id.typeSTV)).setChecked(true);
                            }
                            alert.setView(v1);
                            // The dialog is created before the radio listeners so they can dismiss
                            // it. Picking either option overwrites rechargeType, which the save
                            // and recharge paths then use.
                            final AlertDialog dialog = alert.create();

                            v1.findViewById(R.id.typeTopup).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            rechargeType = rechargeTypeHelper.getTopupType();
                                            rechargeTypeTv.setText(rechargeType);
                                            dialog.dismiss();
                                        }
                                    });
                            v1.findViewById(R.id.typeSTV).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            rechargeType = rechargeTypeHelper.getStvType();
                                            rechargeTypeTv.setText(rechargeType);
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    });
            view.findViewById(R.id.rechargeTypeLayout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.rechargeTypeLayout).setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(R.id.rechargeProvider)).setText(
                "Recharge using " + rechargeTitle);
        ((TextView)view.findViewById(R.id.rechargeInfo)).setText(
                "Recharge Powered by " + appRechargeProvider.getPoweredBy());
        // In "icici" mode the PIN row and the warning that a sent request cannot be cancelled are
        // shown, and the button names SMS rather than payment.
        if (isIcici()) {
            pin.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.VISIBLE);
            rechargeButton.setText("RECHARGE USING SMS");
            ((TextView)view.findViewById(R.id.smsWarning)).setText(
                    "Request once sent cannot be cancelled");
            view.findViewById(R.id.smsWarning).setVisibility(View.VISIBLE);
        } else {
            pin.setVisibility(View.GONE);
            pinLayout.setVisibility(View.GONE);
            view.findViewById(R.id.smsWarning).setVisibility(View.GONE);
            rechargeButton.setText("PROCEED TO PAYMENT");
        }

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so that error popups and dialogs are not covered.
                InputMethodManager imm = (InputMethodManager)getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Checks run in order: the number first, then the PIN only for "icici". Only when
                // both pass does the flow reach the disclaimer or the recharge.
                if(!MobileNumberEditText.isValidMobileNumber(
                        mobileNumber.getText().toString())) {
                    mobileNumber.setError("Please enter valid 10 digit mobile number");
                } else if (isIcici() && !isValidPin(pin.getText().toString())) {
                    pin.setError("Please enter last 6 digits of bank account number");
                } else {
                    String token = getPref("token");
                    // ICICI requests, users who already have a token and users who ticked the
                    // disclaimer's checkbox (pref "rd") skip the disclaimer.
                    if (isIcici() || Utils.isStringNotEmpty(token) || !isShowDisclaimer()) {
                        setRecentPrefAndRecharge();
                    } else {
                        showDisclaimer(inflater1, appRechargeProvider);
                    }
                }
            }
        });

        // Opens the help page in a browser and reports a tracking event for the tap.
        View aboutRecharge = view.findViewById(R.id.aboutRecharge);
        aboutRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/support/solutions/" +
                                "articles/237120-how-do-i-recharge-"));
                startActivity(browserIntent);
                MyApplication application = (MyApplication)activity.getApplication();
                application.trackEventNoOp("Recharge",
                        "RechargeHelp",
                        "FromRechargeFragment", 1L);
            }
        });

        clearMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text, rebuilding and re-opening the dropdown shows the full recent
                // list with no filter.
                mobileNumber.setText("");
                rebuildSuggestions();
                mobileNumber.showDropDown();
            }
        });

        selectContactsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the contact phone picker under request code REQUEST (100);
                // onActivityResult reads the chosen row.
                startActivityForResult(
                        new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                        REQUEST);
            }
        });

        // Keyboard chaining depends on whether a PIN is needed. Without it, Done on the number
        // runs the same checks as the button through callOnClick. With it, Next moves focus to the
        // PIN field, whose action becomes Done.
        if(pin.getVisibility() ==  View.GONE) {
            mobileNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        rechargeButton.callOnClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {
            mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if(actionId == EditorInfo.IME_ACTION_NEXT) {
                        pin.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            pin.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners and suggestions are set up again on every resume, so the list reflects numbers
        // saved while the fragment was away.
        initNumberInput();

        // Any exception from opening the dropdown is swallowed so the resume still completes.
        try {
            mobileNumber.showDropDown();
        } catch(Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A send still pending at destroy has its receiver unregistered, so its later status is
        // never handled here.
        if(smsStatusReceiver != null) {
            activity.unregisterReceiver(smsStatusReceiver);
            smsStatusReceiver = null;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it always goes on to the
     * recharge. A ticked checkbox stores "rd" as false, which makes isShowDisclaimer return false
     * from then on.
     */
    private void showDisclaimer(LayoutInflater inflater, AppRechargeProvider provider) {
        View disclaimerView = inflater.inflate(R.layout.recharge_disclaimer, null);
        TextView disclaimerText = (TextView) disclaimerView.findViewById(R.id.disclaimerText);
        final CheckBox divulgoCheckbox = (CheckBox) disclaimerView.findViewById(R.id.checkbox);
        disclaimerText.setText("Payment & Recharge will be processed by " + provider.getPoweredBy());
        AlertDialog.Builder alert =
                new AlertDialog.Builder(activity);
        alert.setView(disclaimerView).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (divulgoCheckbox.isChecked()) {
                            setShowDisclaimer(false);
                        }
                        setRecentPrefAndRecharge();
                    }
                });
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            alert.setInverseBackgroundForced(true);
        }
        alert.show();
    }

    /**
     * The number is saved and the suggestions rebuilt before launching. The launch paths read the
     * field text again, so they use the same number.
     */
    private void setRecentPrefAndRecharge() {
        saveRecentNumber(mobileNumber.getText().toString());
        rebuildSuggestions();
        launchRechargeApp();
    }

    /**
     * Defaults to true, so the disclaimer appears until the user has ticked its checkbox once.
     */
    private boolean isShowDisclaimer() {
        SharedPreferences prefs = activity.getSharedPreferences("in.sydavel.android.prefs",
                activity.MODE_PRIVATE);
        return prefs.getBoolean("rd", true);
    }

    private void setShowDisclaimer(boolean showDisclaimer) {
        SharedPreferences prefs = activity.getSharedPreferences("in.sydavel.android.prefs",
                activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rd", showDisclaimer);
        // Written with commit, so the flag is on disk before the recharge starts, unlike savePref,
        // which uses apply.
        editor.commit();
    }

    /**
     * Picks one of three paths by provider key: SMS for "icici", a token-gated network task for
     * "sydavel", otherwise an intent supplied by the provider object.
     */
    private void launchRechargeApp() {

        if (isIcici()) {
            processIciciRequest();
        } else if (isSydavel()) {
            processSydavelRequest();
        } else {
            // The product's service and circle strings go through Enum.valueOf, so they must match
            // constant names exactly or an IllegalArgumentException is thrown.
            ProductDetailActivity va = ((ProductDetailActivity) activity);
            Intent intent =
                    SupportedProviders.newInstance(activity, rechargeProvider).
                            getRechargeIntent(mobileNumber.getText().toString(),
                                    ServiceEnum.valueOf(va.product.service),
                                    CircleEnum.valueOf(va.product.circle),
                                    va.product.price,
                                    rechargeType);

            // The intent starts only if some activity can handle it, but the host is told about
            // the recharge either way.
            if (intent.resolveActivity(va.getPackageManager()) != null) {
                startActivity(intent);
            }
            // Long.valueOf is given text that already passed the ten-digit check.
            va.onProceedToRecharge(Long.valueOf(mobileNumber.getText().toString()),
                    rechargeType);
        }
    }

    private void processIciciRequest() {
        // A second tap while a send is pending skips this block and reuses the receiver and
        // progress dialog already registered.
        if(smsStatusReceiver == null) {
            smsProgress = new ProgressDialog(activity);
            smsProgress.setIndeterminate(true);
            smsProgress.setCanceledOnTouchOutside(false);
            smsStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver handles one status: it closes the progress dialog, unregisters
                    // itself and clears the field, so the next request registers a fresh one. Per
                    // SmsManager, a result code of RESULT_OK means the message was sent.
                    smsProgress.dismiss();
                    activity.unregisterReceiver(smsStatusReceiver);
                    smsStatusReceiver = null;
                    if (getResultCode() == activity.RESULT_OK) {
                        ((ProductDetailActivity) activity).onProceedToRecharge(
                                Long.valueOf(mobileNumber.getText().toString()), rechargeType);
                        ((ProductDetailActivity) activity).showRechargeFragment();
                    } else {
                        Toast.makeText(activity,
                                "Failed to send recharge SMS request to ICICI. " +
                                        "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            activity.registerReceiver(smsStatusReceiver, new IntentFilter(RECHARGE_SMS_SENT_INTENT));
        }
        // For example, number 9876543210, a service code C, an amount A and PIN 123456 give
        // "MTOPUP 9876543210 C A 123456".
        String mno = mobileNumber.getText().toString();
        String amount = FormatUtil.valueFormat.format(
                (((ProductDetailActivity) activity).product.price));
        String service =
                IciciMaps.getServiceCode(
                        ServiceEnum.valueOf(
                                ((ProductDetailActivity) activity).product.service));
        String smsText =
                String.format(SMS_REQUEST_FORMAT_ICICI, mno, service, amount, pin.getText().toString());
        // The extras describe the request; the receiver above reads only the result code, not
        // these values.
        Intent intent = new Intent(RECHARGE_SMS_SENT_INTENT);
        intent.putExtra("in.sydavel.bundle.mobileNumber", mno);
        intent.putExtra("in.sydavel.bundle.amount", amount);
        intent.putExtra("in.sydavel.android.extras.service", service);
        smsProgress.setMessage("Sending recharge SMS request to ICICI ...");
        smsProgress.show();
        try {
            SmsManager sm = SmsManager.getDefault();
            // The sent-status PendingIntent is a broadcast with the action the receiver listens
            // for; no delivery intent is requested.
            sm.sendTextMessage(SMS_DEST_ICICI, null, smsText,
                    PendingIntent.getBroadcast(activity, 0, intent, 0), null);
        } catch (Exception exception) {
            // If sending throws, the dialog is closed and the receiver removed, so the fragment is
            // back to the state before the tap.
            smsProgress.dismiss();
            if (smsStatusReceiver != null) {
                activity.unregisterReceiver(smsStatusReceiver);
                smsStatusReceiver = null;
            }
            Toast.makeText(activity,
                    "Failed to send recharge SMS request to ICICI. " +
                            "Please try again later", Toast.LENGTH_SHORT).show();

        }
    }

    private void processSydavelRequest() {
        // Without a stored token the login screen opens with request code 10, and its result
        // resumes the recharge.
        String token = getPref("token");
        if (!Utils.isStringNotEmpty(token)) {
            authenicateUser();
        } else {
            initiateRecharge();
        }
    }

    private void authenicateUser() {
        Intent i = new Intent(activity, LoginActivity.class);
        // Request code 10 is the one onActivityResult treats as a login result.
        startActivityForResult(i, 10);
    }

    /**
     * Builds the provider intent only to read its "operator" extra. It tells the host about the
     * recharge, shows a progress dialog, fills SharedVariables and runs RechargeConnectorTask with
     * the values gathered here.
     */
    private void initiateRecharge() {
        ProductDetailActivity va = ((ProductDetailActivity) activity);
        Intent intent =
                SupportedProviders.newInstance(activity, rechargeProvider).
                        getRechargeIntent(mobileNumber.getText().toString(),
                                ServiceEnum.valueOf(va.product.service),
                                CircleEnum.valueOf(va.product.circle),
                                va.product.price,
                                rechargeType);

        if (intent.resolveActivity(va.getPackageManager()) != null) {
            // Not started here; the recharge goes through RechargeConnectorTask below
        }
        va.onProceedToRecharge(Long.valueOf(mobileNumber.getText().toString()),
                rechargeType);
        try {

            showProgressDialog(getString(R.string.progress_dialog_title),
                    getString(R.string.progress_dialog_desc));
                String token = getPref("token");
            String mobileNumberStr = mobileNumber.getText().toString();
            // The product's service name goes in lower-cased as the request type.
            String type = va.product.service.toLowerCase();
            String operator = intent.getStringExtra("operator");
            String circle = String.valueOf(
                    CircleEnum.valueOf((((ProductDetailActivity) activity).product.circle)));
            // The price is rounded to a whole number, so 199.5 becomes "200" and 199.4 becomes
            // "199".
            String amount =
                    String.valueOf(Math.round(
                            (((ProductDetailActivity) activity).product.price)));
            String service_type = "";
            // Service type is "S" only when the type equals "special" ignoring case, so "Special"
            // gives "S". Any other type, or none, gives "R".
            if (rechargeType != null) {
                if (rechargeType.equalsIgnoreCase("special")) {
                    service_type = "S";
                } else {
                    service_type = "R";
                }
            } else {
                service_type = "R";
            }

            // These static fields are set before the task starts. The warning TextView is handed
            // over as the error display, with the advertising id, the stored utm_source (empty if
            // unset) and the application context.
            SharedVariables.recharge_error = smsWarning;
            String advertisingID = ((MyApplication)activity.getApplicationContext()).getAdvertisingId();
            SharedVariables.advertising_id = advertisingID;
            SharedPreferences sharedPreferences =
                    getContext().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
            SharedVariables.utm_source =
                    sharedPreferences.getString("utm_source","");
            SharedVariables.appcontext = getContext().getApplicationContext();
            // The task takes its values by position: label, activity, token, type, operator,
            // number, circle, amount, then fixed flags and the service type.
            new RechargeConnectorTask("Recharge", activity, token, type,
                    operator, mobileNumberStr, circle, amount,
                    "mobile", service_type, "", "true", "",
                    SharedVariables.letitgothrough,"","","","").execute();

        } catch (Exception e) {

        }
    }
    /**
     * The dialog is kept in SharedVariables.alertDialog, where other code using SharedVariables
     * can reach it; nothing in this file dismisses it.
     */
    private void showProgressDialog(String title, String message)
        {

            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(activity);
            LayoutInflater  mInflator = LayoutInflater.from(activity);
            View view =
                    mInflator.inflate(R.layout.progress_dialog, null, false);
            TextView titleTv = (TextView)view.findViewById(R.id.pd_title);
            TextView pdMessage = (TextView)view.findViewById(R.id.pd_message);
            titleTv.setText(title);
            pdMessage.setText(message);
            builder.setView(view);
            SharedVariables.alertDialog=builder.create();
            SharedVariables.alertDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("in.sydavel.bundle.rechargeProvider", rechargeProvider);
        outState.putString("in.sydavel.bundle.rechargeType", rechargeType);
    }

    private boolean isValidPin(String pin) {
        // Exactly six digits: "123456" passes, while "12345", "1234567" and "12a456" fail.
        return pin.matches("^\\d{6}$");
    }

    private boolean isIcici() {
        return rechargeProvider.equals("icici");
    }

    private boolean isSydavel() {
        return rechargeProvider.equals("sydavel");
    }

    /**
     * On touch the field is set to always show its list and opens the dropdown. Returning false
     * lets the normal touch handling for cursor and keyboard go on. Each text change opens the
     * dropdown again.
     */
    void initNumberInput() {
        mobileNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mobileNumber.setShowAlways(true);
                mobileNumber.showDropDown();
                return false;
            }
        });

        mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exceptions from opening the dropdown while typing are swallowed so typing never
                // stops on them.
                try {
                    mobileNumber.showDropDown();
                } catch(Exception e) { }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {  }
        });

        rebuildSuggestions();
    }

    /**
     * Refills the shared list from preferences and builds a new adapter over it, mapping "name"
     * and "phoneNo" to the row views. Picking an item fills the field and moves that entry to the
     * top.
     */
    void rebuildSuggestions() {

        suggestions.clear();
        loadRecentNumbers();

        String[] from = {"name", "phoneNo"};
        int[] to = {R.id.name, R.id.mobileNumber};
        adapter = new RechargeMobileNumberAdapter(
                activity.getBaseContext(),
                suggestions,
                R.layout.recharge_textview_dropdown_item, from, to);

        mobileNumber.setAdapter(adapter);
        mobileNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String userName = null;
                String mNumber = null;

                // On selection copy the number to the text view, save it as most recent
                // and rebuild the suggestions list
                @SuppressWarnings ("unchecked")
                HashMap<String, String> item = (HashMap<String, String>)parent.getAdapter().getItem(position);

                userName = item.get("name");
                // A missing name becomes a placeholder, which is saved as part of the entry.
                if(userName == null) {
                    userName = "<No name>";
                }

                mNumber = item.get("phoneNo");

                mobileNumber.setText("");
                mobileNumber.append((CharSequence) mNumber);
                // Saved as "name number" so loadRecentNumbers can split it again at the final ten
                // characters.
                saveRecentNumber(userName+" "+mNumber);
                rebuildSuggestions();
            }
        });
    }

    //
    // The last five numbers used are kept in preferences recent1..recent5, most recent first.
    // A number already in the list moves to the top; older entries shift down.
    //
    void saveRecentNumber(String mateName) {
        // Matching looks only at the final ten characters, so "Home 9876543210" and "9876543210"
        // count as the same number. With slots [A,B,C,D,E], saving C gives recent=3: C,A,B,D,E. A
        // new F gives recent=5: F,A,B,C,D, and E is dropped. Saving A again gives recent=1, so
        // only slot one is rewritten, which can update its name.
        String num1 = getPref("recent1");
        String num2 = getPref("recent2");
        String num3 = getPref("recent3");
        String num4 = getPref("recent4");
        int recent = 0;

        savePref("recent1", mateName);

        if (lastTenDigits(mateName).equals(lastTenDigits(num1))) {
            recent = 1;
        }
        else if (lastTenDigits(mateName).equals(lastTenDigits(num2))) {
            recent = 2;
        }
        else if (lastTenDigits(mateName).equals(lastTenDigits(num3))) {
            recent = 3;
        }
        else if (lastTenDigits(mateName).equals(lastTenDigits(num4))) {
            recent = 4;
        }
        else {
            recent = 5;
        }

        if (recent >= 2) {
            savePref("recent2", num1); // shift recent1 to recent2
            if (recent >= 3) {
                savePref("recent3", num2); // shift recent2 to recent3
                if (recent >= 4) {
                    savePref("recent4", num3); // shift recent3 to recent4

                    if (recent == 5) {
                        savePref("recent5", num4);
                    }
                }
            }
        }
    }
    /**
     * Walks slots one to five in order, so the dropdown lists the newest first, and empty slots
     * are skipped. The final ten characters are the number, and text before the separating space
     * is the name. For example, "Home 9876543210" (15 characters) gives name "Home", while a bare
     * ten-digit entry gives an empty name.
     */
    void loadRecentNumbers() {
        String lastDigits = "";
        String recentUserName = "";
        String n = "";
        int j = 5;
        String num1 = getPref("recent1");
        String num2 = getPref("recent2");
        String num3 = getPref("recent3");
        String num4 = getPref("recent4");
        String num5 = getPref("recent5");

        for( int i=1 ; i <= j ; i++) {
            switch (i) {
                case 1: n = num1;
                    break;
                case 2: n = num2;
                    break;
                case 3: n = num3;
                    break;
                case 4: n = num4;
                    break;
                case 5: n = num5;
                    break;
            }

            if (!n.equals("")) {
                if(n.length() > 10) {
                    recentUserName = n.substring(0, n.length()-11);
                } else {
                    recentUserName = "";
                }
                lastDigits = n.substring(n.length()-10, n.length());
                HashMap<String, String> temp = new HashMap<>();
                temp.put("name", recentUserName);
                temp.put("phoneNo", lastDigits);
                suggestions.add(temp);
            }

            switch (i) {
                case 1: prefNumber1 = lastDigits;
                    break;
                case 2: prefNumber2 = lastDigits;
                    break;
                case 3: prefNumber3 = lastDigits;
                    break;
                case 4: prefNumber4 = lastDigits;
                    break;
                case 5: prefNumber5 = lastDigits;
                    break;
            };
        }
    }
    /**
     * Returns "" for strings shorter than ten characters, which includes unset preferences, since
     * those come back as "".
     */
    String lastTenDigits(String s) {
        if (s.length() >= 10) {
            return s.substring(s.length()-10, s.length());
        }
        return "";
    }
    /**
     * Missing keys return "", so callers test with equals or Utils rather than for null.
     */
    String getPref (String item) {
        return activity.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString(item,"");
    }
    void savePref (String item, String val) {
        // Uses apply, which updates the in-memory preferences at once, so the next getPref already
        // sees the value while the disk write finishes in the background.
        activity.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putString(item, val).apply();
    }
    /**
     * Contact-picker request code, kept apart from the login code 10.
     */
    private static final int REQUEST = 100;

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        Cursor cursor = null;
        super.onActivityResult(requestCode, resultCode, data);
        // A login result is judged only by whether a token is now stored; the result code is not
        // checked, and with no token nothing more happens.
        if (requestCode == 10) {
            String token = getPref("token");

            if (Utils.isStringNotEmpty(token)) {
                MyApplication application = (MyApplication)activity.getApplication();
                application.trackEvent("Login",
                        "Success",
                        "FromRechargeFragment", null);
                initiateRecharge();
            }
        }
        else {
            // Only a successful contact pick under REQUEST is handled; cancelled picks and other
            // codes are ignored.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST) {

                // A contact's phone number was picked
                try {

                    String mateName = null;
                    String mNumber;
                    final int contactNameIndex;
                    final int contactNumberIndex;
                    final int contactLabelIndex;

                    // Queries the picked phone row and moves to its first and only row before
                    // reading columns.
                    cursor = activity.getContentResolver().query(data.getData(), null, null, null, null);
                    cursor.moveToFirst();

                    contactNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.
                            Phone.NUMBER);
                    mNumber = cursor.getString(contactNumberIndex);

                    // Three checks show the same toast and stop: no number in the row, cleaning
                    // gives null, or the cleaned number is still not valid.
                    if(mNumber == null) {
                        //error - no number
                        Toast.makeText(activity, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mNumber = MobileNumberEditText.getCleanedMobileNumber(mNumber);
                    if(mNumber == null) {
                        Toast.makeText(activity, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(!MobileNumberEditText.isValidMobileNumber(mNumber)) {
                        //error - invalid number
                        Toast.makeText(activity, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Contact's display name and the number's label
                    contactNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    contactLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.
                            Phone.LABEL);
                    // The display name and the phone label are added only when present. For
                    // example, name "Office" and label "Desk" give "Office Desk 9876543210", which
                    // later loads back with name "Office Desk".
                    mateName = cursor.getString(contactNameIndex);
                    String subname = cursor.getString(contactLabelIndex);

                    if (mateName == null) {
                        if (subname == null) {
                            saveRecentNumber(mNumber);
                        } else {
                            saveRecentNumber(subname + " " + mNumber);
                        }
                    } else {
                        if (subname == null) {
                            saveRecentNumber(mateName + " " + mNumber);
                        } else {
                            saveRecentNumber(mateName + " " + subname + " " + mNumber);
                        }
                    }

                    // Fills the field and clears any earlier validation error shown on it.
                    mobileNumber.setText(mNumber);
                    mobileNumber.setError(null);

                    rebuildSuggestions();
                }
                catch (Throwable e) {
                    // Failures reading the picked contact are ignored
                }
                finally {
                    // The cursor is closed here even when one of the early returns above was
                    // taken.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }
}
