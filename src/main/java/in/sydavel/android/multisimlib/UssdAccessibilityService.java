package in.sydavel.android.multisimlib;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import in.sydavel.android.util.Logger;
import in.sydavel.android.util.SmsProcessor;
import in.sydavel.android.util.eventBusEvents.UssdEvent;
import in.sydavel.android.util.eventBusEvents.UssdStoreEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reads USSD replies and post-call "flash" messages from the phone app's dialogs and turns the
 * balance they report into a live-balance update.
 * <ol>
 * <li>onAccessibilityEvent reads the dialog text and posts a UssdEvent.</li>
 * <li>processUssdInfo works out which SIM the reply belongs to from the default prefs: a balance
 * check this app dialled (BalanceCodeDialService), else the outgoing call (CallReceiver) or the
 * data session (DataReceiver) that just ended. It posts a UssdStoreEvent.</li>
 * <li>saveUssdNotification reads the balance with the "balance" smsPatterns (SmsProcessor, the
 * same path as balance SMS) and broadcasts BALANCE_UPDATE for BalanceUpdateService to store.</li>
 * </ol>
 * When the service connects it sends the local broadcast AccessibilityHelperActivity waits for.
 */
public class UssdAccessibilityService extends AccessibilityService {
    private static final String LOG_TAG = UssdAccessibilityService.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String ACTION_ACCESSIBILITY_ENABLED = "in.sydavel.android.accessibilityEnabled";

    /**
     * Values of UssdStoreEvent.ussdSource: what the reply was attributed by.
     */
    private static final String USSD_SOURCE_SELF_CHECK = "selfCheck";
    private static final String USSD_SOURCE_OUTGOING_CALL = "outgoingCall";
    private static final String USSD_SOURCE_DATA_SESSION = "dataSession";
    private static final String USSD_SOURCE_SINGLE_SIM = "singleSim";

    /**
     * In milliseconds. A balance check reply may take a while (menus, network); a flash message
     * follows the end of the call or data session within seconds. The skew allows for the end
     * time being saved just after the message shows.
     */
    private static final long SELF_CHECK_TIMEOUT = 3 * 60 * 1000L;
    private static final long FLASH_MESSAGE_TIMEOUT = 60 * 1000L;
    private static final long CLOCK_SKEW = 10 * 1000L;
    /**
     * One dialog raises several events (window shown, content changed); the same text within
     * this time is read once.
     */
    private static final long DUPLICATE_WINDOW = 3 * 1000L;

