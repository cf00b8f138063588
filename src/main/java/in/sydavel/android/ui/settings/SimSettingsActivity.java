/*
 * Shows up to two SIM cards with an operator label and a circle, and lets the user pick a new
 * circle from a single-choice dialog. setupUi hides every section and then uses the phone's slot
 * count to choose the empty, error or SIM layouts. setupSimLayouts maps subscription ids to card
 * positions 1 and 2, and setupLayout fills one card and stores that SIM's id in sim1Id or sim2Id,
 * which the dialog reads later. A new circle is logged, saved through SimInfo, reported, and
 * copied onto matching recharge history in Firebase when signed in, and then the whole screen is
 * rebuilt.
 */
package in.sydavel.android.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.RechargeHistory;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;

import java.util.ArrayList;
import java.util.List;

public class SimSettingsActivity extends AppCompatActivity {

    /**
     * Label suffix used when the SIM has neither a service nor an operator name; UNKNOWN_CIRCLE is
     * shown when its circle is null.
     */
    private static String UNKNOWN_SERVICE = "Unknown";
    private static String UNKNOWN_CIRCLE = "Not set";
    /**
     * Set by setupLayout for cards 1 and 2 and read only when a circle is picked, so they always
     * hold the ids from the most recent setupUi pass.
     */
    private String sim1Id, sim2Id;
    /**
     * Child key written under each matching recharge message, holding the new circle's enum name.
     */
    private static String CIRCLE = "circle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Writes false under "fssvr" every time this screen is created.
        SharedPref.write(SimSettingsActivity.this, "fssvr", false);

