/* Stand-in for Appnext's BannerSize: the banner sizes the app asks for. */
package com.appnext.banners;

public enum BannerSize {
    BANNER, MEDIUM_RECTANGLE
}
