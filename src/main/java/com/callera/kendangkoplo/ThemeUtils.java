/*
 * Turns theme attributes into concrete values. resolveColor handles attributes that hold a colour
 * directly as well as those that point at a colour resource or state list. getForegroundColor
 * builds on it for the primary text colour, and getInactiveColor fades a colour by the theme's
 * disabledAlpha.
 */
package com.callera.kendangkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute gives, whether it holds a colour or names a colour resource or
     * colour state list (its default colour). 0 when the theme does not set the attribute.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute or
        // resource ends as its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // This range covers every inline colour form (#rgb, #argb, #rrggbb, #aarrggbb), whose ARGB
        // value sits in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour resource or selector XML leaves only a resource id; a state list's default
        // colour is what it shows with no state set.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return 0;
    }

    /**
     * The resource id a theme attribute names, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An unset attribute leaves resourceId undefined, so 0 is returned explicitly instead.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colour text and icons take in this context's theme (its primary text colour).
     */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static Context createThemedContext(Context context, int themeId) {
        // The wrapper shares the base context's resources but applies themeId on top, so later
        // attribute lookups through it see that theme.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The active colour faded by the theme's disabled alpha, e.g. opaque white with a disabled
     * alpha of 0.5 gives white at half opacity.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme does not define disabledAlpha.
        float disabledAlpha = a.getFloat(0, 0.5f);
        // The TypedArray has to be recycled once read; it must not be used after this.
        a.recycle();
        // The existing alpha is scaled, not replaced, e.g. 255 × 0.5 = 127.5 rounds to 128, so
        // opaque white becomes 0x80FFFFFF.
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        // The mask keeps the RGB bytes and drops the old alpha, and the new alpha is shifted into
        // the top byte.
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
