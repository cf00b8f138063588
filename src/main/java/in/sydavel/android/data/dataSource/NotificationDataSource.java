/*
 * Stores and reads inbox notifications in the SQLite table defined by NotificationInboxHelper,
 * using the shared helper each instance gets at construction. Each save inserts one row stamped
 * with the current time and then purges every row whose expiry has passed, so expired rows are
 * removed only when a new notification is saved. Reads return an open cursor filtered by type,
 * newest first, and a separate lookup counts rows for a campaign. The write and lookup methods
 * close the database when they finish, but getNotifications leaves it open for its cursor.
 */
package in.sydavel.android.data.dataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.sydavel.android.data.model.StoredNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NotificationDataSource {

    private NotificationInboxHelper dbHelper;

    public NotificationDataSource(Context context) {
        dbHelper = NotificationInboxHelper.getInstance(context);
    }

    public void saveNotification(StoredNotification notification) {

        ContentValues values = new ContentValues();
        values.put(NotificationInboxHelper.COLUMN_TITLE, notification.getTitle());
        values.put(NotificationInboxHelper.COLUMN_CONTENT, notification.getContent());
        values.put(NotificationInboxHelper.COLUMN_TYPE, notification.getType());
        values.put(NotificationInboxHelper.COLUMN_TEXT, notification.getText());
        values.put(NotificationInboxHelper.COLUMN_CAMPAIGN, notification.getCampaign());
        values.put(NotificationInboxHelper.COLUMN_BANNER_URL, notification.getBannerUrl());
        // The received time is set here rather than taken from the model, and getNotifications
        // sorts on this column.
        values.put(NotificationInboxHelper.COLUMN_DATE_RECEIVED, System.currentTimeMillis());
        values.put(NotificationInboxHelper.COLUMN_EXPIRY, notification.getExpiry());
        values.put(NotificationInboxHelper.COLUMN_CTA, notification.getCta());
        values.put(NotificationInboxHelper.COLUMN_CTA_LINK, notification.getCtaLink());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(NotificationInboxHelper.TABLE_NOTIFICATION, null, values);

        // As we write, clean up every expired notification while we are at it
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("Asia/Calcutta"));
        cal.setTimeInMillis(System.currentTimeMillis());
        String clause = String.format("%s < ?", NotificationInboxHelper.COLUMN_EXPIRY);
        // getTimeInMillis returns epoch milliseconds whatever the zone, so the cutoff is simply
        // the current time; a row with a null expiry compares as NULL and is never deleted.
        String[] whereArgs = new String[]{Long.toString(cal.getTimeInMillis())};

        db.delete(NotificationInboxHelper.TABLE_NOTIFICATION, clause, whereArgs);

        db.close();

    }

    public void deleteNotification(int id) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is an int, so the clause comes out as, for example, "_id = 7"; an id with no
        // matching row deletes nothing.
        db.delete(NotificationInboxHelper.TABLE_NOTIFICATION, NotificationInboxHelper.COLUMN_ID
                + " = " + id, null);
        db.close();

    }

    public Cursor getNotifications(String... types) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        // Builds one equality per type joined by OR, e.g. types ("promo", "alert") give "type=? OR
        // type=?" with args [promo, alert]; with no types the selection stays empty, so no filter
        // is applied and every row matches.
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(NotificationInboxHelper.COLUMN_TYPE)
                    .append("=?");
            selectionArgs.add(types[i]);
        }

        // The database is not closed here because the returned cursor still reads from it; the
        // caller must close the cursor, whose columns follow PROJECTION order.
        Cursor cursor = db.query(false, NotificationInboxHelper.TABLE_NOTIFICATION,
                NotificationInboxHelper.PROJECTION,
                selection.toString(),
                selectionArgs.toArray(new String[0]),
                null,
                null,
                NotificationInboxHelper.COLUMN_DATE_RECEIVED + " DESC",
                null);

        return cursor;
    }

    public void deleteAllNotifications() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("DELETE FROM " + NotificationInboxHelper.TABLE_NOTIFICATION);

        db.close();
    }

    public boolean hasCampaign(String campaign) {
        String sql = String.format("SELECT COUNT(%s) FROM %s WHERE %s=?",
                NotificationInboxHelper.COLUMN_ID, NotificationInboxHelper.TABLE_NOTIFICATION,
                NotificationInboxHelper.COLUMN_CAMPAIGN);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery(sql, new String[]{campaign});
            try {
                // COUNT always yields exactly one row, so moveToFirst succeeds even when no row
                // has this campaign and the count is 0.
                cursor.moveToFirst();
                int count = cursor.getInt(0);

                return count > 0;
            } finally {
                cursor.close();
            }
        } finally {
            if (db != null)
                db.close();
        }
    }
}
