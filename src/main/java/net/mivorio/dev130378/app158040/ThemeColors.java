package net.mivorio.dev130378.app158040;

import android.content.Context;

/**
 * The screens' default theme entry and its name (the app's name in the share text).
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The default entry: the string id of the app's label. */
    public static int getDefault(Context context) {
        // labelRes is 0 when the label is not a string resource, so getName then loads the label
        // itself.
        return context.getApplicationInfo().labelRes;
    }

    /** The name of an entry: its string, or the app's label when the id is not set. */
    public static String getName(Context context, int id) {
        // Ids of 0 or below fall back to the label loaded through the package manager.
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
