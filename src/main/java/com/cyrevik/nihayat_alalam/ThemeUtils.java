/*
 * Resolves attributes of a context's theme into resource ids or colour ints, and derives a dimmed
 * variant of a colour.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the screens' toolbar theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id (or value) a theme attribute holds, 0 when it is not set. */
    public static int getAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference yields its resource id; an inline value, such as a literal colour, yields
        // its raw data.
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half strength, for indicators that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Only alpha is halved, rounding down, so opaque 255 becomes 127 while the red, green and
        // blue stay the same.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            // A colour resource, possibly a selector, is reduced to its default colour. An
            // unresolved attribute leaves both fields at 0, so 0 is returned.
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }
}
