/*
 * Serves a product database to other components through content URIs and gives direct helper calls
 * for cache records and product lookups. Every method reaches SQLite through getDatabase, which
 * opens one writable connection on first use and reuses it. The UriType constants register their
 * paths with the static matcher, and matchUri turns an incoming URI back into a constant. Writes
 * made through URIs notify the content resolver. pruneDb ties the two tables together: each cache
 * row's uri holds "circle|service", and pruning a cache row also deletes the matching product
 * rows.
 */
package in.sydavel.android.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.CacheControl;
import in.sydavel.android.data.provider.TariffContent.DbProduct;
import in.sydavel.android.util.JsonProductUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TariffProvider extends ContentProvider {
    private static final String LOG_TAG = TariffProvider.class.getSimpleName();
    private static final boolean ACTIVATE_ALL_LOGS = false;
    public static final String AUTHORITY = "in.sydavel.android.provider.TariffProvider";
    public static final Uri INTEGRITY_CHECK_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + "integrityCheck");

    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade for both tables
     * with the old and new numbers.
     */
    public static final int DATABASE_VERSION = 9;

    /**
     * Shared by every method in this class; only getDatabase assigns it, under the instance lock.
     */
    private SQLiteDatabase mDatabase;

    private static final UriMatcher sUriMatcher;

    static {
        // The matcher must exist before UriType is initialized, because each constant's
        // constructor adds itself to it; calling values() forces that initialization here, so URIs
        // match before any other code touches the enum.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Initializing the enum registers its URIs with the matcher
        UriType.values();
    }

    /**
     * Each constant's ordinal is both the code stored in the matcher and the array index matchUri
     * reads back, so codes and constants stay aligned whatever their order.
     */
    private enum UriType {
        DB_PRODUCT("dbProduct", "dbProduct",
                "vnd.android.cursor.dir/tariff-dbproduct"),
        DB_PRODUCT_ID("dbProduct/#", "dbProduct",
                "vnd.android.cursor.item/tariff-dbproduct");

        private String mTableName;

        private String mType;

        /**
         * Runs once per constant during enum initialization; registration must happen here because
         * matchUri relies on the ordinal being the match code.
         */
        UriType(String relPath, String tableName, String type) {
            mTableName = tableName;
            mType = type;
            TariffProvider.sUriMatcher.addURI(AUTHORITY, relPath, ordinal());
        }

        String getTableName() {
            return mTableName;
        }

        String getMimeType() {
            return mType;
        }

    }

    private static UriType matchUri(Uri uri) {
        int match = sUriMatcher.match(uri);

        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return UriType.class.getEnumConstants()[match];
    }

    /**
     * Synchronized so concurrent callers cannot each build a helper; it also reopens the
     * connection if it was closed since the last call.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = new DatabaseHelper(context, "TariffProvider.db")
                    .getWritableDatabase();
            if (mDatabase != null) {
                mDatabase.setLockingEnabled(true);
            }
        }
        return mDatabase;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unknown URIs throw here, before any database work or change notification.
        final UriType uriType = matchUri(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int count = -1;
        switch (uriType) {
            case DB_PRODUCT_ID:
                // For .../dbProduct/5 the path segments are ["dbProduct", "5"], so index 1 is the
                // row id.
                String id = uri.getPathSegments().get(1);
                count = db.delete(uriType.getTableName(),
                        whereWithId(id, selection), selectionArgs);
                break;
            case DB_PRODUCT:
                count = db.delete(uriType.getTableName(), selection,
                        selectionArgs);
                break;
            default:
                break;
        }

        // Sent even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return matchUri(uri).getMimeType();
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        final UriType uriType = matchUri(url);
        final SQLiteDatabase db = getDatabase(getContext());

        Uri result = null;

        switch (uriType) {

            case DB_PRODUCT:
                // SQLite cannot insert a row with no columns; if values is empty, the "foo" column
                // is named with NULL so the statement is still valid.
                long rowId = db.insert(uriType.getTableName(), "foo", values);
                // insert returns -1 on failure; the result then stays null, but the notification
                // below is still sent.
                if (rowId != -1) {
                    result = ContentUris.withAppendedId(url, rowId);
                }
                break;

            // Single-row URIs are rejected for insert because the id is assigned by the database.
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        getContext().getContentResolver().notifyChange(url, null);

        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase(getContext());

        ContentProviderResult[] results;
        // All operations share one transaction: if any apply call throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back the uncommitted work.
        db.beginTransaction();
        try {
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                // The results array is passed in so a later operation can take values from an
                // earlier result by its index.
                results[i] = operations.get(i).apply(this, results, i);

                // Allow interruption between ContentProviderOperations
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final UriType uriType = matchUri(uri);
        int result = -1;
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        SQLiteStatement statement = null;
        db.beginTransaction();
        try {
            switch (uriType) {
                case DB_PRODUCT:
                    // One compiled insert statement is reused for every row, which avoids parsing
                    // the SQL again for each value set.
                    String sql = DbProduct.buildInsertSql();
                    statement = db.compileStatement(sql);

                    for (ContentValues value : values) {
                        DbProduct.bindValues(statement, value);
                        statement.execute();
                        // Resets every parameter so the next row starts with no values bound.
                        statement.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    // execute reports nothing, so the count is the number of value sets given; if
                    // any row throws, the transaction rolls back and the exception propagates
                    // without a notification.
                    result = values.length;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

        } finally {
            // The statement is closed before the transaction ends, whether the loop finished or
            // threw.
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
        }

        context.getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String groupBy = null;
        String having = null;
        Cursor cursor = null;
        // Cursors from both URI types register for changes on this single content URI, not on the
        // URI that was queried.
        Uri notificationUri = TariffContent.CONTENT_URI;
        final UriType uriType = matchUri(uri);
        final SQLiteDatabase db = getDatabase(getContext());

        switch (uriType) {
            case DB_PRODUCT_ID:
                String id = uri.getPathSegments().get(1);
                cursor = db.query(uriType.getTableName(), projection,
                        whereWithId(id, selection), selectionArgs, groupBy,
                        having, sortOrder);
                break;
            case DB_PRODUCT:
                cursor = db.query(uriType.getTableName(), projection,
                        selection, selectionArgs, groupBy, having, sortOrder);
                break;
            default:
                break;
        }
        // The notification URI is only set when isTemporary() reports false.
        if (cursor != null && !isTemporary()) {
            cursor.setNotificationUri(getContext().getContentResolver(),
                    notificationUri);
        }
        return cursor;
    }

    /**
     * Builds "_id = <id>", adding " AND (<selection>)" when a selection is given; for id 5 and
     * "price > ?" that is "_id = 5 AND (price > ?)". The id is inserted as text, and selectionArgs
     * still bind only the placeholders in the selection.
     */
    private String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id");
        sb.append(" = ");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final UriType uriType = matchUri(uri);
        final SQLiteDatabase db = getDatabase(getContext());
        int result = -1;

        switch (uriType) {
            case DB_PRODUCT_ID:
                // Same id extraction as in delete; the notification below is sent whatever the row
                // count.
                String id = uri.getPathSegments().get(1);
                result = db.update(uriType.getTableName(), values,
                        whereWithId(id, selection), selectionArgs);
                break;
            case DB_PRODUCT:
                result = db.update(uriType.getTableName(), values, selection,
                        selectionArgs);
                break;
            default:
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening anything; the database file is opened on the first
        // getDatabase call.
        return true;
    }

    /**
     * Creates both tables when the file is new and hands version changes to each table's own
     * upgrade code.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbProduct.createTable(db);
            DbCacheControl.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DbProduct.upgradeTable(db, oldVersion, newVersion);
            DbCacheControl.upgradeTable(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    /**
     * Looks up the cache row whose uri equals the argument exactly and reads only the first match;
     * returns null when there is none. Columns are found by name, so the projection must contain
     * all five.
     */
    public CacheControl getCacheControl(String uri) {
        CacheControl cacheControl = null;
        final SQLiteDatabase db = getDatabase(getContext());
        Cursor c = null;
        try {
            c = db.query("dbCacheControl",
                    DbCacheControl.PROJECTION,
                    "uri = ?", new String[] { uri }, null, null, null);
            if (c.moveToFirst()) {
                cacheControl = new CacheControl();
                cacheControl.id = c.getString(c.getColumnIndex("_ID"));
                cacheControl.uri = c.getString(c.getColumnIndex("uri"));
                cacheControl.lastRefreshed = c.getLong(c.getColumnIndex("lastRefreshed"));
                cacheControl.lastModified = c.getString(c.getColumnIndex("lastModified"));
                cacheControl.maxAge = c.getInt(c.getColumnIndex("maxAge"));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cacheControl;
    }

    /**
     * A null id inserts a new row, and the generated id is not written back, so saving the same
     * new object twice creates two rows; otherwise the row with that id is updated.
     */
    public void createOrUpdateCacheControl(CacheControl cacheControl) {
        final SQLiteDatabase db = getDatabase(getContext());
        ContentValues values = new ContentValues();

        values.put("uri", cacheControl.uri);
        values.put("lastRefreshed", cacheControl.lastRefreshed);
        values.put("lastModified", cacheControl.lastModified);
        values.put("maxAge", cacheControl.maxAge);
        if (cacheControl.id == null) {
            db.insert("dbCacheControl", "foo", values);
        } else {
            db.update("dbCacheControl", values, whereWithId(cacheControl.id, null), null);
        }

    }

    /**
     * The subquery keeps the 10 most recently refreshed cache rows and the outer query selects the
     * rest. Only the first selected row is removed per call, along with its products, and the
     * transaction is marked successful only when such a row exists.
     */
    public void pruneDb() {
        final SQLiteDatabase db = getDatabase(getContext());
        Cursor c = null;
        db.beginTransaction();
        try {
            c = db.rawQuery("SELECT _ID, uri FROM dbCacheControl"
                            + " WHERE _ID NOT IN (SELECT _ID FROM dbCacheControl"
                            + " ORDER BY lastRefreshed"
                            + " DESC LIMIT " + 10 + ")",
                    null);
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex("_ID"));
                String circleService = c.getString(c.getColumnIndex("uri"));
                // split takes a regex, so the bar is escaped; "A|B" gives circle "A" and service
                // "B". A uri with no bar has no second element, so the next access throws and the
                // transaction rolls back.
                String[] cirSer = circleService.split("\\|");
                db
                        .delete("dbCacheControl", whereWithId(Integer.toString(id), null),
                                null);
                db.delete("dbProduct",
                        "circle = ? AND service = ?",
                        new String[] { cirSer[0], cirSer[1] });
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Grouping by category returns each distinct category once for the service and circle, in no
     * set order; with no matching rows the list is empty.
     */
    public List<String> getCategories(String service, String circle) {
        final SQLiteDatabase db = getDatabase(getContext());
        List<String> categories;
        Cursor c = null;
        try {
            c = db.query("dbProduct",
                    new String[] {
                            DbProduct.Columns.CATEGORY.getName()
                    },
                    DbProduct.Columns.SERVICE.getName() + " = ? AND " +
                            DbProduct.Columns.CIRCLE.getName() + " = ?",
                    new String[] { service, circle },
                    DbProduct.Columns.CATEGORY.getName(),
                    null, null);
            categories = new ArrayList<String>();
            while (c.moveToNext()) {
                categories.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * Same as getCategories, grouping on the sub-category column instead.
     */
    public List<String> getSubCategories(String service, String circle) {
        final SQLiteDatabase db = getDatabase(getContext());
        List<String> subCategories;
        Cursor c = null;
        try {
            c = db.query("dbProduct",
                    new String[] {
                            DbProduct.Columns.SUB_CATEGORY.getName()
                    },
                    DbProduct.Columns.SERVICE.getName() + " = ? AND " +
                            DbProduct.Columns.CIRCLE.getName() + " = ?",
                    new String[] { service, circle },
                    DbProduct.Columns.SUB_CATEGORY.getName(),
                    null, null);
            subCategories = new ArrayList<String>();
            while (c.moveToNext()) {
                subCategories.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return subCategories;
    }

    /**
     * Reads the other-attributes JSON from the lowest-id product row for the service and circle
     * and parses it into ad settings; returns null when no row matches or the column is NULL. The
     * cursor is still closed when returning from inside the try.
     */
    public Map<String, List<AdConfig>> getAdsConfigMap(String service, String circle) {
        final SQLiteDatabase db = getDatabase(getContext());

        Cursor c = null;
        try {
            c = db.rawQuery(String.format(
                    "SELECT %s FROM %s WHERE %s=? AND %s=? ORDER BY %s ASC LIMIT 1",
                    DbProduct.Columns.OTHER_ATTRIBUTES.getName(),
                    "dbProduct",
                    DbProduct.Columns.SERVICE.getName(),
                    DbProduct.Columns.CIRCLE.getName(),
                    DbProduct.Columns.ID.getName()),
                    new String[] { service, circle });
            if (c.moveToFirst() && !c.isNull(0)) {
                return JsonProductUtil.getAdConfigMap(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as getAdsConfigMap, parsing the same JSON column into access info instead.
     */
    public Map<String, List<AccessInfo>> getAccessInfoMap(String service, String circle) {
        final SQLiteDatabase db = getDatabase(getContext());

        Cursor c = null;
        try {
            c = db.rawQuery(String.format(
                    "SELECT %s FROM %s WHERE %s=? AND %s=? ORDER BY %s ASC LIMIT 1",
                    DbProduct.Columns.OTHER_ATTRIBUTES.getName(),
                    "dbProduct",
                    DbProduct.Columns.SERVICE.getName(),
                    DbProduct.Columns.CIRCLE.getName(),
                    DbProduct.Columns.ID.getName()),
                    new String[] { service, circle });
            if (c.moveToFirst() && !c.isNull(0)) {
                return JsonProductUtil.getAccessInfoMap(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
