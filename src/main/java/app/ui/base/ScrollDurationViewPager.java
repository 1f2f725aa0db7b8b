/*
 * ViewPager that uses reflection to replace its private "mScroller" field with a DurationScroller.
 * That scroller runs every startScroll for scrollDuration, 800 ms by default, instead of the
 * duration ViewPager computes.
 */
package app.ui.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * アニメーションスピードの調整が可能なView
 */
public class ScrollDurationViewPager extends ViewPager {

    private static final int DEFAULT_SCROLL_DURATION = 800;
    private int scrollDuration = DEFAULT_SCROLL_DURATION;

    /*** コンストラクターここから ***/

    public ScrollDurationViewPager(Context context) {
        super(context);
        // Both constructors install the scroller right after super, replacing the one ViewPager
        // created. Any reflection failure is swallowed and leaves the stock scroller, with its own
        // durations, in place.
        installScroller();
    }

    public ScrollDurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager に 任意の [Scroller]を設定します。
     */
    private void installScroller() {
        try {
            final String scrollerFiledName = "mScroller";

            Field field = ViewPager.class.getDeclaredField(scrollerFiledName);
            field.setAccessible(true);
            Scroller scroller = new DurationScroller(getContext());
            field.set(this, scroller);
        } catch (Exception e) {
        }
    }

    /**
     * アニメーションの間隔を変更可能なクラス
     */
    public class DurationScroller extends Scroller {

        public DurationScroller(Context context) {
            super(context);
        }

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public DurationScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration argument is ignored. scrollDuration is read on each call, so
            // setScrollDuration applies from the next page change.
            super.startScroll(startX, startY, dx, dy, ScrollDurationViewPager.this.scrollDuration);
        }

    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    public void setScrollDuration(int milliseconds) {
        this.scrollDuration = milliseconds;
    }

}
