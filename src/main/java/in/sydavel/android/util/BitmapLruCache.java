package in.sydavel.android.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for Volley's ImageLoader. It is sized in kilobytes to an eighth of the
 * heap this process may use, and each entry is weighed by its bitmap's byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static final String LOG_TAG = BitmapLruCache.class.getSimpleName();
    private static final boolean DEBUG = false;

    public BitmapLruCache() {
        this(getDefaultLruCacheSize());
    }

    /**
     * @param sizeInKiloBytes the most kilobytes of bitmaps kept before the least recently used go
     */
    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * One eighth of the maximum heap, in kilobytes; at least 1 so the cache is valid.
     */
    public static int getDefaultLruCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return Math.max(1, maxMemory / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Rounded up, so even a tiny bitmap weighs 1 KB.
        return (value.getByteCount() + 1023) / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
