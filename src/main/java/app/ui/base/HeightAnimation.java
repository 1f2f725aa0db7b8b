/*
 * Animates a view's layout height from startHeight to startHeight + heightDelta, following the
 * interpolator, by writing the LayoutParams height on each frame and requesting layout.
 */
package app.ui.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 高さ変更用アニメーションクラス
 */
public class HeightAnimation extends Animation {
    public View view;
    public final int heightDelta;
    public int startHeight;

    public HeightAnimation(View v, int heightDelta, int startHeight) {
        view = v;
        this.heightDelta = heightDelta;
        this.startHeight = startHeight;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, with startHeight 200 and heightDelta -200, interpolatedTime 0.25 gives 150
        // and the end gives 0; the int cast truncates.
        int newHeight = (int) (startHeight + heightDelta * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }
}
