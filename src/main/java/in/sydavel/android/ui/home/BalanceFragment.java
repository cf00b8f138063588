/*
 * Shows a SIM balance screen as a fragment and chooses between a live balance panel, which reads
 * the stored balance for each SIM, and a balance check panel, which offers a dial widget for each
 * SIM's balance code. onResume drives the work: populateViews fills both panels for each detected
 * SIM, setViewVisibility picks the panel from a remote config flag and the "slb" and "lbsc"
 * preferences, and two permission checks toggle alert layouts. Static fields hold the last created
 * fragment, its context and its root views, so static helpers and the public updateLiveBalanceView
 * depend on onCreateView having run. Balance checks send an intent with the code and slot to
 * BalanceCodeDialService, and sticky RefreshLiveBalanceEvent posts redraw the live panel on the
 * main thread.
 */
package in.sydavel.android.ui.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.Permissions;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.events.AccessCodeClickedEvent;
import in.sydavel.android.multisimlib.BalanceInfo;
import in.sydavel.android.multisimlib.BalanceType;
import in.sydavel.android.multisimlib.BalanceUnit;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.LiveBalanceConstants;
import in.sydavel.android.multisimlib.UssdAccessibilityService;
import in.sydavel.android.ui.AccessibilityHelperActivity;
import in.sydavel.android.ui.ReportAlarm;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.accessinfo.AccessCodeListener;
import in.sydavel.android.ui.accessinfo.AccessCodeWidget;
import in.sydavel.android.ui.settings.SimSettingsActivity;
import in.sydavel.android.util.BalanceCodeDialService;
import in.sydavel.android.util.CallingOptionUtil;
import in.sydavel.android.util.LBPerformanceReport;
import in.sydavel.android.util.Logger;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.SimUtil;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.eventBusEvents.RefreshLiveBalanceEvent;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose view lifetime is tied to EventBus registration: onCreateView registers it and
 * onDestroyView unregisters it, so each created view is subscribed exactly once.
 */
public class BalanceFragment extends Fragment {

    /**
     * Root of the inflated fragment_balance layout, replaced on every onCreateView; the permission
     * alert layouts and the intro layout are looked up through it.
     */
    private static View view;
    /**
     * Included live balance item holding sim1Layout, sim2Layout, the divider and the accessibility
     * alert and error layouts shared by both SIMs.
     */
    private static View liveBalanceView;
    /**
     * Included balance check item with its own sim1Layout and sim2Layout, each receiving an
     * AccessCodeWidget from loadAccessInfo.
     */
    private static View balanceCheckView;
    /**
     * Hosting activity captured in onCreateView; static helpers use it for toasts, dialogs,
     * preferences, alarms and starting services and activities.
     */
    private static Context mContext;
    /**
     * Recreated on each click of a dialog's enable button before it requests the permission.
     */
    private Permissions perm;
    /**
     * Most recently created instance, so the static refreshFragment can call the instance methods
     * populateViews and setViewVisibility.
     */
    private static BalanceFragment balanceFragment;

    /**
     * Threshold in seconds: 24 * 60 * 60 = 86400, compared by shouldShowLastUpdated with the
     * seconds elapsed since a balance was stored.
     */
    private static long SHOW_LAST_UPDATED_AFTER = 86400L; //1 day

    /**
     * Takes no arguments and puts nothing in a Bundle, so a recreated fragment needs no saved
     * state.
     */
    public static BalanceFragment newInstance() {
        return new BalanceFragment();
    }

