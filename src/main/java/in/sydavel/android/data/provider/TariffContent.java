/*
 * Declares the content URI, MIME types and SQLite schema for the tariff product table, with
 * helpers to create, migrate and insert into it. Columns is the single source of column names and
 * types; PROJECTION, createTable, buildInsertSql and bindValues all derive from it, and cursor
 * positions follow its ordinals. bindValues fills a statement compiled from buildInsertSql, since
 * its bind indexes 1 to 8 line up with that SQL's placeholders. upgradeTable migrates version 8 in
 * place and rebuilds any older table.
 */
package in.sydavel.android.data.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import in.sydavel.android.data.provider.util.ColumnMetadata;
import in.sydavel.android.util.ValidityDaysUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TariffContent {

    public static final Uri CONTENT_URI = Uri.parse("content://in.sydavel.android.provider.TariffProvider");

    /**
     * The private constructor lets only classes nested here extend this type.
     */
    private TariffContent() {
    }

    public static final class DbProduct extends TariffContent {

        public static final String TABLE_NAME = "dbProduct";

        /**
         * Resolves to the base URI plus "/dbProduct".
         */
        public static final Uri CONTENT_URI = Uri.parse(TariffContent.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * MIME types for a set of rows and for a single row, both ending in "tariff-dbProduct".
         */
        public static final String TYPE_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/tariff-" + TABLE_NAME;

        public static final String TYPE_ELEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/tariff-" + TABLE_NAME;

        /**
         * getIndex returns the ordinal, so the declaration order must match PROJECTION and the
         * table columns: PRICE is index 3 in both. Reordering the constants would shift every
         * cursor index read through getIndex.
         */
        public enum Columns implements ColumnMetadata {
            ID ("_id", "integer"),
            SERVICE ("service", "text"),
            CIRCLE ("circle", "text"),
            PRICE ("price", "real"),
            CATEGORY("category", "text"),
            SUB_CATEGORY("subCategory", "text"),
            QUERY("query", "text"),
            VALIDITY_DAYS("validityDays", "real"),
            OTHER_ATTRIBUTES("otherAttributes", "text");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                this.mName = name;
                this.mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        public static final String[] PROJECTION = {
                Columns.ID.getName(),
                Columns.SERVICE.getName(),
                Columns.CIRCLE.getName(),
                Columns.PRICE.getName(),
                Columns.CATEGORY.getName(),
                Columns.SUB_CATEGORY.getName(),
                Columns.QUERY.getName(),
                Columns.VALIDITY_DAYS.getName(),
                Columns.OTHER_ATTRIBUTES.getName()
        };

        private static final String LOG_TAG = "DbProduct";
        private static final boolean DEBUG = false;

        /**
         * The integer _id declared as primary key becomes SQLite's rowid alias, so inserts that
         * leave it out get the next id. Secondary indexes cover circle, service, category and
         * query.
         */
        public static void createTable(final SQLiteDatabase database) {
            database.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ("
                            + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                            + Columns.SERVICE.getName() + " " + Columns.SERVICE.getType() + ", "
                            + Columns.CIRCLE.getName() + " " + Columns.CIRCLE.getType() + ", "
                            + Columns.PRICE.getName() + " " + Columns.PRICE.getType() + ", "
                            + Columns.CATEGORY.getName() + " " + Columns.CATEGORY.getType() + ", "
                            + Columns.SUB_CATEGORY.getName() + " " + Columns.SUB_CATEGORY.getType() + ", "
                            + Columns.QUERY.getName() + " " + Columns.QUERY.getType() + ", "
                            + Columns.VALIDITY_DAYS.getName() + " " + Columns.VALIDITY_DAYS.getType() + ", "
                            + Columns.OTHER_ATTRIBUTES.getName() + " " + Columns.OTHER_ATTRIBUTES.getType() + ", "
                            + "PRIMARY KEY (" + Columns.ID.getName() + "));");
            database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.CIRCLE.getName() + " on "
                    + TABLE_NAME + "(" + Columns.CIRCLE.getName() + ");");
            database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.SERVICE.getName() + " on "
                    + TABLE_NAME + "(" + Columns.SERVICE.getName() + ");");
            database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.CATEGORY.getName() + " on "
                    + TABLE_NAME + "(" + Columns.CATEGORY.getName() + ");");
            database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.QUERY.getName() + " on "
                    + TABLE_NAME + "(" + Columns.QUERY.getName() + ");");
        }

        public static void upgradeTable(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            // Version 8 keeps its rows: it gains the validityDays column, NULL in every row, and
            // then has it filled. Other versions below 9 are rebuilt empty, and any version 9 or
            // later that differs from newVersion throws.
            if (oldVersion == 8) {
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                        + Columns.VALIDITY_DAYS.getName() + " " + Columns.VALIDITY_DAYS.getType() + ";");
                // Fill validity days from the stored attributes
                Cursor cursor = null;
                try {
                    final String[] projection = {
                            Columns.ID.getName(), Columns.OTHER_ATTRIBUTES.getName()
                    };
                    // Only rows whose query is NULL or empty are backfilled; rows with a query
                    // keep validityDays NULL.
                    final String where = Columns.QUERY.getName() + " is NULL or LENGTH(" + Columns.QUERY.getName() + ") <= 0";
                    cursor = database.query(TABLE_NAME, projection, where, null, null, null, null);
                    if (cursor.getCount() > 0) {
                    }
                    // One parser instance serves every row.
                    final ValidityDaysUtil validityDaysUtil = new ValidityDaysUtil();
                    while(cursor.moveToNext()) {
                        try {
                            final String attributesJson = cursor.getString(1);
                            // Malformed attribute text throws JSONException, which is caught below
                            // so the loop moves to the next row.
                            final JSONObject jsonObject = new JSONObject(attributesJson);
                            if (jsonObject.has("validity")) {
                                String validityString = jsonObject.getString("validity");
                                // Blank validity values are skipped, and the row keeps NULL.
                                if (validityString  != null && validityString.trim().length() > 0) {
                                    // A null result means the text could not be turned into days,
                                    // and the row is left untouched.
                                    final Double validityDays = validityDaysUtil.getValidityDays(validityString);
                                    if (validityDays != null) {
                                        long rowId = cursor.getLong(0);
                                        // The values are bound as arguments, so the double and the
                                        // id need no quoting in the SQL.
                                        database.execSQL(String.format("UPDATE %s SET %s=? WHERE %s=?",
                                                TABLE_NAME,
                                                Columns.VALIDITY_DAYS.getName(),
                                                Columns.ID.getName()
                                                ),
                                                new Object[]{validityDays, rowId});
                                    }
                                }
                            }
                        } catch (JSONException je) {
                            continue;
                        }
                    }
                } catch (final Exception e) {
                    // Filling is best effort
                } finally {
                    // Closed in finally so the cursor is released even when the backfill stops on
                    // an error.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (oldVersion < 9) {
                // Full upgrade
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // Drops every stored product; the table comes back empty with the current schema.
                createTable(database);
            } else if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
        }

        /**
         * Leaves out _id so SQLite assigns it; the eight placeholders follow the order bindValues
         * uses for indexes 1 to 8.
         */
        static String buildInsertSql() {
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.SERVICE.getName() + ", "
                    + Columns.CIRCLE.getName() + ", "
                    + Columns.PRICE.getName() + ", "
                    + Columns.CATEGORY.getName() + ", "
                    + Columns.SUB_CATEGORY.getName() + ", "
                    + Columns.QUERY.getName() + ", "
                    + Columns.VALIDITY_DAYS.getName() + ", "
                    + Columns.OTHER_ATTRIBUTES.getName()
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        }

        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {
            // We do not need ID, ID is auto-inserted
            // NOTE: binding indexed arguments starts from index 1
            String serviceName = values.getAsString(Columns.SERVICE.getName());
            // Missing strings are stored as empty text instead of NULL; the same holds for circle,
            // category, subCategory, query and otherAttributes.
            stmt.bindString(1, serviceName == null ? "" : serviceName);
            String circle = values.getAsString(Columns.CIRCLE.getName());
            stmt.bindString(2, circle == null ? "" : circle);
            // Price has no fallback: getAsDouble returns null when the key is absent, and unboxing
            // that null throws NullPointerException.
            stmt.bindDouble(3, values.getAsDouble(Columns.PRICE.getName()));
            String category = values.getAsString(Columns.CATEGORY.getName());
            stmt.bindString(4, category == null ? "" : category);
            String subCategory = values.getAsString(Columns.SUB_CATEGORY.getName());
            stmt.bindString(5, subCategory == null ? "" : subCategory);
            String query = values.getAsString(Columns.QUERY.getName());
            stmt.bindString(6, query == null ? "" : query);
            // validityDays is optional; without the key, the column is bound to NULL rather than
            // zero.
            if (values.containsKey(Columns.VALIDITY_DAYS.getName())) {
                stmt.bindDouble(7, values.getAsDouble(Columns.VALIDITY_DAYS.getName()));
            } else {
                stmt.bindNull(7);
            }
            final String otherAttrs = values.getAsString(Columns.OTHER_ATTRIBUTES.getName());
            stmt.bindString(8, otherAttrs == null ? "" : otherAttrs);
        }

    }

}
