/*
 * Checks for a survey on an IntentService worker thread and, when one is fetched, posts a
 * notification that expires later. onHandleIntent reads the campaign and expiry, registers with
 * the default EventBus, starts SurveyCheckActivity and then blocks up to 30 seconds on a latch.
 * The success or failure event, delivered on the main thread, counts the latch down; success also
 * posts the notification and schedules SurveyExpiredAlarmReceiver to remove it at expiry. The
 * worker unregisters afterwards whether the latch was released, timed out or interrupted.
 */
package in.sydavel.android.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.SurveyCheckActivity;
import in.sydavel.android.ui.SurveyLaunchActivity;
import in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SurveyCheckingService extends IntentService {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "SurveyCheckingService";
    /**
     * Sent with the alarm so SurveyExpiredAlarmReceiver cancels this exact notification; notify
     * below uses the same value as a literal.
     */
    private static final int SURVEY_AVAILABLE_NOTIFICATION_ID = 98765;
    private String mCampaign;
    /**
     * Created fresh for each intent with a count of one, so a single success or failure event
     * releases the wait.
     */
    private CountDownLatch mDoneSignal;
    private int mExpirySecs;

    public SurveyCheckingService() {
        super("SurveyCheckingService");
    }

    protected void onHandleIntent(Intent intent) {
        this.mCampaign = intent.getStringExtra("in.sydavel.bundle.campaign");
        // Defaults to 1800 seconds, which is 30 minutes.
        this.mExpirySecs = intent.getIntExtra("in.sydavel.android.extras.surveyExpirySecs", 1800);
        this.mDoneSignal = new CountDownLatch(1);
        EventBus bus = EventBus.getDefault();
        bus.register(this);
        Intent surveyCheckIntent = new Intent(this, SurveyCheckActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        surveyCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(surveyCheckIntent);
        try {
            // The return value is ignored: on timeout the worker unregisters just as on success,
            // and events posted after that are not delivered here.
            if (this.mDoneSignal.await(30, TimeUnit.SECONDS)) {
            }
            bus.unregister(this);
        } catch (InterruptedException e) {
            bus.unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchSuccessEvent(SurveyFetchSuccessEvent event) {
        this.mDoneSignal.countDown();
        long now = System.currentTimeMillis();
        // Example: 1800 s times 1000 is 1,800,000 ms added to now, giving a time 30 minutes ahead.
        long expiresAt = ((long) (this.mExpirySecs * 1000)) + now;
        // The date is shown only when the expiry falls on a day other than today.
        String expiryTimeStr = DateUtils.isToday(expiresAt) ? DateUtils.formatDateTime(this, expiresAt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL) : DateUtils.formatDateTime(this, expiresAt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        String contentTitle = getResources().getString(R.string.survey_notification_title, new Object[]{expiryTimeStr});
        String contentText = getResources().getString(R.string.survey_notifiation_text);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(contentTitle).setTicker(contentTitle).setContentText(contentText).setSmallIcon(R.drawable.ic_stat_sydavel_icon).setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(contentTitle);
        bigTextStyle.bigText(contentText);
        mBuilder.setStyle(bigTextStyle);
        Intent resultIntent = new Intent(this, SurveyLaunchActivity.class);
        resultIntent.putExtra("in.sydavel.bundle.campaign", this.mCampaign);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SurveyLaunchActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The task stack gives the launch activity its parent on back; FLAG_UPDATE_CURRENT puts
        // the current campaign extra into an existing pending intent.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setColor(getResources().getColor(R.color.primary));
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        ((MyApplication) getApplicationContext()).trackEvent("Notification", "Posted", this.mCampaign, null);
        // Reusing the same ID replaces any survey notification still showing.
        notificationManager.notify(98765, mBuilder.build());
        Intent alarmIntent = new Intent(this, SurveyExpiredAlarmReceiver.class);
        alarmIntent.putExtra("in.sydavel.bundle.notificationId", SURVEY_AVAILABLE_NOTIFICATION_ID);
        alarmIntent.putExtra("in.sydavel.bundle.campaign", this.mCampaign);
        // With request code 0 and FLAG_UPDATE_CURRENT there is one pending alarm intent, so
        // scheduling again replaces the earlier alarm.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService("alarm");
        // expiresAt is wall-clock milliseconds from currentTimeMillis, the same clock the alarm is
        // set against.
        alarmMgr.set(1, expiresAt, pendingAlarmIntent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchFailedEvent(SurveyFetchFailedEvent event) {
        // A failed fetch only releases the worker; nothing is posted.
        this.mDoneSignal.countDown();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