    /**
     * Inflates the layout, caches the root, both panels and the context in static fields, and
     * registers for events. No data is loaded here; onResume does that.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_balance, container, false);
        liveBalanceView = view.findViewById(R.id.liveBalanceFragmentItem);
        balanceCheckView = view.findViewById(R.id.liveBalanceFragmentAccessInfo);
        mContext = getActivity();
        balanceFragment = this;
        // Registration comes after the static fields are set, because EventBus can deliver an
        // already posted sticky RefreshLiveBalanceEvent during register, and its handler reads
        // mContext and liveBalanceView.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView; EventBus refuses to register the same
        // subscriber twice, so a new view after a rotation would fail without this.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Runs on every resume, so returning from the settings, accessibility or permission screens
     * redraws balances and alerts. populateViews runs before setViewVisibility so the panels
     * already hold data when one is made visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        populateViews();
        setViewVisibility();
        requestPhonePermission();
        requestSmsPermission();
    }

    /**
     * Despite its name this only checks READ_PHONE_STATE. It stores the result under "ppe", shows
     * or hides the phone alert, and wires the alert button to showPhonePermissionDialog, which
     * does the actual request.
     */
    private void requestPhonePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            SharedPref.write(mContext, "ppe", false);
            view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.VISIBLE);
        } else {
            SharedPref.write(mContext, "ppe", true);
            view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.GONE);
            view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.GONE);
        }
        // setOnClickListener replaces any earlier listener, so calling this on every resume never
        // stacks handlers.
        view.findViewById(R.id.givePhonePermissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhonePermissionDialog();
            }
        });
        view.findViewById(R.id.givePhonePermissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhonePermissionDialog();
            }
        });
    }

    /**
     * Same check for READ_SMS: it stores the result under "spe", toggles the SMS alert and wires
     * its button to showSmsPermissionDialog.
     */
    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            SharedPref.write(mContext, "spe", false);
            view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.VISIBLE);
        } else {
            SharedPref.write(mContext, "spe", true);
            view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.GONE);
            view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.GONE);
        }
        view.findViewById(R.id.giveSmsPermissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSmsPermissionDialog();
            }
        });
        view.findViewById(R.id.giveSmsPermissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSmsPermissionDialog();
            }
        });
    }

    /**
     * Resolves which slots hold a known SIM and fills both panels for them. SimInfo.fromSimSerial
     * returns null when no SimInfo is stored for a serial, and a null SIM is skipped or its panels
     * hidden.
     */
    private void populateViews() {
        CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(mContext);
        SimInfo sim1Info = null;
        SimInfo sim2Info = null;
        int simCount = telephonyManager.getPhoneCount();

        // Dual-slot phone: each slot's subscription id gives a serial, and each serial gives its
        // stored SimInfo.
        if (simCount == 2) {
            final String sim1SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(0));
            final String sim2SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(1));

            sim1Info = SimInfo.fromSimSerial(sim1SimSerial, mContext);
            sim2Info = SimInfo.fromSimSerial(sim2SimSerial, mContext);

            // Both SIMs known: each slot gets its own numbered layout in both panels.
            if (sim1Info != null && sim2Info != null) {
                setLiveBalanceView(sim1Info, 0, simCount);
                setLiveBalanceView(sim2Info, 1, simCount);
                setBalanceCheckView(sim1Info, 0, simCount);
                setBalanceCheckView(sim2Info, 1, simCount);
            } else if (sim1Info == null && sim2Info == null) {
                liveBalanceView.setVisibility(View.GONE);
                balanceCheckView.setVisibility(View.GONE);
            } else if (sim1Info == null || sim2Info == null) {
                if (sim1Info != null) {
                    setLiveBalanceView(sim1Info, 0, 1);
                    setBalanceCheckView(sim1Info, 0, 1);
                }
                if (sim2Info != null) {
                    setLiveBalanceView(sim2Info, 1, 1);
                    setBalanceCheckView(sim2Info, 1, 1);
                }
            }
        } else if (simCount == 1) {
            // -1 marks an unknown slot. It stays -1 when the device has no dual interface or
            // neither serial is non-empty, and downstream code treats -1 like the first SIM in
            // reports and passes it unchanged as the dial slot.
            int simSlot = -1;
            // Phone count is 1 but the device exposes two slots: the first non-empty serial wins.
            // For example, if slot 0 returns an empty string and slot 1 a serial, that SIM is
            // shown with simSlot 1.
            if (telephonyManager.hasDualInterface()) {
                String sim1SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(0));
                String sim2SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(1));
                if (sim1SimSerial != null && !sim1SimSerial.isEmpty()) {
                    sim1Info = SimInfo.fromSimSerial(sim1SimSerial, mContext);
                    simSlot = 0;
                } else if (sim2SimSerial != null && !sim2SimSerial.isEmpty()) {
                    sim1Info = SimInfo.fromSimSerial(sim2SimSerial, mContext);
                    simSlot = 1;
                }
            } else {
                // No slot API, so the default serial is used and the slot stays -1.
                sim1Info = SimInfo.fromSimSerial(telephonyManager.getSimSerialNumber(), mContext);
            }

            // sim1Info can still be null here, either because no serial was found or because no
            // SimInfo matched it.
            if (sim1Info != null) {
                setLiveBalanceView(sim1Info, simSlot, simCount);
                setBalanceCheckView(sim1Info, simSlot, simCount);
            } else {
                liveBalanceView.setVisibility(View.GONE);
                balanceCheckView.setVisibility(View.GONE);
            }
        } else {
            // No sim cards found in slots view
            liveBalanceView.setVisibility(View.GONE);
            balanceCheckView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes one SIM into the balance check panel. With two SIMs it picks sim1Layout or sim2Layout
     * by slot and labels it "1" or "2". With one SIM it always uses sim1Layout, blanks the label
     * and hides the divider and sim2Layout. Any other count or slot changes nothing.
     */
    private void setBalanceCheckView(SimInfo simInfo, int simSlot, int simCount) {

        if (simCount == 2) {
            if (simSlot == 1) {
                LinearLayout sim2Layout = (LinearLayout) balanceCheckView.findViewById(R.id.sim2Layout);
                TextView simNumber = (TextView) sim2Layout.findViewById(R.id.simNumberTextView);
                simNumber.setText("2");
                loadAccessInfo(simInfo, sim2Layout);
            } else if (simSlot == 0) {
                LinearLayout sim1Layout = (LinearLayout) balanceCheckView.findViewById(R.id.sim1Layout);
                TextView simNumber = (TextView) sim1Layout.findViewById(R.id.simNumberTextView);
                simNumber.setText("1");
                loadAccessInfo(simInfo, sim1Layout);
            }
        }

        if (simCount == 1) {
            LinearLayout sim1Layout = (LinearLayout) balanceCheckView.findViewById(R.id.sim1Layout);
            //Hide the sim number from the layout
            TextView simNumber = (TextView) sim1Layout.findViewById(R.id.simNumberTextView);
            simNumber.setText("");
            loadAccessInfo(simInfo, sim1Layout);

            //Divider
            balanceCheckView.findViewById(R.id.divider).setVisibility(View.GONE);
            //SIM 2 view
            balanceCheckView.findViewById(R.id.sim2Layout).setVisibility(View.GONE);
        }
    }


    /**
     * Decides which panels show. If the remote flag is off, only the check panel shows. If it is
     * on but "lbsc" is false, the check panel shows with the setup intro. If setup is done, "slb"
     * true shows the live panel alone, and "slb" false shows the check panel with a button to turn
     * live balance back on.
     */
    private void setViewVisibility() {
        // FirebaseRemoteConfig returns false for a boolean key with no fetched or default value,
        // so live balance stays off until the key is set.
        boolean serviceEnable = FirebaseRemoteConfig.getInstance().getBoolean("live_balance_enabled_3001");

        // The same preferences file is written by showEnableLiveBalanceButton, showPopup and
        // showIntroLayout, so those writes take effect here on the next refresh.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("in.sydavel.android.prefs",
                Context.MODE_PRIVATE);

        // "slb" defaults to true, so after setup the live panel shows until the user turns it off
        // from the popup menu.
        boolean showLive = sharedPreferences.getBoolean("slb", true);
        boolean accessibilitySetupDone = sharedPreferences.getBoolean("lbsc", false);

        if (serviceEnable) {
            if (accessibilitySetupDone) {
                hideIntroLayout();
                if (showLive) {
                    showLiveBalanceView();
                    hideBalanceCheckView();
                    hideEnableLiveBalanceButton();
                } else {
                    showBalanceCheckView();
                    hideLiveBalanceView();
                    showEnableLiveBalanceButton();
                }
            } else {
                // showBalanceCheckView clears the intro flag in the performance report, so it must
                // run before showIntroLayout, which sets that flag back to true; the reverse order
                // would report the intro as hidden.
                showBalanceCheckView();
                showIntroLayout();
                hideLiveBalanceView();
                hideEnableLiveBalanceButton();
            }
        } else {
            showBalanceCheckView();
            hideIntroLayout();
            hideLiveBalanceView();
            hideEnableLiveBalanceButton();
        }
    }

    /**
     * Hides the intro in the root view and records in the performance report that it is not
     * visible.
     */
    private void hideIntroLayout() {
        view.findViewById(R.id.liveBalanceIntroLayout).setVisibility(View.GONE);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceIntroViewVisible(false);
    }

    /**
     * Shows the check panel and marks both the intro and the live panel as not visible in the
     * performance report.
     */
    private void showBalanceCheckView() {
        balanceCheckView.findViewById(R.id.container).setVisibility(View.VISIBLE);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceIntroViewVisible(false);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceViewVisible(false);
    }

    private void hideLiveBalanceView() {
        liveBalanceView.findViewById(R.id.container).setVisibility(View.GONE);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceViewVisible(false);
    }

    /**
     * Makes the live container visible and redraws it. Passing null means no SIM is treated as
     * freshly updated, so balances appear without the slide animation.
     */
    private void showLiveBalanceView() {
        liveBalanceView.findViewById(R.id.container).setVisibility(View.VISIBLE);
        updateLiveBalanceView(null);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceViewVisible(true);
    }

    private void hideEnableLiveBalanceButton() {
        balanceCheckView.findViewById(R.id.showLiveBalanceLayout).setVisibility(View.GONE);
    }

    private void hideBalanceCheckView() {
        balanceCheckView.findViewById(R.id.container).setVisibility(View.GONE);
    }

    /**
     * Shows the "show live balance" row in the check panel. Its button writes "slb" true, and
     * refreshFragment re-runs the visibility logic so the live panel appears without leaving the
     * screen.
     */
    private void showEnableLiveBalanceButton() {
        balanceCheckView.findViewById(R.id.showLiveBalanceLayout).setVisibility(View.VISIBLE);
        balanceCheckView.findViewById(R.id.showLiveBalanceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show live balance
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("in.sydavel.android.prefs",
                        Context.MODE_PRIVATE).edit();
                editor.putBoolean("slb", true);
                editor.apply();

                refreshFragment();
            }
        });
    }

    /**
     * Fills one SIM's area of the live panel. With simCount 1 it always uses sim2Layout and hides
     * the divider and sim1LayoutParent; with two SIMs it picks the layout by slot. If no balance
     * is stored it shows a tap-to-check layout, otherwise it shows the data or talktime value with
     * its age, and the refresh icon always dials the check code.
     */
    private static void setLiveBalanceView(final SimInfo simInfo, final int simSlot, int simCount) {

        LinearLayout simLayout = null;

        if (simCount == 2) {
            if (simSlot == 1) {
                simLayout = (LinearLayout) liveBalanceView.findViewById(R.id.sim2Layout);
                TextView simNumber = (TextView) simLayout.findViewById(R.id.simNumberTextView);
                simNumber.setText("2");
            } else if (simSlot == 0) {
                simLayout = (LinearLayout) liveBalanceView.findViewById(R.id.sim1Layout);
                TextView simNumber = (TextView) simLayout.findViewById(R.id.simNumberTextView);
                simNumber.setText("1");
            }
        }

        if (simCount == 1) {
            simLayout = (LinearLayout) liveBalanceView.findViewById(R.id.sim2Layout);
            //Hide the sim number from the layout
            TextView simNumber = (TextView) simLayout.findViewById(R.id.simNumberTextView);
            simNumber.setText("");
            //Divider
            liveBalanceView.findViewById(R.id.divider).setVisibility(View.GONE);
            //SIM 1 view
            liveBalanceView.findViewById(R.id.sim1LayoutParent).setVisibility(View.GONE);
        }

        final int slot = simSlot;

        // The options icon belongs to the shared panel, not to a SIM, so each call rebinds the
        // same popup; the last call wins, which is harmless because the popup takes no SIM
        // argument.
        liveBalanceView.findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
            }
        });

        // serviceLongName is the enum constant's name() or the localized unknown service string,
        // and the Jio checks below compare by this name, so an unknown service never takes the
        // data balance path.
        ServiceEnum serviceEnum = simInfo.getService();
        String serviceLongName = null;
        BalanceInfo balanceInfo = null;

        if (serviceEnum == null) {
            serviceLongName = mContext.getString(R.string.unknown_service);
        } else {
            serviceLongName = serviceEnum.name();
        }

        // For the Jio service the data balance is shown; for every other service, and for an
        // unknown one, the main balance is shown.
        if (serviceLongName.equals(ServiceEnum.Jio.name())) {
            balanceInfo = simInfo.getDataBalanceInfo();
        } else {
            balanceInfo = simInfo.getMainBalanceInfo();
        }

        // This string is used only to detect the BALANCE_UNKNOWN sentinel; the displayed value is
        // formatted from the Double itself.
        String balance = LiveBalanceConstants.BALANCE_UNKNOWN;
        if (balanceInfo != null) {
            balance = String.valueOf(balanceInfo.getBalance());
        }


        // With a single Jio SIM the accessibility alert is hidden, since dialBalanceCheckCode
        // dials a phone code for that service and skips the accessibility checks. This runs after
        // updateLiveBalanceView has set the alert, so it overrides that setting.
        if (simCount == 1) {
            if (serviceLongName.equals(ServiceEnum.Jio.name())) {
                liveBalanceView.findViewById(R.id.accessibilityAlertLayout).setVisibility(View.GONE);
            }
        }

        ((TextView) simLayout.findViewById(R.id.operatorName)).setText(serviceLongName);

        // No stored balance: the balance views are swapped for the init layout, whose tap starts
        // the first check.
        if (balance.equals(LiveBalanceConstants.BALANCE_UNKNOWN)) {
            View simBalanceLayout = simLayout.findViewById(R.id.simBalanceLayout);
            simBalanceLayout.setVisibility(View.GONE);

            View initBalanceLayout = simLayout.findViewById(R.id.initBalanceLayout);
            initBalanceLayout.setVisibility(View.VISIBLE);

            // The first tap dials the code, schedules the 70 second report alarm, logs and tracks
            // the attempt, and marks the attempt for the slot in the performance report; slot -1
            // counts as the first SIM.
            initBalanceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialBalanceCheckCode(slot, simInfo);
                    startTimer(slot);
                    Logger.getInstance().saveInfo("LBV BalInit" + (simInfo.getService() == null ? null : simInfo.getService().name()) + slot);
                    ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "Init",
                            "Attempt", null);

                    if (slot == 0) {
                        LBPerformanceReport.getInstance(mContext).setSimOneBalanceInitAttempt(true);
                    } else if (slot == 1) {
                        LBPerformanceReport.getInstance(mContext).setSimTwoBalanceInitAttempt(true);
                    } else {
                        //Only sim
                        LBPerformanceReport.getInstance(mContext).setSimOneBalanceInitAttempt(true);
                    }
                }
            });
        } else {
            // A stored balance exists, so the init prompt is hidden and the balance area is shown.
            View initBalanceLayout = simLayout.findViewById(R.id.initBalanceLayout);
            initBalanceLayout.setVisibility(View.GONE);

            View simBalanceLayout = simLayout.findViewById(R.id.simBalanceLayout);
            simBalanceLayout.setVisibility(View.VISIBLE);
            // BalanceType.DATA shows the data view with a separate unit label; every other type
            // shows the talktime view, which has no unit label.
            if (balanceInfo.getBalanceType().equals(BalanceType.DATA)) {
                simLayout.findViewById(R.id.talktimeBalanceView).setVisibility(View.GONE);
                simLayout.findViewById(R.id.dataBalanceView).setVisibility(View.VISIBLE);

                TextSwitcher balanceTextView;
                boolean immediate = false;
                // Animates only when this redraw came from an update for this same SIM id. The
                // field is then cleared so later redraws, such as the next onResume, show the
                // value without animation.
                if (latsUpdatedSimInfo != null && latsUpdatedSimInfo.getSimId().equals(simInfo.getSimId())) {
                    immediate = true;
                    latsUpdatedSimInfo = null;
                }

                balanceTextView = (TextSwitcher) simLayout.findViewById(R.id.dataBalance);
                // The value is formatted with formatBalance, which drops the fraction for MB and
                // KB.
                setTextSwitcher(balanceTextView, formatBalance(balanceInfo.getBalance(), balanceInfo.getBalanceUnit()), immediate);
                TextView balanceUnitTv = (TextView) simLayout.findViewById(R.id.dataBalanceUnit);
                // The unit label is the enum constant name, for example MB.
                balanceUnitTv.setText(balanceInfo.getBalanceUnit().name());

                //If older than a day, then only show the last updated
                if (shouldShowLastUpdated(balanceInfo.getLastUpdated())) {
                    simLayout.findViewById(R.id.updatedTime).setVisibility(View.VISIBLE);
                    ((TextView) simLayout.findViewById(R.id.updatedTime)).setText(Utils.getTimeAgo(balanceInfo.getLastUpdated()));
                } else {
                    simLayout.findViewById(R.id.updatedTime).setVisibility(View.GONE);
                }
            } else {
                simLayout.findViewById(R.id.dataBalanceView).setVisibility(View.GONE);
                simLayout.findViewById(R.id.talktimeBalanceView).setVisibility(View.VISIBLE);

                TextSwitcher balanceTextView;
                boolean immediate = false;
                if (latsUpdatedSimInfo != null && latsUpdatedSimInfo.getSimId().equals(simInfo.getSimId())) {
                    immediate = true;
                    latsUpdatedSimInfo = null;
                }

                balanceTextView = (TextSwitcher) simLayout.findViewById(R.id.balance);
                setTextSwitcher(balanceTextView, formatBalance(balanceInfo.getBalance(), balanceInfo.getBalanceUnit()), immediate);

                //If older than a day, then only show the last updated
                if (shouldShowLastUpdated(balanceInfo.getLastUpdated())) {
                    simLayout.findViewById(R.id.updatedTime).setVisibility(View.VISIBLE);
                    ((TextView) simLayout.findViewById(R.id.updatedTime)).setText(Utils.getTimeAgo(balanceInfo.getLastUpdated()));
                } else {
                    simLayout.findViewById(R.id.updatedTime).setVisibility(View.GONE);
                }
            }

            // Records that a balance is visible for this slot; slot -1 from a single SIM counts as
            // the first SIM.
            if (slot == 0) {
                LBPerformanceReport.getInstance(mContext).setSimOneBalanceVisible(true);
            } else if (slot == 1) {
                LBPerformanceReport.getInstance(mContext).setSimTwoBalanceVisible(true);
            } else {
                //only one sim
                LBPerformanceReport.getInstance(mContext).setSimOneBalanceVisible(true);
            }
        }

        // Unlike the init tap, a refresh dials without scheduling the report alarm or setting the
        // per-slot attempt flags.
        simLayout.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialBalanceCheckCode(slot, simInfo);
                Logger.getInstance().saveInfo("LBV BalCheck" + (simInfo.getService() == null ? null : simInfo.getService().name()) + slot);
                ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "Refresh", null, null);
            }
        });
    }

    /**
     * SIM named by the last updateLiveBalanceView call. setLiveBalanceView compares and clears it
     * to decide whether to animate.
     */
    private static SimInfo latsUpdatedSimInfo;

    /**
     * Public entry for redrawing only the live panel, used with null by showLiveBalanceView and
     * with an event's SimInfo by the EventBus handler. It updates the accessibility alert and
     * error layouts and the report, then re-resolves SIMs as populateViews does. It reads static
     * fields, so it needs onCreateView to have run.
     */
    public static void updateLiveBalanceView(SimInfo simInfo) {

        latsUpdatedSimInfo = simInfo;

        // Accessibility is off: the alert with a button to AccessibilityHelperActivity is shown,
        // and the service error layout is hidden because it applies only when accessibility is
        // enabled.
        if (!UssdAccessibilityService.isAccessibilityServiceEnabled(mContext)) {
            liveBalanceView.findViewById(R.id.accessibilityAlertLayout).setVisibility(View.VISIBLE);

            liveBalanceView.findViewById(R.id.givePermissionButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mContext, AccessibilityHelperActivity.class);
                    mContext.startActivity(i);
                    ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance",
                            "Accessibility", "Impression", null);
                }
            });

            liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.GONE);

            LBPerformanceReport.getInstance(mContext).setAccessibilityEnabled(false);
        } else {
            liveBalanceView.findViewById(R.id.accessibilityAlertLayout).setVisibility(View.GONE);
            // Accessibility is enabled but UssdAccessibilityService is not running: the error
            // layout is shown and the report records the service as not running.
            if (!Utils.isServiceRunning(mContext, UssdAccessibilityService.class)) {
                //Service is dead
                liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.VISIBLE);
                LBPerformanceReport.getInstance(mContext).setAccessibilityServiceRunning(false);
            } else {
                //service is alive
                liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.GONE);
                LBPerformanceReport.getInstance(mContext).setAccessibilityServiceRunning(true);
            }

            LBPerformanceReport.getInstance(mContext).setAccessibilityEnabled(true);
        }

        // Same slot resolution as populateViews, but only the live panel is filled, so the check
        // panel keeps its current widgets.
        CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(mContext);
        SimInfo sim1Info = null;
        SimInfo sim2Info = null;
        int simCount = telephonyManager.getPhoneCount();

        if (simCount == 2) {
            final String sim1SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(0));
            final String sim2SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(1));

            sim1Info = SimInfo.fromSimSerial(sim1SimSerial, mContext);
            sim2Info = SimInfo.fromSimSerial(sim2SimSerial, mContext);

            if (sim1Info != null && sim2Info != null) {
                setLiveBalanceView(sim1Info, 0, simCount);
                setLiveBalanceView(sim2Info, 1, simCount);
            } else if (sim1Info == null && sim2Info == null) {
                // Neither SIM is known, so the whole live panel is hidden, not just a SIM area.
                liveBalanceView.setVisibility(View.GONE);
            } else if (sim1Info == null || sim2Info == null) {
                if (sim1Info != null) {
                    setLiveBalanceView(sim1Info, 0, 1);
                }
                if (sim2Info != null) {
                    setLiveBalanceView(sim2Info, 1, 1);
                }
            }
        } else if (simCount == 1) {
            int simSlot = -1;
            if (telephonyManager.hasDualInterface()) {
                String sim1SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(0));
                String sim2SimSerial = telephonyManager.getSimSerialNumber(telephonyManager.getSubIdForSlot(1));
                if (sim1SimSerial != null && !sim1SimSerial.isEmpty()) {
                    sim1Info = SimInfo.fromSimSerial(sim1SimSerial, mContext);
                    simSlot = 0;
                } else if (sim2SimSerial != null && !sim2SimSerial.isEmpty()) {
                    sim1Info = SimInfo.fromSimSerial(sim2SimSerial, mContext);
                    simSlot = 1;
                }
            } else {
                sim1Info = SimInfo.fromSimSerial(telephonyManager.getSimSerialNumber(), mContext);
            }

            if (sim1Info != null) {
                setLiveBalanceView(sim1Info, simSlot, simCount);
            } else {
                liveBalanceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Popup with three actions: open SIM settings, send feedback mail, or turn off live balance.
     * The listener is attached after show(), which still works because clicks arrive later on the
     * main thread. Returning true marks every item as handled.
     */
    private static void showPopup(View v) {
        PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_live_balance_options, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (R.id.simSettings == menuItem.getItemId()) {
                    //Show SIM settings
                    Intent intent = new Intent(mContext, SimSettingsActivity.class);
                    mContext.startActivity(intent);
                }

                if (R.id.sendFeedback == menuItem.getItemId()) {
                    //Send feedback mail
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getSupportMailtoLink(mContext)));
                    intent.putExtra(Intent.EXTRA_SUBJECT, AppConstants.getLiveBalanceFeedbackMailSubject(mContext));
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    }
                    ((MyApplication) mContext.getApplicationContext()).trackEventNoOp("Action",
                            "LiveBalanceContactEmail", null, 1L);
                }

                // Writes "slb" false and refreshes, so after setup the check panel and its "show
                // live balance" button replace the live panel.
                if (R.id.turnOffAutoBalance == menuItem.getItemId()) {
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("in.sydavel.android.prefs",
                            Context.MODE_PRIVATE).edit();
                    editor.putBoolean("slb", false);
                    editor.apply();

                    refreshFragment();
                }
                return true;
            }
        });
    }

    /**
     * Schedules a one-shot RTC alarm that broadcasts to ReportAlarm 70 seconds later and sets the
     * per-slot flag ("sobist" for slot 0 and slot -1, "stbist" for slot 1). RTC does not wake the
     * device, so a sleeping device delivers it late.
     */
    private static void startTimer(int slot) {

        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(mContext, ReportAlarm.class);
        // Request code 0 and an equal intent give the same PendingIntent each time, and
        // AlarmManager.set replaces an alarm scheduled with an equal PendingIntent. Two taps on
        // two SIMs in quick succession therefore leave one alarm, due 70 seconds after the last
        // tap, with both slot flags set.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);

        long currentTime = System.currentTimeMillis();
        // 1000 * 60 + 10000 = 70000 ms, which is 70 seconds.
        long seventySeconds = 1000 * 60 + 10000;
        manager.set(
                AlarmManager.RTC, currentTime + (seventySeconds), pending);

        if (slot == 0) {
            SharedPref.write(mContext, "sobist", true);
        } else if (slot == 1) {
            SharedPref.write(mContext, "stbist", true);
        } else {
            SharedPref.write(mContext, "sobist", true);
        }
    }

    /**
     * Sets a balance TextSwitcher and installs its factory and slide animations on first use.
     * setFactory adds the two child TextViews, so a child count of 0 means the switcher is
     * uninitialized; ViewSwitcher rejects a third child, so the factory must be installed only
     * once.
     */
    private static void setTextSwitcher(TextSwitcher textSwitcher, String text, boolean immediate) {

        if (textSwitcher.getChildCount() == 0) {
            textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(mContext);
                    textView.setTextColor(mContext.getResources().getColor(R.color.text_primary));
                    textView.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
                    return textView;
                }
            });

            textSwitcher.setInAnimation(mContext,R.anim.slide_in_right);
            textSwitcher.setOutAnimation(mContext,R.anim.slide_out_left);
        }

        // setText swaps to the other child and plays the slide animations, while setCurrentText
        // replaces the visible text without animation.
        if (immediate) {
            textSwitcher.setText(text);
        } else {
            textSwitcher.setCurrentText(text);
        }
    }

    /**
     * Starts a balance check for one SIM and does nothing when simInfo is null. For the Jio
     * service it looks up a phone-type code, using the Andhra Pradesh circle when none is set, and
     * skips the accessibility checks. Any other service needs the accessibility service enabled
     * and running and uses a USSD code. If no code is found it shows the circle dialog and stops.
     */
    private static void dialBalanceCheckCode(int simSlot, SimInfo simInfo) {
        if (simInfo != null) {

            SimUtil simUtil = SimUtil.getInstance(mContext);

            String balanceCheckCodePhone = null;
            String balanceCheckCodeUssd = null;
            String balanceCheckCode = null;
            if (ServiceEnum.Jio == simInfo.getService()) {
                if (simInfo.getCircle() == null) {
                    //Circle unknown, fall back to Andhra Pradesh
                    balanceCheckCode = simUtil.getMainBalanceCheckCode(simInfo.getService(), CircleEnum.AndhraPradesh,
                            LiveBalanceConstants.BALANCE_CODE_TYPE_PHONE);
                } else {
                    balanceCheckCode = simUtil.getMainBalanceCheckCode(simInfo.getService(), simInfo.getCircle(),
                            LiveBalanceConstants.BALANCE_CODE_TYPE_PHONE);
                }

                // A null or empty code means no code exists for this service and circle; the
                // dialog sends the user to SIM settings to pick a circle.
                if (balanceCheckCode == null || balanceCheckCode.isEmpty()) {
                    showCircleNotSetError(simInfo.getService());
                    Logger.getInstance().saveError("LBV Jio bal check code not found " + simInfo.getService() + "/" + simInfo.getCircle());
                    ((MyApplication)mContext.getApplicationContext()).trackEvent("Debug",
                            "NoJioBalanceCode", simInfo.getService() + "|" + simInfo.getCircle(), null);
                    return;
                }
                Toast.makeText(mContext, "Dialing " + balanceCheckCode, Toast.LENGTH_SHORT).show();
                balanceCheckCodePhone = balanceCheckCode;
            } else {
                //Accessibility Alive check
                if (!UssdAccessibilityService.isAccessibilityServiceEnabled(mContext)) {
                    Toast.makeText(mContext, mContext.getString(R.string.accessibility_disabled_toast), Toast.LENGTH_SHORT).show();
                    Logger.getInstance().saveError("LBV Accessibility disabled " + simInfo.getService() + "/" + simInfo.getCircle());
                    liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.GONE);
                    return;
                } else if (!Utils.isServiceRunning(mContext, UssdAccessibilityService.class)) {
                    liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, mContext.getString(R.string.accessibility_service_error_toast), Toast.LENGTH_SHORT).show();
                    Logger.getInstance().saveError("LBV Acc service died");
                    return;
                }
                liveBalanceView.findViewById(R.id.accessibilityServiceErrorLayout).setVisibility(View.GONE);
                // No circle fallback on this path, so a null circle is passed through to the
                // lookup.
                balanceCheckCode = simUtil.getMainBalanceCheckCode(simInfo.getService(), simInfo.getCircle(),
                        LiveBalanceConstants.BALANCE_CODE_TYPE_USSD);
                if (balanceCheckCode == null || balanceCheckCode.isEmpty()) {
                    showCircleNotSetError(simInfo.getService());
                    Logger.getInstance().saveError("LBV USSD bal check code not found " + simInfo.getService() + "/" + simInfo.getCircle());
                    ((MyApplication)mContext.getApplicationContext()).trackEvent("Debug",
                            "NoUSSDCode", simInfo.getService() + "|" + simInfo.getCircle(), null);
                    return;
                }
                Toast.makeText(mContext, "Dialing " + balanceCheckCode, Toast.LENGTH_SHORT).show();
                balanceCheckCodeUssd = balanceCheckCode;
            }
            // Exactly one of USSD_CODE and PHONE_NUMBER is non-null, which tells the service
            // whether to run USSD or dial a number.
            Intent intent = new Intent(mContext, BalanceCodeDialService.class);

            // All three branches put the same extras with SLOT_ID equal to simSlot, so slot -1
            // from a single-SIM device reaches the service unchanged.
            if (simSlot == 0) {
                intent.putExtra(LiveBalanceConstants.SLOT_ID, 0);
                intent.putExtra(LiveBalanceConstants.USSD_CODE, balanceCheckCodeUssd);
                intent.putExtra(LiveBalanceConstants.PHONE_NUMBER, balanceCheckCodePhone);
            } else if (simSlot == 1) {
                intent.putExtra(LiveBalanceConstants.SLOT_ID, 1);
                intent.putExtra(LiveBalanceConstants.USSD_CODE, balanceCheckCodeUssd);
                intent.putExtra(LiveBalanceConstants.PHONE_NUMBER, balanceCheckCodePhone);
            } else {
                intent.putExtra(LiveBalanceConstants.SLOT_ID, simSlot);
                intent.putExtra(LiveBalanceConstants.USSD_CODE, balanceCheckCodeUssd);
                intent.putExtra(LiveBalanceConstants.PHONE_NUMBER, balanceCheckCodePhone);
            }

            mContext.startService(intent);
        }
    }

    /**
     * Compares the time since lastUpdated, in epoch milliseconds like System.currentTimeMillis,
     * with the one-day threshold. For example, a balance stored 25 hours ago is 90000 seconds old,
     * and 90000 > 86400 gives true; a timestamp in the future gives a negative age and false.
     */
    private static boolean shouldShowLastUpdated(long lastUpdated) {
        long currentTime = System.currentTimeMillis();
        long secondsPast = TimeUnit.MILLISECONDS.toSeconds(currentTime - lastUpdated);
        return secondsPast > SHOW_LAST_UPDATED_AFTER;
    }


    /**
     * For MB and KB the value is truncated toward zero by intValue before formatting, so 1536.8 MB
     * becomes 1536; other units, including a null unit, keep the fraction.
     */
    private static String formatBalance(Double balance, BalanceUnit balanceUnit) {
        if (balanceUnit != null && (balanceUnit == BalanceUnit.MB || balanceUnit == BalanceUnit.KB)) {
            return Utils.CURRENCY_FORMAT.format(balance.intValue());
        } else {
            return Utils.CURRENCY_FORMAT.format(balance);
        }
    }

    /**
     * Warns that no balance code exists for the SIM's circle. The positive button opens
     * SimSettingsActivity, and the Cancel button and a tap outside are both tracked as "Cancel".
     * "Show" is tracked after the dialog opens.
     */
    private static void showCircleNotSetError(ServiceEnum service) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.circle_unkown_warning,
                        service == null ? mContext.getString(R.string.unknown_service) : service.getLongName()))
                .setPositiveButton("Update Circle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(mContext, SimSettingsActivity.class);
                        mContext.startActivity(intent);
                        ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "UpdateCircle",
                                "OpenSettings", null);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "UpdateCircle",
                                "Cancel", null);
                    }
                }).create();

        // A tap outside cancels the dialog and fires OnCancelListener, while the Cancel button
        // dismisses it without cancelling, so each path tracks "Cancel" once.
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "UpdateCircle",
                        "Cancel", null);
            }
        });

        alertDialog.show();

        ((MyApplication) mContext.getApplicationContext()).trackEvent("Balance", "UpdateCircle",
                "Show", null);
    }

    /**
     * Receives RefreshLiveBalanceEvent on the main thread, including one posted sticky before this
     * fragment registered. The redraw happens only when a sticky copy was still stored, so a plain
     * non-sticky post changes nothing. Removing the sticky copy keeps the next onCreateView
     * registration from redrawing again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void refreshLiveBalanceView(RefreshLiveBalanceEvent refreshLiveBalanceEvent) {
        RefreshLiveBalanceEvent stickyRefreshLiveBalanceEvent = EventBus.getDefault().removeStickyEvent
                (RefreshLiveBalanceEvent.class);
        if (stickyRefreshLiveBalanceEvent != null) {
            updateLiveBalanceView(refreshLiveBalanceEvent.getSimInfo());
            // Don't forget to remove the sticky event when we are done:
            EventBus.getDefault().removeStickyEvent(stickyRefreshLiveBalanceEvent);
        }
    }

    /**
     * Shows the setup intro in the check panel. On a single-SIM phone whose SIM is the Jio
     * service, it marks setup done and live balance on in preferences, since that path needs no
     * accessibility setup, and the button then only refreshes. Otherwise the button opens
     * AccessibilityHelperActivity.
     */
    private void showIntroLayout() {
        balanceCheckView.findViewById(R.id.liveBalanceIntroLayout).setVisibility(View.VISIBLE);
        LBPerformanceReport.getInstance(getContext()).setLiveBalanceIntroViewVisible(true);

        CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(getContext());
        SimInfo simInfo = null;

        int simCount = telephonyManager.getPhoneCount();

        final boolean jioSetupDone;
        if (simCount == 1) {
            // Uses the default serial without a slot, so a dual-interface phone with one SIM is
            // also checked here.
            String simSerial = telephonyManager.getSimSerialNumber();
            simInfo = SimInfo.fromSimSerial(simSerial, getContext());

            if (simInfo != null) {
                ServiceEnum serviceEnum = simInfo.getService();
                if (serviceEnum != null && serviceEnum.name().equals(ServiceEnum.Jio.name())) {
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("in.sydavel.android.prefs",
                            Context.MODE_PRIVATE).edit();
                    editor.putBoolean("lbsc", true);
                    editor.putBoolean("slb", true);
                    editor.apply();

                    //If Jio and single sim then don't ask for any setting just show balance
                    jioSetupDone = true;
                } else {
                    jioSetupDone = false;
                }
            } else {
                jioSetupDone = false;
            }
        } else {
            jioSetupDone = false;
        }

        balanceCheckView.findViewById(R.id.setupAccessibilityButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jioSetupDone) {
                    // The preferences written above are read again by setViewVisibility, which now
                    // takes the setup-done branch and shows the live panel.
                    refreshFragment();
                }else{
                    Intent intent = new Intent(getActivity(), AccessibilityHelperActivity.class);
                    startActivity(intent);
                    ((MyApplication) getActivity().getApplication()).trackEvent("Balance", "Accessibility",
                            "Show", null);
                }
            }
        });
    }

    /**
     * Re-runs population and visibility on the last created instance, so static callers such as
     * the popup menu can redraw the screen. This needs onCreateView to have set balanceFragment
     * first.
     */
    private static void refreshFragment() {
        balanceFragment.populateViews();
        balanceFragment.setViewVisibility();
    }

    /**
     * Builds a one-code AccessInfo from a JSON object and shows it in the given SIM layout through
     * a new AccessCodeWidget. A null simInfo, a missing code or a JSON error hides the layout
     * instead.
     */
    private void loadAccessInfo(SimInfo simInfo, View codeDialLayout) {

        if (simInfo == null) {
            codeDialLayout.setVisibility(View.GONE);
        } else {
            SimUtil simUtil = SimUtil.getInstance(mContext);

            ServiceEnum serviceEnum = simInfo.getService();
            String serviceLongName = null;

            if (serviceEnum == null) {
                serviceLongName = mContext.getString(R.string.unknown_service);
            } else {
                serviceLongName = serviceEnum.name();
            }

            AccessInfo accessInfo = null;

            try {
                JSONObject json = new JSONObject();
                json.put("id", "0");
                json.put("title", serviceLongName);
                json.put("description", "");
                json.put("service", simInfo.getService());
                json.put("circle", simInfo.getCircle());
                json.put("type", "SelfCare");

                String balanceCheckCode = null;
                String code = null;
                // The Jio service gets a telephone-type code, and every other service gets a USSD
                // code. Unlike dialBalanceCheckCode there is no circle fallback here, so a Jio SIM
                // with no circle may end up with its layout hidden.
                if (ServiceEnum.Jio.equals(simInfo.getService())) {
                    balanceCheckCode = simUtil.getMainBalanceCheckCode(simInfo.getService(), simInfo.getCircle(),
                            LiveBalanceConstants.BALANCE_CODE_TYPE_PHONE);
                    code = AccessInfo.AccessCode.TYPE_TELEPHONE;
                } else {
                    balanceCheckCode = simUtil.getMainBalanceCheckCode(simInfo.getService(), simInfo.getCircle(),
                            LiveBalanceConstants.BALANCE_CODE_TYPE_USSD);
                    code = AccessInfo.AccessCode.TYPE_USSD;
                }

                if (balanceCheckCode == null || balanceCheckCode.isEmpty()) {
                    codeDialLayout.setVisibility(View.GONE);
                    return;
                } else {
                    JSONArray accessCodesJsonArray = new JSONArray();
                    JSONObject accessCodeJsonObject = new JSONObject();
                    accessCodeJsonObject.put("type", code);

                    if (code.equals(AccessInfo.AccessCode.TYPE_SMS)) {
                        Pattern pattern = Pattern.compile("'(.*)',(\\d+)");
                        Matcher matcher = pattern.matcher(balanceCheckCode);
                        if (matcher.find()) {
                            String message = matcher.group(1);
                            String number = matcher.group(2);

                            accessCodeJsonObject.put("message", message);

                            accessCodeJsonObject.put("number", number);
                        }
                    } else {
                        // For telephone and USSD codes the "number" field holds the dial string
                        // itself.
                        accessCodeJsonObject.put("number", balanceCheckCode);
                    }

                    accessCodesJsonArray.put(accessCodeJsonObject);

                    json.put("accessCodes", accessCodesJsonArray);

                    accessInfo = new AccessInfo(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                codeDialLayout.setVisibility(View.GONE);
                return;
            }

            ((TextView) codeDialLayout.findViewById(R.id.operatorName)).setText(serviceLongName);
            // A fresh widget is built on each call. The removeAllViews on codeLayout below keeps
            // repeated onResume calls from stacking widgets.
            AccessCodeWidget accessCodeWidget = new AccessCodeWidget(getActivity());

            boolean disableDial = false;

            accessCodeWidget.setData(accessInfo, 0, CallingOptionUtil.getCallingOption(getActivity(), simInfo.getService(),
                    simInfo.getCircle()), "InvokeFromCompact", disableDial);

            // Only for the Jio service: a click posts a sticky AccessCodeClickedEvent unless one
            // is already stored, so at most one is pending at a time.
            if (serviceLongName.equals(ServiceEnum.Jio.name())) {
                accessCodeWidget.setAccessCodeListener(new AccessCodeListener() {
                    @Override
                    public void onAccessCodeClicked() {
                        if (EventBus.getDefault().getStickyEvent(AccessCodeClickedEvent.class) == null) {
                            EventBus.getDefault().postSticky(new AccessCodeClickedEvent());
                        }
                    }
                });
            }

            ((LinearLayout) codeDialLayout.findViewById(R.id.codeLayout)).removeAllViews();
            ((LinearLayout) codeDialLayout.findViewById(R.id.codeLayout)).addView(accessCodeWidget);
        }
    }

    /**
     * Explains the phone permission in a dialog with a custom view. The info icon and the
     * underlined "more info" text both open the permissions help page in WebViewActivity. The
     * enable button asks Permissions to request the permission and closes the dialog, and cancel
     * just closes it.
     */
    private void showPhonePermissionDialog() {
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View addedView = inflater.inflate(R.layout.permission_phone_helper, null, false);
        alertDialog.setView(addedView);

        ImageView phonePermissionInfo = (ImageView) addedView.findViewById(R.id.phonePermissionInfo);
        TextView phonePermissionInfoMore = (TextView) addedView.findViewById(R.id.phonePermissionMoreInfo);
        Button cancelButton = (Button) addedView.findViewById(R.id.cancelButton);
        Button enablePermission = (Button) addedView.findViewById(R.id.enablePermission);
        final AlertDialog dialog = alertDialog.create();

        phonePermissionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?" +
                        "&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and only adds the underline.
        phonePermissionInfoMore.setPaintFlags(phonePermissionInfoMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phonePermissionInfoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?" +
                        "&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        enablePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Request phone permission
                perm = new Permissions(getActivity());
                perm.requestPhonePermission();
                // Checked before dismissing, because the request can change the window state while
                // the dialog is open.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * SMS counterpart of showPhonePermissionDialog: same layout pattern, help page and buttons,
     * but it requests the SMS permission.
     */
    private void showSmsPermissionDialog() {
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View addedView = inflater.inflate(R.layout.permission_sms_helper, null, false);
        alertDialog.setView(addedView);

        ImageView smsPermissionInfo = (ImageView) addedView.findViewById(R.id.smsPermissionInfo);
        TextView smsPermissionInfoMore = (TextView) addedView.findViewById(R.id.smsPermissionMoreInfo);
        Button cancelButton = (Button) addedView.findViewById(R.id.cancelButton);
        Button enablePermission = (Button) addedView.findViewById(R.id.enablePermission);
        final AlertDialog dialog = alertDialog.create();

        smsPermissionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?" +
                        "&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        smsPermissionInfoMore.setPaintFlags(smsPermissionInfoMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        smsPermissionInfoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("in.sydavel.bundle.title", "Permissions");
                intent.putExtra("in.sydavel.bundle.url", "https://helpdesk.example/support/solutions/articles/238373-why-should-i-give-you-permissions?" +
                        "&mobile_only=1&wap=true&mobile=true");
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        enablePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Request SMS permission
                perm = new Permissions(getActivity());
                perm.requestSmsPermission();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Ignores grantResults and re-checks the real permission state. Code 121 updates the phone
     * alert and "ppe", code 122 updates the SMS alert and "spe", and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 121: {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.VISIBLE);
                    SharedPref.write(getActivity(), "ppe", false);
                } else {
                    view.findViewById(R.id.permissionAlertPhoneLayout).setVisibility(View.GONE);
                    SharedPref.write(getActivity(), "ppe", true);
                }
                break;
            }
            case 122: {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.VISIBLE);
                    SharedPref.write(getActivity(), "spe", false);
                } else {
                    view.findViewById(R.id.permissionAlertSmsLayout).setVisibility(View.GONE);
                    SharedPref.write(getActivity(), "spe", true);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
