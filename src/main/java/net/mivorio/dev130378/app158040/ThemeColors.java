package net.mivorio.dev130378.app158040;

import android.content.Context;

/**
 * The screens' default theme entry.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The default entry: the string id of the app's label. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
