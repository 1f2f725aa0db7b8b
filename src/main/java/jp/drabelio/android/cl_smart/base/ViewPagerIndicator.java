/*
 * Shows page dots as a horizontal row of RadioButtons, one per page, which the user cannot select.
 * setCount rebuilds the dots and then calls setCurrentPosition, which clamps the index and checks
 * one button; the RadioGroup unchecks the rest.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class ViewPagerIndicator extends RadioGroup {
    /**
     * Number of dots built by the last setCount; setCurrentPosition clamps against it.
     */
    private int count;

    public ViewPagerIndicator(Context context) {
        super(context);

        initView();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // 每次添加RadioButton水平排列;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // 顶部、水平居中
    }

    //ドットの数が変わるとき
    public void setCount(int count) {
        this.count = count;
        //新しいドット数をセット
        removeAllViews();
        //古いドットを消す
        for (int i = 0; i < count; i++) {
            //ドットの数分繰り返し
            RadioButton radioButton = new RadioButton(getContext());
            //新しいRadioButtonを１つ作る
            radioButton.setFocusable(false);
            //RadioButtonだけど選択させない
            radioButton.setClickable(false);
            //クリック無効
            ViewGroup.MarginLayoutParams layoutParams = null;
            // A freshly built RadioButton usually has no layout params yet, so the WRAP_CONTENT
            // branch is normally taken.
            if (radioButton.getLayoutParams() != null)
                layoutParams = (ViewGroup.MarginLayoutParams) radioButton.getLayoutParams();
            //すでにサイズが設定されていたら、そのサイズを読み込み
            else
                layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //新しいサイズを作る
            layoutParams.setMargins(5, 0, 5, layoutParams.bottomMargin);
            //ボタン同士のマージンを設定
            radioButton.setLayoutParams(layoutParams);
            //ボタン同士のマージンを適応
            radioButton.setPadding(5, 0, 5, 0);
            //ボタンの四隅のパディングを設定
            radioButton.setButtonDrawable(R.drawable.indicator_style);
            //ボタンの画像を設定
            radioButton.setGravity(Gravity.TOP);
            //ボタンが上をから並ぶように
            addView(radioButton);
            //ボタンを追加
        }
        // A negative position is raised to 0 when dots exist, so the first dot is checked; with
        // zero dots nothing is checked.
        setCurrentPosition(-1);
        //ボタンがあれば最初のボタンを選択状態にする
    }

    public void setCurrentPosition(int position) {
        // An index past the end selects the last dot; e.g. count 3 and position 5 give 2.
        if (position >= count)
            position = count - 1;
        if (position < 0)
            if (count > 0)
                position = 0;
            else
                position = -1;

        // Only reached with a real child; with count 0 the position is -1 and no cast or lookup
        // happens.
        if (position >= 0 && position < count) {
            ((RadioButton) this.getChildAt(position)).setChecked(true);
        }

    }
}
