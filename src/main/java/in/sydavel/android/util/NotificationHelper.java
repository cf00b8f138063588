package in.sydavel.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

public class NotificationHelper {

    /**
     * Posts with the fixed notification id 0, so each call replaces the previous notification
     * instead of adding another. The firebaseEvent value only labels the tracking event.
     */
    public static void postNotification(Context context, String title, String message, int iconId, boolean isAutoCancel, Class startActivity, String firebaseEvent) {

        NotificationCompat.Builder mNotificationBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setContentText(message)
                        .setSmallIcon(iconId)
                        .setAutoCancel(isAutoCancel);

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, startActivity);

        // Builds a back stack so that pressing Back from the opened activity walks up its declared
        // parent activities instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Add each of the parent Activities to the Task Stack
        stackBuilder.addParentStack(startActivity);
        // Request code 0 is reused on every call. FLAG_UPDATE_CURRENT therefore overwrites the
        // extras of any earlier pending intent.
        stackBuilder.addNextIntent(notifyIntent);

        // Puts the PendingIntent into the notification builder
        mNotificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationBuilder.setColor(context.getResources().getColor(R.color.primary));
        // Get an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(0, mNotificationBuilder.build());
        //track notifications posted
        MyApplication application = (MyApplication)context.getApplicationContext();
        // The cast assumes the application context is a MyApplication. Tracking happens only after
        // notify has been called.
        application.trackEvent("Notification", "Posted", firebaseEvent, null);
    }

}
