/*
 * Behaves like StaggeredGridLayoutManager except that it reports no support for predictive item
 * animations, so RecyclerView skips predictive animation.
 */
package in.sydavel.android.util.npalayoutmanager;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * A StaggeredGridLayoutManager that opts out of RecyclerView's predictive item animations.
 */
public class NpaStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * Four-argument form used when the manager is inflated from XML attributes.
     */
    public NpaStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NpaStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
