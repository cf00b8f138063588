/*
 * AdAnalyticsListener reports these lower-cased: "small" or "large".
 */
package in.sydavel.android.ads;

public enum AdSize {
    SMALL, LARGE
}
