/*
 * Scans the SMS inbox once on the IntentService worker thread, passing each message's address,
 * body, date and SIM id to SmsProcessor. If any message matched it posts a notification, and it
 * records an analytics event either way. The "rhpsipf" flag is written when the scan ends, however
 * it ends, so later intents do nothing.
 */
package in.sydavel.android.util;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.rechargehistory.RechargeHistoryActivity;

public class InboxSmsProcessingService extends IntentService {
    private final static String SERVICE_THREAD_NAME = "InboxSmsProcessingService";
    private static final String LOG_TAG = "InboxSmsProcessing";
    private static final boolean DEBUG = false;
    /**
     * Set when a scan begins and never cleared, so isStarted reports whether a scan has started in
     * this process.
     */
    private static boolean started = false;

    public InboxSmsProcessingService() {
        super(SERVICE_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!SharedPref.read(this, "rhpsipf", false)) {
            processSmsInbox();
        }
    }

    private void processSmsInbox() {
        started = true;
        Cursor data = null;
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                // The finally block still runs, so the flag is written and the scan is not
                // attempted again even if permission is granted later.
                return;
            }
            data = SmsInbox.getCursor(getApplicationContext(), "callerInboxSmsProcessingService");
            if (data != null) {
                boolean isMatched = false;
                while (data.moveToNext()) {
                    String smsAddress = data.getString(data.getColumnIndex("address"));
                    String smsBody = data.getString(data.getColumnIndex("body"));
                    String smsTimestamp = data.getString(data.getColumnIndex("date"));
                    boolean matched = SmsProcessor.process(this, SimUtil.getInstance(getApplicationContext()).getSimId(data), smsAddress, smsBody, smsTimestamp, true);
                    // process runs before the OR, so every message is handled even after a match.
                    // Example: results false, true, false leave isMatched true.
                    isMatched |= matched;
                }
                if (isMatched) {
                    notifyMatch();
                    ((MyApplication) getApplicationContext().getApplicationContext()).trackEvent("Feature", "RechargeHistory", "InboxWithMatch", null);
                } else {
                    ((MyApplication) getApplicationContext().getApplicationContext()).trackEvent("Feature", "RechargeHistory", "InboxWithNoMatch", null);
                }
            }
        } catch (final Exception nse) {
        } finally {
            // The cursor is closed and the flag written alike on success, on an exception and on
            // the permission return.
            if (data != null) {
                data.close();
            }
            SharedPref.write(this, "rhpsipf", true);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    private void notifyMatch() {
        NotificationHelper.postNotification(getApplicationContext(),
                getResources().getString(R.string.recharge_history_inbox_processing_complete_notif_title),
                getResources().getString(R.string.recharge_history_inbox_processing_complete_notif_desc),
                R.drawable.ic_stat_sydavel_icon,
                true,
                RechargeHistoryActivity.class,
                "RechargeHistoryFeature");
    }
}
