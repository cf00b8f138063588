package in.sydavel.android.data.model;

import android.database.Cursor;

import in.sydavel.android.data.dataSource.NotificationInboxHelper;

/**
 * One notification of the inbox, as saved by NotificationDataSource and read back from a row of
 * NotificationInboxHelper.PROJECTION. The id exists only for rows read from the database; a
 * notification built from a push keeps id 0 (the database assigns the id on insert).
 */
public class StoredNotification {

    private int id;
    private String title;
    private String content;
    private String bannerUrl;
    private String type;
    private String text;
    private String campaign;
    private String cta;
    private String ctaLink;
    /**
     * Absolute expiry time in epoch milliseconds, or null for a notification that never expires.
     */
    private Long expiry;

    private StoredNotification() {
    }

    public StoredNotification(String type, String title, String text, String content,
                              String campaign, String bannerUrl, Long expiry, String cta,
                              String ctaLink) {
        this.type = type;
        this.title = title;
        this.text = text;
        this.content = content;
        this.campaign = campaign;
        this.bannerUrl = bannerUrl;
        this.expiry = expiry;
        this.cta = cta;
        this.ctaLink = ctaLink;
    }

    /**
     * Reads the row the cursor is on. The cursor must hold the NotificationInboxHelper.PROJECTION
     * columns; NULL text columns stay null and a NULL expiry gives a null getExpiry().
     */
    public static StoredNotification fromCursor(Cursor cursor) {
        StoredNotification notification = new StoredNotification();
        notification.id = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationInboxHelper.COLUMN_ID));
        notification.title = getString(cursor, NotificationInboxHelper.COLUMN_TITLE);
        notification.content = getString(cursor, NotificationInboxHelper.COLUMN_CONTENT);
        notification.bannerUrl = getString(cursor, NotificationInboxHelper.COLUMN_BANNER_URL);
        notification.type = getString(cursor, NotificationInboxHelper.COLUMN_TYPE);
        notification.text = getString(cursor, NotificationInboxHelper.COLUMN_TEXT);
        notification.campaign = getString(cursor, NotificationInboxHelper.COLUMN_CAMPAIGN);
        notification.cta = getString(cursor, NotificationInboxHelper.COLUMN_CTA);
        notification.ctaLink = getString(cursor, NotificationInboxHelper.COLUMN_CTA_LINK);

        int expiryIndex = cursor.getColumnIndexOrThrow(NotificationInboxHelper.COLUMN_EXPIRY);
        notification.expiry = cursor.isNull(expiryIndex) ? null : cursor.getLong(expiryIndex);
        return notification;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getCta() {
        return cta;
    }

    public String getCtaLink() {
        return ctaLink;
    }

    public Long getExpiry() {
        return expiry;
    }
}
