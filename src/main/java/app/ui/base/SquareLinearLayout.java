/*
 * LinearLayout that measures itself as a square, passing one EXACTLY size for both dimensions to
 * LinearLayout's own measuring.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 正方の領域でレイアウトされるようにリサイズする [LinearLayout]。
 */
public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 正方形のレイアウトになるようにサイズを変更する。
     *
     * @param widthMeasureSpec 横幅のサイズ。
     * @param heightMeasureSpec 高さのサイズ。
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        // An exact positive width wins, then an exact positive height, and otherwise the smaller
        // of the two sizes. Width EXACTLY 300 with height AT_MOST 500 gives 300×300, and AT_MOST
        // 400 by AT_MOST 250 gives 250×250.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            size = widthSize;
        }
        else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            size = heightSize;
        }
        else {
            // An UNSPECIFIED dimension may carry size 0 here, which yields a 0×0 square.
            size = (widthSize < heightSize) ? widthSize : heightSize;
        }

        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
