/*
 * Static helpers that resolve one attribute at a time from a context's theme, or wrap a context in
 * another theme.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme of a context.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Gives 0 when the attribute is unset, which is fully transparent.
        int color = array.getColor(0, 0);
        // Recycled right after the read, since a TypedArray must not be used after recycle.
        array.recycle();
        return color;
    }

    /** The resource the theme names for the attribute, or 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /** The context under the theme resource laid over its own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the opacity of the theme's secondary text colour; the active colour
     * itself when the theme has none.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(
                new int[] { android.R.attr.textColorSecondary });
        // hasValue is read before recycle, because getColor's 0 alone can't tell an unset
        // attribute from a transparent colour.
        boolean found = array.hasValue(0);
        int secondary = array.getColor(0, 0);
        array.recycle();
        if (!found) {
            return activeColor;
        }
        // Keeps the secondary colour's alpha and the active colour's RGB: secondary 0x8A000000 and
        // active 0xFF2196F3 give 0x8A2196F3.
        return (secondary & 0xFF000000) | (activeColor & 0x00FFFFFF);
    }
}
