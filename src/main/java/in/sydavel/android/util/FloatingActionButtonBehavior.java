/*
 * Moves a LinearLayout inside a CoordinatorLayout up while a Snackbar is shown, so the Snackbar
 * does not cover it.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    public FloatingActionButtonBehavior(final Context context, final AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        // The offset is the Snackbar's translation minus its height, capped at 0 so the child only
        // ever moves up. Example: a 48 px Snackbar fully shown (translation 0) gives −48, and one
        // halfway in (translation 24) gives −24.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
