/* Stand-in for the device's SMS provider (content://sms/inbox), which the host has not: the inbox
 * holds the messages the start or a test adds (address, body, date, the slot it came in on). The
 * host registers it for the authority "sms". Queries give the inbox newest first, whatever the
 * selection; projections may name only the columns it has. */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmsInboxProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "address", "body", "date", "sim_slot"};
    private static final List<Object[]> INBOX = new ArrayList<>();

    /** Puts a message into the inbox; slot is the SIM slot it arrived on. */
    public static synchronized void add(String address, String body, long date, int slot) {
        INBOX.add(new Object[] {INBOX.size() + 1, address, body, date, slot});
    }

    public static synchronized void clear() {
        INBOX.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (!"inbox".equals(uri.getLastPathSegment())) return null;
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Object[]> rows = new ArrayList<>(INBOX);
        Collections.sort(rows, (a, b) -> Long.compare((Long) b[3], (Long) a[3]));
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = Arrays.asList(COLUMNS).indexOf(columns[i]);
                if (index < 0) throw new IllegalArgumentException("no column " + columns[i]);
                values[i] = row[index];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
