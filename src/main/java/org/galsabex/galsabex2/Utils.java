/*
 * Reads and applies the activity's stored theme style, falling back to Adaptive, and restarts an
 * activity so that a newly stored theme takes effect.
 */
package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.Context;

/**
 * Theme handling. The theme's style id lives in the activity's preference "appTheme".
 */
class Utils {
    /**
     * Restarts the activity so that the theme just stored in "appTheme" shows.
     */
    static void changeToTheme(Activity activity, int theme) {
        activity.recreate();
    }

    /**
     * Applies the stored theme, or Adaptive when none is stored, before any view is made.
     */
    static void onActivityCreateSetTheme(Activity activity) {
        // getPreferences is per activity, so the value comes from this activity's own preference
        // file.
        activity.setTheme(activity.getPreferences(Context.MODE_PRIVATE).getInt("appTheme", R.style.Adaptive));
    }
}
