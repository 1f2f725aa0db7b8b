package app.core;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * UIカラーコンフィグ. The palette is chosen by R.integer.color_type; every colour of the UI is
 * derived from the main colour of that palette.
 */
public class ThemeColors {

    /**
     * All constants are opaque ARGB (alpha 0xFF). BLACK is a dark grey, not 0xFF000000.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF212121;
    private static final int GRAY = 0xFF9E9E9E;
    private static final int LIGHT_GRAY = 0xFFEEEEEE;
    private static final int BACKGROUND = 0xFFF5F5F5;
    private static final int ACCENT = 0xFFE65100;
    private static final int WARNING = 0xFFD32F2F;
    private static final int WARNING_BACKGROUND = 0xFFFFEBEE;

    /** main, pressed (darker) and light tint of the main colour, by color_type */
    private static final int[][] PALETTES = {
            {0xFF1E6FBF, 0xFF14528F, 0xFFE3EEF9}, // 0: blue
            {0xFF2E8B57, 0xFF1F6640, 0xFFE4F3EA}, // 1: green
            {0xFFC62828, 0xFF8E1C1C, 0xFFFBE5E5}, // 2: red
            {0xFFEF6C00, 0xFFB35100, 0xFFFDEEDF}, // 3: orange
    };

    private final int mainColor;
    private final int pressedColor;
    private final int lightColor;

    public ThemeColors(int colorType) {
        // A color_type outside 0..3, such as -1 or 7, falls back to palette 0.
        int[] palette = PALETTES[(colorType >= 0 && colorType < PALETTES.length) ? colorType : 0];
        mainColor = palette[0];
        pressedColor = palette[1];
        lightColor = palette[2];
    }

    // numbered colours

    /** main colour: section headers, emphasised text and borders */
    public int getColor0() {
        return mainColor;
    }

    /** title bar background */
    public Integer getColor1() {
        // The return type is boxed but the value is never null: every Integer getter returns a
        // constant or a palette colour.
        return mainColor;
    }

    /** page background of details, "done" band */
    public Integer getColor2() {
        return LIGHT_GRAY;
    }

    /** button background */
    public Integer getColor3() {
        return mainColor;
    }

    /** button text */
    public int getColor4() {
        return WHITE;
    }

    /** text of the cell buttons */
    public Integer getColor5() {
        return mainColor;
    }

    /** title text and right item of the title bar */
    public int getColor6() {
        return WHITE;
    }

    /** tab text and icon */
    public int getColor7() {
        return WHITE;
    }

    /** home tab text and icon */
    public int getColor8() {
        return WHITE;
    }

    /** default text colour */
    public int getColor10() {
        return mainColor;
    }

    /** pressed button background */
    public int getColor11() {
        return pressedColor;
    }

    /** left item of the title bar */
    public int getColor13() {
        return WHITE;
    }

    /** tab bar and centre button */
    public int getColor18() {
        return mainColor;
    }

    /** text on the main colour */
    public int getColor19OrDefault() {
        return WHITE;
    }

    /** light tint of the main colour */
    public int getColor22() {
        return lightColor;
    }

    /** pressed button text */
    public int getColor23OrWhite() {
        return WHITE;
    }

    /** text on a rank card */
    public int getColor24() {
        return WHITE;
    }

    // named colours

    public int getBlack() {
        return BLACK;
    }

    public Integer getBlackFallback() {
        return BLACK;
    }

    public Integer getBackgroundColor() {
        return BACKGROUND;
    }

    public Integer getAccentColor() {
        return ACCENT;
    }

    public Integer getWarningColor() {
        return WARNING;
    }

    public int getWarningBackgroundColor() {
        return WARNING_BACKGROUND;
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getPrimaryColor() {
        return mainColor;
    }

    public int getBaseColor() {
        return mainColor;
    }

    public int getDefaultColor() {
        return WHITE;
    }

    public int getTextColor() {
        return WHITE;
    }

    public int getLabelColor() {
        return WHITE;
    }

    public int getUnreadColor() {
        return ACCENT;
    }

    public int getUsedColor() {
        return GRAY;
    }

    public int getButtonBaseColor() {
        return mainColor;
    }

    public int getButtonColor() {
        return mainColor;
    }

    public int getButtonTextColor() {
        return WHITE;
    }

    public int getNormalButtonColor() {
        return mainColor;
    }

    public int getPressedButtonColor() {
        return pressedColor;
    }

    public int getPressedButtonTextColor() {
        return WHITE;
    }

    // rank colours (1/10 bronze, 2/20 silver, 3/30 gold, 4/40 platinum)

    public int getRankColor(int rank) {
        // The one-digit and tens forms of a rank share one colour. Any other rank, such as 0, 5 or
        // 11, gets the main colour.
        switch (rank) {
            case 1:
            case 10:
                return 0xFFA0522D;
            case 2:
            case 20:
                return 0xFF8C8C8C;
            case 3:
            case 30:
                return 0xFFB8941F;
            case 4:
            case 40:
                return 0xFF546E7A;
            default:
                return mainColor;
        }
    }

    /** text on a rank card */
    public int getRankTextColor(int rank) {
        // rank is not used, and the text is always white.
        return WHITE;
    }

    // helpers

    /** the colour with its alpha replaced (the low 8 bits of alpha) */
    public int argbWithAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha are kept, so 300 gives 44 and -1 gives 255. The colour's
        // own alpha is discarded.
        return Color.argb(alpha & 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    public GradientDrawable createGradientDefault(GradientDrawable.Orientation orientation, int... colors) {
        // The colours are passed on as given, in order along orientation.
        return new GradientDrawable(orientation, colors);
    }
}
