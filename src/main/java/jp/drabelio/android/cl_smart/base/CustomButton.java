/*
 * A rounded button whose background is a GradientDrawable tinted through a colour filter, with
 * normal and pressed colours taken from CLApplication's colour config. A colour value of 0 means
 * not yet loaded, and the touch listener and applyEnabledState fill such values lazily before use.
 * Touch down applies the pressed colours and calls onButtonPressed. Up, cancel, or a move outside
 * the bounds brings the normal colours back, and onButtonReleased runs only for a release that was
 * not cancelled. useCustomColors, set when loadNormalColors succeeds, decides whether the normal
 * tint is applied or the filter is left cleared.
 */
package jp.drabelio.android.cl_smart.base;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

@android.annotation.SuppressLint({"ClickableViewAccessibility"})
public class CustomButton extends AppCompatButton {
    // Tint for the unpressed background. A value of 0 means unset, and it is reloaded on the next
    // touch down or applyEnabledState.
    private int normalBackgroundColor;
    private int normalTextColor;
    private int pressedBackgroundColor;
    private int pressedTextColor;
    private OnTouchUpListener onTouchUpListener;
    private PorterDuff.Mode filterMode;
    // Turns true once loadNormalColors has parsed the config colour. It gates the normal tint and
    // the use of the config pressed colour; resetColors turns it off.
    private boolean useCustomColors = false;
    // Set on cancel or when the finger moves outside the button. ACTION_UP checks it to skip
    // onButtonReleased, and each ACTION_DOWN clears it.
    private boolean touchCancelled = false;

    public CustomButton(Context context) {
        super(context);
        this.initButton();
        // The config text colour is stored as the normal colour, so the touch listener restores it
        // on release.
        this.setNormalTextColor(CLApplication.getColorConfig().getButtonTextColor());
        this.setTextColor(CLApplication.getColorConfig().getButtonTextColor());
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initButton();
        this.setNormalTextColor(CLApplication.getColorConfig().getButtonTextColor());
        this.setTextColor(CLApplication.getColorConfig().getButtonTextColor());
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initButton();
        this.setNormalTextColor(CLApplication.getColorConfig().getButtonTextColor());
        this.setTextColor(CLApplication.getColorConfig().getButtonTextColor());
    }

    // These static accessors are used by the anonymous touch listener inside initButton.
    public static int normalBackgroundOf(CustomButton btn) {
        return btn.normalBackgroundColor;
    }

    public static int normalTextOf(CustomButton btn) {
        return btn.normalTextColor;
    }

    public static int setNormalTextOf(CustomButton btn, int value) {
        btn.normalTextColor = value;
        return value;
    }

    public static int pressedBackgroundOf(CustomButton btn) {
        return btn.pressedBackgroundColor;
    }

    public static int pressedTextOf(CustomButton btn) {
        return btn.pressedTextColor;
    }

    public static int setPressedTextOf(CustomButton btn, int val) {
        btn.pressedTextColor = val;
        return val;
    }

    public static boolean hasCustomColors(CustomButton btn) {
        return btn.useCustomColors;
    }

    public static OnTouchUpListener onTouchUpListenerOf(CustomButton btn) {
        return btn.onTouchUpListener;
    }

    public static boolean isTouchCancelled(CustomButton btn) {
        return btn.touchCancelled;
    }

    public static boolean setTouchCancelled(CustomButton btn, boolean val) {
        btn.touchCancelled = val;
        return val;
    }

