package in.sydavel.android.data.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.dataSource.NotificationDataSource;
import in.sydavel.android.ui.AnnouncementNotificationActivity;
import in.sydavel.android.ui.AppUpdateLaunchActivity;
import in.sydavel.android.ui.notificationinbox.NotificationInboxActivity;
import in.sydavel.android.ui.rechargenow.orders.OrderDetailActivity;
import in.sydavel.android.util.Command;
import in.sydavel.android.util.CommandFactory;
import in.sydavel.android.util.NotificationHelper;

/**
 * A SYDAVEL push message received by MyGcmListenerService. The message's keys (all strings) are:
 * <ul>
 * <li>"type": OrderStatus, Announcement, Offer, AppUpdate, or a command type of CommandFactory;</li>
 * <li>"data": the JSON of a command. A message with "data" is a command and posts nothing;</li>
 * <li>"title", "text": what the system notification and the inbox row show;</li>
 * <li>"content": the HTML an announcement shows, or the AppUpdateInfo JSON of an app update;</li>
 * <li>"campaign", "bannerUrl", "cta", "ctaLink": as stored in the inbox;</li>
 * <li>"expiry": the absolute time in epoch milliseconds after which the inbox drops the row.</li>
 * </ul>
 * save() keeps the inbox types (OrderStatus, Announcement, Offer) in notifications.db; process()
 * runs the command or posts the system notification of the type.
 */
public class PushNotification {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PushNotification.class.getSimpleName();

    public static final String TYPE_ORDER_STATUS = "OrderStatus";
    public static final String TYPE_ANNOUNCEMENT = "Announcement";
    public static final String TYPE_OFFER = "Offer";
    public static final String TYPE_APP_UPDATE = "AppUpdate";

    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "data";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_CAMPAIGN = "campaign";
    private static final String KEY_BANNER_URL = "bannerUrl";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_CTA = "cta";
    private static final String KEY_CTA_LINK = "ctaLink";

    private Context mContext;
    private Bundle mBundle;
    private StoredNotification mNotification;

    public PushNotification(Context context, Bundle bundle) {
        mContext = context;
        mBundle = bundle;
        mNotification = new StoredNotification(
                getInboxType(bundle.getString(KEY_TYPE)),
                emptyToNull(bundle.getString(KEY_TITLE)),
                emptyToNull(bundle.getString(KEY_TEXT)),
                emptyToNull(bundle.getString(KEY_CONTENT)),
                emptyToNull(bundle.getString(KEY_CAMPAIGN)),
                emptyToNull(bundle.getString(KEY_BANNER_URL)),
                parseExpiry(bundle.getString(KEY_EXPIRY)),
                emptyToNull(bundle.getString(KEY_CTA)),
                emptyToNull(bundle.getString(KEY_CTA_LINK)));
    }

    private boolean isCommand() {
        return mBundle.getString(KEY_DATA) != null;
    }

    private boolean isExpired() {
        return mNotification.getExpiry() != null
                && mNotification.getExpiry() < System.currentTimeMillis();
    }

    /**
     * Stores an OrderStatus, Announcement or Offer notification for the inbox. Commands, other
     * types, notifications without a title (the column is NOT NULL), expired ones and a campaign
     * already in the inbox (a message sent again) are not stored.
     */
    public void save() {
        if (isCommand() || mNotification.getType() == null || mNotification.getTitle() == null
                || isExpired()) {
            return;
        }
        try {
            NotificationDataSource dataSource = new NotificationDataSource(mContext);
            if (mNotification.getCampaign() != null
                    && dataSource.hasCampaign(mNotification.getCampaign())) {
                if (DEBUG) Log.d(LOG_TAG, "Campaign already stored: " + mNotification.getCampaign());
                return;
            }
            dataSource.saveNotification(mNotification);
        } catch (Exception e) {
            // A database failure must not stop the notification from being posted.
            if (DEBUG) Log.e(LOG_TAG, "Could not save the notification", e);
        }
    }

