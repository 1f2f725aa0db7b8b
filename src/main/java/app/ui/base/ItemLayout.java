package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 始めの方と終わりの方にアイテムがセンタリングされるようにするためのレイアウトコンテナです。
 */
public class ItemLayout extends LinearLayout {

    /** 始めの方にアラインメントされる指定。 */
    public static int ALIGN_START = 1;

    /** 終わりの方にアラインメントされる指定。 */
    public static int ALIGN_END = 2;

    /** アラインメントされていない状態の指定。 */
    public static int ALIGN_NONE = 0;

    /** レイアウト位置指定値。 */
    private int itemPosition;

    /** センタリングされる文字列の背景となるパーツのレイアウト。 */
    private ItemLayout centerTitleLayout;

    public ItemLayout(Context context) {
        super(context);
    }

    public ItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * センタリング補正用の呼び出し先。現状は何もしない。
     *
     * @param centerTitle レイアウトされた [ItemLayout]。
     * @param l レイアウト上の左辺座標。
     * @param t レイアウト上の上辺座標。
     * @param r レイアウト上の右辺座標。
     * @param b レイアウト上の下辺座標。
     */
    private void layoutCenterTitle(ItemLayout centerTitle, int l, int t, int r, int b) {
    }

    /**
     * アイテムのレイアウトを行う。
     * センタリングされているテキストコンテナ [centerTitleLayout] が設定されている場合に
     * センタリングの補正処理を呼び出す。
     *
     * @param changed レイアウト設定/変更されたかどうかを知らせるフラグ。
     * @param l レイアウト上の左辺座標。
     * @param t レイアウト上の上辺座標。
     * @param r レイアウト上の右辺座標。
     * @param b レイアウト上の下辺座標。
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The correction only runs on a layout pass that changed bounds, and only when a center
        // layout is set. Note that it is called on the center layout, passing this layout as the
        // argument.
        if (centerTitleLayout != null && changed) {
            centerTitleLayout.layoutCenterTitle(this, l, t, r, b);
        }
    }

    /**
     * センタリングされる文字パートのレイアウトをセットする。
     *
     * @param layout センタリングされる文字列パートのレイアウトコンテナとなる [LinearLayout]。
     */
    public void setCenterTitleBarItemsLayout(ItemLayout layout) {
        // A null value turns off the centering call.
        centerTitleLayout = layout;
    }

    /**
     * センタリングされるテキストのレイアウト位置情報を返す。
     *
     * @return レイアウト位置情報。
     */
    public int getItemPosition() {
        return itemPosition;
    }

    /**
     * センタリングされるテキストのレイアウト位置情報をセットする。
     *
     * @param position レイアウト位置情報。
     */
    public void setItemPosition(int position) {
        // The value is not checked against the ALIGN constants. Those constants are public and
        // non-final, so their values can also be changed at runtime.
        this.itemPosition = position;
    }
}
