package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the screens' controls, read from the theme that the toolbar_theme attribute names.
 */
public final class ThemeUtils {
    /** Text on a dark background: 87% white. */
    private static final int LIGHT_TEXT = 0xDFFFFFFF;
    /** Text on a light background: 87% black. */
    private static final int DARK_TEXT = 0xDE000000;

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute of the context's theme points at, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference chain is followed to its final resource; an attribute
        // the theme lacks gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour of a theme style. */
    public static int getColorPrimary(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, Color.TRANSPARENT);
        // The TypedArray must be recycled after use, so the colour is read out first.
        a.recycle();
        return color;
    }

    /** The text colour that reads on the background colour. */
    public static int getContrastColor(int background) {
        // Weighted brightness on 0–255: mid grey 0x808080 gives 128, below 150, so it gets light
        // text.
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        return (luminance < 150) ? LIGHT_TEXT : DARK_TEXT;
    }

    /**
     * The secondary (icon) colour for the background: its text colour at a lower opacity, or the
     * fallback for a background without colour.
     */
    public static int getContrastColor(int background, int fallback) {
        // A fully transparent colour, as getColorPrimary returns for a style without
        // colorBackground, has no tone to contrast with.
        if (Color.alpha(background) == 0) {
            return fallback;
        }
        // Keeps the text colour's RGB with alpha 0x8A (about 54%): 0xDFFFFFFF becomes 0x8AFFFFFF.
        return (getContrastColor(background) & 0x00FFFFFF) | 0x8A000000;
    }
}
