/*
 * Makes a ConstraintLayout act as a rounded, tinted button whose background and label colours
 * change while a finger is down. init builds a white rounded background and tints it with a theme
 * colour. The touch listener then swaps between pressed and normal colours and calls
 * TouchUpListener only when the gesture ends inside the view. Background colours come from the
 * theme config through loadNormalBackgroundColor and loadPressedBackgroundColor. A zero colour
 * field counts as unset and is loaded lazily on touch, and the colorsReady flag decides whether
 * theme tints are applied at all. The label and icon are captured from children as they are added.
 */
package jp.drabelio.android.cl_smart.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

@SuppressLint("ClickableViewAccessibility")
public class CustomButtonConstraintLayout extends ConstraintLayout {

    public interface TouchUpListener {
        void onTouchUp();
    }

    /**
     * Colour fields use 0 to mean "not loaded yet": initTouchState reloads or fills any of them
     * still equal to 0, and setEnabledAndApplyColor reloads the background ones. A real
     * transparent-black 0 therefore can't be kept.
     */
    private int normalBackgroundColor;
    private int normalTextColor;
    private int pressedBackgroundColor;
    private int pressedTextColor;
    /**
     * True only after loadNormalBackgroundColor succeeds, and false again after resetColorFilter.
     * While false, the normal tint is never applied and loadPressedBackgroundColor falls back to
     * the resource colour.
     */
    private boolean colorsReady = false;

    /**
     * Holds the last ImageView or TextView child passed to addView; a later child of the same kind
     * replaces the reference.
     */
    private ImageView iconImageView;
    private TextView labelTextView;

    /**
     * May be null, in which case a release is only a colour change.
     */
    private TouchUpListener touchUpListener;

    /**
     * Stored and returned by the accessors; applyColorFilter itself always uses SRC_ATOP.
     */
    private PorterDuff.Mode filterMode;

    public CustomButtonConstraintLayout(Context context) {
        super(context);

        init();
    }

