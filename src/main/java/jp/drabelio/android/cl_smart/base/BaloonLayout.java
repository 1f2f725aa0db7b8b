/*
 * A LinearLayout shown as a balloon. It fades in, can hide itself after goneAfter milliseconds,
 * and fades out before it goes GONE. visibilityState mirrors the visibility the class last set, so
 * showBaloon and hideBaloon act only on a real change. Auto-hide posts this view as the Runnable
 * on a main-looper Handler; setVisibility cancels that post and sets it again only for VISIBLE.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import jp.drabelio.android.cl_smart.CLApplication;

public class BaloonLayout extends LinearLayout implements Runnable {
    private static final long defaultGoneAfter = 5000L;
    private static final long fadeOutDuration = 500L;
    private static final long fadeInDuration = 500L;
    /**
     * Auto-hide delay in milliseconds. A value of 0 or less turns auto-hide off in both showBaloon
     * and setVisibility.
     */
    private long goneAfter;
    private int visibilityState = GONE;
    private Handler hideHandler;

    public BaloonLayout(Context context) {
        super(context);
        this.initDefaults();
    }

    public BaloonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDefaults();
    }

    public BaloonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initDefaults();
    }

    public static void hideAfterFade(BaloonLayout layout) {
        layout.hideImmediately();
    }

    /**
     * Starts hidden through super.setVisibility, which bypasses the override so no hide timer is
     * posted. If reading the application's resources throws, the exception is swallowed and the
     * view keeps its inflated visibility.
     */
    private void initDefaults() {
        this.goneAfter = defaultGoneAfter;

        try {
            CLApplication.instance.getResources();
            super.setVisibility(GONE);
        } catch (Exception ex) {
        }

    }

    public long getGoneAfter() {
        return this.goneAfter;
    }

    public void setGoneAfter(long milliseconds) {
        this.goneAfter = milliseconds;
    }

    private void hideImmediately() {
        this.visibilityState = GONE;
        this.setVisibility(GONE);
    }

    public void showBaloon() {
        if (this.visibilityState != VISIBLE) {
            this.visibilityState = VISIBLE;
            // Calling super skips the override, which would cancel and post the timer itself; the
            // timer is posted just below instead.
            super.setVisibility(VISIBLE);
            this.setAlpha(1F);

            AlphaAnimation anim = new AlphaAnimation(0.1F, 1F);
            anim.setDuration(fadeInDuration);
            this.startAnimation(anim);
            // With the default of 5000 ms, run() calls hideBaloon five seconds after the fade-in
            // starts.
            if (this.goneAfter > 0L) {
                this.hideHandler = new Handler(Looper.getMainLooper());
                this.hideHandler.postDelayed(this, this.goneAfter);
            }
        }
    }

    public void hideBaloon() {
        if (this.visibilityState == VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(1F, 0F);
            // fillAfter keeps the view at alpha 0 until onAnimationEnd sets it GONE.
            // visibilityState stays VISIBLE during the 500 ms fade.
            anim.setFillAfter(true);
            anim.setDuration(fadeOutDuration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ends in setVisibility(GONE), which also removes any auto-hide that is still
                    // posted.
                    BaloonLayout.hideAfterFade(BaloonLayout.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.startAnimation(anim);
        }
    }

    @Override
    public void run() {
        this.hideBaloon();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        this.visibilityState = visibility;
        if (this.hideHandler != null) {
            this.hideHandler.removeCallbacks(this);
        }

        this.hideHandler = null;
        if (visibility == VISIBLE && this.goneAfter > 0L) {
            this.hideHandler = new Handler(Looper.getMainLooper());
            this.hideHandler.postDelayed(this, this.goneAfter);
        }
    }
}
