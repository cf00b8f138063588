/*
 * Drives the intro slides: the page adapter, the row of position dots and stopping the
 * auto-advance timer. The adapter builds each slide from IntroActivity's slideLayouts and fills
 * its text and image by position. A touch on any slide cancels the timer through
 * stopViewPagerScrolling. The dot count and the page count both come from slideLayouts.length, so
 * they always agree.
 */
package in.sydavel.android.ui.onboarding;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;

public class IntroViewPagerUtil {

    public static void stopViewPagerScrolling(IntroActivity activity) {
        // The flag makes repeat calls, from every touch and from callInitAPI, skip the cancel.
        if (!activity.scrollingStopped) {
            activity.timer.cancel();
            activity.scrollingStopped = true;
        }
    }

    public static void addBottomDots(IntroActivity activity, int currentPage) {
        // A new array and fresh views are made on every call; removeAllViews clears the previous
        // row first.
        activity.dots = new TextView[activity.slideLayouts.length];
        activity.dotsLayout.removeAllViews();
        for (int i = 0; i < activity.dots.length; i++) {
            activity.dots[i] = new TextView(activity);
            activity.dots[i].setText(Html.fromHtml("&#8226;"));
            activity.dots[i].setTextSize(35);
            activity.dots[i].setTextColor(activity.getResources().getColor(R.color.dot_dark_screen1));
            activity.dotsLayout.addView(activity.dots[i]);
        }
        // currentPage must be below the slide count; with three slides and page 1, dot 1 turns
        // light and dots 0 and 2 stay dark.
        if (activity.dots.length > 0) {
            activity.dots[currentPage].setTextColor(activity.getResources().getColor(R.color.dot_light_screen1));
        }
    }

    /**
     * View pager adapter
     */
    public static class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        private IntroActivity introActivity;

        public MyViewPagerAdapter(IntroActivity activity) {
            this.introActivity = activity;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) introActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is taken from slideLayouts by position and inflated without attaching, so
            // addView below adds it once.
            View view = layoutInflater.inflate(introActivity.slideLayouts[position], container, false);
            TextView introTitleTextView = (TextView) view.findViewById(R.id.introTitleTextView);
            TextView introDescTextView = (TextView) view.findViewById(R.id.introDescTextView);
            ImageView introImageView = (ImageView) view.findViewById(R.id.introImageView);
            View introParentView = view.findViewById(R.id.viewPagerChildLayout);
            introParentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopViewPagerScrolling(introActivity);
                    // Returning false lets the touch continue to the pager, so swiping still works
                    // after auto-scroll stops.
                    return false;
                }
            });
            // Positions outside 0–2 keep whatever text and image the layout defines.
            switch (position) {
                case 0:
                    introTitleTextView.setText("Find the best recharge");
                    introDescTextView.setText("Neatly organized, easy to read");
                    introImageView.setImageResource(R.drawable.intro_plan);
                    break;
                case 1:
                    introTitleTextView.setText("Automatic balance check");
                    introDescTextView.setText("Keep track of all pack balances");
                    introImageView.setImageResource(R.drawable.intro_bal);
                    break;
                case 2:
                    introTitleTextView.setText("Save and earn money");
                    introDescTextView.setText("Cashback offers and surveys");
                    introImageView.setImageResource(R.drawable.intro_offer);
                    break;
            }
            container.addView(view);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return view;
        }

        @Override
        public int getCount() {
            return introActivity.slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the view added by instantiateItem when the pager drops the page.
            container.removeView(view);
        }
    }
}
