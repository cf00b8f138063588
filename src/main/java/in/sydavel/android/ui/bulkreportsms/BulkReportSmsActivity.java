/*
 * Reads the SMS inbox on a background task and filters the messages with regex word lists from
 * Firebase Remote Config, then shows them grouped by sender so they can be reported. The launch
 * extra picks recharge mode or offers mode. That choice sets the titles, whether the show-all
 * switch is visible, whether the accept filter runs and the message type passed to
 * BulkReportSmsAdapter. init() starts every load, both from onCreate and on each toggle of the
 * switch. It cancels any running SmsAddressFetch and starts a new one, whose onPostExecute
 * replaces bulkReportSingleSmsList and builds the adapter.
 */
package in.sydavel.android.ui.bulkreportsms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.BulkReportSingleSms;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.CryptoUtil;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.SimUtil;
import in.sydavel.android.util.SmsInbox;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BulkReportSmsActivity extends AppCompatActivity {

    private static final String LOG_TAG = "BulkReportSmsActivity";
    private static final boolean DEBUG = false;

    /**
     * Only one of these two values reaches the adapter, chosen in showResults from the same launch
     * extra that sets the titles.
     */
    private static final String MESSAGE_TYPE_RECHARGE = "rechargeMessage";
    private static final String MESSAGE_TYPE_OFFER = "offerMessage";

    /**
     * Cleared by init before each load and then replaced, not filled, by the task's result in
     * onPostExecute, so the adapter always gets the latest task's own list.
     */
    private List<BulkReportSingleSms> bulkReportSingleSmsList;

    /**
     * Holds only the most recent task so that init and onDestroy can cancel it.
     */
    private SmsAddressFetch smsAddressFetch;

    /**
     * Set by the switch and read by the background task; when true in recharge mode, the accept
     * filter is skipped and every message left after rejection is shown.
     */
    private boolean showAllSms = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_report_sms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        // Only the exact value "startedByRechargeHistory" selects recharge mode; a missing, empty
        // or other value falls through to offers mode.
        String fromWhere = getIntent().getStringExtra("in.sydavel.extras.bulkReport");

        if (Utils.isStringNotEmpty(fromWhere) && fromWhere.equals("startedByRechargeHistory")) {
            getSupportActionBar().setTitle(getResources().getString(R.string.bulk_report_title_recharge));
            ((TextView)findViewById(R.id.titleTextView)).
                    setText(getResources().getString(R.string.bulk_report_desc_recharge));
            // The switch is hidden in offers mode because showAllSms only changes the result in
            // recharge mode.
            findViewById(R.id.showAllMessagesSwitch).setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.bulk_report_title_offers));
            ((TextView)findViewById(R.id.titleTextView)).
                    setText(getResources().getString(R.string.bulk_report_desc_offers));
            findViewById(R.id.showAllMessagesSwitch).setVisibility(View.GONE);
        }

        Switch showAllMessagesSwitch = (Switch) findViewById(R.id.showAllMessagesSwitch);
        showAllMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is stored before init runs, so the new task sees the new value.
                showAllSms = isChecked;
                init();
            }
        });

        // Created before the first init, because init clears this list.
        bulkReportSingleSmsList = new ArrayList<>();

        init();
    }

    @Override
    protected void onDestroy() {

        if (smsAddressFetch != null) {
            // Cancelling stops a pending task from calling onPostExecute, which would touch views
            // after the activity is destroyed.
            smsAddressFetch.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "bulkReportSms");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "bulkReportSms");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * Shows only the progress bar until results arrive. It then cancels the previous task first,
     * because a cancelled AsyncTask does not run onPostExecute, so a stale result cannot overwrite
     * the new one.
     */
    private void init() {

        findViewById(R.id.recyclerView).setVisibility(View.GONE);
        findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        if (smsAddressFetch != null) {
            smsAddressFetch.cancel(true);
        }

        bulkReportSingleSmsList.clear();

        smsAddressFetch = new SmsAddressFetch();
        // The three null parameters are ignored by doInBackground.
        smsAddressFetch.execute((Void) null, (Void) null, (Void) null);
    }


    /**
     * Reads the inbox off the main thread into its own result list, which onPostExecute hands to
     * bulkReportSingleSmsList. The views are updated in onPostExecute on the main thread.
     */
    class SmsAddressFetch extends AsyncTask<Void,Void,Void> {

        /**
         * Stays empty when permission is missing, the cursor is null or every message is filtered
         * out; in those cases showResults shows the empty text.
         */
        private List<BulkReportSingleSms> resultSmsList = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;

            try {

                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // Returning early leaves resultSmsList empty, so onPostExecute still runs and
                    // shows the empty state.
                    return null;
                }

                // Any exception here is swallowed, so the cursor stays null and no messages are
                // listed.
                cursor = SmsInbox.getCursor(getApplicationContext(), "callerBulkReport");
            } catch (Exception e) {
            }

            List<BulkReportSingleSms> smsList = new ArrayList<>();

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    String senderCircle = null;
                    String senderService = null;
                    // Circle and service stay null for a row when SimUtil is unavailable, the SIM
                    // id is blank or SimInfo cannot be built from it.
                    SimUtil simUtil = SimUtil.getInstance(getApplicationContext());
                    if (simUtil != null) {
                        String simId = simUtil.getSimId(cursor);

                        if (simId != null && simId.trim().length() != 0) {

                            SimInfo simInfo = SimInfo.fromSimId(simId, getApplicationContext());
                            if (simInfo != null) {
                                CircleEnum tempCircle = simInfo.getCircle();
                                if (tempCircle != null) {
                                    senderCircle = tempCircle.name();
                                }

                                ServiceEnum tempService = simInfo.getService();
                                if (tempService != null) {
                                    senderService = tempService.name();
                                }
                            }
                        }
                    }

                    // The date column is kept as a string; BulkReportSmsSubAdapter later parses it
                    // as epoch milliseconds.
                    BulkReportSingleSms b = new BulkReportSingleSms(
                            cursor.getString(cursor.getColumnIndex("address")),
                            cursor.getString(cursor.getColumnIndex("body")),
                            cursor.getString(cursor.getColumnIndex("date")),
                            senderService,
                            senderCircle
                    );
                    smsList.add(b);
                }
                // The cursor is closed only after the loop has finished reading every row.
                cursor.close();
            }

            // With no messages read, both filters are skipped and the result stays empty.
            if (smsList.size() > 0) {

                // Filter SMS by rejecting words.
                List<BulkReportSingleSms> rejectedFilteredSmsList = new ArrayList<>();

                // The remote value is Base64 text that CryptoUtil decrypts. An empty value is not
                // decoded. If the result is null or blank, nothing is rejected.
                String rejectRegex = FirebaseRemoteConfig.getInstance().getString("report_sms_rejected_words");
                if (!rejectRegex.equals("")) {
                    rejectRegex = CryptoUtil.decrypt(Base64.decode(rejectRegex.getBytes(), Base64.DEFAULT));
                }
                if (rejectRegex != null && rejectRegex.trim().length() > 0) {

                    String rejectRegexString = Utils.getRegexString(rejectRegex);
                    Pattern rejectPattern = Pattern.compile(rejectRegexString);

                    for (BulkReportSingleSms b : smsList) {

                        String body = b.getBody();

                        Matcher rejectMatcher = rejectPattern.matcher(body);

                        boolean isRejected = false;
                        // The first match anywhere in the body is enough to reject the message;
                        // the loop breaks on it.
                        while (rejectMatcher.find()) {
                            isRejected = true;
                            break;
                        }
                        if (!isRejected)
                            rejectedFilteredSmsList.add(b);
                    }
                } else {
                    // With no usable reject pattern, every message goes on to the accept stage.
                    rejectedFilteredSmsList.addAll(smsList);
                }

                // Filter SMS with remaining list by accepted words.
                if (rejectedFilteredSmsList.size() > 0) {

                    // Recharge mode with the switch off is the only case that applies the accept
                    // filter; every other case shows everything that passed rejection.
                    if ("startedByRechargeHistory".equals(getIntent().getStringExtra("in.sydavel.extras.bulkReport"))
                            && !showAllSms) {
                        // Started from recharge history without showing all sms. Only showing messages from
                        // senders that have a message matching the accepted words.

                        List<String> addressList = new ArrayList<>();


                        String acceptRegex = FirebaseRemoteConfig.getInstance().
                                getString("report_recharge_sms_accepted_words");
                        if (!acceptRegex.equals("")) {
                            acceptRegex = CryptoUtil.decrypt(Base64.decode(acceptRegex.getBytes(), Base64.DEFAULT));
                        }
                        if (acceptRegex != null && acceptRegex.trim().length() > 0) {

                            String acceptRegexString = Utils.getRegexString(acceptRegex);
                            Pattern acceptPattern = Pattern.compile(acceptRegexString);

                            for (BulkReportSingleSms b : rejectedFilteredSmsList) {

                                String body = b.getBody();

                                Matcher acceptMatcher = acceptPattern.matcher(body);

                                // Every match adds the sender again, so one sender can appear many
                                // times; the duplicates are removed below. If there is no accept
                                // pattern, this list stays empty and nothing is shown in this
                                // mode.
                                while (acceptMatcher.find()) {
                                    addressList.add(b.getAddress());
                                }
                            }
                        }

                        // Keeps the first-seen order of senders, using a linear scan for each
                        // address.
                        List<String> uniqueAddressList = new ArrayList<>();

                        for (String address : addressList) {

                            boolean exists = false;
                            for (String storedAddress : uniqueAddressList) {

                                if (storedAddress.equals(address)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists)
                                uniqueAddressList.add(address);
                        }

                        // Keeps every message whose sender had at least one accepted message,
                        // including that sender's messages that did not match. For example, if
                        // sender A has one matching and two non-matching messages and sender B has
                        // none matching, all three of A's messages are kept and B's are dropped.
                        // Because the addresses are unique, each message is added at most once, in
                        // inbox order.
                        for (BulkReportSingleSms b : rejectedFilteredSmsList) {

                            for (String address : uniqueAddressList) {

                                if (b.getAddress().equals(address)) {
                                    resultSmsList.add(b);
                                }
                            }
                        }

                    } else {
                        // Started from offers, or all sms requested. Will show all sms.
                        resultSmsList = rejectedFilteredSmsList;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the main thread, so the swap and the view updates below do not race with the
            // background work.
            bulkReportSingleSmsList = resultSmsList;
            showResults(param);
        }

        protected void showResults(Void param) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);


            if (bulkReportSingleSmsList.size() == 0) {
                findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
            } else {

                findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

                // launch adapter
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                // A new layout manager and a new adapter are set on every load, which replaces any
                // earlier results.
                RecyclerView.LayoutManager recyclerViewLayoutManager = new NpaLinearLayoutManager(
                        BulkReportSmsActivity.this);
                recyclerView.setLayoutManager(recyclerViewLayoutManager);

                // Reads the launch extra again, so the message type always matches the mode chosen
                // in onCreate.
                String reportMessageType =
                        "startedByRechargeHistory".equals(getIntent().getStringExtra("in.sydavel.extras.bulkReport")) ?
                        MESSAGE_TYPE_RECHARGE : MESSAGE_TYPE_OFFER;

                BulkReportSmsAdapter bulkReportSmsAdapter = new BulkReportSmsAdapter(
                        BulkReportSmsActivity.this, reportMessageType, bulkReportSingleSmsList);
                recyclerView.setAdapter(bulkReportSmsAdapter);
            }

        }
    }

}
