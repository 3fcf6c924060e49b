/*
 * Static helpers that resolve attributes of a Context's theme into resource ids and colours, read
 * text colours, and wrap a context in another theme.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads what the screens ask of their theme. */
public final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource an attribute of the theme points at, 0 when it points at none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows attribute references to the final value, so resourceId is
        // nonzero only when that value came from a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the theme gives, -1 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A colour given as a resource, such as a colour state list, is looked up through
        // ContextCompat. A colour literal sits in data, with resourceId 0.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The support library's wrapper applies themeResId on top of the base context, so
        // attributes then resolve against that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        // With -1 as the fallback, a missing attribute yields the ARGB int of opaque white.
        return getTextColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        // One attribute is read from the context's current theme; index 0 below is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // recycle runs in finally so the TypedArray is released even when getColor throws.
            a.recycle();
        }
    }
}
