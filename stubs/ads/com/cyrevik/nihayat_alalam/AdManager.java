/*
 * Collapses the given banner layout, skipping null, and never loads an ad.
 */
package com.cyrevik.nihayat_alalam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's glue, which this build leaves out: the screens hand it the layout
 * that would hold their banner, and it shows no ad, so the layout stays collapsed.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The app came back to the front: a real ad service would load a new banner. */
    public static void refresh() {
    }
}
