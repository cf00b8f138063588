/*
 * Loops a view between the R.anim.grow and R.anim.shrink animations. startAnimating loads both,
 * shows the view and starts growing, and each animation's end listener starts the other.
 * clearAnimation sets a flag that both listeners check, which breaks the loop, and then hides the
 * view. Reattaching the view to a window resumes the loop from the grow animation.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import in.sydavel.android.R;

/**
 * A view that keeps growing and shrinking until its animation is cleared.
 */
public class GrowShrinkView extends View {
    private Context context;
    private Animation animGrow;
    private Animation animShrink;
    /**
     * Checked by both end listeners; clearAnimation sets it and startAnimating resets it.
     */
    private boolean isAnimationCleared;
    /**
     * Never reset, so after a clear only the visibility check in onAttachedToWindow keeps the loop
     * from restarting.
     */
    private boolean hasAnimationStarted;

    public GrowShrinkView(Context context) {
        super(context);
        this.context = context;
    }

    public GrowShrinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GrowShrinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Also requires VISIBLE, which the GONE set by clearAnimation rules out.
        if (hasAnimationStarted && (getVisibility() == VISIBLE) && (animGrow != null)) {
            startAnimation(animGrow);
        }
    }

    public void startAnimating() {
        animGrow = AnimationUtils.loadAnimation(context, R.anim.grow);
        animShrink = AnimationUtils.loadAnimation(context, R.anim.shrink);
        setVisibility(View.VISIBLE);
        isAnimationCleared = false;
        startAnimation(animGrow);
        hasAnimationStarted = true;

        animGrow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isAnimationCleared) {
                    startAnimation(animShrink);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animShrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isAnimationCleared) {
                    startAnimation(animGrow);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Hide and clear the animation.
     */
    @Override
    public void clearAnimation() {
        // Set before super.clearAnimation, so an end callback it triggers sees the flag and does
        // not start the other animation.
        isAnimationCleared = true;
        super.clearAnimation();
        setVisibility(View.GONE);
    }
}
