/*
 * A ViewPager subclass whose two constructors pass straight to the parent and whose onMeasure
 * delegates unchanged to ViewPager.onMeasure, so it measures and sizes itself exactly as a plain
 * ViewPager does.
 */
package in.sydavel.android.ui.home.new_flixjini;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class EnhancedWrapContentViewPager extends ViewPager {

    private static int height;

    public EnhancedWrapContentViewPager(Context context) {
        super(context);
    }

    public EnhancedWrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
