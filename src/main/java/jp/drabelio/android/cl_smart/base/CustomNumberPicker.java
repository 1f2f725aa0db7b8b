/*
 * NumberPicker that gives each EditText child the app's stored picker text size when that child is
 * added.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import jp.drabelio.android.cl_smart.CLApplication;

public class CustomNumberPicker extends NumberPicker {

    /**
     * Only the (Context, AttributeSet) constructor exists, the form used when inflating from
     * layout XML.
     */
    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stored picker text size is read in sp by setTextSize(float). A zero or negative
     * size leaves the default size.
     */
    private void applyTextSize(View v) {
        if (v instanceof EditText) {
            float textSize = CLApplication.instance.getPickerTextSize();
            if (textSize > 0f) {
                ((EditText) v).setTextSize(textSize);
            }
        }
    }

    /**
     * Both overloads read the size once per child as it is attached, so changing the stored size
     * later does not resize an existing picker.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyTextSize(child);
    }
}
