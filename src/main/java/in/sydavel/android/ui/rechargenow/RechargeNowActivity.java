/*
 * Runs the recharge screen: operator tabs built from a remote-config JSON, a form whose fields
 * change with the chosen tab and operator, and a hand-off of the filled form to
 * RechargeConnectorTask. onCreate reads a VIEW intent or remote defaults into selectedTab and
 * selectedOperator, parseJson fills the static parallel lists operatorTypeNameList and
 * operatorFragmentsList, and initTabs binds the views and calls reloadLayout. A page change runs
 * reloadLayout, which resets the form and calls reloadOperators to fill the operator spinner; a
 * spinner selection runs reloadContainer to show the fee note, amount widget and extra fields for
 * that operator. Typing ten characters of a mobile number asks a detect endpoint for operator and
 * region, and picked numbers are kept in a five-slot recent list in shared preferences. Pressing
 * recharge needs a stored token, otherwise the login screen opens and the recharge resumes from
 * onActivityResult.
 */
package in.sydavel.android.ui.rechargenow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelviria.rechargesdk.SharedVariables;
import com.pelviria.rechargesdk.recharge.RechargeConnectorTask;
import com.example.android.common.view.SlidingTabLayout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.Permissions;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.Operator;
import in.sydavel.android.data.model.OperatorType;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.rechargenow.orders.OrdersTask;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.MobileNumberEditText;
import in.sydavel.android.util.RechargeMobileNumberAdapter;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, spinner selections and radio-group changes; each callback
 * dispatches on the id of the view or group that fired it.
 */
public class RechargeNowActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener{

    private static final String LOG_TAG = "RechargeNowActivity";
    private static final boolean DEBUG = false;

    private Snackbar snackbar;
    /**
     * Set by doFirebaseStuff; its onDataChange sets isDataLoaded once a snapshot exists.
     */
    private ValueEventListener valueEventListener;
    private boolean isDataLoaded = false;
    /**
     * Static so that the static showErrorMessage and SharedVariables.recharge_error can reach it;
     * initTabs assigns it, and each new instance overwrites it.
     */
    public static TextView recharge_error;

    private Permissions perm;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Parallel lists: index i holds the tab name and the fragment with that tab's operators, both
     * appended by parseJson in the same step and cleared in onDestroy. Being static, they outlive
     * an instance until that clear.
     */
    public static ArrayList<String> operatorTypeNameList = new ArrayList<>();
    public static ArrayList<OperatorFragment> operatorFragmentsList = new ArrayList<>();
    /**
     * Static pre-selection targets. selectedTab names a tab for slideToTab and, while non-empty,
     * lets reloadOperators select selectedOperator by exact name.
     */
    public static String selectedTab = "", selectedOperator = "";
    /**
     * Index of the tab whose operators getOperator and initiateRecharge read; only reloadLayout
     * sets it.
     */
    private int currentPagerPos = 0;

    private ProgressBar progress_bar;
    /**
     * Type of the current tab, set by reloadLayout. It decides which inputs reloadLayout shows,
     * limits operator auto-detection to "mobile", and is checked against the bbps blacklist in
     * reloadContainer.
     */
    private String searchType = "mobile";
    /**
     * Region from the last detection response; stays -1 until one arrives, and is sent as
     * region_id.
     */
    private int regionId = -1;
    private RadioGroup recharge_conntype;
    private RadioButton recharge_prepaid;
    private RadioButton recharge_postpaid;
    private RadioGroup recharge_vouchertype;
    private RadioButton recharge_self;
    private RadioButton recharge_others;
    private TextView recharge_info;
    private LinearLayout rechargeNumberLayout;
    private MobileNumberEditText recharge_number;
    private Spinner recharge_operator;
    private MobileNumberEditText recharge_amount;
    private Spinner recharge_amount_spinner;
    private RadioGroup recharge_specialtype;
    private RadioButton recharge_special;
    private RadioButton recharge_normal;
    private LinearLayout rechargeParams1Layout;
    private MobileNumberEditText recharge_params1;
    private LinearLayout rechargeParams2Layout;
    private MobileNumberEditText recharge_params2;
    private LinearLayout rechargeParams3Layout;
    private MobileNumberEditText recharge_params3;
    private LinearLayout rechargeParams4Layout;
    private MobileNumberEditText recharge_params4;
    private Button recharge_button;

    private Button tncs_button;
    private String[] tncs_list = new String[]{"movies", "travel", "fashion", "lifestyle", "food", "shopping"};

    private ImageView clearMobileNumber;
    private ImageView selectContactsImageView;

    /**
     * true for prepaid, false for postpaid. It filters operator names in getOperatorNames, picks
     * the fee percentage in reloadContainer, and is sent as is_prepaid.
     */
    private boolean connType = true;
    /**
     * Word put into the fee note in reloadContainer, kept in step with connType by
     * onCheckedChanged and reloadLayout.
     */
    private String connTypeLabel = "Recharge";
    /**
     * "R" for normal or "S" for special, set from recharge_specialtype and sent as special_type.
     */
    private String specialType = "R";
    private boolean triggerAutoDetection = true;

    private OperatorFragmentAdapter pagerAdapter;

    /**
     * Phone parts of the five recent slots, refreshed by fillPrefs.
     */
    private String prefNumber1, prefNumber2, prefNumber3, prefNumber4, prefNumber5;
    /**
     * Rows for the recent-number dropdown, each a map with keys "name" and "phoneNo"; cleared and
     * refilled by editTextSetAdapter.
     */
    private List<HashMap<String, String>> aList = new ArrayList<>();
    private RechargeMobileNumberAdapter adapter;

    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;

    private ImageView bbps_icon;

    private ImageLoader imageLoader;
    private NetworkImageView network_banner_payment_options;

    private ImageView banner_payment_options;

