/*
 * Defines the schema of a table that records, for each URI, when cached data was last refreshed,
 * its last-modified text and a max age. createTable builds the table and a lookup index on uri,
 * and upgradeTable decides on a version change whether to keep, rebuild or reject it.
 */
package in.sydavel.android.data.provider;

import android.database.sqlite.SQLiteDatabase;

public class DbCacheControl {

    public static final String TABLE_NAME = "dbCacheControl";

    public static final String COLUMN_ID = "_ID";

    public static final String COLUMN_URI = "uri";

    public static final String COLUMN_LAST_REFRESHED = "lastRefreshed";

    public static final String COLUMN_LAST_MODIFIED = "lastModified";

    public static final String COLUMN_MAX_AGE = "maxAge";

    /**
     * Same order as the columns in createTable, so index 0 is _ID.
     */
    public static final String[] PROJECTION = {COLUMN_ID, COLUMN_URI, COLUMN_LAST_REFRESHED,
            COLUMN_LAST_MODIFIED, COLUMN_MAX_AGE};

    private static final String LOG_TAG = "DbCacheControl";
    private static final boolean DEBUG = false;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " ("
                        + COLUMN_ID + " integer, "
                        + COLUMN_URI + " text, "
                        + COLUMN_LAST_REFRESHED + " integer, "
                        + COLUMN_LAST_MODIFIED + " text, "
                        + COLUMN_MAX_AGE + " integer, "
                        + "PRIMARY KEY (" + COLUMN_ID + "));");
        // The index, named dbCacheControl_key, is not unique, so duplicate URIs are allowed.
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_key on " + TABLE_NAME + "(" + COLUMN_URI + ");");
    }

    public static void upgradeTable(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Version 8 keeps the table as it is
        if (oldVersion != 8) {
            // Versions below 9 other than 8 lose all cached rows: old 7 drops and recreates the
            // table, old 9 to new 9 does nothing, and old 10 to new 11 throws.
            if (oldVersion < 9) {
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(database);
            } else if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
        }
    }

}
