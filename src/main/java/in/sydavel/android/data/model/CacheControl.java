/*
 * Tracks how fresh the cached entry for one circle and service pair is, with the record stored
 * through the in-process TariffProvider. getInstance loads the record, or returns a new unsaved
 * one keyed "CIRCLE|SERVICE" by constant names. updateAndPrune writes the record back and then
 * prunes the provider's database, both through one client that it releases at the end.
 */
package in.sydavel.android.data.model;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;

import in.sydavel.android.data.provider.TariffProvider;

public class CacheControl {

    public String id;
    public String uri;
    public String lastModified;
    public long lastRefreshed;
    public int maxAge;

    public boolean isNew() {
        return lastModified == null;
    }

    public boolean isStale() {
        // maxAge is in seconds and lastRefreshed is in milliseconds: lastRefreshed 1,000,000 with
        // maxAge 60 is stale from 1,060,000 onward, and a record with no lastModified is always
        // stale.
        return lastModified == null || lastRefreshed + (maxAge * 1000) <= System.currentTimeMillis();
    }

    public static CacheControl getInstance(Context context, CircleEnum circle, ServiceEnum service) {
        String uri = circle.name() + "|" + service.name();
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient("in.sydavel.android.provider.TariffProvider");
        // The cast needs the provider to run in this process, because getLocalContentProvider
        // returns it only in that case.
        TariffProvider provider = (TariffProvider) client.getLocalContentProvider();
        CacheControl result = provider.getCacheControl(uri);
        client.release();

        if (result == null) {
            result = new CacheControl();
            result.uri = uri;
        }
        return result;
    }

    public void updateAndPrune(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient("in.sydavel.android.provider.TariffProvider");
        TariffProvider provider = (TariffProvider) client.getLocalContentProvider();
        provider.createOrUpdateCacheControl(this);
        provider.pruneDb();
        client.release();
    }
}
