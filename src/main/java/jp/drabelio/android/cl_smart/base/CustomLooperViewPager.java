/*
 * ViewPager that can advance one page every five seconds on the main thread, with a fixed
 * page-change animation time. At construction, initScroller swaps in LoopViewPagerScroller.
 * startAutoScroll and stopAutoScroll create and drop the Handler whose posted runnable drives the
 * paging. Auto-scroll starts only if setIsLoop(true) was called first.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CustomLooperViewPager extends ViewPager{

    private Handler handler;
    private final int autoPlayInterval = 5000; // milliseconds
    private int scrollDuration = DEFAULT_SCROLL_DURATION;
    private static final int DEFAULT_SCROLL_DURATION = 800;
    private boolean isLoop = false;

    public CustomLooperViewPager(@NonNull Context context) {
        super(context);
        initScroller();
    }

    public CustomLooperViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Replaces ViewPager's private field "mScroller" with a scroller that forces scrollDuration. If
     * the lookup or set fails, the exception is swallowed and the stock scroller keeps its own
     * durations.
     */
    private void initScroller() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            LoopViewPagerScroller scroller = new LoopViewPagerScroller(getContext());
            mScroller.set(this, scroller);
        } catch (Exception e) {
        }
    }

    /**
     * The runnable moves forward one page and re-posts itself only while handler is non-null, so
     * stopAutoScroll ends the chain. It never wraps the index back itself; what happens past the
     * last page is left to ViewPager and the adapter.
     */
    private Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                setCurrentItem(getCurrentItem() + 1);
                if (handler != null) {
                    handler.postDelayed(this, autoPlayInterval);
                }
            }
        };
    }

    /**
     * Does nothing while a handler already exists, so repeated calls don't start parallel chains.
     * The first page change comes 5000 ms after the call.
     */
    public void startAutoScroll() {
        if (handler == null && isLoop) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(getRunnable(), autoPlayInterval);
        }
    }

    /**
     * Removes every pending callback and nulls handler, so a later startAutoScroll can start a
     * fresh chain.
     */
    public void stopAutoScroll() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * As an inner class, it reads the pager's current scrollDuration each time a scroll starts, so
     * setScrollDuration affects the next page change. The duration ViewPager asks for is ignored.
     */
    public class LoopViewPagerScroller extends Scroller {

        public LoopViewPagerScroller(Context context) {
            super(context);
        }

        public LoopViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public LoopViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel) {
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

    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }
}