    private void initButton() {
        // The new GradientDrawable must be in place before getBackground below, which tints it.
        this.setBackgroundDrawableRadius(this.getResources().getDimensionPixelSize(R.dimen.button_corner_radius));
        this.setGravity(Gravity.CENTER);
        this.getBackground().setColorFilter(null);
        this.filterMode = PorterDuff.Mode.SRC_ATOP;
        // Sets useCustomColors only if parsing succeeds, so the background starts tinted only in
        // that case.
        this.loadNormalColors();
        if (this.useCustomColors) {
            this.applyFilterColor(this.getBackground(), this.normalBackgroundColor);
        }

        this.setOnTouchListener(new OnTouchListener() {
            private Rect bounds;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean result = false;
                // Every action returns false, so the framework still runs the button's own touch
                // handling and click listeners after this.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Fills any unset colours and captures the bounds that ACTION_MOVE tests
                        // against.
                        this.prepareColors();
                        CustomButton.this.applyFilterColor(CustomButton.this.getBackground(), CustomButton.pressedBackgroundOf(CustomButton.this));
                        CustomButton.this.setTextColor(CustomButton.pressedTextOf(CustomButton.this));
                        if (CustomButton.onTouchUpListenerOf(CustomButton.this) != null) {
                            CustomButton.onTouchUpListenerOf(CustomButton.this).onButtonPressed((CustomButton) view);
                        }

                        // Cleared here, so a cancel in an earlier gesture does not suppress this
                        // gesture's release.
                        CustomButton.setTouchCancelled(CustomButton.this, false);
                        break;
                    }
                    // A cancel, as when a scrolling parent takes the gesture, restores the colours
                    // as a release does, but skips onButtonReleased.
                    case MotionEvent.ACTION_CANCEL:
                        CustomButton.setTouchCancelled(CustomButton.this, true);
                    case MotionEvent.ACTION_UP: {
                        // Clearing first leaves the untinted base colour when useCustomColors is
                        // false.
                        CustomButton.this.getBackground().clearColorFilter();
                        if (CustomButton.hasCustomColors(CustomButton.this)) {
                            CustomButton.this.applyFilterColor(CustomButton.this.getBackground(), CustomButton.normalBackgroundOf(CustomButton.this));
                        }

                        CustomButton.this.setTextColor(CustomButton.normalTextOf(CustomButton.this));
                        if (CustomButton.onTouchUpListenerOf(CustomButton.this) != null && !CustomButton.isTouchCancelled(CustomButton.this)) {
                            CustomButton.onTouchUpListenerOf(CustomButton.this).onButtonReleased((CustomButton) view);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Moving off the button cancels the release callback
                        if (!this.bounds.contains((int) event.getX(), (int) event.getY())) {
                            CustomButton.setTouchCancelled(CustomButton.this, true);
                            CustomButton.this.getBackground().clearColorFilter();
                            if (CustomButton.hasCustomColors(CustomButton.this)) {
                                CustomButton.this.applyFilterColor(CustomButton.this.getBackground(), CustomButton.normalBackgroundOf(CustomButton.this));
                            }

                            CustomButton.this.setTextColor(CustomButton.normalTextOf(CustomButton.this));
                        }
                    }
                }

                return result;
            }

            private void prepareColors() {
                // A value of 0 counts as unset, so a colour set to 0 on purpose is replaced from
                // the config here.
                if (CustomButton.normalBackgroundOf(CustomButton.this) == 0) {
                    CustomButton.this.loadNormalColors();
                }

                if (CustomButton.normalTextOf(CustomButton.this) == 0) {
                    CustomButton.setNormalTextOf(CustomButton.this, CLApplication.getColorConfig().getButtonTextColor());
                }

                if (CustomButton.pressedBackgroundOf(CustomButton.this) == 0) {
                    // Runs after the normal colours are loaded, so useCustomColors is already
                    // known when choosing between the resource and the config pressed colour.
                    CustomButton.this.loadPressedColors();
                }

                if (CustomButton.pressedTextOf(CustomButton.this) == 0) {
                    CustomButton.setPressedTextOf(CustomButton.this, CLApplication.getColorConfig().getPressedButtonTextColor());
                }

                // Taken at touch down; a resize during the gesture keeps these bounds.
                this.bounds = new Rect(0, 0, CustomButton.this.getWidth(), CustomButton.this.getHeight());
            }
        });
    }

    public PorterDuff.Mode getFilterMode() {
        return this.filterMode;
    }

    public void setFilterMode(PorterDuff.Mode mode) {
        this.filterMode = mode;
    }

    public int getNormalBackgroundColor() {
        return this.normalBackgroundColor;
    }

    public void setNormalBackgroundColor(int color) {
        this.normalBackgroundColor = color;
    }

    public int getNormalTextColor() {
        return this.normalTextColor;
    }

    public void setNormalTextColor(int color) {
        this.normalTextColor = color;
    }

    public int getPressedBackgroundColor() {
        return this.pressedBackgroundColor;
    }

    public void setPressedBackgroundColor(int color) {
        this.pressedBackgroundColor = color;
    }

    public int getPressedTextColor() {
        return this.pressedTextColor;
    }

    public void setPressedTextColor(int color) {
        this.pressedTextColor = color;
    }

    // With the flag off, touch up restores only the cleared, untinted background, and
    // loadPressedColors keeps the resource colour.
    public void resetColors() {
        this.useCustomColors = false;
        this.getBackground().clearColorFilter();
    }

    // When disabled, the background is tinted with the pressed colour. When enabled, the filter is
    // cleared and the normal tint is reapplied only if custom colours are on. For example, (false,
    // true) then (true, true) gives the pressed tint, then the normal tint. With showDisabledColor
    // false, only the enabled flag changes and any lazy colour loads run.
    public void applyEnabledState(boolean enabled, boolean showDisabledColor) {
        this.setEnabled(enabled);
        if (this.normalBackgroundColor == 0) {
            this.loadNormalColors();
        }

        if (this.pressedBackgroundColor == 0) {
            this.loadPressedColors();
        }

        if (showDisabledColor) {
            if (enabled) {
                this.getBackground().setColorFilter(null);
                if (!this.useCustomColors) {
                    return;
                }

                this.applyFilterColor(this.getBackground(), this.normalBackgroundColor);
            } else {
                this.applyFilterColor(this.getBackground(), this.pressedBackgroundColor);
            }
        }

    }

    public void loadNormalColors() {
        try {
            // Masks off the alpha and pads to six hex digits. For example, 0xFF00A0FF gives
            // "a0ff", padded to "000000a0ff", whose last six digits "00a0ff" parse as #00a0ff, an
            // opaque colour.
            String colStr = "000000" + Integer.toHexString(CLApplication.getColorConfig().getNormalButtonColor() & 16777215);
            colStr = colStr.substring(colStr.length() - 6);
            this.normalBackgroundColor = Color.parseColor("#" + colStr.replace(" ", "0"));
            this.useCustomColors = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void loadPressedColors() {
        // The resource colour is the default. The config colour replaces it only when
        // loadNormalColors succeeded earlier.
        this.pressedBackgroundColor = ContextCompat.getColor(this.getContext(), R.color.pressed_button_bg);
        if (this.useCustomColors) {
            try {
                String colStr = "000000" + Integer.toHexString(CLApplication.getColorConfig().getPressedButtonColor() & 16777215);
                colStr = colStr.substring(colStr.length() - 6);
                this.pressedBackgroundColor = Color.parseColor("#" + colStr.replace(" ", "0"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void applyFilterColor(Drawable drawable, int color) {
        // API 29 and up use PorterDuffColorFilter; older versions use the PorterDuff overload with
        // the same mode, the one set through setFilterMode (SRC_ATOP unless changed).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, this.filterMode));
        } else {
            drawable.setColorFilter(color, this.filterMode);
        }

    }

    // Replaces the background with a new drawable, so any colour filter on the old one is gone and
    // a tint must be applied again after this.
    public void setBackgroundDrawableRadius(int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CLApplication.getColorConfig().getButtonBaseColor());
        bg.setCornerRadius(radius);
        this.setBackgroundDrawable(bg);
    }

    public void setButtonTextColor(int color) {
        this.normalTextColor = color;
        this.setTextColor(color);
    }

    public void setOnTouchUpListener(OnTouchUpListener onTouchUpListener) {
        this.onTouchUpListener = onTouchUpListener;
    }

    // setBackground exists from API 16, and earlier versions use setBackgroundDrawable.
    public void setBgDrawable(Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(d);
        } else {
            this.setBackgroundDrawable(d);
        }

    }

    // onButtonPressed fires on every touch down. onButtonReleased fires only when the finger lifts
    // without a cancel and without having moved off the button.
    public interface OnTouchUpListener {
        void onButtonPressed(CustomButton btn);

        void onButtonReleased(CustomButton btn);
    }
}
