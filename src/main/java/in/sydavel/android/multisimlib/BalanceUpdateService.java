/*
 * Handles balance intents one at a time off the main thread, in two branches chosen by the balance
 * source extra. A USSD intent carries an already parsed balance string, which is stored as one
 * MAIN reading in INR. An SMS intent carries a JSON object whose optional DATA, MAIN and SMS
 * entries are each stored as a separate reading. Both branches resolve the SimInfo for the slot
 * and save each reading through saveCurrentBalance, which stores it and reports analytics. They
 * then post a sticky RefreshLiveBalanceEvent and record first-time initialisation per SIM in
 * reportBalanceInit.
 */
package in.sydavel.android.multisimlib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.Logger;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.SimInfo;
import in.sydavel.android.util.eventBusEvents.RefreshLiveBalanceEvent;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BalanceUpdateService extends IntentService {
    private static final String LOG_TAG = BalanceUpdateService.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static DecimalFormat valueFormat = new DecimalFormat("0.##");
    /**
     * Looked up again for every intent and used only to tell whether the device has a dual SIM
     * interface.
     */
    private CompatTelephonyManager compatTelephonyManager;

    public BalanceUpdateService() {
        super(BalanceUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        double balance = 0;
        int simId;
        String balanceSource = null;

        // A null intent is ignored without logging.
        if (intent != null) {

            balanceSource = intent.getStringExtra(LiveBalanceConstants.BROADCAST_BALANCE_SOURCE);
            compatTelephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(getApplicationContext());

            if (LiveBalanceConstants.BROADCAST_BALANCE_SOURCE_USSD.equals(balanceSource)) {
                SimInfo simInfo;
                String ussdResponse = intent.getStringExtra("response");
                // The raw USSD response is only checked for presence here; the value stored comes
                // from the separate parsed-balance extra.
                if ((ussdResponse == null || (ussdResponse != null && ussdResponse.isEmpty()))) {
                    Logger.getInstance().saveInfo("BUS ussdResponse NULL/Empty");
                    return;
                }
                // Defaults to -1 when the slot extra is absent; on a single-SIM device the slot is
                // not used to find the SIM.
                simId = intent.getIntExtra(LiveBalanceConstants.SLOT_ID, -1);

                boolean isDualSim = compatTelephonyManager.hasDualInterface();
                if (isDualSim)
                    simInfo = SimInfo.fromSlot(simId, this);
                else
                    simInfo = SimInfo.fromSlot(this);

                // Without a matching SIM there is nowhere to store the reading, so the intent is
                // dropped.
                if (simInfo == null) {
                    Logger.getInstance().saveInfo("BUS simInfo(USSD) NULL");
                    return;
                }

                String balanceString;
                BalanceType balanceValueType;
                BalanceUnit valueUnit;
                balanceString = intent.getStringExtra(LiveBalanceConstants.BROADCAST_PARSED_BALANCE);
                // A USSD reading is always recorded as the main balance in INR.
                balanceValueType = BalanceType.MAIN;
                valueUnit = BalanceUnit.INR;

                if (balanceString != null && !balanceString.isEmpty()) {
                    try {
                        // The literal zero, in any letter case, maps to 0, and anything else must
                        // parse as a double. So 123.45 becomes 123.45, while text such as 12 Rs
                        // throws, is logged and returns before saving.
                        if ("zero".equalsIgnoreCase(balanceString))
                            balance = 0;
                        else
                            balance = Double.parseDouble(balanceString);
                    } catch (Exception e) {
                        // A parse failure is logged and the reading is not saved.
                        Logger.getInstance().saveException("BUS " + e.getMessage());
                        return;
                    }

                    // Defaults to -1 when no pattern id is sent; it is only passed on to
                    // analytics.
                    int patternMatchedId = intent.getIntExtra(LiveBalanceConstants.PATTERN_ID, -1);

                    BalanceInfo balanceInfo = new BalanceInfo();
                    balanceInfo.setBalance(balance);
                    balanceInfo.setBalanceType(balanceValueType);
                    balanceInfo.setBalanceUnit(valueUnit);
                    balanceInfo.setLastUpdated(System.currentTimeMillis());
                    saveCurrentBalance(balanceInfo, simInfo, patternMatchedId);
                    // Posted sticky so a subscriber that registers later still receives the latest
                    // refresh for this SIM.
                    EventBus.getDefault().postSticky(new RefreshLiveBalanceEvent(simInfo));

                    // Runs only after a reading was saved, so a failed parse never marks a SIM as
                    // initialised.
                    reportBalanceInit(simId, isDualSim);
                } else {
                    Logger.getInstance().saveInfo("BUS balanceString NULL/Empty");
                }
            }

            if (LiveBalanceConstants.BROADCAST_BALANCE_SOURCE_SMS.equals(balanceSource)) {
                SimInfo simInfo = null;
                try {
                    simId = intent.getIntExtra(LiveBalanceConstants.SLOT_ID, -1);
                    boolean isDualSim = compatTelephonyManager.hasDualInterface();
                    if (isDualSim)
                        simInfo = SimInfo.fromSlot(simId, this);
                    else
                        simInfo = SimInfo.fromSlot(this);

                    if (simInfo == null) {
                        Logger.getInstance().saveInfo("BUS simInfo(SMS) NULL");
                        return;
                    }

                    // JSON whose top-level keys are the BalanceType names; malformed text throws
                    // JSONException, which is caught below.
                    String smsBalance = intent.getStringExtra("balance");

                    JSONObject balanceObject = new JSONObject(smsBalance);

                    // SMS readings carry no pattern id, so analytics always receives -1 from this
                    // branch.
                    int patternMatchedId = -1;

                    // isNull is true for an absent key as well as for a JSON null, so each balance
                    // type is optional.
                    if (!balanceObject.isNull(BalanceType.DATA.name())) {
                        JSONObject dataObject = balanceObject.getJSONObject(BalanceType.DATA.name());
                        double dataBalance = dataObject.getDouble("in.sydavel.extras.dataBalance");
                        String unitString = dataObject.getString("in.sydavel.extras.dataBalanceUnit");
                        // Unit strings match without regard to case, so mb gives MB; any unit
                        // other than GB, MB or KB is stored as NONE.
                        BalanceUnit balanceUnit = BalanceUnit.NONE;

                        if (unitString.equalsIgnoreCase(BalanceUnit.GB.name())) {
                            balanceUnit = BalanceUnit.GB;
                        } else if (unitString.equalsIgnoreCase(BalanceUnit.MB.name())) {
                            balanceUnit = BalanceUnit.MB;
                        } else if (unitString.equalsIgnoreCase(BalanceUnit.KB.name())) {
                            balanceUnit = BalanceUnit.KB;
                        }

                        BalanceInfo balanceInfo = new BalanceInfo();
                        balanceInfo.setBalance(dataBalance);
                        balanceInfo.setBalanceType(BalanceType.DATA);
                        balanceInfo.setBalanceUnit(balanceUnit);
                        balanceInfo.setLastUpdated(System.currentTimeMillis());
                        saveCurrentBalance(balanceInfo, simInfo, patternMatchedId);
                    }

                    // Readings are saved one by one. If a later entry fails to parse, earlier ones
                    // stay saved, but no refresh event is posted and init is not reported.
                    if (!balanceObject.isNull(BalanceType.MAIN.name())) {
                        JSONObject mainObject = balanceObject.getJSONObject(BalanceType.MAIN.name());
                        double talktimeBalance = mainObject.getDouble("in.sydavel.extras.talktimeBalance");
                        BalanceInfo balanceInfo = new BalanceInfo();
                        balanceInfo.setBalance(talktimeBalance);
                        balanceInfo.setBalanceType(BalanceType.MAIN);
                        balanceInfo.setBalanceUnit(BalanceUnit.INR);
                        balanceInfo.setLastUpdated(System.currentTimeMillis());
                        saveCurrentBalance(balanceInfo, simInfo, patternMatchedId);
                    }

                    if (!balanceObject.isNull(BalanceType.SMS.name())) {
                        JSONObject balanceObject1 = balanceObject.getJSONObject(BalanceType.SMS.name());
                        double smsBalanceValue = balanceObject1.getDouble("in.sydavel.extras.smsBalance");
                        BalanceInfo balanceInfo = new BalanceInfo();
                        balanceInfo.setBalance(smsBalanceValue);
                        balanceInfo.setBalanceType(BalanceType.SMS);
                        balanceInfo.setBalanceUnit(BalanceUnit.NONE);
                        balanceInfo.setLastUpdated(System.currentTimeMillis());
                        saveCurrentBalance(balanceInfo, simInfo, patternMatchedId);
                    }

                    EventBus.getDefault().postSticky(new RefreshLiveBalanceEvent(simInfo));
                    reportBalanceInit(simId, compatTelephonyManager.hasDualInterface());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.getInstance().saveException("BUS " + e.getMessage());
                }
            }
        }
    }

    /**
     * Sets the analytics property for a SIM at most once, guarded by a boolean preference written
     * right after it: sobisu guards the first SIM and stbisu the second. On a single-SIM device
     * any slot id uses the first flag. On a dual-SIM device a slot id other than 0 or 1 reports
     * nothing.
     */
    private void reportBalanceInit(int simId, boolean isDualSim) {
        if (isDualSim) {
            if (simId == 0 && !SharedPref.read(this, "sobisu", false)) {
                ((MyApplication) getApplication()).setAnalyticsUserProperty("sim1_balance_init", "true");
                SharedPref.write(this, "sobisu", true);
                Logger.getInstance().saveInfo("BUS SIM1 init success");
            }

            if (simId == 1 && !SharedPref.read(this, "stbisu", false)) {
                ((MyApplication) getApplication()).setAnalyticsUserProperty("sim2_balance_init", "true");
                SharedPref.write(this, "stbisu", true);
                Logger.getInstance().saveInfo("BUS SIM2 init success");
            }
        } else {
            if (!SharedPref.read(this, "sobisu", false)) {
                ((MyApplication) getApplication()).setAnalyticsUserProperty("sim1_balance_init", "true");
                SharedPref.write(this, "sobisu", true);
                Logger.getInstance().saveInfo("BUS SIM init success");
            }
        }
    }

    /**
     * Stores one reading for the SIM and reports it to analytics. The MAIN init check runs before
     * the store, so it sees the SIM as it was before this reading.
     */
    private void saveCurrentBalance(BalanceInfo balanceInfo, SimInfo simInfo, int patternMatchedId) {
        if (balanceInfo.getBalanceType().equals(BalanceType.MAIN) && simInfo.getMainBalanceInfo() == null) {
            ((MyApplication) getApplication()).trackEvent("Balance", "Init", "Complete", null);
        }

        // Readings are keyed by the SIM's id, not by the slot number received in the intent.
        SimInfo.updateBalance(this, balanceInfo, simInfo.getSimId());
        reportBalanseParsed(simInfo, patternMatchedId);
        Logger.getInstance().saveInfo("BUS saveCurrentBalance() success:"
                + (simInfo.getService() != null ? simInfo.getService().name() : null));
    }

    /**
     * Sends one balance_parsed event per saved reading; a missing service or circle is sent as a
     * null string value.
     */
    private void reportBalanseParsed(SimInfo simInfo, int patternMatchedId) {
        ServiceEnum service = simInfo.getService();
        String serviceName = service != null ? service.name() : null;

        CircleEnum circle = simInfo.getCircle();
        String circleName = circle != null ? circle.name() : null;

        String eventName = "balance_parsed";

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("service", serviceName);
        analyticsBundle.putString("circle", circleName);
        analyticsBundle.putInt("pattern_id", patternMatchedId);
        ((MyApplication) getApplication()).trackEvent(eventName, analyticsBundle);
    }
}
