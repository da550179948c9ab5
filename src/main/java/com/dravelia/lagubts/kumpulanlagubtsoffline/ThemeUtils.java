/*
 * Reads colours and resource ids from themes through one-attribute TypedArrays. The resolve
 * methods read the context's own theme. obtainTheme builds a separate theme with an overlay
 * applied, which getTextColor and getSecondaryColor then read, each with a fallback.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * 0 when the theme does not set the attribute. A colour state list gives its default colour.
     */
    public static int resolveColor(final Context context, final int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // recycle hands the array back to the framework, so it comes only after the value has been
        // read out.
        a.recycle();
        return color;
    }

    /**
     * The resource an attribute points at, such as a style, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * The context's theme with themeResId laid over it, as a view themed with it sees it. Overlays
     * such as ThemeOverlay.AppCompat.Dark.ActionBar only make sense on top of a full theme.
     */
    public static Resources.Theme obtainTheme(final Context context, final int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty; copying the context's theme first gives the overlay a full theme
        // underneath, and the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        // true lets the overlay's values replace the ones the copied theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour; -1 (opaque white) when it has none.
     */
    public static int getTextColor(final Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryColor(final Resources.Theme theme, final int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
