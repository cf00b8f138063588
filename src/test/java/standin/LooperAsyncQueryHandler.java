package standin;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * The host's AsyncQueryHandler runs Android's own code: the query on a worker thread, the answer
 * on the handler's looper. Robolectric's default shadow answers on the thread that started the
 * query, and the search screen starts its query from a Volley worker, so its list would be set
 * off the main thread while the main thread lays it out. Registered in robolectric.properties.
 */
@Implements(AsyncQueryHandler.class)
public class LooperAsyncQueryHandler {
}
