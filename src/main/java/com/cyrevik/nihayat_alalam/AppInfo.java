/*
 * Reads the app's label as a string resource id from its application info, and turns such an id
 * into text through the given context.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;

/** The app's name, which the screens share when they have no track to name. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
