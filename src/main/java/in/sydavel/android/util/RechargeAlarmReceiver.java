package in.sydavel.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.RechargeHistory;
import in.sydavel.android.ui.rechargehistory.RechargeHistoryActivity;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the daily alarm set by MyApplication.setRepeatingAlarm and reminds the signed-in user of
 * recharges that expire soon: one notification, opening the recharge history, when any entry of
 * users/{uid}/rechargeMessages with its reminder switched on expires today or tomorrow.
 * <p/>
 * Alarms do not survive a reboot, so on BOOT_COMPLETED it schedules the daily alarm again.
 */
public class RechargeAlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = RechargeAlarmReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Days left counted as on the recharge history screen: 1 is the expiry day itself, 2 the day
     * before it. Entries with 1..REMINDER_DAYS_LEFT days left are reminded of.
     */
    private static final int REMINDER_DAYS_LEFT = 2;
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String VALIDITY_UNIT_HOURS = "hours";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();

        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (appContext instanceof MyApplication) {
                try {
                    ((MyApplication) appContext).setRepeatingAlarm();
                } catch (Exception e) {
                    // Without Firebase in this process the alarm is set again at the next start.
                }
            }
            return;
        }

        checkExpiringRecharges(appContext);
    }

    private void checkExpiringRecharges(final Context context) {
        try {
            // The same remote switch that MyApplication reports for the push notification test.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("push_notification_enabled")) {
                return;
            }
            // Recharge history is stored only for verified accounts.
            if (FirebaseAuth.getInstance().getCurrentUser() == null
                    || FirebaseManager.getInstance().getAuthStatus() != AuthStatusEnum.AUTH) {
                return;
            }
        } catch (Exception e) {
            // Firebase is not set up in this process.
            return;
        }

        // The read completes after onReceive returns, so the broadcast is kept alive until then.
        final PendingResult pendingResult = goAsync();
        final AtomicBoolean finished = new AtomicBoolean(false);
        try {
            FirebaseManager.getInstance().getFirebaseUserRef().child("rechargeMessages")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            try {
                                remindIfExpiring(context, snapshot);
                            } catch (Exception e) {
                                // A malformed entry must not crash the receiver.
                            } finally {
                                finish(pendingResult, finished);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            finish(pendingResult, finished);
                        }
                    });
        } catch (Exception e) {
            finish(pendingResult, finished);
        }
    }

    private static void finish(PendingResult pendingResult, AtomicBoolean finished) {
        if (pendingResult != null && !finished.getAndSet(true)) {
            pendingResult.finish();
        }
    }

    private void remindIfExpiring(Context context, DataSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists()) {
            return;
        }
        long startOfToday = startOfDay(System.currentTimeMillis());
        int expiring = 0;
        for (DataSnapshot child : snapshot.getChildren()) {
            RechargeHistory recharge = child.getValue(RechargeHistory.class);
            if (recharge == null || !recharge.reminderEnabled || recharge.expiryDate == 0
                    || VALIDITY_UNIT_HOURS.equals(recharge.validityUnit)) {
                continue;
            }
            int daysLeft = getDaysLeft(startOfToday, recharge.expiryDate);
            if (daysLeft >= 1 && daysLeft <= REMINDER_DAYS_LEFT) {
                expiring++;
            }
        }
        if (expiring > 0) {
            NotificationHelper.postNotification(context,
                    context.getResources().getString(R.string.recharge_history_reminder_notif_title),
                    context.getResources().getString(R.string.recharge_history_reminder_notif_desc),
                    R.drawable.ic_stat_sydavel_icon,
                    true,
                    RechargeHistoryActivity.class,
                    "RechargeExpiryReminder");
        }
    }

    /**
     * Whole days from the start of today to the start of the expiry day, plus one, so an expiry
     * later today gives 1, tomorrow 2 and yesterday 0. Rounding absorbs a daylight saving shift.
     */
    static int getDaysLeft(long startOfToday, long expiryDate) {
        long difference = startOfDay(expiryDate) - startOfToday;
        return (int) Math.round((double) difference / DAY_IN_MILLIS) + 1;
    }

    private static long startOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
