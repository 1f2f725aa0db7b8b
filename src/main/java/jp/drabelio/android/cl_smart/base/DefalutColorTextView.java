/*
 * Auto-fitting text view whose text colour is set at construction to colour 10 of a ThemeColors
 * built from the color_type integer resource.
 */
package jp.drabelio.android.cl_smart.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import app.core.ThemeColors;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

import me.grantland.widget.AutofitTextView;

@SuppressLint("ClickableViewAccessibility")
public class DefalutColorTextView extends AutofitTextView {

    public DefalutColorTextView(Context context) {
        super(context);

        initTextColor();
    }

    public DefalutColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTextColor();
    }

    public DefalutColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTextColor();
    }

    /**
     * Each constructor calls this after super, so it overrides any textColor given in XML
     * attributes, while a later setTextColor call still wins. A new ThemeColors is built on each
     * call rather than reusing the application's colour config.
     */
    private void initTextColor()
    {
        int colorType = getResources().getInteger(R.integer.color_type);

        ThemeColors themeColors = new ThemeColors(colorType);

        setTextColor(themeColors.getColor10());
    }
}