        setupUi();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "simSettings");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "simSettings");
    }

    /**
     * Hiding everything first lets this run again after a circle change without stale cards;
     * afterwards exactly one of the empty, error or content sections is shown.
     */
    private void setupUi() {
        findViewById(R.id.contentLayout).setVisibility(View.GONE);
        findViewById(R.id.sim1Layout).setVisibility(View.GONE);
        findViewById(R.id.sim2Layout).setVisibility(View.GONE);
        findViewById(R.id.emptyLayout).setVisibility(View.GONE);
        findViewById(R.id.errorLayout).setVisibility(View.GONE);

        // Counts SIM slots rather than inserted cards, which is why 0 means no slots and anything
        // above 2 shows the error layout.
        int sims = CompatTelephonyHelper.getDefaultTelephonyManager(this).getPhoneCount();
        switch (sims) {
            case 0:
                //phone with no SIM card
                findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                break;
            case 1:
                setupSimLayouts(1);
                break;
            case 2:
                setupSimLayouts(2);
                break;
            default:
                //phone with more than 2 SIM
                findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupSimLayouts(int sims) {
        // Without a dual interface, the -1 id tells setupLayout to use the default-manager calls
        // that take no id; otherwise slot 0's subscription is used, falling back to slot 1's.
        if (!CompatTelephonyHelper.getDefaultTelephonyManager(this).hasDualInterface()) {
            setupLayout(-1, 1);
        } else {
            int subId = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSubIdForSlot(0);
            if (subId != -1) {
                setupLayout(subId, 1);
            } else {
                int subId1 = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSubIdForSlot(1);
                if (subId1 != -1)
                    setupLayout(subId1, 1);
            }
        }

        // With two slots, slot 0 is laid out at position 1 again and slot 1 at position 2. A slot
        // whose subscription id is -1 is skipped; with slot 0 empty, slot 1 already fills position 1.
        if (sims == 2) {
            int subId = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSubIdForSlot(0);
            if (subId != -1)
                setupLayout(subId, 1);
            int subId2 = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSubIdForSlot(1);
            // For example, slot ids 3 and 5 put 3 on card 1 and 5 on card 2, while ids 3 and -1
            // leave card 2 hidden.
            if (subId2 != -1 && subId != -1)
                setupLayout(subId2, 2);
        }

        // setupLayout can return before making a card visible, so both cards may stay hidden even
        // with slots present; the empty layout then replaces the content.
        if (findViewById(R.id.sim1Layout).getVisibility() == View.GONE && findViewById(R.id.sim2Layout).getVisibility() == View.GONE)
            findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
        else findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
    }

    private void setupLayout(int subId, int position) {
        String simNumber = null;
        // -1 is the "no subscription id" marker passed from setupSimLayouts, and it selects the
        // serial call that takes no id.
        if (subId == -1) {
            simNumber = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSimSerialNumber();
        } else {
            simNumber = CompatTelephonyHelper.getDefaultTelephonyManager(this).getSimSerialNumber(subId);
        }
        // A missing serial or a null SimInfo returns early, leaving this card GONE from setupUi.
        if (simNumber == null || simNumber.trim().length() == 0)
            return;

        final SimInfo simInfo = SimInfo.fromSimSerial(simNumber, this);
        if (simInfo == null)
            return;

        View layout = null, labelTextView = null, textView = null, circleLayout = null;
        // Position 1 uses the sim1 views and id field; any other position uses the sim2 ones.
        if (position == 1) {
            layout = findViewById(R.id.sim1Layout);
            labelTextView = findViewById(R.id.sim1LabelTextView);
            textView = findViewById(R.id.sim1CircleTextView);
            circleLayout = findViewById(R.id.sim1CircleLayout);
            sim1Id = simInfo.getSimId();
        } else {
            layout = findViewById(R.id.sim2Layout);
            labelTextView = findViewById(R.id.sim2LabelTextView);
            textView = findViewById(R.id.sim2CircleTextView);
            circleLayout = findViewById(R.id.sim2CircleLayout);
            sim2Id = simInfo.getSimId();
        }

        // The label uses the service's long name first, then the operator name, then "Unknown";
        // for example, a null service with operator name "X" on card 2 gives "SIM 2 - X".
        if (simInfo.getService() != null) {
            ((TextView) labelTextView).setText("SIM " + position + " - " + simInfo.getService().getLongName());
        } else if (simInfo.getSimOperatorName() != null) {
            ((TextView) labelTextView).setText("SIM " + position + " - " + simInfo.getSimOperatorName());
        } else {
            ((TextView) labelTextView).setText("SIM " + position + " - " + UNKNOWN_SERVICE);
        }

        if (simInfo.getCircle() != null) {
            ((TextView) textView).setText(simInfo.getCircle().getLongName());
        } else {
            ((TextView) textView).setText(UNKNOWN_CIRCLE);
        }

        // Copies the parameters into final locals so the anonymous listeners can capture them.
        final int slot = position;
        final int extraSub = subId;

        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt on every click from CircleEnum.values() without NorthEast1
                // and NorthEast2, and the circles array keeps the same order, so dialog row i is
                // circleList.get(i).
                final List<CircleEnum> circleList = new ArrayList<>();
                for (CircleEnum ce : CircleEnum.values()) {
                    if (ce != CircleEnum.NorthEast1 && ce != CircleEnum.NorthEast2)
                        circleList.add(ce);
                }
                final String[] circles = new String[circleList.size()];
                for (int i = 0; i < circleList.size(); i++) {
                    circles[i] = circleList.get(i).getLongName();
                }
                // indexOf returns -1 when the current circle is null or excluded, and -1 makes the
                // dialog open with no row preselected.
                int pos = circleList.indexOf(simInfo.getCircle());
                new AlertDialog.Builder(SimSettingsActivity.this)
                        .setSingleChoiceItems(circles, pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                // Picking the circle that is already set does nothing beyond
                                // closing the dialog.
                                if (simInfo.getCircle() != circleList.get(pos)) {

                                    String id = null;
                                    // The id is read from the field when the choice is made, so it
                                    // reflects the latest setupLayout pass for this card.
                                    if (slot == 1)
                                        id = sim1Id;
                                    else
                                        id = sim2Id;

                                    // The event is built before updateCircle runs, so its "circle"
                                    // entry is the value read from simInfo before the update,
                                    // logged next to newCircle.
                                    reportToGa(simInfo, extraSub, circleList, pos);
                                    SimInfo.updateCircle(SimSettingsActivity.this, id, circleList.get(pos), "user");
                                    SimInfo.reportInstalledSims(SimSettingsActivity.this);

                                    // Stored recharge history is rewritten only when the Firebase
                                    // auth status is AUTH; the local update above happens either
                                    // way.
                                    if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.AUTH) {
                                        final String simId = id;
                                        // A single read of every recharge message: each child
                                        // whose simId equals this SIM's id gets its circle child
                                        // set to the new enum name, and entries with another or
                                        // null simId are left alone.
                                        FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                                        RechargeHistory rh = ds.getValue(RechargeHistory.class);
                                                        if (rh.simId != null && rh.simId.equals(simId)) {
                                                            FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                                                                    .child(ds.getKey()).child(CIRCLE).setValue("" + circleList.get(pos).name());
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A failed read only shows a toast; the circle
                                                // already saved through SimInfo is not rolled back.
                                                Toast.makeText(SimSettingsActivity.this.getApplicationContext(),
                                                        "Recharge history could not be updated to the new circle", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    // The screen is rebuilt straight away and does not wait for
                                    // the Firebase read to finish.
                                    setupUi();
                                }
                            }
                        })
                        .show();
            }
        });

        // The card becomes visible only after its labels and click listener are set.
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a pipe-separated key=value string, where null values appear as the text "null", for
     * example "service=null|circle=null|operator=…|operatorName=…|newCircle=…", and sends it as a
     * "Debug" / "ChangeCircle" event.
     */
    private void reportToGa(SimInfo simInfo, int subId, List<CircleEnum> circleList, int pos) {
        ServiceEnum se = simInfo.getService();
        String serviceString = se != null ? se.name() : null;

        CircleEnum ce = simInfo.getCircle();
        String circleString = ce != null ? ce.name() : null;

        String simOperator = null, simOperatorName = null;
        // Uses the same -1 rule as setupLayout: no subscription id means the default operator
        // calls.
        if (subId == -1) {
            simOperator = CompatTelephonyHelper.getDefaultTelephonyManager(this.getApplicationContext()).getSimOperator();
            simOperatorName = CompatTelephonyHelper.getDefaultTelephonyManager(this.getApplicationContext()).getSimOperatorName();
        } else {
            simOperator = CompatTelephonyHelper.getDefaultTelephonyManager(this.getApplicationContext()).getSimOperator(subId);
            simOperatorName = CompatTelephonyHelper.getDefaultTelephonyManager(this.getApplicationContext()).getSimOperatorName(subId);
        }

        String extraString = "service=" + serviceString
                + "|circle=" + circleString
                + "|operator=" + simOperator
                + "|operatorName=" + simOperatorName
                + "|newCircle=" + circleList.get(pos).name();

        ((MyApplication) getApplication()).trackEvent("Debug", "ChangeCircle", extraString, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // The toolbar's home arrow acts like the back button and returns true to mark the item
            // as handled.
            case android.R.id.home:
                onBackPressed();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
}