    public CustomButtonConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomButtonConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Order matters here: the white rounded background must exist before getBackground() is
     * tinted, and the normal colour must load first because its success is what sets colorsReady.
     */
    private void init() {
        setClickable(true);
        int corner_radius = getResources().getDimensionPixelSize(R.dimen.startup_button_corner_radius);
        setBackgroundDrawableRadius(corner_radius);
        getBackground().setColorFilter(null);

        filterMode = PorterDuff.Mode.SRC_ATOP;

        loadNormalBackgroundColor();
        // If the theme colour failed to parse, the background stays plain white.
        if (colorsReady) {
            applyColorFilter(getBackground(), normalBackgroundColor);
        }

        // touchBounds and touchOutside belong to this one listener and are reset on every
        // ACTION_DOWN.
        setOnTouchListener(new View.OnTouchListener() {
            private Rect touchBounds;
            private boolean touchOutside = false;

            // Runs on each press, so colours set back to 0 through the setters are reloaded, and
            // the bounds follow the view's current size.
            private void initTouchState() {
                ThemeColors themeColors = CLApplication.getColorConfig();

                if (normalBackgroundColor == 0) {
                    loadNormalBackgroundColor();
                }

                if (normalTextColor == 0) {
                    normalTextColor = themeColors.getColor4();
                }

                if (pressedBackgroundColor == 0) {
                    loadPressedBackgroundColor();
                }

                if (pressedTextColor == 0) {
                    pressedTextColor = themeColors.getColor23OrWhite();
                }

                // constraint bounds of layout
                touchBounds = new Rect(0, 0, getWidth(), getHeight());
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // labelTextView is used without a null check here and below, so a TextView
                        // child must have been added before the view is touched.
                        initTouchState();
                        applyColorFilter(getBackground(), pressedBackgroundColor);
                        labelTextView.setTextColor(pressedTextColor);
                        touchOutside = false;
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        // Coordinates are relative to this view, and Rect.contains excludes the
                        // right and bottom edges, so on a 100x40 view a move to x=100 already
                        // counts as outside.
                        if (!touchBounds.contains((int)event.getX(), (int)event.getY())) {
                            touchOutside = true;
                        } else {
                            // Coming back inside restores the pressed look, but touchOutside stays
                            // true until the next ACTION_DOWN, so the listener is still skipped on
                            // release. A move inside that never left does nothing.
                            if (touchOutside) {
                                applyColorFilter(getBackground(), pressedBackgroundColor);
                                labelTextView.setTextColor(pressedTextColor);
                            }
                            break;
                        }
                    }
                    // A cancel, as when a scrolling parent takes the gesture, counts as leaving the
                    // button.
                    case MotionEvent.ACTION_CANCEL:
                        touchOutside = true;
                    // A MOVE outside the bounds and a CANCEL have no break and run this block too.
                    // The normal look is restored on each such event.
                    case MotionEvent.ACTION_UP:
                    {
                        // The filter is cleared first so that, when colorsReady is false, the
                        // background returns to untinted white.
                        getBackground().clearColorFilter();
                        if (colorsReady) {
                            applyColorFilter(getBackground(), normalBackgroundColor);
                        }
                        labelTextView.setTextColor(normalTextColor);

                        // Only a release inside the bounds calls the listener.
                        if (!touchOutside) {
                            if (touchUpListener != null) {
                                touchUpListener.onTouchUp();
                            }
                        }
                    }
                }

                // Returning false passes the event on to the view's own onTouchEvent, so normal
                // click handling still runs alongside this listener.
                return false;
            }
        });
    }

    /**
     * Clears colorsReady as well as the tint. Until loadNormalBackgroundColor succeeds again,
     * releases and enables leave the background untinted and loadPressedBackgroundColor uses the
     * resource colour.
     */
    public void resetColorFilter() {
        colorsReady = false;
        getBackground().clearColorFilter();
    }

    /**
     * A disabled button is tinted with the pressed background colour; an enabled one gets the
     * normal tint only while colorsReady. With applyColor false, only the enabled state changes,
     * and the text colour is never touched here.
     */
    public void setEnabledAndApplyColor(boolean enabled, boolean applyColor) {
        setEnabled(enabled);
        if (normalBackgroundColor == 0) {
            loadNormalBackgroundColor();
        }
        if (pressedBackgroundColor == 0) {
            loadPressedBackgroundColor();
        }
        if (applyColor) {
            if (enabled) {
                getBackground().setColorFilter(null);
                if (colorsReady) {
                    applyColorFilter(getBackground(), normalBackgroundColor);
                }
            } else {
                applyColorFilter(getBackground(), pressedBackgroundColor);
            }
        }
    }

    /**
     * Masks the theme colour to its low 24 bits and pads the hex to six digits, so the result is
     * always opaque. For example, 0xFF becomes "ff", then "0000ff", and "#0000ff" parses to
     * 0xFF0000FF. On any exception the old value and colorsReady are left unchanged.
     */
    public void loadNormalBackgroundColor() {
        try {
            normalBackgroundColor = Color.parseColor(
                    "#" + String.format("%6s", Integer.toHexString(CLApplication.getColorConfig().getColor3() & 0xFFFFFF)).replace(' ', '0')
            );
            colorsReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the theme's colour 11, made opaque the same way, only when colorsReady is already true.
     * Otherwise, or if parsing throws, the pressed_button_bg resource colour is kept, so
     * loadNormalBackgroundColor must succeed first to get the theme colour.
     */
    public void loadPressedBackgroundColor() {
        int pressColor = ContextCompat.getColor(getContext(), R.color.pressed_button_bg);
        if (colorsReady) {
            try {
                pressColor = Color.parseColor(
                        "#" + String.format("%6s", Integer.toHexString(CLApplication.getColorConfig().getColor11() & 0xFFFFFF)).replace(' ', '0')
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pressedBackgroundColor = pressColor;
    }

    /**
     * SRC_ATOP paints the colour only where the drawable is opaque, so the rounded shape keeps its
     * corners and the white fill takes exactly the given colour. API 29 and up use
     * BlendModeColorFilter; older versions use the PorterDuff overload.
     */
    public void applyColorFilter(Drawable d, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            d.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
        } else {
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Each addView overload records the child the same way. TextView is tested first, so a Button
     * or any other TextView subclass becomes the label.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        if (child instanceof TextView) {
            labelTextView = (TextView)child;
        } else if (child instanceof ImageView) {
            iconImageView = (ImageView)child;
        }
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        if (child instanceof TextView) {
            labelTextView = (TextView)child;
        } else if (child instanceof ImageView) {
            iconImageView = (ImageView)child;
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if (child instanceof TextView) {
            labelTextView = (TextView)child;
        } else if (child instanceof ImageView) {
            iconImageView = (ImageView) child;
        }
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public PorterDuff.Mode getFilterMode() {
        return filterMode;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    public int getNormalBackgroundColor() {
        return normalBackgroundColor;
    }

    public int getNormalTextColor() {
        return normalTextColor;
    }

    public int getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    public int getPressedTextColor() {
        return pressedTextColor;
    }

    /**
     * A white fill lets the SRC_ATOP tint show exactly the requested colour. The new drawable
     * replaces the background and drops any filter set on the old one, so tints must be applied
     * again afterwards.
     */
    public void setBackgroundDrawableRadius(int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(radius);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    /**
     * Later tints from applyColorFilter go onto whatever drawable this sets.
     */
    public void setBtnBgDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    /**
     * Also stored as normalTextColor, so this colour is restored after each release. If setting it
     * on the label throws, for example before a TextView is added, the exception is printed and
     * only the stored value changes.
     */
    public void setButtonTextColor(int color) {
        normalTextColor = color;
        try {
            labelTextView.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFilterMode(PorterDuff.Mode filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Not applied at once: it shows on the next release or enable, and only while colorsReady.
     * Setting 0 makes the next press reload the theme colour.
     */
    public void setNormalBackgroundColor(int normalBackgroundColor) {
        this.normalBackgroundColor = normalBackgroundColor;
    }

    public void setNormalTextColor(int normalTextColor) {
        this.normalTextColor = normalTextColor;
    }

    /**
     * Setting 0 makes the next press reload it through loadPressedBackgroundColor.
     */
    public void setPressedBackgroundColor(int pressedBackgroundColor) {
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressedTextColor(int pressedTextColor) {
        this.pressedTextColor = pressedTextColor;
    }

    public void setTouchUpListener(TouchUpListener touchUpListener) {
        this.touchUpListener = touchUpListener;
    }
}
