package in.sydavel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import in.sydavel.android.multisimlib.DualSimManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the SMS inbox, newest first, with the columns the app needs: address, body, date, plus
 * whichever SIM columns this device's provider has (the ones CompatSmsManager.getSlotInfoForSms
 * looks for), so SimUtil.getSimId(Cursor) can tell which SIM received each message.
 */
public class SmsInbox {
    private static final String LOG_TAG = SmsInbox.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final String[] BASE_COLUMNS = {"address", "body", "date"};
    private static final String SORT_ORDER = "date DESC";

    /**
     * Returns the inbox cursor, which the caller must close, or null when there is no SMS provider,
     * READ_SMS is missing or the query fails. callerTag only names the caller in the log.
     */
    public static Cursor getCursor(Context context, String callerTag) {
        try {
            String[] projection = getProjection(context);
            Cursor cursor = context.getContentResolver().query(SMS_INBOX_URI, projection, null, null, SORT_ORDER);
            if (cursor == null) {
                Logger.getInstance().saveInfo("SI " + callerTag + " inbox cursor NULL");
            }
            return cursor;
        } catch (Exception e) {
            // SecurityException without READ_SMS, or a provider that rejects a column.
            if (DEBUG) Log.e(LOG_TAG, callerTag + " getCursor() failed", e);
            Logger.getInstance().saveException("SI " + callerTag + " " + e.getMessage());
            return null;
        }
    }

    /**
     * The base columns plus the SIM columns present in the provider. Asking for a column the
     * provider lacks makes the query throw, so the available columns are read first from an
     * unprojected query.
     */
    private static String[] getProjection(Context context) {
        List<String> projection = new ArrayList<>(Arrays.asList(BASE_COLUMNS));
        Cursor probe = null;
        try {
            probe = context.getContentResolver().query(SMS_INBOX_URI, null, null, null, null);
            if (probe != null) {
                List<String> available = Arrays.asList(probe.getColumnNames());
                addIfAvailable(projection, available, DualSimManager.SMS_CURSOR_SLOT_IDS);
                addIfAvailable(projection, available, DualSimManager.SMS_CURSOR_SUB_IDS);
            }
        } catch (Exception e) {
            // The real query reports the failure.
        } finally {
            if (probe != null) {
                probe.close();
            }
        }
        return projection.toArray(new String[projection.size()]);
    }

    private static void addIfAvailable(List<String> projection, List<String> available, String[] columns) {
        for (String column : columns) {
            if (available.contains(column) && !projection.contains(column)) {
                projection.add(column);
            }
        }
    }
}
