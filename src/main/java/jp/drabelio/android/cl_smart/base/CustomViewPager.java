/*
 * ViewPager whose page-change animations all take scrollDuration milliseconds, 800 by default. The
 * constructors install ViewPagerScroller into ViewPager's private scroller field, and that
 * scroller reads the current scrollDuration whenever a scroll starts.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
    private static final int DEFAULT_SCROLL_DURATION = 800;
    private int scrollDuration = DEFAULT_SCROLL_DURATION;

    public CustomViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Swaps in the scroller through the private field "mScroller". Any failure is swallowed and the
     * stock scroller stays, so setScrollDuration then has no effect.
     */
    private void initScroller() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(getContext());
            mScroller.set(this, scroller);
        } catch (Exception e) {
        }
    }

    /**
     * A non-static inner class, so startScroll can read the outer scrollDuration. Whatever
     * duration ViewPager passes in is replaced.
     */
    public class ViewPagerScroller extends Scroller {

        public ViewPagerScroller(Context context) {
            super(context);
        }

        public ViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public ViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    /**
     * Takes effect from the next scroll that starts.
     */
    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }
}
