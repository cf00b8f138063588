/*
 * Provides the app-sharing variant of ShareProvider. It names its config attribute, share filename
 * and share type, replaces the literal "default" with built-in title and text, passes URLs through
 * unchanged, and inflates its preview view only once.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import in.sydavel.android.R;

public class AppShareProvider extends ShareProvider {
    public static final String ATTR_APP_SHARE = "app_share";
    public static final String SHARE_FILENAME = "app_share";
    public static final String SHARE_TYPE_APP = "App";

    private View mView;

    public AppShareProvider(Context context) {
        super(context);
    }

    @Override
    public String getConfigAttr() {
        return ATTR_APP_SHARE;
    }

    @Override
    public String getTitle(String originalValue) {
        // Only the exact string "default" is replaced, and getText follows the same rule; any
        // other value, including an empty string, is returned unchanged, and a null argument
        // throws on equals.
        return originalValue.equals("default")
                ? "Try this app - Plandeck" : originalValue;
    }

    @Override
    public String getText(String originalValue) {
        return originalValue.equals("default")
                ? "Check out the Plandeck app" : originalValue;
    }

    @Override
    public String getUrl(String originalValue) {
        return originalValue;
    }

    @Override
    public String getShareFilenameWithoutExtension() {
        return SHARE_FILENAME;
    }

    @Override
    public View getView() {
        // The view is inflated on the first call and cached in mView, so later calls return the
        // same instance. Layout params are set here because inflating with a null parent leaves
        // the root without any.
        if (mView == null) {
            mView = LayoutInflater.from(getContext()).inflate(R.layout.app_share_layout, null);
            mView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return mView;
    }

    @Override
    public String getShareType() {
        return SHARE_TYPE_APP;
    }
}
