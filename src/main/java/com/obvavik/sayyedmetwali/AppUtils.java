/*
 * Static helpers that read the application's label: its string resource id from the manifest, and
 * the text of a string resource.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;

/**
 * The application's name, as its manifest label gives it.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the application's label. */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource
        // reference.
        return context.getApplicationInfo().labelRes;
    }

    /** The name held by the string resource. */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
