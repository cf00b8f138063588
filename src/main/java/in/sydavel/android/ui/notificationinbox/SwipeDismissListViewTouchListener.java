package in.sydavel.android.ui.notificationinbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a ListView be swiped away sideways. A row follows the finger and fades; let go
 * past half its width (or flung sideways fast enough) it slides out, its height collapses, and
 * {@link DismissCallbacks#onDismiss} gets the positions of every row dismissed meanwhile, highest
 * first. A shorter swipe springs back. Set it with {@link ListView#setOnTouchListener} and its
 * {@link #makeScrollListener()} with {@link ListView#setOnScrollListener}, so that swipes are
 * ignored while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = SwipeDismissListViewTouchListener.class.getSimpleName();

    public interface DismissCallbacks {
        /**
         * @return whether the row at this adapter position may be swiped away
         */
        boolean canDismiss(int position);

        /**
         * Called once the rows have collapsed. The caller removes them from the adapter; the row
         * views are restored (height, position, alpha) right after this returns, for reuse.
         *
         * @param reverseSortedPositions adapter positions of the dismissed rows, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private boolean mPaused;

    // The row being touched
    private float mDownX;
    private float mDownY;
    private View mDownView;
    private int mDownPosition = ListView.INVALID_POSITION;
    private VelocityTracker mVelocityTracker;
    private boolean mSwiping;
    private float mSwipingSlop;

    // Rows sliding out or collapsing
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    private int mDismissAnimationRefCount = 0;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Turns swiping on or off; a swipe in progress goes on.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * @return a scroll listener that turns swiping off while the user drags the list
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                mDownView = findChildAt((int) motionEvent.getX(), (int) motionEvent.getY());
                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mDownPosition != ListView.INVALID_POSITION
                            && mCallbacks.canDismiss(mDownPosition)
                            && !isPending(mDownView)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // The list still gets the touch, for taps and scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX
                        && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX
                        && (velocityX < 0) == (deltaX < 0)) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }

                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    mPendingDismisses.add(new PendingDismiss(downPosition, downView));
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    downView.animate().setListener(null);
                                    collapse(downView);
                                }
                            });
                } else if (mSwiping) {
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // The list must forget the press, or it would treat the swipe as a tap or a
                    // long press of the row.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    float translation = deltaX - mSwipingSlop;
                    mDownView.setTranslationX(translation);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(translation) / mViewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private boolean isPending(View view) {
        for (PendingDismiss pendingDismiss : mPendingDismisses) {
            if (pendingDismiss.view == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrinks a row that has slid out to nothing. When the last pending row has collapsed, the
     * callback removes them all at once and the row views get their size back.
     */
    private void collapse(final View dismissView) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount > 0) {
                    return;
                }
                // Highest position first, so removing one row leaves the other positions valid.
                Collections.sort(mPendingDismisses, Collections.<PendingDismiss>reverseOrder());
                int[] dismissPositions = new int[mPendingDismisses.size()];
                for (int i = 0; i < mPendingDismisses.size(); i++) {
                    dismissPositions[i] = mPendingDismisses.get(i).position;
                }
                mCallbacks.onDismiss(mListView, dismissPositions);

                // The views are recycled by the list: give them back their look and size.
                for (PendingDismiss pendingDismiss : mPendingDismisses) {
                    pendingDismiss.view.setAlpha(1f);
                    pendingDismiss.view.setTranslationX(0);
                    ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                    params.height = pendingDismiss.layoutHeight;
                    pendingDismiss.view.setLayoutParams(params);
                }
                mPendingDismisses.clear();
            }
        });
        animator.start();
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;
        /**
         * The row's layout height before it collapsed (usually WRAP_CONTENT).
         */
        final int layoutHeight;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            this.layoutHeight = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            return position < other.position ? -1 : (position == other.position ? 0 : 1);
        }
    }
}
