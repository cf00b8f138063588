/*
 * Holds the inputs and state of one recharge operator page. The static fields are shared by every
 * instance and carry the current selection: number, service type, prepaid or postpaid, operator,
 * region and amount. The instance fields keep this page's own service type, its operator list and
 * references to its input widgets. Callers give the page its type and operators through
 * setArguments; until then type is "mobile" and the list is empty.
 */
package in.sydavel.android.ui.rechargenow;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import in.sydavel.android.data.model.Operator;

import java.util.ArrayList;

public class OperatorFragment extends Fragment {
	/**
	 * Static, so a value set while one page is showing is seen by every other OperatorFragment;
	 * the defaults "mobile" and "prepaid" match the instance defaults below.
	 */
	public static String sNumber = "";
	public static String sType = "mobile";
	public static String sConnType = "prepaid";
	public static String sOperatorName = "";
	public static String sOperatorCode = "";
	public static String sRegionId = "";
	public static String sValue = "";
	public static String sAType = "R";

	/**
	 * Per-page service type, replaced by setArguments.
	 */
	public String type = "mobile";
	public ArrayList<Operator> operators = new ArrayList<>();

	private Spinner recharge_operator, recharge_amount_spinner;
	private AutoCompleteTextView recharge_number, recharge_amount;
	/**
	 * Groups of service type names; the ratecard group is the mobile group with "dth" added.
	 */
	private String[] mobileTypesArr = new String[] { "mobile", "datacard" };
	private String[] bsnlTypesArr = new String[] { "broadband", "landline" };
	private String[] ratecardTypesArr = new String[] { "mobile", "datacard",
			"dth" };
	private static boolean DEBUG = false;
	private static String LOG_TAG = "OperatorFragment";
	private ArrayAdapter<String> amountAdapter;
	private ArrayAdapter<String> operatorAdapter;
	private SimpleCursorAdapter contactsAdapter;
	private FilterQueryProvider contantsProvider;
	private RelativeLayout layout;
	private EditText account_number, std_code, dob, recipients_name,
			recipients_email, gifters_name, gifters_email;
	private Button ratecard_button;
	private LinearLayout account_number_container, std_code_container,
			dob_container, recipients_name_container,
			recipients_email_container, gifters_name_container,
			gifters_email_container;
	private TextView recharge_message, recipients_name_label,
			recipients_email_label, gifters_name_label, gifters_email_label,
			recharge_number_label;
	/**
	 * Defaults for this page's choices: a "normal" rather than special recharge, of the prepaid
	 * kind, labelled "Recharge".
	 */
	private String specialType = "normal";
	private RadioGroup radiogroup_conntype, radiogroup_special;
	private RadioButton radio_normal, radio_special, radio_postpaid,
			radio_prepaid;
	private String connType = "prepaid";
	private String connTypeLabel = "Recharge";
	private RequestQueue requestQueue;
	private String token;
	private InputMethodManager imm;
	private String rechargeNumberStr = "";
	private boolean numberTrigger = true;
	private boolean operatorTrigger = false;
	private String region_id = "";
	private SharedPreferences _prefs;
	private AlertDialog.Builder no_internet_alert_builder;

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
	 * list show here. A null list makes size() in the loop throw NullPointerException.
	 */
	public void setArguments(String type, ArrayList<Operator> operators) {
		this.type = type;
		this.operators = operators;
		for (int i = 0; i < this.operators.size(); i++) {
		}
	}

}
