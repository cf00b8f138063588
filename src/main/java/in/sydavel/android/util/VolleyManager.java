package in.sydavel.android.util;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Keeps two request queues with separate disk caches: "net-sydavel" with 5 MiB (5,242,880 bytes) and
 * "net-others" with 2 MiB. The image loader runs on the generic queue.
 */
public class VolleyManager {

    private static final String LOG_TAG = "VolleyManager";
    private static final boolean DEBUG = false;

    private static VolleyManager instance;
    /**
     * Only the application context is stored, so this static reference does not hold on to the
     * caller's Activity.
     */
    private static Context context;
    private RequestQueue sydavelRequestQueue;
    private RequestQueue genericRequestQueue;
    private ImageLoader genericImageLoader;

    private VolleyManager(Context ctx) {
        context = ctx.getApplicationContext();
        // The context must be set first because both queue getters read its cache directory. The
        // generic queue must exist before the ImageLoader is built on it.
        sydavelRequestQueue = getSydavelRequestQueue();
        genericRequestQueue = getGenericRequestQueue();
        VolleyLog.setTag("Net-sydaVel");
        genericImageLoader = new ImageLoader(genericRequestQueue, new BitmapLruCache());
    }

    /**
     * Returns a singleton instance of VolleyManager.
     *
     * @param ctx Context
     * @return VolleyManager singleton instance
     */
    public static synchronized VolleyManager getInstance(Context ctx) {
        // Synchronized so that concurrent first calls build only one instance. Later callers'
        // contexts are ignored.
        if (instance == null) {
            instance = new VolleyManager(ctx);
        }
        return instance;
    }

    /**
     * @return sydaVel Volley Request Network Queue
     */
    private RequestQueue getSydavelRequestQueue() {
        if (sydavelRequestQueue == null) {
            HttpStack httpStack;
            httpStack = new HurlStack();

            Network network = new BasicNetwork(httpStack);
            Cache cache = new DiskBasedCache(new File(context.getCacheDir(), "net-sydavel"), 5 * 1024 * 1024);
            sydavelRequestQueue = new RequestQueue(cache, network);
            // start() launches the cache and network dispatcher threads. The queue is never
            // stopped, so it lives as long as the process.
            sydavelRequestQueue.start();
        }
        return sydavelRequestQueue;
    }

    /**
     * @return Generic Volley Request Network Queue
     */
    private RequestQueue getGenericRequestQueue() {
        if (genericRequestQueue == null) {
            HttpStack httpStack;
            httpStack = new HurlStack();

            Network network = new BasicNetwork(httpStack);
            Cache cache = new DiskBasedCache(new File(context.getCacheDir(), "net-others"), 2 * 1024 * 1024);
            genericRequestQueue = new RequestQueue(cache, network);
            genericRequestQueue.start();
        }
        return genericRequestQueue;
    }

    public ImageLoader getGenericImageLoader() {
        return genericImageLoader;
    }

    /**
     * Add a request to the sydaVel Queue
     *
     * @param req Request object
     * @param <T> Generics Response
     */
    public <T> void addToSydavelRequestQueue(Request<T> req) {
        // Goes through the lazy getter, which always returns the same queue once it is built.
        getSydavelRequestQueue().add(req);
    }

    /**
     * Add a request to the Generic Queue
     *
     * @param req Request object
     * @param <T> Generics Response
     */
    public <T> void addToGenericRequestQueue(Request<T> req) {
        getGenericRequestQueue().add(req);
    }

    public void debugSydavelCache(String cacheKey) {
        Cache.Entry entry = getSydavelRequestQueue().getCache().get(cacheKey);
        if (entry != null) {
            // nothing is done with the entry in release builds
        }
    }
}
