/*
 * Shows the signed-in user's recharge records from the "rechargeMessages" Firebase node as a list
 * of cards with a header row. On each start, onStart checks the READ_SMS permission and then
 * checkAuthAndProceed, which either stops with a dialog, sends the user to sign-up, or calls
 * doFirebaseStuff. doFirebaseStuff builds a FirebaseRecyclerAdapter that shifts every record down
 * one row for the header, plus an observer and a preferences listener that re-read the node once
 * through the shared valueEventListener. That listener passes its result to showLayout, which
 * picks the list, empty or progress layout based on the "rhpsipf" flag and the inbox SMS service.
 * Each card is filled by setModelUi from the record's amount, operator, dates and validity, and a
 * reminder switch writes back to the same node.
 */
package in.sydavel.android.ui.rechargehistory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.Permissions;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeHistory;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.bulkreportsms.BulkReportSmsActivity;
import in.sydavel.android.ui.settings.SimSettingsActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.InboxSmsProcessingService;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.UniqueHashGenerator;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This Activity displays the user's recharge history
 * read from the "rechargeMessages" node in Firebase.
 */
public class RechargeHistoryActivity extends AppCompatActivity {

    private static final boolean DEBUG = false;

    /**
     * Asset font given to each card's rupee symbol view; setupAmountView loads it again on every
     * bind.
     */
    private static final String FONT_FILE = "fonts/Rupee.ttf";
    /**
     * Day of month and short month name, for example "5 Mar", used for both the recharge and
     * expiry dates on a card.
     */
    private static final String DATE_FORMAT = "d MMM";
    /**
     * A record with this validity unit gets no expiry date: getExpiryDate returns null for it, so
     * the expiry views and the days-left countdown stay hidden.
     */
    private static final String VALIDITY_UNIT_HOURS = "hours";
    /**
     * Day, short month, four-digit year, then 12-hour time with an AM/PM marker; used only for the
     * timestamp handed to the SMS viewer.
     */
    private static final String VIEW_SMS_DATE_FORMAT = "d MMM yyyy, h:mm a";

    /**
     * Child key written under a single recharge record when its reminder switch is tapped.
     */
    private static final String REMINDER_ENABLED = "reminderEnabled";

    private static final String LOG_TAG = "RechargeHistory";

    /**
     * Request code for the bulk report screen; onActivityResult receives it and does nothing with
     * the result.
     */
    private static final int REQ_CODE_BULK_REPORT_ACTIVITY = 100;

    /**
     * Rebuilt on every doFirebaseStuff call; cleanup() must run on the previous instance (there
     * and in onDestroy) to release its Firebase listeners.
     */
    private FirebaseRecyclerAdapter<RechargeHistory, RecyclerView.ViewHolder> adapter;

    private Permissions perm;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; a local
     * variable could be collected and the flag change would never be seen.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    /**
     * Makes a fresh one-shot read of the node whenever rows are inserted or removed, so the layout
     * can switch between list and empty.
     */
    RecyclerView.AdapterDataObserver adapterDataObserver;

    /**
     * Built once in onCreate; showAnnouncementSnackbarIfApplicable shows or dismisses this same
     * instance.
     */
    private Snackbar snackbar;
    /**
     * Shared by the initial read, the adapter observer and the preferences listener; each of them
     * attaches it for a single read of the whole node.
     */
    private ValueEventListener valueEventListener;

    /**
     * Set to true only when a read finds data and never set back to false here, so after the first
     * non-empty read every onResume re-evaluates the snackbar.
     */
    private boolean isDataLoaded = false;

    /**
     * Row 0 always gets this view type, and onCreateViewHolder inflates the header layout for it;
     * every other row keeps the adapter's own view type.
     */
    private static final int TYPE_HEADER = 0;

    private String key1;

    private String key2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_history_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // All three areas start hidden so nothing shows until the first read lets showLayout pick
        // one.
        findViewById(R.id.recyclerView).setVisibility(View.GONE);
        findViewById(R.id.emptyLayout).setVisibility(View.GONE);
        findViewById(R.id.progressLayout).setVisibility(View.GONE);

