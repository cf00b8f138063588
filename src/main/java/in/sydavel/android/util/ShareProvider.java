/*
 * Launches a custom share chooser whose per-app extras come from a JSON config held in Firebase
 * Remote Config. startActivity passes the chooser two things built from that config: a list of
 * package names and a bundle of replacement extras. Both come from walking the same config array
 * and keeping only entries that carry the subclass's config attribute. The subclass supplies that
 * attribute, the share type, and the text, URL, title, view and file-name hooks. When an entry
 * asks for an image, the subclass's view is rendered to a PNG in the cache and exposed through a
 * FileProvider URI, which this instance keeps for later calls.
 */
package in.sydavel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.ui.CustomChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareProvider {

    private static final String LOG_TAG = "ShareProvider";
    private static final Boolean DEBUG = false;

    private Context mContext;
    /**
     * Content URI of the rendered share image. It stays null until a render succeeds, so a failed
     * render is tried again on the next request.
     */
    private Uri mShareImageUri;

    private static final String ATTR_SHARE_CONFIG = "share_config";
    public static final String ATTR_PACKAGE = "package";
    public static final String ATTR_TEXT = "text";
    public static final String ATTR_URL = "url";
    public static final String ATTR_IMAGE = "image";
    public static final String ATTR_TITLE = "title";
    /**
     * FileProvider.getUriForFile needs a provider registered under this authority whose paths
     * cover the cache "share" directory.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "sydavel";
    public static final String IMAGE_FILE_EXTENSION = ".png";

    public ShareProvider(Context context) {
        this.mContext = context;
    }

    /**
     * The result comes back to the activity's onActivityResult with request code 100. Either extra
     * can be null when the remote config does not parse.
     */
    public void startActivity(Activity activity) {
        Intent intent = new Intent(mContext, CustomChooserActivity.class);
        intent.putStringArrayListExtra("in.sydavel.extras.shareConfigList", getConfiguredShareApps());
        intent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, getReplacements());
        intent.putExtra("in.sydavel.extras.shareType", getShareType());
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Collects the package of each config entry that has the subclass's attribute, in config
     * order. Any JSONException, including one from an entry that lacks "package", drops the whole
     * list and returns null.
     */
    private ArrayList<String> getConfiguredShareApps() {
        ArrayList<String> shareApps;
        try {
            JSONArray shareConfigs = getShareConfigs();
            shareApps = new ArrayList<>();
            for (int i = 0; i < shareConfigs.length(); i++) {
                JSONObject currShareConfig = shareConfigs.getJSONObject(i);
                if (currShareConfig.has(getConfigAttr())) {
                    shareApps.add(currShareConfig.getString(ATTR_PACKAGE));
                }
            }
        } catch (JSONException e) {
            shareApps = null;
        }
        return shareApps;
    }

    /**
     * Builds one inner bundle per matching entry, keyed by that entry's package name. The config
     * is parsed again here, separately from getConfiguredShareApps.
     */
    private Bundle getReplacements() {
        Bundle replacements;
        try {
            replacements = new Bundle();
            JSONArray shareConfigs = getShareConfigs();
            for (int i = 0; i < shareConfigs.length(); i++) {
                JSONObject currShareConfig = shareConfigs.getJSONObject(i);
                if (currShareConfig.has(getConfigAttr())) {
                    JSONObject endShareConfigAttr = currShareConfig.getJSONObject(getConfigAttr());
                    Bundle currReplacements = new Bundle();
                    // Text and URL are joined with a newline only when the text part is non-empty.
                    // For example, text "Hi" with URL "x" gives "Hi\nx", and the URL alone gives
                    // "x".
                    StringBuilder text = new StringBuilder();
                    if (endShareConfigAttr.has(ATTR_TEXT)) {
                        String txt = getText(endShareConfigAttr.getString(ATTR_TEXT));
                        if (txt != null) {
                            text.append(txt);
                        }
                    }
                    if (endShareConfigAttr.has(ATTR_URL)) {
                        String url = getUrl(endShareConfigAttr.getString(ATTR_URL));
                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append(url);
                    }
                    // When the joined result is empty, no EXTRA_TEXT key is put at all.
                    if (text.length() > 0) {
                        currReplacements.putString(Intent.EXTRA_TEXT, text.toString());
                    }
                    if (endShareConfigAttr.has(ATTR_TITLE)) {
                        String title = getTitle(endShareConfigAttr.getString(ATTR_TITLE));
                        currReplacements.putString(Intent.EXTRA_SUBJECT, title);
                    }
                    // The image is attached only when the subclass returns a view. The URI put
                    // here can still be null if rendering or writing failed.
                    if (endShareConfigAttr.has(ATTR_IMAGE)) {
                        View shareImageView = getView();
                        if (shareImageView != null) {
                            Uri shareImageUri = getShareImageUri(shareImageView);
                            currReplacements.putParcelable(Intent.EXTRA_STREAM, shareImageUri);
                        }
                    }
                    // A later entry with the same package overwrites the bundle of an earlier one.
                    replacements.putBundle(currShareConfig.getString(ATTR_PACKAGE), currReplacements);
                }
            }
        } catch (JSONException e) {
            replacements = null;
        }
        return replacements;
    }

    /**
     * Renders and writes the image only on the first successful call. After that the cached URI is
     * returned, even if a different view is passed.
     */
    private Uri getShareImageUri(View shareImageView) {
        if (mShareImageUri == null) {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            // The width is forced to the display's shorter side, for example 1080 on a 1080x1920
            // screen, while the height is left unspecified so the view takes its natural height.
            // Layout must follow measure before draw so the bitmap matches the measured size.
            int size = Math.min(point.x, point.y);
            shareImageView.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            shareImageView.layout(0, 0, shareImageView.getMeasuredWidth(), shareImageView.getMeasuredHeight());
            Bitmap shareImageBmp = Bitmap.createBitmap(shareImageView.getMeasuredWidth(), shareImageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shareImageBmp);
            shareImageView.draw(canvas);
            try {
                // The share directory is emptied before each write, so only the newest image
                // written by this code remains there.
                File shareDir = new File(mContext.getCacheDir(), "share");
                if (!shareDir.exists()) {
                    if (DEBUG) Log.d(LOG_TAG, "Creating shareDir");
                    shareDir.mkdir();
                } else {
                    File[] cachedShares = shareDir.listFiles();
                    if (cachedShares != null) {
                        if (DEBUG) Log.d(LOG_TAG, "Removing files in shareDir: " + cachedShares.length);
                        for (File cachedShare : cachedShares) {
                            cachedShare.delete();
                        }
                    }
                }
                File shareImage = new File(shareDir, getShareFilenameWithoutExtension() + IMAGE_FILE_EXTENSION);
                if (DEBUG) Log.d(LOG_TAG, "shareImage path: " + shareImage.getAbsolutePath());
                FileOutputStream shareImageOut = new FileOutputStream(shareImage.getPath());
                try {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    shareImageBmp.compress(Bitmap.CompressFormat.PNG, 100, shareImageOut);
                } finally {
                    shareImageOut.close();
                }
                if (DEBUG) Log.d(LOG_TAG, "Share image size: " + shareImage.length());
                mShareImageUri = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, shareImage);
            } catch (Exception e) {
                mShareImageUri = null;
            }
        }
        return mShareImageUri;
    }

    /**
     * The remote string "share_config" must hold a JSON object whose "share_config" member is an
     * array. A malformed value throws JSONException, which both callers turn into a null result.
     */
    private JSONArray getShareConfigs() throws JSONException {
        return new JSONObject(FirebaseRemoteConfig.getInstance().getString(ATTR_SHARE_CONFIG)).getJSONArray(ATTR_SHARE_CONFIG);
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract String getShareType();

    protected abstract String getConfigAttr();

    protected abstract String getText(String attr);

    protected abstract String getUrl(String attr);

    protected abstract String getTitle(String attr);

    protected abstract View getView();

    protected abstract String getShareFilenameWithoutExtension();

}
