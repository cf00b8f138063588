package in.sydavel.android.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * An AsyncQueryHandler that runs queries on a worker thread and hands each result cursor to one
 * listener on the thread that created the handler (the main thread for the screens using it). The
 * listener is held weakly so a screen that goes away is not kept alive by a pending query. The
 * listener owns the cursors it receives; a result that arrives while no listener is set is closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    private static final String LOG_TAG = NotifyingAsyncQueryHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    private WeakReference<AsyncQueryListener> mListener;

    /**
     * Receives the results of the queries started on a NotifyingAsyncQueryHandler.
     */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    /**
     * @param listener may be null; set one later with setQueryListener
     */
    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        setQueryListener(listener);
    }

    /**
     * Sets the listener that receives the results of later completions, replacing any previous
     * one.
     */
    public void setQueryListener(AsyncQueryListener listener) {
        mListener = listener != null ? new WeakReference<AsyncQueryListener>(listener) : null;
    }

    /**
     * Clears the listener, so results that complete from now on are closed instead of delivered.
     */
    public void clearQueryListener() {
        mListener = null;
    }

    /**
     * Starts a query with no cookie; the listener then gets a null cookie.
     *
     * @see AsyncQueryHandler#startQuery(int, Object, Uri, String[], String, String[], String)
     */
    public void startQuery(int token, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String orderBy) {
        startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        final AsyncQueryListener listener = mListener == null ? null : mListener.get();
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