        // This link in the activity layout opens the same bulk report screen as the link in the
        // list header.
        findViewById(R.id.reportText2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportSms();
            }
        });

        // Built here so the snackbar exists before any read callback can call show or dismiss on
        // it.
        initSnackbar();

        // Both SIM keys are read once per activity instance and are not refreshed in onStart.
        key1 = SimInfo.getSim1Key(this);
        key2 = SimInfo.getSim2Key(this);
    }

    /**
     * setDuration runs after make, so the LENGTH_LONG given to make is replaced and the bar stays
     * up until dismissed; its action opens SIM settings and logs an analytics event.
     */
    private void initSnackbar() {
        snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), "Verify SIM information.", Snackbar.LENGTH_LONG)
                .setAction("SIM SETUP", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(RechargeHistoryActivity.this, SimSettingsActivity.class));
                        ((MyApplication) getApplication()).trackEvent("Feature", "RechargeHistory", "VerifySim", null);
                    }
                })
                .setDuration(Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(getResources().getColor(R.color.accent));
    }

    /**
     * Runs from onStart and after the SMS permission is granted. A pending migration shows a
     * dialog that closes the screen; an unauthenticated user is sent to sign-up with request code
     * 4. An authenticated user gets doFirebaseStuff, except when the "rhpsipf" flag is false, the
     * inbox service is not running and there is no network. In that case only the service is
     * started and a dialog closes the screen.
     */
    private void checkAuthAndProceed() {

            if (FirebaseManager.getInstance().isMigrating()) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.recharge_history_activity_dialog_string_setup_pending))
                        .setMessage(getResources().getString(R.string.network_connection_required_for_firebase_migration))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                RechargeHistoryActivity.this.finish();
                            }
                        })
                        .show();
            } else if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.AUTH) {
                // The same "rhpsipf" flag later decides in showLayout whether an empty read means
                // an empty history or work still in progress.
                if (!SharedPref.read(this, "rhpsipf", false)) {
                    if (!InboxSmsProcessingService.isStarted()) {
                        // In this branch the service is started even though the dialog will close
                        // the screen, and doFirebaseStuff is not called, so no adapter is built.
                        if (!((MyApplication) getApplicationContext()).isNetworkAvailable()) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.recharge_history_view_activity_network_dialog_title))
                                    .setMessage(getResources().getString(R.string.recharge_history_view_activity_network_dialog_desc))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            RechargeHistoryActivity.this.finish();
                                        }
                                    })
                                    .show();

                            ((MyApplication) getApplicationContext()).startInboxSmsProcessingService();
                        } else {
                            ((MyApplication) getApplicationContext()).startInboxSmsProcessingService();
                            doFirebaseStuff();
                        }
                    } else {
                        doFirebaseStuff();
                    }
                } else {
                    doFirebaseStuff();
                }
            } else {
                ((MyApplication) getApplication()).trackEvent("Login", "Attempt", "FromRechargeHistory", null);
                // The result comes back in onActivityResult under request code 4; any result other
                // than RESULT_OK closes this screen.
                startActivityForResult(new Intent(getApplicationContext(), OtpSignUpActivity.class), 4);
            }
    }

    /**
     * Builds the read callback, the preferences listener, the adapter observer and the adapter,
     * attaches them, and then makes one initial read of the node. That read sets the first layout
     * even if the adapter never reports any rows.
     */
    private void doFirebaseStuff() {
        // onStart runs this on every start, so the adapter of the last start is detached first.
        if (adapter != null) {
            adapter.cleanup();
            if (adapterDataObserver != null)
                adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
                // A new listener object is made on every call. Reads attached earlier still call
                // the instance they were given.
                valueEventListener = new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // exists() is false both when the node is missing and when it has no
                        // children, so both cases lead to the empty or progress layout.
                        showLayout(snapshot.exists());
                        if (snapshot.exists()) {
                            isDataLoaded = true;
                            showAnnouncementSnackbarIfApplicable();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        showLayout(false);
                        Toast.makeText(RechargeHistoryActivity.this, firebaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                };


        // Only reacts when "rhpsipf" turns true. It unregisters itself first so it fires once,
        // then re-reads the node so showLayout can replace the progress layout with the list or
        // the empty view.
        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("rhpsipf")
                        && SharedPref.read(RechargeHistoryActivity.this, "rhpsipf", false)) {
                    // This must name the same preferences file that showLayout registers on, or
                    // the listener would stay attached.
                    getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);

                    FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                            .addListenerForSingleValueEvent(valueEventListener);
                }
            }
        };

        // Only insertions and removals trigger a re-read; changed or moved rows leave the chosen
        // layout as it is.
        adapterDataObserver = (new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                        .addListenerForSingleValueEvent(valueEventListener);
            }


            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                        .addListenerForSingleValueEvent(valueEventListener);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
        // Records are queried in priority order. Row 0 is the header and record i sits at row i +
        // 1, so the overrides below must all agree on this one-row shift.
        adapter = new FirebaseRecyclerAdapter<RechargeHistory, RecyclerView.ViewHolder>(
                RechargeHistory.class,
                R.layout.recharge_history_rv_item,
                RecyclerView.ViewHolder.class,
                FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages").orderByPriority()) {


            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder viewHolder, RechargeHistory model, int position) {
                bindItemView(viewHolder, model, position);
            }


            // One extra row for the header when there is any data
            @Override
            public int getItemCount() {
                // For example, 3 records give 4 rows (header plus 3), and 0 records give 0 rows,
                // so a header never shows on its own.
                return super.getItemCount() == 0 ? 0 : super.getItemCount() + 1;
            }


            @Override
            public int getItemViewType(int position) {
                // Only position 0 is the header; every other position keeps the view type the base
                // adapter reports.
                return position == 0 ? TYPE_HEADER : super.getItemViewType(position);
            }

            @Override
            public RechargeHistory getItem(int position) {
                // For example, row 3 returns record 2. Row 0 also returns record 0, which the
                // header binding ignores; this is only reached when at least one record exists,
                // because an empty list has no rows.
                return position == 0 ? super.getItem(position) : super.getItem(position - 1);
            }


            // Item changes are notified one row lower, past the header. The header comes with the
            // first item and goes with the last, so those notify rows 0 and 1 together.
            @Override
            public void onChildChanged(ChangeEventListener.EventType type, DataSnapshot snapshot, int index, int oldIndex) {
                // super.getItemCount() already counts the change when this runs, so a value of 1
                // after an ADDED event means the first record just arrived. A MOVED or CHANGED
                // record at index 2 is reported to the base class as row 3.
                if (type == ChangeEventListener.EventType.ADDED && super.getItemCount() == 1) {
                    notifyItemRangeInserted(0, 2);
                } else if (type == ChangeEventListener.EventType.REMOVED && super.getItemCount() == 0) {
                    notifyItemRangeRemoved(0, 2);
                } else {
                    super.onChildChanged(type, snapshot, index + 1, oldIndex + 1);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Both holder types are created here, so the layout and holder class passed to the
                // adapter constructor are not what decides the row views.
                return (viewType == TYPE_HEADER)
                        ? new RechargeHistoryRecyclerViewHolderHeader(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recharge_history_rv_item_header, parent, false))
                        : new RechargeHistoryRecyclerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recharge_history_rv_item, parent, false));
            }


            // Chooses by holder class, not by position; header rows ignore the model they receive.
            protected void bindItemView(RecyclerView.ViewHolder viewHolder, RechargeHistory model, int position) {
                if (viewHolder instanceof RechargeHistoryRecyclerViewHolderHeader) {
                    setModelHeaderUi(((RechargeHistoryRecyclerViewHolderHeader) viewHolder));
                } else {
                    setModelUi((RechargeHistoryRecyclerViewHolder) viewHolder, model);
                }
            }
        };

        // The observer is registered before the adapter is set, so rows inserted by the initial
        // load already trigger re-reads.
        adapter.registerAdapterDataObserver(adapterDataObserver);
        recyclerView.setAdapter(adapter);

        // Needed because an empty node produces no insert events, so without this read the
        // observer would never call showLayout and all three areas would stay hidden.
        FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * With "rhpsipf" true, the list shows when data exists and the empty layout shows otherwise.
     * With it false, the progress layout shows, together with the list while the inbox service
     * runs, and the preferences listener is registered to wait for the flag.
     */
    private void showLayout(boolean snapshotExists) {
        if (SharedPref.read(RechargeHistoryActivity.this, "rhpsipf", false)) {
            if (snapshotExists) {
                findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recyclerView).setVisibility(View.GONE);
                findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        } else {
            getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsChangeListener);

            if (InboxSmsProcessingService.isStarted()) {
                findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.recyclerView).setVisibility(View.GONE);
                findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The header has no data of its own; binding only wires its report link to the bulk report
     * screen.
     */
    private void setModelHeaderUi(RechargeHistoryRecyclerViewHolderHeader holder) {
        holder.reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportSms();
            }
        });
    }

    /**
     * Holders are recycled, so every bind resets the layout params, background and shadow before
     * the setup steps run. The days-left step runs last because it sets the expiry views'
     * visibility again, and its choice must win.
     */
    private void setModelUi(final RechargeHistoryRecyclerViewHolder holder, final RechargeHistory model) {

        holder.layoutParent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Expired cards get a gray background in setupDaysLeftProgressReminderView; without this
        // reset, a recycled holder would keep that gray for a card that has not expired.
        holder.contentLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
        holder.cardShadowView.setVisibility(View.VISIBLE);

        setupViewSms(holder, model);

        setupAmountView(holder, model);

        setupOperatorView(holder, model);

        setupRechargeDateView(holder, model);

        setupExpiryDateView(holder, model);

        setupValidityDateView(holder, model);

        setupDaysLeftProgressReminderView(holder, model);
    }

    /**
     * The SMS timestamp shown is the record's recharge date, formatted in the device time zone
     * only when tapped; sender, time and body go to the viewer as three string extras.
     */
    private void setupViewSms(final RechargeHistoryRecyclerViewHolder holder, final RechargeHistory model) {
        holder.viewSmsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSms viewSms = new ViewSms(model.senderId, model.rechargeDate, model.smsText);
                Date date = new Date(viewSms.timestamp);
                SimpleDateFormat dateFormat = new SimpleDateFormat(VIEW_SMS_DATE_FORMAT, Locale.US);
                dateFormat.setTimeZone(TimeZone.getDefault());
                String timestamp = dateFormat.format(date);

                Intent intent = new Intent(RechargeHistoryActivity.this, RechargeHistoryViewSmsActivity.class);
                intent.putExtra("in.sydavel.extras.viewSmsSenderId", viewSms.sender);
                intent.putExtra("in.sydavel.extras.viewSmsTimestamp", timestamp);
                intent.putExtra("in.sydavel.extras.viewSmsBody", viewSms.body);
                startActivity(intent);
            }
        });
    }

    /**
     * An amount of exactly 0.0 hides both the symbol and the number. "0.##" drops trailing zeros
     * and keeps at most two decimals, so 149.0 shows "149" and 10.456 shows "10.46".
     */
    private void setupAmountView(RechargeHistoryRecyclerViewHolder holder, RechargeHistory model) {
        if (model.rechargeAmount != 0.0) {
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            Typeface rupeeTypeface = Typeface.createFromAsset(getAssets(), FONT_FILE);
            holder.rupeeSymbolTextView.setTypeface(rupeeTypeface);
            holder.rechargeAmountTextView.setText(decimalFormat.format(model.rechargeAmount));
            holder.rupeeSymbolTextView.setVisibility(View.VISIBLE);
            holder.rechargeAmountTextView.setVisibility(View.VISIBLE);
        } else {
            holder.rupeeSymbolTextView.setVisibility(View.GONE);
            holder.rechargeAmountTextView.setVisibility(View.GONE);
        }
    }

    private void setupOperatorView(RechargeHistoryRecyclerViewHolder holder, RechargeHistory model) {
        // A null operator hides its view. The circle is shown separately after a "| " separator.
        if (model.service != null) {
            holder.operatorTextView.setText(model.service);
            holder.operatorTextView.setVisibility(View.VISIBLE);
        } else {
            holder.operatorTextView.setVisibility(View.GONE);
        }
        if (model.circle != null) {
            // The stored circle must match a CircleEnum constant name exactly, because valueOf
            // throws IllegalArgumentException for any other string.
            holder.circleTextView.setText("| " + CircleEnum.valueOf(model.circle).getShortName());
            holder.circleTextView.setVisibility(View.VISIBLE);
        } else {
            holder.circleTextView.setVisibility(View.GONE);
        }
    }

    private void setupRechargeDateView(RechargeHistoryRecyclerViewHolder holder, RechargeHistory model) {
        // A recharge date of 0 means absent, which hides both the date and its label.
        if (model.rechargeDate != 0) {
            Date rechargeDate = new Date(model.rechargeDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());
            String rechargeDateString = dateFormat.format(rechargeDate);
            holder.rechargeDateTextView.setText(rechargeDateString);
            holder.rechargeDateTextView.setVisibility(View.VISIBLE);
            holder.rechargeDateLabelTextView.setVisibility(View.VISIBLE);
        } else {
            holder.rechargeDateTextView.setVisibility(View.GONE);
            holder.rechargeDateLabelTextView.setVisibility(View.GONE);
        }
    }

    private void setupExpiryDateView(RechargeHistoryRecyclerViewHolder holder, RechargeHistory model) {
        if (model.expiryDate != 0) {
            // Records with a non-zero expiry must have a non-null validity unit, since equals is
            // called on it without a null check.
            if (model.validityUnit.equals(VALIDITY_UNIT_HOURS)) {
                holder.expiryDateTextView.setVisibility(View.GONE);
                holder.expiryDateLabelTextView.setVisibility(View.GONE);
            } else {
                Date expiryDate = new Date(model.expiryDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                dateFormat.setTimeZone(TimeZone.getDefault());
                String expiryDateString = dateFormat.format(expiryDate);
                holder.expiryDateTextView.setText(expiryDateString);
                holder.expiryDateTextView.setVisibility(View.VISIBLE);
                holder.expiryDateLabelTextView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.expiryDateTextView.setVisibility(View.GONE);
            holder.expiryDateLabelTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The day count comes from the dates when both exist, otherwise from the stored validity
     * truncated to int. For example, a unit of hours gives no expiry, so a stored 2.0 shows "2
     * hours". Text appears only for a count of at least 1 and a non-empty unit, and the box is
     * 76dp tall with the validity row or 56dp without it.
     */
    private void setupValidityDateView(RechargeHistoryRecyclerViewHolder holder, RechargeHistory model) {
        int validityDaysInt = getValidityDaysInt(model);
        if (validityDaysInt == -1) {
            validityDaysInt = (int) model.validity;
        }
        String validityUnit = model.validityUnit;
        if (validityDaysInt >= 1 && validityUnit != null && !validityUnit.equals("")) {
            holder.validityTextView.setText(validityDaysInt + " " + validityUnit);
            holder.validityLayout.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            // The height is set in both branches because a recycled holder may still carry the
            // other height.
            holder.boxParentLayout.getLayoutParams().height = Utils.dpToPixel(this, 76);
            holder.boxParentLayout.requestLayout();
        } else {
            holder.validityLayout.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.boxParentLayout.getLayoutParams().height = Utils.dpToPixel(this, 56);
            holder.boxParentLayout.requestLayout();
        }
    }

    /**
     * Shows the countdown, progress bar and reminder switch only for records with a usable expiry
     * date. The days left are counted from the start of today to the start of the expiry day.
     * Expired records get the "expired" text, a gray card and no reminder; records expiring today
     * or later get the text and the switch.
     */
    private void setupDaysLeftProgressReminderView(final RechargeHistoryRecyclerViewHolder holder, final RechargeHistory model) {
        Date expiryDate = getExpiryDate(model);
        int validityDaysInt = getValidityDaysInt(model);

        int daysLeft;
        boolean showDaysLeft = false;
        boolean showReminder = false;
        float daysLeftProgress = -1;
        int validityDays = -1;

        if (expiryDate != null) {

            Date dateNow = new Date(System.currentTimeMillis());

            // Clears hours, minutes and seconds in the device's local time, but leaves the
            // milliseconds in place.
            dateNow.setHours(0);
            dateNow.setMinutes(0);
            dateNow.setSeconds(0);

            long dateStartOfTodayInMillis = dateNow.getTime();
            // Rounds down to a multiple of 100,000 ms, which removes the leftover milliseconds so
            // both day starts can be compared exactly.
            dateStartOfTodayInMillis = dateStartOfTodayInMillis - dateStartOfTodayInMillis % 100000;


            expiryDate.setHours(0);
            expiryDate.setMinutes(0);
            expiryDate.setSeconds(0);

            long dateStartOfExpiryDayInMillis = expiryDate.getTime();

            dateStartOfExpiryDayInMillis = dateStartOfExpiryDayInMillis - dateStartOfExpiryDayInMillis % 100000;

            long differenceInDaysInMillis = dateStartOfExpiryDayInMillis - dateStartOfTodayInMillis;
            // The +1 makes an expiry today count as 1 day left: expiry tomorrow gives 1 + 1 = 2,
            // expiry today 0 + 1 = 1, and expiry yesterday -1 + 1 = 0, which counts as expired.
            daysLeft = (int) TimeUnit.DAYS.convert(differenceInDaysInMillis, TimeUnit.MILLISECONDS) + 1;

            // A validity of -1 (recharge date missing) gives a maximum of 0.
            validityDays = validityDaysInt + 1;

            // Elapsed portion of the validity. For example, with validityDaysInt 28 the maximum is
            // 29, so 10 days left gives 29 - 10 + 1 = 20.
            daysLeftProgress = validityDays - (daysLeft) + 1;

            if (daysLeft < 1) {
                holder.daysLeftTextView.setText(getResources().getString(R.string.recharge_history_activity_string_expired));
                holder.daysLeftTextView.setTextColor(getResources().getColor(in.sydavel.android.R.color.primary));
                holder.daysLeftProgressBar.setProgressColor(getResources().getColor(in.sydavel.android.R.color.primary));
                holder.contentLayout.setBackgroundColor(getResources().getColor(in.sydavel.android.R.color.gray_10));
                showDaysLeft = true;
            } else {
                holder.daysLeftTextView.setTextColor(getResources().getColor(in.sydavel.android.R.color.green_100));
                if (daysLeft == 1) {
                    holder.daysLeftTextView.setText(getResources().getString(R.string.recharge_history_activity_string_expires_today));
                    holder.daysLeftTextView.setTextColor(getResources().getColor(in.sydavel.android.R.color.primary));
                    holder.daysLeftProgressBar.setProgressColor(getResources().getColor(in.sydavel.android.R.color.primary));
                    showDaysLeft = true;
                    showReminder = true;
                } else {
                    holder.daysLeftTextView.setTextColor(getResources().getColor(in.sydavel.android.R.color.green_100));
                    holder.daysLeftTextView.setText(daysLeft + " " + appendDayOrDays(daysLeft) + getResources().getString(R.string.recharge_history_activity_string_left));
                    holder.daysLeftProgressBar.setProgressColor(getResources().getColor(in.sydavel.android.R.color.green_100));
                    showDaysLeft = true;
                    showReminder = true;
                }
            }
        }
        if (showDaysLeft) {
            // The bar never shows less than 10% of the maximum. For example, 29 days left with a
            // maximum of 29 gives progress 1, which is raised to 2.9.
            if (daysLeftProgress < (float) (validityDays * 0.1)) {
                daysLeftProgress = (float) (validityDays * 0.1);
            }
            // A full bar is pulled back by half a day. For example, with a maximum of 29, 1 day
            // left gives 29 - 1 + 1 = 29, which becomes 28.5.
            if (daysLeftProgress == validityDays) {
                daysLeftProgress = daysLeftProgress - (float) 0.5;
            }
            holder.daysLeftProgressBar.setMax(validityDays);
            holder.daysLeftProgressBar.setProgress(daysLeftProgress);
            holder.daysLeftProgressBar.setVisibility(View.VISIBLE);
            holder.expiryDateTextView.setVisibility(View.VISIBLE);
            holder.expiryDateLabelTextView.setVisibility(View.VISIBLE);
            holder.daysLeftTextView.setVisibility(View.VISIBLE);
        } else {
            // The bar is made INVISIBLE and keeps its space, while the text views are made GONE
            // and give theirs up.
            holder.daysLeftProgressBar.setVisibility(View.INVISIBLE);
            holder.expiryDateTextView.setVisibility(View.GONE);
            holder.expiryDateLabelTextView.setVisibility(View.GONE);
            holder.daysLeftTextView.setVisibility(View.GONE);
        }

        if (showReminder) {
            // setChecked runs before the click listener is set. Since the write hangs on clicks,
            // not on checked changes, binding a card never writes to Firebase.
            if (model.reminderEnabled) {
                holder.reminderSwitch.setChecked(true);
            } else {
                holder.reminderSwitch.setChecked(false);
            }
            holder.reminderSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isReminderEnabled = holder.reminderSwitch.isChecked();
                    // The record is addressed by hashing its SMS text with UniqueHashGenerator,
                    // not by the adapter's snapshot key. The write changes the node, so the
                    // adapter reports the change and rebinds the card.
                    FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                            .child(UniqueHashGenerator.generate(model.smsText)).child(REMINDER_ENABLED).setValue(isReminderEnabled);
                    if (isReminderEnabled) {
                        ((MyApplication) getApplication()).trackEvent("Feature", "RechargeHistory", "ReminderOn", null);
                    } else {
                        ((MyApplication) getApplication()).trackEvent("Feature", "RechargeHistory", "ReminderOff", null);
                    }
                }
            });
            holder.reminderSwitch.setVisibility(View.VISIBLE);
        } else {
            holder.reminderSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * A recharge date of 0 counts as absent.
     */
    private Date getRechargeDate(RechargeHistory model) {
        return model.rechargeDate != 0 ? new Date(model.rechargeDate) : null;
    }

    /**
     * Returns null when the expiry is 0 or the unit is hours. Otherwise it returns a new Date,
     * which setupDaysLeftProgressReminderView may change freely.
     */
    private Date getExpiryDate(RechargeHistory model) {
        return model.expiryDate != 0 && !model.validityUnit.equals(VALIDITY_UNIT_HOURS) ? new Date(model.expiryDate) : null;
    }

    /**
     * Returns -1 unless both dates exist. Otherwise it returns whole days between them, truncated,
     * plus 1: a gap of 27.5 days gives 27 + 1 = 28.
     */
    private int getValidityDaysInt(RechargeHistory model) {
        Date rechargeDate = getRechargeDate(model);
        Date expiryDate = getExpiryDate(model);

        int validityDaysInt = -1;
        if (rechargeDate != null && expiryDate != null) {
            long difference = expiryDate.getTime() - rechargeDate.getTime();
            validityDaysInt = (int) TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
            validityDaysInt += 1;
        }

        return validityDaysInt;
    }

    /**
     * Holds only the header's report link, looked up once when the holder is created.
     */
    public static class RechargeHistoryRecyclerViewHolderHeader extends RecyclerView.ViewHolder {

        public TextView reportText;

        public RechargeHistoryRecyclerViewHolderHeader(View view) {
            super(view);
            reportText = (TextView) view.findViewById(R.id.reportText);
        }
    }

    /**
     * Looks up every card view once when the holder is created; all setup methods write through
     * these fields on each bind.
     */
    public static class RechargeHistoryRecyclerViewHolder extends RecyclerView.ViewHolder {

        public TextView rupeeSymbolTextView;
        public TextView rechargeAmountTextView;
        public TextView operatorTextView;
        public TextView circleTextView;
        public TextView rechargeDateTextView;
        public TextView rechargeDateLabelTextView;
        public TextView expiryDateTextView;
        public TextView expiryDateLabelTextView;
        public TextView daysLeftTextView;
        public ImageView viewSmsImageView;
        public RoundCornerProgressBar daysLeftProgressBar;
        public SwitchCompat reminderSwitch;
        public TextView validityTextView;
        public LinearLayout validityLayout;
        public LinearLayout layoutParent;
        public FrameLayout contentLayout;
        public View cardShadowView;
        public View divider;
        public LinearLayout boxParentLayout;

        public RechargeHistoryRecyclerViewHolder(View view) {
            super(view);
            rupeeSymbolTextView = (TextView) view.findViewById(R.id.rupeeSymbolTextView);
            rechargeAmountTextView = (TextView) view.findViewById(R.id.rechargeAmountTextView);
            operatorTextView = (TextView) view.findViewById(R.id.operatorTextView);
            circleTextView = (TextView) view.findViewById(R.id.circleTextView);
            validityTextView = (TextView) view.findViewById(R.id.validityTextView);
            validityLayout = (LinearLayout) view.findViewById(R.id.validityLayout);
            rechargeDateTextView = (TextView) view.findViewById(R.id.rechargeDateTextView);
            rechargeDateLabelTextView = (TextView) view.findViewById(R.id.rechargeDateLabelTextView);
            expiryDateTextView = (TextView) view.findViewById(R.id.expiryDateTextView);
            expiryDateLabelTextView = (TextView) view.findViewById(R.id.expiryDateLabelTextView);
            daysLeftTextView = (TextView) view.findViewById(R.id.daysLeftTextView);
            viewSmsImageView = (ImageView) view.findViewById(R.id.viewSmsImageView);
            daysLeftProgressBar = (RoundCornerProgressBar) view.findViewById(R.id.daysLeftProgressBar);
            reminderSwitch = (SwitchCompat) view.findViewById(R.id.reminderSwitch);
            layoutParent = (LinearLayout) view.findViewById(R.id.layoutParent);
            contentLayout = (FrameLayout) view.findViewById(R.id.contentLayout);
            cardShadowView = view.findViewById(R.id.cardShadowView);
            divider = view.findViewById(R.id.divider);
            boxParentLayout = (LinearLayout) view.findViewById(R.id.boxParentLayout);
        }
    }


    /**
     * Holds the sender, time and body of one SMS only long enough to build the viewer intent.
     */
    public class ViewSms {
        public String sender;
        public long timestamp;

        public String body;

        public ViewSms(String sender, long timestamp, String body) {
            this.sender = sender;
            this.timestamp = timestamp;
            this.body = body;
        }
    }

    /**
     * Returns " day " for 1 and " days " for anything else, with spaces on both sides; the caller
     * here only reaches it with counts of 2 or more.
     */
    public static String appendDayOrDays(long daysLeft) {
        return daysLeft == 1 ? "" + " day " : "" + " days ";
    }

    /**
     * Runs on every start, including returns from other screens, so each return repeats the
     * permission and sign-in checks and rebuilds the adapter.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else {
            checkAuthAndProceed();
        }
    }

    /**
     * The snackbar is re-checked after returning, for example from SIM settings, but only once a
     * read has found data. The analytics start here is paired with the end in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isDataLoaded) {
            showAnnouncementSnackbarIfApplicable();
        }
        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeHistory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeHistory");
    }

    /**
     * The "fssvr" flag is read straight from the named preferences file with a default of false,
     * so the bar stays dismissed when the flag was never written.
     */
    private void showAnnouncementSnackbarIfApplicable() {
        boolean showSnackbar = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getBoolean("fssvr", false);
        if (showSnackbar) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    /**
     * Removes the preferences listener and releases the adapter's Firebase listeners before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {

        if (prefsChangeListener != null) {
            getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        }
        if (adapter != null) {
            adapter.cleanup();
            if (adapterDataObserver != null)
                adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.onDestroy();
    }

    /**
     * Returning true makes the recharge history menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_recharge_history, menu);
        return true;
    }

    /**
     * Home goes back, SIM setup opens the settings screen, help opens a search page in an external
     * viewer, and any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionDone = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_sim_setup:
                startActivity(new Intent(this, SimSettingsActivity.class));
                break;
            case R.id.action_help_menu_search:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://helpdesk.example/support/search/solutions?term=Recharge+History")));
                break;
            default:
                isActionDone = super.onOptionsItemSelected(item);
        }

        return isActionDone;
    }

    /**
     * The extra tells the bulk report screen it was opened from here; its result is ignored in
     * onActivityResult.
     */
    private void openReportSms() {
        startActivityForResult(new Intent(this, BulkReportSmsActivity.class)
                .putExtra("in.sydavel.extras.bulkReport", "startedByRechargeHistory"), REQ_CODE_BULK_REPORT_ACTIVITY);
    }

    /**
     * For sign-up (code 4), success is only logged and nothing is loaded here; any other result
     * closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_BULK_REPORT_ACTIVITY:
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    ((MyApplication) getApplication()).trackEvent("Login", "Success", "FromRechargeHistory", null);
                } else {
                    finish();
                }
                break;
        }
    }


    /**
     * Builds a dialog from a custom layout. Both info links open the same help page in
     * WebViewActivity, cancel closes the screen, and enable asks for the SMS permission and closes
     * the dialog. The outcome arrives in onRequestPermissionsResult.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.permission_sms_helper, null, false);

        ImageView info = (ImageView) view.findViewById(R.id.smsPermissionInfo);
        TextView moreInfo = (TextView) view.findViewById(R.id.smsPermissionMoreInfo);
        Button cancel = (Button) view.findViewById(R.id.cancelButton);
        Button enable = (Button) view.findViewById(R.id.enablePermission);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RechargeHistoryActivity.this, WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        // Adds underlining to the view's existing paint flags without clearing the others.
        moreInfo.setPaintFlags(moreInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RechargeHistoryActivity.this, WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RechargeHistoryActivity.this.finish();
            }
        });

        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                perm = new Permissions(RechargeHistoryActivity.this);
                perm.requestSmsPermission();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * For code 122, the current READ_SMS state is checked again instead of using grantResults.
     * That state is stored as "spe", and the screen either closes or proceeds right away with
     * checkAuthAndProceed. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    SharedPref.write(this, "spe", false);
                    finish();
                } else {
                    SharedPref.write(this, "spe", true);
                    checkAuthAndProceed();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
