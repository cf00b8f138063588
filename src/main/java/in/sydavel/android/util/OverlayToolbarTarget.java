/*
 * Points a ShowcaseView highlight at the given toolbar view, building a new ViewTarget on each
 * getPoint call so the point follows the view's current position.
 */
package in.sydavel.android.util;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class OverlayToolbarTarget implements Target {
        private final View toolbarView;
    public OverlayToolbarTarget(View v) {
        this.toolbarView = v;
    }

    @Override
    public Point getPoint() {
        return new ViewTarget(toolbarView).getPoint();
    }
}
