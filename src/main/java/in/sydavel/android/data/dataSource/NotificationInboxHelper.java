/*
 * Defines the schema of the notification inbox database and manages its lifecycle through
 * SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. NotificationDataSource uses the column constants and PROJECTION, so
 * its inserts and queries match the table. getInstance hands out one process-wide helper built on
 * the application context.
 */
package in.sydavel.android.data.dataSource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationInboxHelper extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = NotificationInboxHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_NOTIFICATION = "notification";
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_BANNER_URL = "bannerUrl";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_CAMPAIGN = "campaign";
    public static final String COLUMN_CTA = "cta";
    public static final String COLUMN_CTA_LINK = "ctaLink";
    public static final String COLUMN_DATE_RECEIVED = "dateReceived";
    public static final String COLUMN_EXPIRY = "expiry";

    /**
     * This order fixes each column's cursor index in queries that pass this projection, so
     * reordering it shifts every index that readers use.
     */
    public static final String[] PROJECTION = {
        COLUMN_ID,
        COLUMN_TITLE,
        COLUMN_CONTENT,
        COLUMN_BANNER_URL,
        COLUMN_TYPE,
        COLUMN_TEXT,
        COLUMN_CAMPAIGN,
        COLUMN_CTA,
        COLUMN_CTA_LINK,
        COLUMN_DATE_RECEIVED,
        COLUMN_EXPIRY,
    };

    private static NotificationInboxHelper instance = null;
    /**
     * Synchronized so that two threads calling at once cannot build two helpers; the application
     * context keeps the helper from holding an activity or any other short-lived context.
     */
    public static synchronized NotificationInboxHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationInboxHelper(context.getApplicationContext());
        }
        return instance;
    }

    private NotificationInboxHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
        // The campaign and type indexes support the campaign count and the type filter in
        // NotificationDataSource.
        String CREATE_CAMPAIGN_INDEX = "CREATE INDEX notification_campaign on " + TABLE_NOTIFICATION + "(" + COLUMN_CAMPAIGN + ");";
        db.execSQL(CREATE_CAMPAIGN_INDEX);
        String CREATE_TYPE_INDEX = "CREATE INDEX notification_type on " + TABLE_NOTIFICATION + "(" + COLUMN_TYPE + ");";
        db.execSQL(CREATE_TYPE_INDEX);
    }

    /**
     * title, type and dateReceived are declared not null, so an insert that leaves out any of them
     * is rejected; expiry may be null.
     */
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NOTIFICATION + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TITLE + " TEXT not null, "
                    + COLUMN_CONTENT + " TEXT, "
                    + COLUMN_BANNER_URL + " TEXT, "
                    + COLUMN_TYPE + " TEXT not null, "
                    + COLUMN_TEXT + " TEXT, "
                    + COLUMN_CAMPAIGN + " TEXT, "
                    + COLUMN_CTA + " TEXT, "
                    + COLUMN_CTA_LINK + " TEXT, "
                    + COLUMN_DATE_RECEIVED + " INTEGER not null,"
                    + COLUMN_EXPIRY + " INTEGER "
                    + ");";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 2 table is migrated in place by adding the banner and expiry columns and the
        // type index, which keeps its rows; the campaign index is not created in this branch.
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_BANNER_URL + " TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_EXPIRY + " INTEGER;");
            String CREATE_TYPE_INDEX = "CREATE INDEX notification_type on " + TABLE_NOTIFICATION + "(" + COLUMN_TYPE + ");";
            db.execSQL(CREATE_TYPE_INDEX);
        } else if (oldVersion < 3) {
            // Older schemas are dropped and rebuilt from scratch
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION + ";");
            // Dropping the table also drops its indexes, so onCreate can create both indexes again
            // without a name clash.
            onCreate(db);
        } else if (oldVersion != newVersion) {
            // Reached when oldVersion is 3 or higher and differs from newVersion, e.g. a later
            // bump to 4 with no branch for it; throwing stops the open instead of running on an
            // unmigrated schema.
            throw new IllegalStateException("Error upgrading the database to version " +
                    newVersion);
        }
    }
}
