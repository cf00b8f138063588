/*
 * Tells whether a deal came from the API or a notification.
 */
package in.sydavel.android.data.model;

public enum DealsOffersTypeEnum {
    API,
    Notification
}
