/*
 * Static ad calls for the screens that do nothing: loadContentAd leaves the given layout unchanged
 * and refresh has an empty body.
 */
package com.obvavik.sayyedmetwali;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the app's ad service is an outside service and is not rebuilt here. This class only
 * keeps the calls the screens make; it loads and shows no ads, and the ad layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in leaves the layout empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
