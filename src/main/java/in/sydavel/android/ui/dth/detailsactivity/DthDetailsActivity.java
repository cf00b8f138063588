/*
 * Shows one DTH pack passed in through the launching intent: its name, its price and validity
 * boxes in a horizontal list, and its channels grouped by category in a vertical list of
 * expandable rows. It also shows a recharge button whose visibility depends on Firebase Remote
 * Config. onCreate builds the box list as dthItemSubZero followed by dthItemSubs, hands that same
 * list to setupRechargeButton, and then lets setupRv group the channels. setupRechargeButton
 * starts in the disabled state and reveals the button only after the amount-range and partner
 * checks pass. The button's click path ends in showRechargeOptionsdialog, which picks the recharge
 * option extra for DthRechargeActivity from two more remote config flags, while onResume and
 * onPause report the screen's start and end to MyApplication.
 */
package in.sydavel.android.ui.dth.detailsactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.recharge.PaytmAppRechargeProvider;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.DthRechargeActivity;
import in.sydavel.android.ui.DthRechargePackDurationsAdapter;
import in.sydavel.android.ui.dth.util.DthChannelsJsonArrayItem;
import in.sydavel.android.ui.dth.util.DthItem;
import in.sydavel.android.ui.dth.util.DthItemSub;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthDetailsActivity extends BaseActivity {

    private static final String LOG_TAG = DthDetailsActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Read from the launching intent in onCreate; the extra "in.sydavel.android.extras.dthItem"
     * must be present, because onCreate dereferences it immediately.
     */
    private DthItem dthItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dth_details_activity);

        View crossImageView = findViewById(R.id.crossImageView);
        crossImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        TextView networkOperator = (TextView) findViewById(R.id.networkOperator);
        DthServiceEnum dthServiceEnum = PrefsHelper.getDthService(this);
        networkOperator.setText(dthServiceEnum.getLongName());

        dthItem = (DthItem) getIntent().getSerializableExtra("in.sydavel.android.extras.dthItem");
        // The base entry goes first, so position 0 of the box list and of the recharge picker is
        // always dthItemSubZero. A pack with no dthItemSubs ends up with exactly one item, which
        // setupRechargeButton treats as a single-price pack.
        ArrayList<DthItemSub> boxRvItems = new ArrayList<>();
        boxRvItems.add(dthItem.dthItemSubZero);
        boxRvItems.addAll(dthItem.dthItemSubs);

        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        titleTV.setText(dthItem.name);

        TextView totalChannelsTV = (TextView) findViewById(R.id.totalChannelsTV);
        // This is the raw number of channel entries, not the number of category rows built by
        // setupRv.
        totalChannelsTV.setText("" + dthItem.dthChannelsJsons.size());

        RecyclerView rvBox = (RecyclerView) findViewById(R.id.recyclerView);
        rvBox.setLayoutManager(new NpaLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvBox.setItemAnimator(new DefaultItemAnimator());
        RvAdapterBox rvAdapterBox = new RvAdapterBox(this, boxRvItems);
        rvBox.setAdapter(rvAdapterBox);

        // Passes the same list object the box adapter shows, so the recharge picker offers the
        // prices in box order.
        setupRechargeButton(boxRvItems);

        setupRv(dthItem);
    }

    /**
     * Decides whether the recharge button is offered. The view starts in the disabled state, and
     * every early return or swallowed exception leaves it that way, so the button appears only
     * after both checks below pass. For a single-price pack, the price must lie within the
     * operator's amountMin..amountMax from the dth_recharge_config JSON, keyed by the
     * DthServiceEnum constant name; multi-price packs skip this check. Then
     * recharge_partner_config must hold an entry for the Paytm provider whose relevant flag is on.
     */
    private void setupRechargeButton(final ArrayList<DthItemSub> items) {

        final TextView dthRechargeDisabled = (TextView) findViewById(R.id.dthRechargeDisabled);
        dthRechargeDisabled.setVisibility(View.VISIBLE);
        final Button rechargeButton = (Button) findViewById(R.id.dthRechargeButton);
        rechargeButton.setVisibility(View.GONE);

        // Example: with amountMin 100 and amountMax 5000, a price of 99.0 returns early and 5000.0
        // passes, since both bounds are inclusive. A config without this operator's key, or
        // without either bound, throws JSONException and also keeps the button hidden.
        if (items.size() == 1) {
            Double dthBoxPrice = items.get(0).price;
            DthServiceEnum dthServiceEnum = PrefsHelper.getDthService(this);

            String rechargeConfigJsonString = FirebaseRemoteConfig.getInstance().getString("dth_recharge_config");
            try {
                JSONObject allOperators = new JSONObject(rechargeConfigJsonString);
                JSONObject operator = allOperators.getJSONObject(dthServiceEnum.name());
                int amountMin = operator.getInt("amountMin");
                int amountMax = operator.getInt("amountMax");

                // Check recharge amount. Is operator recharge allowed or not?
                if (dthBoxPrice < amountMin)
                    return;
                if (dthBoxPrice > amountMax)
                    return;

            } catch (JSONException e) {
                return;
            }
        }

        try {
            final PaytmAppRechargeProvider paytmProvider = PaytmAppRechargeProvider.newInstance(this);

            // Expects a JSON array of objects. Entries that are not objects, or whose "provider"
            // differs from the Paytm provider's name, are skipped. A parse error or a missing
            // installEnabled or rechargeEnabled boolean throws into the catch below, leaving
            // recharge disabled.
            String partnerConfigJsonString = FirebaseRemoteConfig.getInstance().getString("recharge_partner_config");
            final JSONArray providerArray = new JSONArray(partnerConfigJsonString);
            for (int i = 0; i < providerArray.length(); i++) {
                JSONObject providerObject = providerArray.optJSONObject(i);
                if (providerObject != null) {
                    String partnerName = providerObject.optString("provider");
                    if (paytmProvider.getName().equals(partnerName)) {
                        boolean installEnabled = providerObject.getBoolean("installEnabled");
                        boolean rechargeEnabled = providerObject.getBoolean("rechargeEnabled");
                        // When the partner app is not installed or is reported as an older
                        // version, installEnabled decides; when it is installed and current,
                        // rechargeEnabled decides. Example: app not installed and installEnabled
                        // false returns here; app current and rechargeEnabled true shows the
                        // button.
                        if (!(paytmProvider.isInstalled() && !paytmProvider.isInstalledButOlderVersion()) ? !installEnabled : !rechargeEnabled) {
                            return;
                        }

                        rechargeButton.setVisibility(View.VISIBLE);
                        dthRechargeDisabled.setVisibility(View.GONE);

                        rechargeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MyApplication) getApplication()).trackEvent("Feature", "DTH", "RechargeSelect", null);

                                // If the provider reports the app unavailable for DTH, the click
                                // stops here and neither the amount picker nor the option dialog
                                // opens.
                                boolean shouldProceed = paytmProvider.enforceAppAvailabilityForDth(DthDetailsActivity.this);
                                if (!shouldProceed)
                                    return;

                                // With one item there is nothing to choose, so the option step
                                // follows directly; otherwise the user first picks a price from a
                                // single-choice list.
                                if (items.size() == 1) {
                                    DthItemSub dthItemSub = items.get(0);

                                    showRechargeOptionsdialog(dthItemSub);

                                } else {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DthDetailsActivity.this);
                                    dialogBuilder.setTitle("Select Recharge Amount");

                                    final DthRechargePackDurationsAdapter durationArrayAdapter = new DthRechargePackDurationsAdapter(
                                            DthDetailsActivity.this,
                                            android.R.layout.simple_list_item_single_choice, items);

                                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    // -1 leaves no row pre-checked; which is the tapped row's
                                    // index into items, in the same order as the box list.
                                    dialogBuilder.setSingleChoiceItems(durationArrayAdapter, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DthItemSub dthItemSub = durationArrayAdapter.getItem(which);
                                            dialog.dismiss();

                                            showRechargeOptionsdialog(dthItemSub);
                                        }
                                    });

                                    AlertDialog dialog = dialogBuilder.create();
                                    dialog.show();
                                }

                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes the chosen price to DthRechargeActivity as the Double extra
     * "in.sydavel.bundle.amount", setting the option extra from remote config. If
     * rechargesdk_enabled and override_recharge_partners are both on, it sends "sydavel" straight
     * away. If only rechargesdk_enabled is on, the user chooses between "paytm" and "sydavel" in a
     * dialog; if rechargesdk_enabled is off, it sends "paytm".
     */
    private void showRechargeOptionsdialog(final DthItemSub dthItemSub) {

        if (FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled")
                && FirebaseRemoteConfig.getInstance().getBoolean("override_recharge_partners")) {
            // show sydavel recharge activity
            Intent rechargeActivityIntent = new Intent(getApplication(), DthRechargeActivity.class);
            rechargeActivityIntent.putExtra("in.sydavel.bundle.amount", dthItemSub.price);
            rechargeActivityIntent.putExtra("in.sydavel.android.extras.rechargeOption", "sydavel");
            startActivity(rechargeActivityIntent);

        } else if (FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled")) {

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customDialogView = inflater.inflate(R.layout.dth_recharge_options_dialog, null);
            LinearLayout paytmOptionLayout = (LinearLayout) customDialogView.findViewById(R.id.paytmRechargeOptionLayout);
            LinearLayout sydavelOptionLayout = (LinearLayout) customDialogView.findViewById(R.id.sydavelRechargeOptionLayout);

            paytmOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show paytm recharge activity
                    Intent rechargeActivityIntent = new Intent(getApplication(), DthRechargeActivity.class);
                    rechargeActivityIntent.putExtra("in.sydavel.bundle.amount", dthItemSub.price);
                    rechargeActivityIntent.putExtra("in.sydavel.android.extras.rechargeOption", "paytm");
                    startActivity(rechargeActivityIntent);
                }
            });

            sydavelOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show sydavel recharge activity
                    Intent rechargeActivityIntent = new Intent(getApplication(), DthRechargeActivity.class);
                    rechargeActivityIntent.putExtra("in.sydavel.bundle.amount", dthItemSub.price);
                    rechargeActivityIntent.putExtra("in.sydavel.android.extras.rechargeOption", "sydavel");
                    startActivity(rechargeActivityIntent);
                }
            });

            // Each option layout starts the activity from its own click handler, so this dialog
            // gets no buttons.
            AlertDialog.Builder customDialogBuilder = new AlertDialog.Builder(DthDetailsActivity.this);
            customDialogBuilder.setTitle("DTH Payment Options");
            customDialogBuilder.setView(customDialogView);
            customDialogBuilder.show();

        } else  {
            Intent rechargeActivityIntent = new Intent(getApplication(), DthRechargeActivity.class);
            rechargeActivityIntent.putExtra("in.sydavel.bundle.amount", dthItemSub.price);
            rechargeActivityIntent.putExtra("in.sydavel.android.extras.rechargeOption", "paytm");
            startActivity(rechargeActivityIntent);
        }
    }

    /**
     * Groups the pack's channels by categorySub. The first loop collects distinct category names
     * in order of first appearance; the second collects each category's nameSub values in their
     * original order. Example: (News, A), (Sports, B), (News, C) gives rows News [A, C] and Sports
     * [B]. Each category scans the whole channel list again, so the cost grows with channels times
     * categories.
     */
    private void setupRv(DthItem dthItem) {
        ArrayList<RvItem> rvItems = new ArrayList<>();

        // get all categories
        ArrayList<String> categories = new ArrayList<>();
        for (DthChannelsJsonArrayItem dthChannelsJsonArrayItem : dthItem.dthChannelsJsons) {
            boolean containsCategory = false;
            String categorySub = dthChannelsJsonArrayItem.categorySub;
            // containsCategory is overwritten on each comparison and stays true only when the loop
            // breaks on a match.
            for (String category2 : categories) {
                containsCategory = category2.equals(categorySub);
                if (containsCategory)
                    break;
            }
            if (!containsCategory)
                categories.add(categorySub);
        }

        for (String category : categories) {
            ArrayList<String> names = new ArrayList<>();
            for (DthChannelsJsonArrayItem dthChannelsJsonArrayItem : dthItem.dthChannelsJsons) {
                if (dthChannelsJsonArrayItem.categorySub.equals(category))
                    names.add(dthChannelsJsonArrayItem.nameSub);
            }
            rvItems.add(new RvItem(category, names));
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new NpaLinearLayoutManager(this));
        rv.setItemAnimator(new DefaultItemAnimator());
        RvAdapterCategory rvAdapter = new RvAdapterCategory(this, rvItems);
        rv.setAdapter(rvAdapter);
        rv.setNestedScrollingEnabled(false);
    }

    /**
     * Paired with trackActivityEnd in onPause under the same "dthDetails" name, so each visible
     * stretch of the screen is reported as one start and one end.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "dthDetails");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "dthDetails");
    }
}