    /**
     * Holds only the latest request built by intimateAppsFlyer; each call replaces it.
     */
    private StringRequest volleyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_now);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // handleIntent runs first so selectedTab and selectedOperator are set before initTabs
        // decides whether to call slideToTab. getJson must fill the static tab lists before
        // initTabs builds the pager adapter and loads the first tab from them.
        handleIntent(getIntent());
        getJson();
        initTabs();

    }

    private void handleIntent(Intent intent) {

        // The remote default operator is set on every path and is kept unless a VIEW intent
        // replaces it.
        selectedOperator = FirebaseRemoteConfig.getInstance().getString("rechargenow_default_operator");
        String default_type = FirebaseRemoteConfig.getInstance().getString("rechargenow_default_operator_type");
        try {
            // When opened from the home tab nothing more is read, so selectedTab keeps whatever
            // static value it already held.
            Boolean hometab = getIntent().getBooleanExtra("FROM_HOME_TAB", false);

            if (intent != null && hometab){

            } else if (intent != null) {
                String action = intent.getAction();
                Uri data = intent.getData();
                // A VIEW intent with data takes tab and operator from its query parameters, e.g.
                // ...?type=dth&operator=Name gives selectedTab "dth" and selectedOperator "Name".
                if (Intent.ACTION_VIEW.equals(action) && data != null) {
                    System.out.println("nova");
                    selectedTab = data.getQueryParameter("type");
                    selectedOperator = data.getQueryParameter("operator");
                } else if(Utils.isStringNotEmpty(default_type)){
                    System.out.println("orion");
                    selectedTab = default_type;

                } else { System.out.println("neither nova nor orion");

                }
            }

        } catch(Exception e){
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConstants.getAppVersionCode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeNow");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeNow");
        // The progress dialog lives in the static SharedVariables.alertDialog, so it is dismissed
        // here when the screen pauses instead of staying up over another screen.
        if (SharedVariables.alertDialog != null
                && SharedVariables.alertDialog.isShowing()) {
            SharedVariables.alertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static lists stops the next instance's parseJson from appending a second
        // copy of every tab after the ones already there.
        operatorTypeNameList.clear();
        operatorFragmentsList.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_recharge_now, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_orders:
                // The progress dialog is shown before OrdersTask starts. The token passed is ""
                // when none is stored, since getPref defaults to that.
                showProgressDialog(getString(R.string.progress_dialog_loading), getString(R.string.progress_dialog_desc));
                String token = getPref("token");
                new OrdersTask(this, this).execute(token);
                result = true;
                break;
            case R.id.action_help_menu_search:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/support/search/solutions?term=recharges")));
                result = true;
                break;
            // The up arrow behaves like the back button.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one authenicateUser uses for the login screen. The recharge
        // restarts whenever a token is now stored, whatever the result code; only RESULT_OK is
        // tracked as a login success.
        if (requestCode == 8) {

            if (Utils.isStringNotEmpty(getPref("token"))) {
                initiateRecharge();
            }

            if (resultCode == RESULT_OK) {
                ((MyApplication) getApplication()).trackEvent("Login", "Success", "FromRechargeNow", null);
            }
        }

        else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request code 2 is the contact picker started from onClick; only RESULT_OK results
            // are read.
            Cursor cursor = null;
            try {
                String phoneNo = null;
                String name = null;
                Uri uri = data.getData();
                cursor = getContentResolver().query(uri, null, null, null, null);
                // Only the first row of the picked contact is used.
                cursor.moveToFirst();
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                phoneNo = cursor.getString(phoneIndex);
                if(phoneNo == null) {
                    Toast.makeText(RechargeNowActivity.this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // clean the mobile number
                phoneNo = MobileNumberEditText.getCleanedMobileNumber(phoneNo);
                // Each of the three checks (raw null, null after cleaning, invalid format) shows
                // the same toast and returns; the finally block still closes the cursor.
                if(phoneNo == null) {
                    Toast.makeText(RechargeNowActivity.this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!MobileNumberEditText.isValidMobileNumber(phoneNo)) {
                    Toast.makeText(RechargeNowActivity.this, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The recent-list entry joins name, label and number with spaces and leaves out a
                // null name or label, e.g. "Home 9876543210" when only the label is known.
                // fillPrefs later splits it again by taking the last ten characters as the number.
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                String lable = cursor.getString(phoneIndex);
                if(name == null){
                    if(lable==null){
                        addRecentNumber(phoneNo);
                    }else{
                        addRecentNumber(lable+" "+phoneNo);
                    }
                }else{
                    if(lable==null){
                        addRecentNumber(name+" "+phoneNo);
                    }else{
                        addRecentNumber(name+" "+lable+" "+phoneNo);
                    }
                }
                // setText also fires the TextWatcher from initTabs, so a ten-character number
                // starts operator detection.
                recharge_number.setText(phoneNo);
                recharge_number.setError(null);
                // The dropdown adapter is rebuilt so the number just added appears at the top.
                editTextSetAdapter();
            } catch (Throwable throwable) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing rebuilds the adapter and opens the dropdown so the recent numbers are
            // offered straight away.
            case R.id.clearMobileNumber:
                recharge_number.setText("");
                editTextSetAdapter();
                recharge_number.showDropDown();
                break;
            case R.id.recharge_button:
                // A previous error is hidden before a new attempt.
                recharge_error.setText("");
                recharge_error.setVisibility(View.GONE);
                // From Lollipop on, the recharge starts at once. Earlier versions first go through
                // Permissions, and onRequestPermissionsResult starts the recharge when it is
                // called with request code 120.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    initiateRecharge();
                } else {
                    perm = new Permissions(this);
                    perm.requestAllPermissions();
                }
                break;
            case R.id.tncs_button:
                openTermsAndConditions();
                break;
            case R.id.selectContactImageView:
                // Picks from phone-number rows, so the cursor read in onActivityResult has the
                // Phone columns.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 2);
                break;
            case R.id.recharge_info:
                showAlertDialog(getString(R.string.convenience_fee), getString(R.string.convenience_fee_description));
                break;

            // Both banner views show the same remote-config text, and only when it is non-empty;
            // initTabs makes just one of them visible.
            case R.id.banner_payment_options:
                String banner_tnc = FirebaseRemoteConfig.getInstance().getString("rechargenow_banner_tnc");
                if (Utils.isStringNotEmpty(banner_tnc))
                    Toast.makeText(this, banner_tnc, Toast.LENGTH_LONG).show();
                break;

            case R.id.network_banner_payment_options:
                String network_banner_tnc = FirebaseRemoteConfig.getInstance().getString("rechargenow_banner_tnc");
                if (Utils.isStringNotEmpty(network_banner_tnc))
                    Toast.makeText(this, network_banner_tnc, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void openTermsAndConditions() {
        // All query values are fixed except unique_provider_id, which is the id of the operator
        // selected in the spinner, e.g. &unique_provider_id=12 for an operator with id 12.
        String plan_search_type = "voucher";
        String plan_conn_type = "prepaid";
        String plan_region_id = "23";
        String plan_unique_provider_id = getOperator();
        String plan_mobile_only = "1";
        String mobile = "true";
        String wap = "true";
        String app_name = "sydavel";

        String complete_url = AppConstants.ENDPOINT_PLANS_TNC +
                "?search_type=" + plan_search_type +
                "&type=" + plan_conn_type +
                "&region_id=" + plan_region_id +
                "&unique_provider_id=" + plan_unique_provider_id +
                "&mobile_only=" + plan_mobile_only +
                "&wap=" + wap +
                "&mobile=" + mobile +
                "&app_name=" + app_name;

        // The page opens in WebViewActivity, with the title and URL passed under these extra keys.
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("in.sydavel.bundle.title", "Terms and Conditions");
        webViewIntent.putExtra("in.sydavel.bundle.url", complete_url);
        System.out.println("complete url: " + complete_url);
        startActivity(webViewIntent);


    }

    private String getOperator() {
        // Looks up the spinner's current name through getOperator(String), so a name with no match
        // yields the id of the tab's first operator.
        String selectedOperator = recharge_operator.getSelectedItem().toString();
        Operator operator = getOperator(selectedOperator);
        return String.valueOf(operator.id);
    }

    private void initiateRecharge(){
        AppConstants.getAppVersionCode(this);

        // Without a stored token the login screen opens instead; onActivityResult calls this
        // method again once a token exists.
        if (!Utils.isStringNotEmpty(getPref("token"))) {
            authenicateUser();
            return;
        }
        try {
            // The dialog is shown before any field is read, so the catch below also dismisses it
            // when reading the form fails.
            showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_desc));

            String token = getPref("token");
            // The tab fragment's type is sent as conn_type; the prepaid flag goes separately as
            // is_prepaid.
            String conn_type = operatorFragmentsList.get(currentPagerPos).type;
            String subscriber_id = recharge_number.getText().toString();
            String operatorName = recharge_operator.getSelectedItem().toString();
            // operator_id comes from a lookup by name, since the spinner's names are sorted and
            // their positions do not match the operator list.
            String operator_id = String.valueOf(getOperator(recharge_operator.getSelectedItem().toString()).id);
            String region_id = String.valueOf(regionId);

            // The amount comes from whichever widget reloadContainer made visible: the typed
            // value, or the fixed offering chosen in the spinner.
            String amount = recharge_amount.getVisibility() == View.VISIBLE ? recharge_amount.getText().toString() : recharge_amount_spinner.getSelectedItem().toString();
            // "true" for prepaid, "false" for postpaid.
            String is_prepaid = String.valueOf(connType);
            String special_type = specialType;
            String opt_1 = recharge_params1.getText().toString();
            String opt_2 = recharge_params2.getText().toString();
            String opt_3 = recharge_params3.getText().toString();
            String opt_4 = recharge_params4.getText().toString();

            // The static SharedVariables fields are filled before the task is built and started.
            initializerForRechargeSDK();

            int keepData = SharedVariables.letitgothrough;
            // Arguments are positional, so their order must be kept when fields are added or
            // moved.
            RechargeConnectorTask task = new RechargeConnectorTask("Recharge", this, token, operatorName, operator_id, subscriber_id, region_id, amount, conn_type, special_type, "", is_prepaid, "", keepData, opt_1, opt_2, opt_3, opt_4);
            task.execute();

            // After the task starts, installs whose stored utm_source matches, ignoring case and
            // outer spaces, report the start to two tracking URLs that carry the advertising id.
            // Both fire without waiting, and their responses are ignored.
            SharedPreferences sharedPreferences = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
            String utm_source = sharedPreferences.getString("utm_source", "");

            if(utm_source.trim().equalsIgnoreCase("appsflyer")){
                SharedVariables.utm_source = utm_source;
                String advertisingID = ((MyApplication) getApplicationContext()).getAdvertisingId();
                String appsflyer_api_url = "https://www.tracker.example/appsflyer_fire.php?event_name=recharge_initiated&gaid="+advertisingID+"&app_name=sydavel";
                String api_url = "https://api.vendor.example/appsflyer_fire?event_name=recharge_initiated&gaid="+advertisingID+"&app_name=sydavel";
                intimateAppsFlyer(appsflyer_api_url);
                intimateAppsFlyer(api_url);
            }
        } catch (Exception e) {
            // Any exception while reading the form or starting the task closes the progress dialog
            // and shows a message in recharge_error instead.
            if (SharedVariables.alertDialog != null
                    && SharedVariables.alertDialog.isShowing()) {
                SharedVariables.alertDialog.dismiss();
            }
            showErrorMessage("Could not start the recharge. Please try again.");
        }
    }

    private void initializerForRechargeSDK() {
        // Copies three remote-config values, the error view, the advertising id and the
        // application context into static SharedVariables fields; each call overwrites the earlier
        // values.
        SharedVariables.OTP_VALIDATION_MESSAGE = FirebaseRemoteConfig.getInstance().getString("otp_validation_message");
        SharedVariables.OPERATOR_ASSETS_PATH = FirebaseRemoteConfig.getInstance().getString("operator_assets_path");
        SharedVariables.SIMPL_SWITCH = FirebaseRemoteConfig.getInstance().getBoolean("simpl_switch");
        SharedVariables.recharge_error = recharge_error;
        SharedVariables.advertising_id = ((MyApplication) getApplicationContext()).getAdvertisingId();
        SharedVariables.appcontext = getApplicationContext();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (group.getId()) {
            // Switching between prepaid and postpaid reloads the operator spinner of the current
            // page, since postpaid lists only operators flagged postpaid.
            case R.id.recharge_conntype:
                switch (checkedId) {
                    case R.id.recharge_prepaid:
                        connType = true;
                        connTypeLabel = "Recharge";
                        reloadOperators(mViewPager.getCurrentItem(), connType);
                        break;
                    case R.id.recharge_postpaid:
                        connType = false;
                        connTypeLabel = "Bill Payment";
                        reloadOperators(mViewPager.getCurrentItem(), connType);
                        break;
                }
                break;
            case R.id.recharge_vouchertype:
                switch (checkedId) {
                    // Self hides fields 3 and 4 and makes field 2 end input.
                    case R.id.recharge_self:
                        rechargeParams3Layout.setVisibility(View.GONE);
                        rechargeParams4Layout.setVisibility(View.GONE);
                        recharge_params2.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        break;
                    case R.id.recharge_others:
                        // Fields 3 and 4 are shown only where the selected operator names them,
                        // with its hints. The rest of the form, the chosen amount included, stays.
                        Operator voucherOperator = recharge_operator.getSelectedItem() != null
                                ? getOperator(recharge_operator.getSelectedItem().toString()) : null;
                        // When field 3 is shown, field 2 hands focus on with NEXT and field 3 ends
                        // input; field 4 below moves the end to itself in the same way.
                        if (voucherOperator != null && Utils.isStringNotEmpty(voucherOperator.optional3_name)) {
                            rechargeParams3Layout.setVisibility(View.VISIBLE);
                            recharge_params3.setHint(voucherOperator.optional3_name);
                            recharge_params2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            recharge_params3.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                        if (voucherOperator != null && Utils.isStringNotEmpty(voucherOperator.optional4_name)) {
                            rechargeParams4Layout.setVisibility(View.VISIBLE);
                            recharge_params4.setHint(voucherOperator.optional4_name);
                            recharge_params3.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            recharge_params4.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                        break;
                }
                break;
            case R.id.recharge_specialtype:
                // The letter set here is what initiateRecharge sends as special_type.
                switch (checkedId) {
                    case R.id.recharge_normal:
                        specialType = "R";
                        break;
                    case R.id.recharge_special:
                        specialType = "S";
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            // Only the operator spinner is handled; the chosen operator's options are applied by
            // reloadContainer.
            case R.id.recharge_operator:
                Operator operator = getOperator(recharge_operator.getSelectedItem().toString());
                reloadContainer(operator);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void editTextSetAdapter() {
        // The rows are rebuilt from the five stored slots on every call, and a new adapter
        // replaces the old one.
        aList.clear();
        fillPrefs();
        String[] from = {"name", "phoneNo"};
        int[] to = {R.id.name, R.id.mobileNumber};
        adapter = new RechargeMobileNumberAdapter(this, aList, R.layout.recharge_textview_dropdown_item, from, to);
        recharge_number.setAdapter(adapter);

        recharge_number.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are the maps built by fillPrefs.
                HashMap<String, String> mapData = (HashMap) parent.getAdapter().getItem(position);
                String name = mapData.get("name");
                String phoneNumber = mapData.get("phoneNo");

                if (name == null) {
                    name = "<No name>";
                }

                // Clearing and then appending leaves the cursor after the number; both changes
                // pass through the TextWatcher.
                recharge_number.setText("");
                recharge_number.append(phoneNumber);
                // The picked number moves to the top of the recent list, and the adapter is
                // rebuilt to show the new order.
                addRecentNumber(name + " " + phoneNumber);
                editTextSetAdapter();
            }
        });

    }

    private void fillPrefs() {
        // Slots recent1 to recent5 hold entries as addRecentNumber writes them: an optional name
        // part, one space, then the ten-digit number.
        String pref_number1 = getPref("recent1");
        String pref_number2 = getPref("recent2");
        String pref_number3 = getPref("recent3");
        String pref_number4 = getPref("recent4");
        String pref_number5 = getPref("recent5");

        String name = "";
        String phoneNumber = "";

        for (int i = 1; i <= 5; i++) {
            String number = "";
            switch (i) {
                case 1:
                    number = pref_number1;
                    break;
                case 2:
                    number = pref_number2;
                    break;
                case 3:
                    number = pref_number3;
                    break;
                case 4:
                    number = pref_number4;
                    break;
                case 5:
                    number = pref_number5;
                    break;
            }

            // Empty slots add no row.
            if (!number.equals("")) {
                name = "";
                // The name is everything before the last eleven characters, that is before the
                // space and the number: "Home 9876543210" has length 15, so name = substring(0, 4)
                // = "Home" and phoneNo = "9876543210". An entry of exactly ten characters gets an
                // empty name.
                if (number.length() > 10) {
                    name = number.substring(0, number.length() - 11);
                }
                phoneNumber = number.substring(number.length() - 10, number.length());

                HashMap<String, String> temp = new HashMap<>();
                temp.put("name", name);
                temp.put("phoneNo", phoneNumber);
                aList.add(temp);
            }

            switch (i) {
                case 1:
                    prefNumber1 = phoneNumber;
                    break;
                case 2:
                    prefNumber2 = phoneNumber;
                    break;
                case 3:
                    prefNumber3 = phoneNumber;
                    break;
                case 4:
                    prefNumber4 = phoneNumber;
                    break;
                case 5:
                    prefNumber5 = phoneNumber;
                    break;
            }
        }
    }

    /**
     * All prefs of this screen live in the private file "in.sydavel.android.prefs". A missing key
     * reads as "".
     */
    private String getPref(String pref_key) {
        SharedPreferences sharedPreferences = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_key, "");
    }

    /**
     * apply() writes to disk in the background, while getPref sees the new value at once.
     */
    void setPref(String key, String value) {
        SharedPreferences pref = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    /**
     * Two numbers count as the same when their last ten characters match. Anything shorter than
     * ten maps to "", so an empty slot never matches a valid number.
     */
    String getLast10Digits(String fullnumber) {
        int len = fullnumber.length();
        return len < 10 ? "" : fullnumber.substring(fullnumber.length() - 10, fullnumber.length());
    }

    /**
     * Keeps the five slots as a list with the newest first and no repeated numbers. The new entry
     * always goes to recent1, and the slot that already held its number (slot 5 when none did)
     * sets how far older entries shift down. E.g. with its number in recent3: recent1 = new,
     * recent2 = old recent1, recent3 = old recent2, while recent4 and recent5 stay. With its
     * number in recent1, only recent1 is rewritten. A new number shifts all four, and the old
     * recent5 is dropped.
     */
    void addRecentNumber(String fullnumber) {
        //get past values
        String number1 = getPref("recent1");
        String number2 = getPref("recent2");
        String number3 = getPref("recent3");
        String number4 = getPref("recent4");
        //set first value
        setPref("recent1", fullnumber);
        //determine the position to store
        int position = 1;
        // Slot 5 is never compared: a number found only there counts as new, and the full shift
        // overwrites it.
        if (getLast10Digits(fullnumber).equals(getLast10Digits(number1)))
            position = 1;
        else if (getLast10Digits(fullnumber).equals(getLast10Digits(number2)))
            position = 2;
        else if (getLast10Digits(fullnumber).equals(getLast10Digits(number3)))
            position = 3;
        else if (getLast10Digits(fullnumber).equals(getLast10Digits(number4)))
            position = 4;
        else
            position = 5;
        //shift the older values down by one
        if (position >= 2) {
            setPref("recent2", number1);
            if (position >= 3) {
                setPref("recent3", number2);
                if (position >= 4) {
                    setPref("recent4", number3);
                    if (position == 5) {
                        setPref("recent5", number4);
                    }
                }
            }
        }
    }

    /**
     * Signs out of the Google client and also revokes its access, with sign-in options that
     * request the server client id token and the email.
     */
    private void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.komparify_google_server_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mGoogleSignInClient.signOut();
        mGoogleSignInClient.revokeAccess();
    }

    private void detectOperatorRegion(String mobile_number) {

        // Runs only for non-empty input; the TextWatcher passes exactly ten characters.
        if (!mobile_number.isEmpty() && !mobile_number.equalsIgnoreCase("")) {
            // The device's Android id, the app name and the version code are appended to every
            // detection request.
            String suffix = "&androidid=" + AppConstants.getAndroidId(this) + "&app_name=" + getString(R.string.app_name) + "&app_version=" + AppConstants.getAppVersionCode(this);
            final String url = AppConstants.ENDPOINT_DETECT_OPERATOR + "?id=" + mobile_number + suffix;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response == null) {
                                return;
                            }

                            try {
                                JSONObject res = new JSONObject(response);

                                // The response must hold the integers "o" and "r"; a missing key
                                // throws JSONException and nothing changes.
                                int operator_id = res.getInt("o");
                                int region_id = res.getInt("r");

                                // The region is kept even when no operator is selected, and is
                                // sent later as region_id.
                                RechargeNowActivity.this.regionId = region_id;
                                // Only prepaid changes the spinner, and an operator id of -1
                                // leaves the selection alone.
                                if (operator_id != -1 && connType) {
                                    try {
                                        ArrayList<Operator> operators = operatorFragmentsList.get(currentPagerPos).operators;
                                        String[] names_arr = getOperatorNames(operators, connType);

                                        // get operator's name whose id matches operator_id from response
                                        String operator_name = "";
                                        // If several operators share the id, the last one in the
                                        // list wins.
                                        for(int i = 0; i < operators.size(); i++){
                                            Operator operator = operators.get(i);
                                            operator_name = operator_id == operator.id ? operator.name : operator_name;
                                        }

                                        // get its index in the spinner list
                                        int index = Arrays.asList(names_arr).indexOf(operator_name);

                                        // if couldn't find the index, show the first operator by default
                                        if(index == -1){
                                            index = 0;
                                        }

                                        // The name is looked up in the same sorted array the
                                        // spinner shows, so the index matches its position; an
                                        // absent name falls back to position 0. A changed
                                        // selection reaches onItemSelected, which reloads the form
                                        // for the detected operator.
                                        recharge_operator.setSelection(index, true);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Failed requests leave the form unchanged.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            // Requests go through the shared queue of VolleyManager.
            VolleyManager.getInstance(this).addToSydavelRequestQueue(stringRequest);
        }
    }

    /**
     * The OK button only closes the dialog.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * The dialog is stored in the static SharedVariables.alertDialog, replacing any earlier
     * reference, so onPause and the error path of initiateRecharge can dismiss it.
     */
    private void showProgressDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.progress_dialog, null, false);
        TextView pd_title = (TextView) view.findViewById(R.id.pd_title);
        TextView pd_message = (TextView) view.findViewById(R.id.pd_message);
        pd_title.setText(title);
        pd_message.setText(message);
        alertDialogBuilder.setView(view);
        SharedVariables.alertDialog = alertDialogBuilder.create();
        SharedVariables.alertDialog.show();
    }

    /**
     * Binds every view, registers this activity as their listener, sets up the pager and loads the
     * first page; it needs parseJson to have filled the static lists first.
     */
    private void initTabs() {

        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        recharge_conntype = (RadioGroup) findViewById(R.id.recharge_conntype);
        recharge_prepaid = (RadioButton) findViewById(R.id.recharge_prepaid);
        recharge_postpaid = (RadioButton) findViewById(R.id.recharge_postpaid);
        recharge_vouchertype = (RadioGroup) findViewById(R.id.recharge_vouchertype);
        recharge_self = (RadioButton) findViewById(R.id.recharge_self);
        recharge_others = (RadioButton) findViewById(R.id.recharge_others);
        recharge_info = (TextView) findViewById(R.id.recharge_info);
        recharge_error = (TextView) findViewById(R.id.recharge_error);
        rechargeNumberLayout = (LinearLayout) findViewById(R.id.rechargeNumberLayout);
        recharge_number = (MobileNumberEditText) findViewById(R.id.recharge_number);
        clearMobileNumber = (ImageView) findViewById(R.id.clearMobileNumber);
        selectContactsImageView = (ImageView) findViewById(R.id.selectContactImageView);
        recharge_operator = (Spinner) findViewById(R.id.recharge_operator);
        recharge_amount = (MobileNumberEditText) findViewById(R.id.recharge_amount);
        recharge_amount_spinner = (Spinner) findViewById(R.id.recharge_amount_spinner);

        recharge_specialtype = (RadioGroup) findViewById(R.id.recharge_specialtype);
        recharge_special = (RadioButton) findViewById(R.id.recharge_special);
        recharge_normal = (RadioButton) findViewById(R.id.recharge_normal);

        rechargeParams1Layout = (LinearLayout) findViewById(R.id.rechargeParams1Layout);
        recharge_params1 = (MobileNumberEditText) findViewById(R.id.recharge_params1);
        rechargeParams2Layout = (LinearLayout) findViewById(R.id.rechargeParams2Layout);
        recharge_params2 = (MobileNumberEditText) findViewById(R.id.recharge_params2);
        rechargeParams3Layout = (LinearLayout) findViewById(R.id.rechargeParams3Layout);
        recharge_params3 = (MobileNumberEditText) findViewById(R.id.recharge_params3);
        rechargeParams4Layout = (LinearLayout) findViewById(R.id.rechargeParams4Layout);
        recharge_params4 = (MobileNumberEditText) findViewById(R.id.recharge_params4);

        recharge_button = (Button) findViewById(R.id.recharge_button);
        bbps_icon = (ImageView) findViewById(R.id.bbps_icon);
        banner_payment_options = (ImageView) findViewById(R.id.banner_payment_options);


        tncs_button = (Button) findViewById(R.id.tncs_button);
        network_banner_payment_options= (NetworkImageView) findViewById(R.id.network_banner_payment_options);

        recharge_info.setOnClickListener(this);
        recharge_conntype.setOnCheckedChangeListener(this);
        recharge_vouchertype.setOnCheckedChangeListener(this);
        recharge_specialtype.setOnCheckedChangeListener(this);
        clearMobileNumber.setOnClickListener(this);
        selectContactsImageView.setOnClickListener(this);
        recharge_button.setOnClickListener(this);
        tncs_button.setOnClickListener(this);
        recharge_operator.setOnItemSelectedListener(this);
        banner_payment_options.setOnClickListener(this);
        network_banner_payment_options.setOnClickListener(this);

        // A non-empty remote banner URL is loaded into the network image view and the built-in
        // banner is hidden; otherwise the built-in banner shows instead.
        String banner_link = FirebaseRemoteConfig.getInstance().getString("rechargenow_banner");
        if(Utils.isStringNotEmpty(banner_link)){
            imageLoader = VolleyManager.getInstance(this).getGenericImageLoader();
            network_banner_payment_options.setImageUrl(banner_link, imageLoader);
            network_banner_payment_options.setVisibility(View.VISIBLE);
            banner_payment_options.setVisibility(View.GONE);
        }else{
            network_banner_payment_options.setVisibility(View.GONE);
            banner_payment_options.setVisibility(View.VISIBLE);
        }



        // The adapter gets the static lists themselves, so its tabs follow what parseJson put
        // there.
        pagerAdapter = new OperatorFragmentAdapter(getSupportFragmentManager(), operatorFragmentsList, operatorTypeNameList);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(pagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_tab_selected_strip));
        mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));
        mSlidingTabLayout.setCustomTabView(R.layout.main_tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setVisibility(View.VISIBLE);
        pagerAdapter.notifyDataSetChanged();

        recharge_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detection runs only on mobile tabs, and only when the text is exactly ten
                // characters long; shorter or longer text sends nothing.
                if (triggerAutoDetection && searchType.equalsIgnoreCase("mobile")) {
                    // trigger operator auto detection
                    if (s.toString().length() == 10) {
                        detectOperatorRegion(s.toString());
                    }
                }
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change resets the form for the new tab.
                reloadLayout(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do nothing
            }
        });
        // No page-selected callback has run for the page shown at start, so that page is loaded
        // here.
        reloadLayout(currentPagerPos);

        // A pending tab from the intent or the remote default is switched to after a delay.
        if (Utils.isStringNotEmpty(selectedTab)) {
            slideToTab();
        }

    }

    /**
     * Shows the snackbar when the "fssvr" preference is true and hides it otherwise; a missing key
     * counts as false.
     */
    private void showAnnouncementSnackbarIfApplicable() {
        SharedPreferences preferences = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        boolean showAnnouncement = preferences.getBoolean("fssvr", false);

        if (showAnnouncement) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    /**
     * Opens LoginActivity with request code 8, which onActivityResult handles.
     */
    private void authenicateUser() {
        Intent authIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(authIntent, 8);
    }

    private void checkAuthAndProceed() {
        // While migration is pending, only a dialog is shown and nothing else happens.
        if (FirebaseManager.getInstance().isMigrating()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Setup pending")
                    .setMessage(R.string.network_connection_required_for_firebase_migration)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        AuthStatusEnum authStatus = FirebaseManager.getInstance().getAuthStatus();
        // Signed-in users go on to doFirebaseStuff; every other status is tracked as a login
        // attempt and opens OtpSignUpActivity with request code 4.
        switch (authStatus) {
            case AUTH:
                doFirebaseStuff();
                break;
            case UNAUTH:
            case ANON_WITHOUT_DATA:
            case ANON_WITH_DATA:
                ((MyApplication) getApplicationContext()).trackEvent("Login", "Attempt", "FromRechargeNow", null);

                startActivityForResult(new Intent(getApplicationContext(), OtpSignUpActivity.class), 4);
                break;
        }
    }

    /**
     * Builds the listener kept in valueEventListener. On each data change it passes whether the
     * snapshot exists to showLayout and, when it does, marks the data as loaded and checks the
     * announcement snackbar.
     */
    private void doFirebaseStuff() {
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showLayout(dataSnapshot.exists());
                if (dataSnapshot.exists()) {
                    isDataLoaded = true;
                    showAnnouncementSnackbarIfApplicable();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    private void showLayout(boolean showLayout) {
    }

    /**
     * The tab and operator data come from the remote-config string get_recharge_options; if it is
     * not valid JSON the lists are left as they were.
     */
    private void getJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("get_recharge_options"));

            parseJson(jsonObject);

        } catch (Exception e) {
        }
    }

    /**
     * Expects an object whose keys are tab names, each holding an object of operator objects, e.g.
     * {"dth":{"a":{"name":"X","id":5,"offeringlist":[100,200]}}} gives one tab "dth" with one
     * operator. Tabs come in the order keys() returns them.
     */
    public void parseJson(JSONObject jsonObject) {
        String key = "";
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            key = iterator.next();

            try {
                // A tab whose value is not an object throws here and is skipped whole before
                // anything is added, so the two static lists stay aligned.
                JSONObject subJsonObject = jsonObject.getJSONObject(key);
                Iterator<String> childIterator = subJsonObject.keys();

                ArrayList<Operator> operators = new ArrayList<>();
                while (childIterator.hasNext()) {
                    String childKey = childIterator.next();
                    try {
                        // A malformed operator is skipped by the inner catch; the rest of the tab
                        // is still read.
                        JSONObject childJsonObject = subJsonObject.getJSONObject(childKey);

                        // The opt getters give defaults for missing keys: "" for strings, 0 for
                        // ints and false for booleans.
                        String name = childJsonObject.optString("name");
                        int id = childJsonObject.optInt("id");
                        int special = childJsonObject.optInt("special");
                        String min_price = childJsonObject.optString("min_price");
                        String max_price = childJsonObject.optString("max_price");
                        String specialdesc = childJsonObject.optString("specialdesc");
                        boolean postpaid = childJsonObject.optBoolean("postpaid");
                        int postpaid_amount = childJsonObject.optInt("postpaid_amount");
                        String postpaid_message = childJsonObject.optString("postpaid_message");
                        int prepaid_extra_percentage = childJsonObject.optInt("prepaid_extra_percentage");
                        int postpaid_extra_percentage = childJsonObject.optInt("postpaid_extra_percentage");
                        String subidtitle = childJsonObject.optString("subidtitle");
                        String optional1_name = childJsonObject.optString("optional1_name");
                        String optional2_name = childJsonObject.optString("optional2_name");
                        String optional3_name = childJsonObject.optString("optional3_name");
                        String optional4_name = childJsonObject.optString("optional4_name");
                        String gst_applicability = childJsonObject.optString("gst_applicability");
                        String bbps_enabled = childJsonObject.optString("bbps_enabled");
                        JSONArray jsonArray = childJsonObject.optJSONArray("offeringlist");
                        // A missing offering list becomes an empty array, which makes
                        // reloadContainer show the typed amount field.
                        int[] offeringlist = new int[jsonArray != null ? jsonArray.length() : 0];
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                offeringlist[i] = jsonArray.optInt(i);
                            }
                        }

                        operators.add(new Operator(key, name, id, special, min_price, max_price, specialdesc, postpaid, postpaid_amount, postpaid_message, prepaid_extra_percentage, postpaid_extra_percentage, subidtitle,
                                optional1_name, optional2_name, optional3_name, optional4_name, gst_applicability, offeringlist, bbps_enabled));
                    } catch (Exception e) {

                    }

                }

                // The tab name and its fragment are appended together, so index i of both lists
                // refers to the same tab.
                operatorTypeNameList.add(key);
                OperatorType operatorType = new OperatorType(key, operators);
                OperatorFragment operatorFragment = new OperatorFragment();
                operatorFragment.setArguments(operatorType.name, operatorType.operators);
                operatorFragmentsList.add(operatorFragment);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Resets the whole form to its defaults for the tab at pos, then shows only the inputs that
     * the tab type needs and refills the operator spinner.
     */
    private void reloadLayout(int pos) {
        //Initialize viewpager page and view of each operator
        currentPagerPos = pos;
        try {
            // If the list has no entry at pos, the tab is treated as "shopping", the voucher
            // layout.
            searchType = operatorFragmentsList.get(currentPagerPos).type;
        } catch (Exception e) {
            searchType = "shopping";
        }

        connType = true;
        connTypeLabel = "Recharge";
        specialType = "R";

        // check() fires onCheckedChanged only when the choice changes; choosing self here also
        // hides fields 3 and 4.
        recharge_conntype.check(R.id.recharge_prepaid);
        recharge_vouchertype.check(R.id.recharge_self);
        recharge_specialtype.check(R.id.recharge_normal);

        recharge_conntype.setVisibility(View.GONE);
        recharge_vouchertype.setVisibility(View.GONE);
        recharge_specialtype.setVisibility(View.GONE);

        recharge_number.setText("");
        // Number input is the default; electricity and insurance switch it to text below.
        recharge_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        recharge_amount.setText("");
        recharge_params1.setText("");
        recharge_params2.setText("");
        recharge_params3.setText("");
        recharge_params4.setText("");

        rechargeParams1Layout.setVisibility(View.GONE);
        rechargeParams2Layout.setVisibility(View.GONE);
        rechargeParams3Layout.setVisibility(View.GONE);
        rechargeParams4Layout.setVisibility(View.GONE);

        bbps_icon.setVisibility(View.GONE);
        tncs_button.setVisibility(View.GONE);

        // Types not listed keep every optional group hidden.
        switch (searchType) {
            case "mobile":
                recharge_conntype.setVisibility(View.VISIBLE);
                break;
            case "datacard":
                recharge_conntype.setVisibility(View.VISIBLE);
                break;
            case "dth":
                break;
            case "electricity":
                recharge_number.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "broadband":
                break;
            case "landline":
                break;
            case "gas":
                break;
            case "insurance":
                recharge_number.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "movies":
            case "travel":
            case "fashion":
            case "lifestyle":
            case "food":
            case "shopping":
                // Voucher tabs show the terms button and the self/others choice.
                tncs_button.setVisibility(View.VISIBLE);
                recharge_vouchertype.setVisibility(View.VISIBLE);
                break;
        }
        // listing all operators of the opted tab
        reloadOperators(currentPagerPos, connType);
    }

    /**
     * Applies one operator's settings to the form: number hint, fee note, special-type choice,
     * amount widget, bbps icon and optional fields. Null does nothing.
     */
    private void reloadContainer(Operator operator) {

        if(operator == null){
            return;
        }

        // Changing EditText hint text according to subidtitle
        if (Utils.isStringNotEmpty(operator.subidtitle)) {
            recharge_number.setHint(operator.subidtitle);
        } else {
            // Default hint text when there is no hint for EditText
            recharge_number.setHint("Enter Mobile Number");
        }

        String message = "";

        // The fee is stored in hundredths of a percent: prepaid_extra_percentage 150 gives 150 /
        // 100.0 = 1.5, and the note reads "...extra charge of 1.5% of the recharge amount."
        // Postpaid also needs the operator's postpaid flag, and a value of 0 adds no note.
        if (!connType) {    // For Postpaid
            if (operator.postpaid && operator.postpaid_extra_percentage > 0) {
                final String operatorTaxPercentage = String.valueOf(operator.postpaid_extra_percentage / 100.0);
                message = "This " + connTypeLabel + " will entail an extra charge of " + operatorTaxPercentage + "% of the recharge amount. ";
            }
        } else {    // For Prepaid
            if (operator.prepaid_extra_percentage > 0) {
                final String operatorTaxPercentage = String.valueOf(operator.prepaid_extra_percentage / 100.0);
                message = "This " + connTypeLabel + " will entail an extra charge of " + operatorTaxPercentage + "% of the recharge amount. ";
            }
        }

        // postpaid_message is appended in both prepaid and postpaid mode.
        if (Utils.isStringNotEmpty(operator.postpaid_message)) {
            message += operator.postpaid_message + " ";
        }

        // Show the special type options for prepaid operators that support them
        if (connType && operator.special == 1) {
            recharge_specialtype.setVisibility(View.VISIBLE);
            if (Utils.isStringNotEmpty(operator.specialdesc)) {
                message += operator.specialdesc + " ";
            }
        } else {
            recharge_specialtype.setVisibility(View.GONE);
        }

        // The note is hidden and emptied when nothing was added to it.
        if (Utils.isStringNotEmpty(message)) {
            recharge_info.setVisibility(View.VISIBLE);
            recharge_info.setText(message);
        } else {
            recharge_info.setVisibility(View.GONE);
            recharge_info.setText("");
        }

        // Fixed amounts use a spinner, otherwise the amount is typed in
        if (operator.offeringlist.length > 0) {
            // initiateRecharge reads the amount from whichever of the two widgets is visible.
            recharge_amount_spinner.setVisibility(View.VISIBLE);
            recharge_amount.setVisibility(View.GONE);

            reloadOfferings(operator);
        } else {
            recharge_amount_spinner.setVisibility(View.GONE);
            recharge_amount.setVisibility(View.VISIBLE);
            recharge_amount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        String bbps_Blacklist = FirebaseRemoteConfig.getInstance().getString("bbps_blacklist");
        // The icon and the global BBPS_TRANSACTION flag turn on ("true") only when bbps_enabled is
        // "1" and the lower-cased blacklist does not contain the tab type. E.g. a blacklist
        // "DTH,Gas" becomes "dth,gas" and turns it off on "gas" tabs. Every other case sets
        // "false".
        if (Utils.isStringNotEmpty(operator.bbps_enabled) && !bbps_Blacklist.toLowerCase().contains(searchType)) {

            if (operator.bbps_enabled.equalsIgnoreCase("1")) {
                bbps_icon.setVisibility(View.VISIBLE);
                SharedVariables.BBPS_TRANSACTION = "true";

            } else if (operator.bbps_enabled.equalsIgnoreCase("0")) {
                bbps_icon.setVisibility(View.GONE);
                SharedVariables.BBPS_TRANSACTION = "false";

            } else {

                bbps_icon.setVisibility(View.GONE);
                SharedVariables.BBPS_TRANSACTION = "false";
            }
        } else {

            bbps_icon.setVisibility(View.GONE);
            SharedVariables.BBPS_TRANSACTION = "false";
        }

        // Each optional field shows with the operator's name for it as hint. The last visible
        // field takes IME DONE and the one before it NEXT, so the keyboard walks through amount,
        // field 1 and field 2 in order.
        if (Utils.isStringNotEmpty(operator.optional1_name)) {
            rechargeParams1Layout.setVisibility(View.VISIBLE);
            recharge_params1.setHint(operator.optional1_name);

            recharge_amount.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            recharge_params1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            rechargeParams1Layout.setVisibility(View.GONE);
        }

        if (Utils.isStringNotEmpty(operator.optional2_name)) {
            rechargeParams2Layout.setVisibility(View.VISIBLE);
            recharge_params2.setHint(operator.optional2_name);

            recharge_params1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            recharge_params2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            rechargeParams2Layout.setVisibility(View.GONE);
        }

        // Fields 3 and 4 also need the others choice; under self their visibility stays as
        // reloadLayout and onCheckedChanged left it.
        if (Utils.isStringNotEmpty(operator.optional3_name)) {
            if (recharge_others.isChecked()) {
                rechargeParams3Layout.setVisibility(View.VISIBLE);
                recharge_params3.setHint(operator.optional3_name);

                recharge_params2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                recharge_params3.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            rechargeParams3Layout.setVisibility(View.GONE);
        }

        if (Utils.isStringNotEmpty(operator.optional4_name)) {
            if (recharge_others.isChecked()) {
                rechargeParams4Layout.setVisibility(View.VISIBLE);
                recharge_params4.setHint(operator.optional4_name);

                recharge_params3.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                recharge_params4.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            rechargeParams4Layout.setVisibility(View.GONE);
        }


    }

    /**
     * Fills the operator spinner of tab pos with its names, postpaid ones only when isPrepaid is
     * false. While selectedTab is non-empty, selectedOperator is pre-selected by exact name, or
     * the first entry when it is absent.
     */
    private void reloadOperators(int pos, boolean isPrepaid) {
        OperatorFragment operatorFragment = operatorFragmentsList.get(pos);
        String[] opNames = getOperatorNames(operatorFragment.operators, isPrepaid);

        if (opNames != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_textview_item, Arrays.asList(opNames));
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

            // A new adapter replaces the old one; selections on the spinner drive reloadContainer
            // through onItemSelected.
            recharge_operator.setAdapter(adapter);
            try {
                if (Utils.isStringNotEmpty(selectedTab) && Utils.isStringNotEmpty(selectedOperator)) {
                    int position = Arrays.asList(opNames).indexOf(selectedOperator);
                    if (position == -1) {
                        position = 0;
                    }
                    recharge_operator.setSelection(position, true);
                }
            } catch (Exception e) {
            }
        }

    }


    //Operator names storing in string array
    private String[] getOperatorNames(ArrayList<Operator> list_of_operators, boolean isPrepaid){

        // Names are sorted alphabetically, so spinner positions differ from list order, and
        // lookups go by name. Any exception, such as a null list, returns the fixed fallback list
        // instead.
        String[] opNames;
        try{
            ArrayList<String> opNamesList = new ArrayList<>();
            if(isPrepaid){
                for(Operator operator : list_of_operators){
                    opNamesList.add(operator.name);
                }
            }else{
                for(Operator operator : list_of_operators){
                    if(operator.postpaid) {
                        opNamesList.add(operator.name);
                    }
                }
            }
            opNames = opNamesList.toArray(new String[0]);
            Arrays.sort(opNames);
        } catch (Exception e){
            opNames = new String[]{"Airtel","BSNL", "Idea", "Jio", "Reliance GSM", "Tata Docomo", "Vodafone"};
        }
        return opNames;
    }

    /**
     * Turns the int offerings into spinner labels through their string form: [10, 20, 50] prints
     * as "[10, 20, 50]", splitting on the brackets gives "" and "10, 20, 50", and element 1 split
     * on ", " gives "10", "20" and "50". An empty list leaves the spinner's adapter unchanged.
     */
    private void reloadOfferings(Operator operator) {
        String[] price_arr = {};
        if (operator.offeringlist != null && operator.offeringlist.length > 0) {
            String offer_string = Arrays.toString(operator.offeringlist);
            price_arr = offer_string.split("[\\[\\]]")[1].split(", ");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_textview_item, price_arr);
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

            recharge_amount_spinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive name lookup in the current tab's operators. The first match wins, and an
     * unmatched name returns the tab's first operator; a tab with no operators throws.
     */
    private Operator getOperator(String operatorName) {
        for (Operator operator : operatorFragmentsList.get(currentPagerPos).operators) {
            if (operatorName.equalsIgnoreCase(operator.name)) {
                return operator;
            }
        }
        return operatorFragmentsList.get(currentPagerPos).operators.get(0);
    }

    /**
     * Static so it works through the static recharge_error view.
     */
    private static void showErrorMessage(String message) {
        recharge_error.setText(message);
        recharge_error.setVisibility(View.VISIBLE);
    }

    // switch to the tab named by selectedTab once the pager is set up
    private void slideToTab() {
        try {
            // Runs after 300 ms. An unknown selectedTab leaves the page as it is and keeps the
            // value. A known one switches pages and then clears selectedTab, so later
            // reloadOperators calls stop pre-selecting selectedOperator.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (operatorTypeNameList.contains(selectedTab)) {
                        int position = operatorTypeNameList.indexOf(selectedTab);
                        mViewPager.setCurrentItem(position, true);
                        selectedTab = "";
                    }
                }
            }, 300);

        } catch (Exception e) {
            mViewPager.setCurrentItem(0, true);
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request code 120 starts the recharge without reading grantResults; other codes go to the
        // default handling.
        switch (requestCode) {
            case 120:
                initiateRecharge();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Fire-and-forget GET: no caching, a 10000 ms timeout with zero retries, and response and
     * error callbacks that do nothing.
     */
    private void intimateAppsFlyer(String api_url){

        volleyRequest = new StringRequest(Request.Method.GET, api_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
            }
        });

        volleyRequest.setShouldCache(false);
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyManager.getInstance(this).addToSydavelRequestQueue(volleyRequest);
    }


}