    /**
     * Runs a command message, or posts the system notification of a notification message: an
     * order status opens its order, an announcement its page, an app update the update prompt
     * (only while that update is not installed) and an offer the inbox. Other types are ignored.
     */
    public void process() {
        if (isCommand()) {
            Command command = CommandFactory.create(mContext, mBundle);
            if (command != null) {
                command.process();
            } else if (DEBUG) {
                Log.d(LOG_TAG, "Unknown command: " + mBundle.getString(KEY_TYPE));
            }
            return;
        }

        String type = mBundle.getString(KEY_TYPE);
        String title = mNotification.getTitle();
        if (type == null || title == null || isExpired()) {
            return;
        }

        MyApplication application = (MyApplication) mContext.getApplicationContext();
        application.trackEvent("Notification", "Received", getCampaignLabel(), null);

        String message = mNotification.getText() != null ? mNotification.getText() : "";

        if (TYPE_ORDER_STATUS.equalsIgnoreCase(type)) {
            Intent intent = new Intent(mContext, OrderDetailActivity.class);
            // OrderDetailActivity looks the order up only when the extra is present.
            if (mNotification.getCtaLink() != null) {
                intent.putExtra("in.sydavel.bundle.ctaLink", mNotification.getCtaLink());
            }
            postNotification(title, message, intent, OrderDetailActivity.class);

        } else if (TYPE_ANNOUNCEMENT.equalsIgnoreCase(type)) {
            Intent intent = new Intent(mContext, AnnouncementNotificationActivity.class);
            intent.putExtra("in.sydavel.bundle.title", title);
            intent.putExtra("in.sydavel.bundle.content", mNotification.getContent());
            intent.putExtra("in.sydavel.bundle.campaign", mNotification.getCampaign());
            intent.putExtra("in.sydavel.bundle.cta", mNotification.getCta());
            intent.putExtra("in.sydavel.bundle.ctaLink", mNotification.getCtaLink());
            postNotification(title, message, intent, AnnouncementNotificationActivity.class);

        } else if (TYPE_APP_UPDATE.equalsIgnoreCase(type)) {
            String content = mNotification.getContent();
            if (!new AppUpdateInfo(content, mContext).isUpdateAvailable()) {
                // Already on the announced version or newer.
                return;
            }
            Intent intent = new Intent(mContext, AppUpdateLaunchActivity.class);
            intent.putExtra("in.sydavel.bundle.campaign", mNotification.getCampaign());
            intent.putExtra("in.sydavel.bundle.content", content);
            postNotification(title, message, intent, AppUpdateLaunchActivity.class);

        } else if (TYPE_OFFER.equalsIgnoreCase(type)) {
            NotificationHelper.postNotification(mContext, title, message,
                    R.drawable.ic_stat_sydavel_icon, true, NotificationInboxActivity.class,
                    getCampaignLabel());

        } else if (DEBUG) {
            Log.d(LOG_TAG, "Unknown notification type: " + type);
        }
    }

    /**
     * Posts a notification that opens the given intent, with the parents of the activity on the
     * back stack. Each campaign (or type) has its own notification id and request code, so
     * notifications of different campaigns keep their own extras.
     */
    private void postNotification(String title, String message, Intent intent, Class activityClass) {
        int notificationId = getCampaignLabel().hashCode();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_sydavel_icon)
                .setAutoCancel(true);
        if (message.length() > 0) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(activityClass);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setColor(mContext.getResources().getColor(R.color.primary));

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());

        MyApplication application = (MyApplication) mContext.getApplicationContext();
        application.trackEvent("Notification", "Posted", getCampaignLabel(), null);
    }

    /**
     * The campaign, or the type for a message without one.
     */
    private String getCampaignLabel() {
        if (mNotification.getCampaign() != null) {
            return mNotification.getCampaign();
        }
        String type = mBundle.getString(KEY_TYPE);
        return type != null ? type : "";
    }

    /**
     * The inbox spelling of an inbox type, matched ignoring case (the inbox query compares the
     * type exactly), or null for every other type.
     */
    private static String getInboxType(String type) {
        if (TYPE_ORDER_STATUS.equalsIgnoreCase(type)) {
            return TYPE_ORDER_STATUS;
        } else if (TYPE_ANNOUNCEMENT.equalsIgnoreCase(type)) {
            return TYPE_ANNOUNCEMENT;
        } else if (TYPE_OFFER.equalsIgnoreCase(type)) {
            return TYPE_OFFER;
        }
        return null;
    }

    private static Long parseExpiry(String expiry) {
        if (expiry == null) {
            return null;
        }
        try {
            return Long.parseLong(expiry.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().length() == 0 ? null : value;
    }
}