    /**
     * Packages that show USSD and flash message dialogs.
     */
    private static final Set<String> USSD_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.phone",
            "com.android.stk",
            "com.android.server.telecom"));

    private String lastUssdText;
    private long lastUssdTime;

    /**
     * True when accessibility is on and this service is among the enabled services.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
                return false;
            }
            String enabledServices = Settings.Secure.getString(resolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices == null || enabledServices.isEmpty()) {
                return false;
            }
            ComponentName self = new ComponentName(context.getApplicationContext(), UssdAccessibilityService.class);
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledServices);
            while (splitter.hasNext()) {
                ComponentName enabled = ComponentName.unflattenFromString(splitter.next());
                if (self.equals(enabled)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.getInstance().saveException("UAS isAccessibilityServiceEnabled " + e.getMessage());
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ACCESSIBILITY_ENABLED));
        Logger.getInstance().saveInfo("UAS connected");
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        int type = event.getEventType();
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return;
        }
        CharSequence packageName = event.getPackageName();
        if (packageName == null || !USSD_PACKAGES.contains(packageName.toString())) {
            return;
        }

        String text = readText(event);
        if (text == null || text.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (text.equals(lastUssdText) && now - lastUssdTime < DUPLICATE_WINDOW) {
            return;
        }
        lastUssdText = text;
        lastUssdTime = now;

        if (DEBUG) Log.d(LOG_TAG, "USSD text read from " + packageName);
        EventBus.getDefault().post(new UssdEvent(new UssdMessageInfo(text, now)));
    }

    /**
     * The dialog's text: the text views of the window (not its buttons or input field), or the
     * event's own text when the window content cannot be read.
     */
    private String readText(AccessibilityEvent event) {
        StringBuilder builder = new StringBuilder();
        AccessibilityNodeInfo source = null;
        try {
            source = event.getSource();
        } catch (Exception e) {
            // Content retrieval not allowed.
        }
        if (source != null) {
            appendNodeText(source, builder, 0);
            source.recycle();
        }
        if (builder.length() == 0) {
            List<CharSequence> texts = event.getText();
            if (texts != null) {
                for (CharSequence t : texts) {
                    append(builder, t);
                }
            }
        }
        return builder.toString().trim();
    }

    private void appendNodeText(AccessibilityNodeInfo node, StringBuilder builder, int depth) {
        // Dialogs are shallow; the bound guards against a cyclic or huge tree.
        if (depth > 20) {
            return;
        }
        CharSequence className = node.getClassName();
        String name = className != null ? className.toString() : "";
        if (!name.contains("Button") && !name.contains("EditText")) {
            append(builder, node.getText());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                appendNodeText(child, builder, depth + 1);
                child.recycle();
            }
        }
    }

    private static void append(StringBuilder builder, CharSequence text) {
        if (text != null && text.toString().trim().length() > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(text.toString().trim());
        }
    }

    /**
     * Attributes the reply to a SIM. On a dual-SIM device a reply that cannot be attributed is
     * dropped, as BalanceUpdateService could not store it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void processUssdInfo(UssdEvent event) {
        String text = event.getMessage();
        if (text == null || text.isEmpty()) {
            return;
        }
        long time = event.getTime();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(this);
        boolean isDualSim = telephonyManager.hasDualInterface();

        int slotId;
        int subId;
        String source;
        if (prefs.getBoolean(LiveBalanceConstants.PREF_IS_BALANCE_SELF_CHECK, false)
                && isRecent(time, prefs.getLong(LiveBalanceConstants.PREF_SELF_CHECK_TIME, 0), SELF_CHECK_TIMEOUT)) {
            slotId = prefs.getInt(LiveBalanceConstants.PREF_SELF_CHECK_SLOT_ID, -1);
            subId = prefs.getInt(LiveBalanceConstants.PREF_SELF_CHECK_SUB_ID, -1);
            source = USSD_SOURCE_SELF_CHECK;
        } else {
            long callEnd = prefs.getBoolean(LiveBalanceConstants.PREF_IS_OUTGOING, false)
                    ? prefs.getLong(LiveBalanceConstants.PREF_CALL_END_TIME, 0) : 0;
            long dataEnd = prefs.getBoolean(LiveBalanceConstants.PREF_IS_DATA_USAGE, false)
                    ? prefs.getLong(LiveBalanceConstants.PREF_DATA_SESSION_END_TIME, 0) : 0;
            boolean afterCall = isRecent(time, callEnd, FLASH_MESSAGE_TIMEOUT);
            boolean afterData = isRecent(time, dataEnd, FLASH_MESSAGE_TIMEOUT);

            // When both just ended, the later one is taken.
            if (afterCall && (!afterData || callEnd >= dataEnd)) {
                subId = prefs.getInt(LiveBalanceConstants.SUB_ID, -1);
                slotId = getSlotForCallSim(telephonyManager, subId);
                source = USSD_SOURCE_OUTGOING_CALL;
            } else if (afterData) {
                slotId = prefs.getInt(LiveBalanceConstants.PREF_DATA_SLOT_ID, -1);
                subId = prefs.getInt(LiveBalanceConstants.PREF_DATA_SUB_ID, -1);
                source = USSD_SOURCE_DATA_SESSION;
            } else if (!isDualSim) {
                slotId = 0;
                subId = -1;
                source = USSD_SOURCE_SINGLE_SIM;
            } else {
                Logger.getInstance().saveInfo("UAS USSD not attributed to a SIM");
                return;
            }
        }

        if (isDualSim && slotId == -1 && subId != -1) {
            slotId = telephonyManager.getSlotIdForSubId(subId);
        }
        if (slotId == -1) {
            if (isDualSim) {
                Logger.getInstance().saveInfo("UAS USSD slot unknown, source " + source);
                return;
            }
            slotId = 0;
        }

        UssdStoreEvent storeEvent = new UssdStoreEvent();
        storeEvent.setUssdText(text);
        storeEvent.setUssdReceivedTime(time);
        storeEvent.setSlotId(slotId);
        storeEvent.setSubId(subId);
        storeEvent.setUssdSource(source);
        EventBus.getDefault().post(storeEvent);
    }

    /**
     * Reads the main balance from the reply and broadcasts it for BalanceUpdateService. The
     * pending check or session that the reply was attributed by is then cleared, so a later
     * message is not attributed by it again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void saveUssdNotification(UssdStoreEvent event) {
        String text = event.getUssdText();
        Bundle balance = SmsProcessor.parseBalance(this, null, text);
        if (balance == null || !balance.containsKey(SmsProcessor.EXTRA_TALKTIME_BALANCE)) {
            Logger.getInstance().saveInfo("UAS no balance pattern matched, source " + event.getUssdSource());
            return;
        }

        Intent balanceUpdateIntent = new Intent(LiveBalanceConstants.INTENT_BALANCE_UPDATE);
        // Explicit to this app, so the manifest receiver gets it and nobody else does.
        balanceUpdateIntent.setPackage(getPackageName());
        balanceUpdateIntent.putExtra(LiveBalanceConstants.BROADCAST_BALANCE_SOURCE,
                LiveBalanceConstants.BROADCAST_BALANCE_SOURCE_USSD);
        balanceUpdateIntent.putExtra(LiveBalanceConstants.BROADCAST_USSD_RESPONSE, text);
        balanceUpdateIntent.putExtra(LiveBalanceConstants.BROADCAST_PARSED_BALANCE,
                String.valueOf(balance.getDouble(SmsProcessor.EXTRA_TALKTIME_BALANCE)));
        balanceUpdateIntent.putExtra(LiveBalanceConstants.SLOT_ID, event.getSlotId());
        balanceUpdateIntent.putExtra(LiveBalanceConstants.SUB_ID, event.getSubId());
        balanceUpdateIntent.putExtra(LiveBalanceConstants.PATTERN_ID,
                balance.getInt(LiveBalanceConstants.PATTERN_ID, -1));
        sendBroadcast(balanceUpdateIntent);
        Logger.getInstance().saveInfo("UAS balance sent, source " + event.getUssdSource());

        resetSharedPref(event.getUssdSource());
    }

    private void resetSharedPref(String source) {
        String key = null;
        if (USSD_SOURCE_SELF_CHECK.equals(source)) {
            key = LiveBalanceConstants.PREF_IS_BALANCE_SELF_CHECK;
        } else if (USSD_SOURCE_OUTGOING_CALL.equals(source)) {
            key = LiveBalanceConstants.PREF_IS_OUTGOING;
        } else if (USSD_SOURCE_DATA_SESSION.equals(source)) {
            key = LiveBalanceConstants.PREF_IS_DATA_USAGE;
        }
        if (key != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, false).apply();
        }
    }

    /**
     * CallReceiver saves the SIM value of the call broadcast, a sub id or a slot depending on the
     * device. A value that is no active sub id but is 0 or 1 is taken as the slot.
     */
    private static int getSlotForCallSim(CompatTelephonyManager telephonyManager, int callSim) {
        if (callSim == -1) {
            return -1;
        }
        if (!telephonyManager.hasDualInterface()) {
            return 0;
        }
        int slotId = telephonyManager.getSlotIdForSubId(callSim);
        if (slotId == -1 && (callSim == 0 || callSim == 1)) {
            slotId = callSim;
        }
        return slotId;
    }

    private static boolean isRecent(long time, long reference, long timeout) {
        if (reference <= 0) {
            return false;
        }
        long diff = time - reference;
        return diff >= -CLOCK_SKEW && diff <= timeout;
    }
}
