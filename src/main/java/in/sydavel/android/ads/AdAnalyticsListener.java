/*
 * Sends ad-click analytics that carry the context the listener was built with: service, circle,
 * tab and provider category.
 */
package in.sydavel.android.ads;

import android.content.Context;
import android.os.Bundle;

import in.sydavel.android.MyApplication;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;

public class AdAnalyticsListener {

    private Context context;
    private ServiceEnum service;
    private CircleEnum circle;
    private String tab;
    private String analyticsCategory;

    public AdAnalyticsListener(Context context, ServiceEnum service, CircleEnum circle, String tab, String analyticsCategory) {
        this.context = context;
        this.service = service;
        this.circle = circle;
        this.tab = tab;
        this.analyticsCategory = analyticsCategory;
    }

    public void onAdImpression(int position, AdSize adSize) {
    }

    public void onAdClicked(int position, AdSize adSize) {
        Bundle bundle = new Bundle();
        // service and circle must be non-null, since name() is called on them.
        bundle.putString("service", service.name());
        bundle.putString("circle", circle.name());
        bundle.putString("tab", tab);
        bundle.putInt("position", position);
        // Lower-cases the enum name, e.g. LARGE becomes "large".
        bundle.putString("size", adSize.name().toLowerCase());
        bundle.putString("provider", analyticsCategory);

        // The application context must be MyApplication, or this cast throws ClassCastException.
        MyApplication application = ((MyApplication) context.getApplicationContext());
        application.trackEvent("x_ad_click", bundle);
    }

}
